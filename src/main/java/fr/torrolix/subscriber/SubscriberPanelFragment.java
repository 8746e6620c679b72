/*
 * Shows the active edition's articles as numbered circles spaced evenly on a ring, a status line
 * and duck image that reflect how many have been read, and a countdown to the next edition.
 * onCreate computes the ring radius, and onCreateView builds the circles through dropItems. Later,
 * updateStatus recolours those same circles by index, so editionCircles must hold one view per
 * article in article order. While the fragment is resumed, a one-second Timer drives updateTimer;
 * once the next edition's date passes, the countdown gives way to a button that passes the next
 * edition to the host listener.
 */
package fr.torrolix.subscriber;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.subscribers.SubscriberEdition;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.typekit.Typekit;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SubscriberPanelFragment extends Fragment {
    /**
     * Circle size in dp, converted to pixels through Helper.getValueInPX wherever it sizes or
     * offsets a circle.
     */
    private static final int CIRCLE_DIAMETER = 30;
    private int radius;
    private FrameLayout flArticles;
    private View llCounter;
    private TextView tvCounter;
    private View tvNext;
    private Timer timer;
    private TextView tvYeah;
    private ImageView ivDuck;
    private TextView tvStatus;
    /**
     * One circle view per article, in article order, so that updateStatus can index it with the
     * same position as App.activeEdition.articles.
     */
    private List<View> editionCircles = new LinkedList<>();
    /**
     * Host activity, set in onAttach only when it implements SubscriberArticleListener; while
     * null, taps on circles and on the next button still report analytics but do nothing else.
     */
    private SubscriberArticleListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ring radius in pixels is half the panel size minus one full circle diameter. For
        // example, a 300px panel where 30dp is 60px gives 150 - 60 = 90px.
        radius = (int)(getResources().getDimensionPixelSize(R.dimen.fl_subsciber_pannel) / 2 - Helper.getValueInPX(CIRCLE_DIAMETER, getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_subscriber_panel, container, false);
        flArticles = v.findViewById(R.id.fl_subscriber_pannel_articles);
        ivDuck = v.findViewById(R.id.iv_subscriber_panel_duck);
        tvYeah = v.findViewById(R.id.tv_subscriber_panel_yeah);
        tvStatus = v.findViewById(R.id.tv_subscriber_panel_status);
        llCounter = v.findViewById(R.id.ll_subscriber_panel_counter);
        tvCounter = v.findViewById(R.id.tv_subscriber_panel_counter);
        tvNext = v.findViewById(R.id.tv_subscriber_panel_next);
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsReporter.reportAction(getActivity(),"click_bouton","OA liste articles canard","lire la prochaine édition");
                SubscriberEdition nextEdition = App.activeEdition.getNext();
                if(nextEdition != null && listener != null) {
                    listener.setEdition(nextEdition);
                }
            }
        });
        dropItems();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            // The visibility hint can arrive before the fragment is attached, and updateStatus
            // needs the activity and resources, so it only runs once the fragment is added.
            if(isAdded()) {
                updateStatus();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(timer == null) {
            timer = new Timer();
            // The timer ticks every second on a background thread, so each tick hands updateTimer
            // to the UI thread. The isAdded check skips ticks that fire after the fragment has
            // been detached, and a tick that reaches the UI thread after onPause is dropped.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (isAdded())
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (timer != null) updateTimer();
                            }
                        });
                }
            }, 0, 1000);
        }
        AnalyticsReporter.reportScreen(getActivity(),"OA LISTE ARTICLES CANARD",null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling and clearing the field here lets the next onResume schedule a fresh timer,
        // because onResume only creates one when the field is null.
        timer.cancel();
        timer = null;
    }

    private void updateTimer() {
        // A negative value means the next edition is already due.
        long remainingMillis = App.activeEdition.nextDate.getTime() - System.currentTimeMillis();
        if(remainingMillis < 0) {
            // The repeating task stops once the date is due; a new, unscheduled Timer keeps the
            // field non-null so onPause can still cancel it.
            timer.cancel();
            timer = new Timer();
            llCounter.setVisibility(View.GONE);
            tvNext.setVisibility(View.VISIBLE);
        } else {
            tvCounter.setText(formatTime((int)(remainingMillis/1000)));
            llCounter.setVisibility(View.VISIBLE);
            tvNext.setVisibility(View.GONE);
        }
    }

    /**
     * Hours are not wrapped at 24: 3725 seconds gives "01 : 02 : 05" and 90000 seconds gives "25 :
     * 00 : 00".
     */
    private String formatTime(int remainingSeconds) {
        int hours = remainingSeconds / 3600;
        int minutes = (remainingSeconds / 60) % 60;
        int seconds = remainingSeconds % 60;
        return String.format("%02d : %02d : %02d", hours, minutes, seconds);
    }

    private void dropItems() {
        // Cette fonction place chaque article sur un cercle autour du canard.
        if(flArticles.getChildCount() > 1) {
            return;
        }
        // A view made again for this fragment gets circles of its own.
        editionCircles.clear();
        int numArticle = App.activeEdition.articles.size();
        // Angular step between neighbouring circles; with zero articles the loop never runs, so
        // the infinite ratio is never used.
        double ratio = 2*Math.PI / numArticle;
        // Starting at 3π/2 puts the first circle straight above the centre, because screen y grows
        // downwards; each step then moves clockwise. With 4 articles and a 90px radius, the
        // offsets from the centre are (0,-90), (90,0), (0,90) and (-90,0).
        double ang = 3*Math.PI / 2;
        for(int i = 0 ; i < numArticle ; i++) {
            TextView tv = getEditionTextView(i);
            double vX = Math.cos(ang) * radius;
            double vY = Math.sin(ang) * radius;
            flArticles.addView(tv);
            editionCircles.add(tv);

            // The ring's centre is taken as (radius, radius) plus half a circle diameter on each
            // axis, and setX/setY position the circle's top-left corner.
            tv.setX((float)(radius + vX) + Helper.getValueInPX(CIRCLE_DIAMETER/2, getContext()));
            tv.setY((float)(radius + vY) + Helper.getValueInPX(CIRCLE_DIAMETER/2, getContext()));

            ang += ratio;
        }
    }

    private TextView getEditionTextView(final int i) {
        final Article a = App.activeEdition.articles.get(i);
        TextView tv = new TextView(getContext());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)Helper.getValueInPX(CIRCLE_DIAMETER, getContext()), (int)Helper.getValueInPX(CIRCLE_DIAMETER, getContext()));
        tv.setLayoutParams(lp);
        // The background shows whether the article is read; updateStatus applies the same rule
        // again whenever the fragment becomes visible.
        tv.setBackgroundResource(a.isRead(getActivity())?R.drawable.subscriber_grid_bg_read:R.drawable.subscriber_grid_bg_unread);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(Typekit.createFromAsset(getContext(), "Montserrat-Regular.ttf"));
        // The label is the one-based article number, while the click handler passes the zero-based
        // index i to the listener.
        tv.setText(String.valueOf(i+1));

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsReporter.reportAction(getActivity(),"click num article","OA liste articles canard",String.valueOf(i + 1));
                if(listener != null) {
                    listener.onArticleSelected(i);
                }
            }
        });
        return tv;
    }

    /**
     * Requires editionCircles to hold a circle for each article index, as dropItems builds it. The
     * method recolours every circle, then picks the duck, the banner and a status message for the
     * all, zero, one or several read cases; only the several case passes the count into the
     * string.
     */
    private void updateStatus() {
        for(int i = 0 ; i < App.activeEdition.articles.size() ; i++) {
            Article a = App.activeEdition.articles.get(i);
            View tv = editionCircles.get(i);
            tv.setBackgroundResource(a.isRead(getActivity())?R.drawable.subscriber_grid_bg_read:R.drawable.subscriber_grid_bg_unread);
        }
        boolean allIsRead = App.activeEdition.allRead(getActivity());
        tvYeah.setVisibility(allIsRead?View.VISIBLE:View.INVISIBLE);
        Helper.setImageResource(getActivity(), ivDuck, allIsRead?R.drawable.ic_duck_yellow:R.drawable.ic_duck_sad);
        if(allIsRead) {
            tvStatus.setText(getResources().getString(R.string.subscriber_panel_status_all_read, App.activeEdition.label));
        } else {
            int numRead = App.activeEdition.countRead(getActivity());
            if(numRead == 0) {
                tvStatus.setText(getString(R.string.subscriber_panel_status_zero_read, App.activeEdition.label));
            } else if(numRead == 1) {
                tvStatus.setText(getString(R.string.subscriber_panel_status_one_read, App.activeEdition.label));
            } else {
                tvStatus.setText(getString(R.string.subscriber_panel_status_some_read, numRead, App.activeEdition.label));
            }
        }



    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SubscriberArticleListener) {
            listener = (SubscriberArticleListener) context;
        }
    }
}
