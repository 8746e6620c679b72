/*
 * Shows an edition's dates as a horizontally scrolling row of text tabs, with an indicator that
 * slides under the selected tab. init inflates the layout and computes a starting tab width.
 * populate builds one tab per date, bolds the selected one and, once the scroll view is laid out,
 * selects the last date. A click or a call to selectDate stores the new currentDate, restyles
 * every tab, scrolls the row, animates the indicator and notifies the listener. The indicator's
 * position depends on tabWidth, which is overwritten with the measured tab width after layout.
 */
package fr.torrolix.uiElements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.torrolix.R;
import fr.torrolix.beans.newspaper.NewsPaper;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.typekit.Typekit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class JournalDatesTabView extends FrameLayout {

    /**
     * Pixel margin taken from each phone tab's third-of-screen width and used to offset the scroll
     * target.
     */
    private int space = 50;
    /**
     * Two-digit day and abbreviated month name, formatted in French.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("dd MMM", Locale.FRANCE);

    private LinearLayout llTabs;
    private HorizontalScrollView hsv;
    private NewsPaper edition;

    private Date currentDate;

    private View vTabIndicator;

    /**
     * Indicator width in pixels, read from a dimension resource.
     */
    private int tabIdicatorWidth;
    /**
     * Tab width in pixels: it starts as a third of the screen minus space (1080 / 3 - 50 = 310),
     * then is replaced by a tab's measured width.
     */
    private int tabWidth;

    public JournalDatesTabView(Context context) {
        super(context);
        init();
    }

    public JournalDatesTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JournalDatesTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public JournalDatesTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public interface JournalDatesTabListener {
        void onDateChanged(Date date);
    }

    private JournalDatesTabListener listener;

    public void setListener(JournalDatesTabListener listener) {
        this.listener = listener;
    }

    private void init() {
        // Inflated without attaching, so the child views can be found before the whole layout is
        // added at the end of init.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.journal_dates_tab_view, this, false);
        hsv = v.findViewById(R.id.hsv_journal_tabs);
        llTabs = v.findViewById(R.id.ll_journal_tabs);
        vTabIndicator = v.findViewById(R.id.v_journal_tab_indicator);
        tabIdicatorWidth = getResources().getDimensionPixelSize(R.dimen.journal_tab_indicator);
        // Screen width is read only through an Activity; with any other context tabWidth stays 0
        // until a tab has been measured.
        if (getContext() instanceof Activity) {
            tabWidth =  Helper.getScreenWidth(((Activity) getContext()))/3 - space;
        }
        addView(v);
    }

    /**
     * edition must be non-null; its date list gives the tabs here and the order that
     * setTabTextStyle matches against.
     */
    public void populate(NewsPaper edition) {
        this.edition = edition;

        List<Date> dates = edition.getDates();

        // An edition without dates shows no tab; otherwise the last date is the initial selection.
        if (dates.isEmpty()) {
            llTabs.removeAllViews();
            return;
        }
        currentDate = dates.get(dates.size() - 1);

        llTabs.removeAllViews();
        for (final Date d : dates) {
            final TextView tv = new TextView(getContext());
            // Tablets use a fixed width of 100 converted by Helper.getValueInPX, while phones use
            // tabWidth so about three tabs fit on screen.
            if(Helper.isTablet(getContext())) {
                tv.setLayoutParams(new LinearLayout.LayoutParams((int)Helper.getValueInPX(100, getContext()), LinearLayout.LayoutParams.MATCH_PARENT));
            } else {
                tv.setLayoutParams(new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(Typekit.createFromAsset(getContext(), Typekit.NORMAL));
            tv.setMaxLines(1);
            tv.setText(SDF.format(d));
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() instanceof Activity) {
                        AnalyticsReporter.reportAction((Activity) getContext(), "click_bouton", "journal pdf", "barre progression");
                    }
                    // The captured date and tab let selectDate place the indicator under this
                    // particular tab.
                    selectDate(d, tv);
                }
            });
            llTabs.addView(tv);

            // After a tab's first layout, its one-shot listener removes itself and stores the real
            // width in tabWidth; with several tabs, the last one measured decides the value.
            tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    tabWidth = tv.getWidth();
                }
            });
        }

        // Center the tab bar when there are only a few dates
        if(dates.size() < 4) {
            // Centering changes the gravity of the container frame in the inflated layout, not of
            // the tab row itself.
            FrameLayout fl = findViewById(R.id.fl_journal_dates_tabs);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fl.getLayoutParams();
            params.gravity = Gravity.CENTER;
            fl.setLayoutParams(params);
        }

        // Bolds the last date right away, before the delayed selection runs.
        setTabTextStyle();
        if (hsv != null) {
           // Selection waits for the scroll view's layout so that widths and child positions are
           // known; the last child is the tab for currentDate, the last date.
           hsv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
               @Override
               public void onGlobalLayout() {
                   hsv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                   selectDate(currentDate, llTabs.getChildAt(llTabs.getChildCount() - 1));
               }
           });
        }
    }

    private void setTabTextStyle() {
        for (int i = 0; i < llTabs.getChildCount(); i++) {
            TextView tv = (TextView) llTabs.getChildAt(i);
            // Child i matches date i because populate adds exactly one tab per date, in order.
            Date d = edition.getDates().get(i);
            if (currentDate.equals(d)) {
                tv.setTypeface(Typekit.createFromAsset(getContext(), Typekit.BOLD));
            } else {
                tv.setTypeface(Typekit.createFromAsset(getContext(), Typekit.NORMAL));
            }
        }
    }

    /**
     * view must be a tab inside llTabs, since its index chooses how the row scrolls and its x
     * gives the indicator's target.
     */
    public void selectDate(final Date date, View view) {
        this.currentDate = date;
        setTabTextStyle();

        if (hsv != null) {
            // The first tab scrolls to the start, and the last tab scrolls to the far end (row
            // width minus viewport width, e.g. 1500 - 1080 = 420). Any other tab smooth-scrolls so
            // the previous tab sits 75 px (3 * 50 / 2) to the right of the left edge.
            int index = llTabs.indexOfChild(view);
            if (index == 0) {
                hsv.scrollTo(0, 0);
            } else if (index == llTabs.getChildCount() - 1) {
                hsv.scrollTo(llTabs.getWidth() - hsv.getWidth(), 0);
            } else {
                hsv.smoothScrollTo((int) llTabs.getChildAt(llTabs.indexOfChild(view) - 1).getX() - 3 * space / 2, 0);
            }
        }
        // Centers the indicator under the tab: a tab at x 310 with tabWidth 310 and an indicator
        // 60 px wide gives 310 + 125 = 435, and the overshoot interpolator makes it bounce
        // slightly past that point.
        vTabIndicator.animate().x(view.getX()+ (tabWidth- tabIdicatorWidth) /2).setDuration(250).setInterpolator(new OvershootInterpolator(1.5f)).start();

        // Fires on every selection, including the automatic one after populate.
        if (listener != null) {
            listener.onDateChanged(date);
        }
    }
}
