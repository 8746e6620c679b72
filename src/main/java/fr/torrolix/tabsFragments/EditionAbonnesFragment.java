/*
 * Builds a row of progress views, one per subscriber edition of the current user, and highlights
 * the one held in the shared App.activeEdition. In onCreateView the active edition is defaulted to
 * the user's last readable edition before the views are built, because each view's highlight is
 * computed from that field. Tapping a ready edition stores it in App.activeEdition, refreshes
 * every highlight and opens the subscriber offer screen. Tapping a not-ready edition only shows a
 * dialog. A separate saved-articles row shows the current count on each resume and opens the saved
 * list only when the count is above zero.
 */
package fr.torrolix.tabsFragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.legacy.widget.Space;

import fr.torrolix.MainActivity;
import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.subscribers.SubscriberEdition;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.subscriber.SubscriberOfferActivity;
import fr.torrolix.subscriber.SubscriberSavedActivity;
import fr.torrolix.uiElements.NMSubscriberProgress;
import fr.torrolix.uiElements.dialogs.NMDialog;

/**
 * Fragment containing the summary for all the subscriber editions <br>
 */
public class EditionAbonnesFragment extends Fragment implements View.OnClickListener {

    private LinearLayout llEditions;
    private TextView tvSaved;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_edition_abonnes,container,false);

        // Only when hosted by MainActivity on API 21 and above is the spacer resized to the app
        // bar height, so the content starts below the bar.
        if(getActivity() instanceof MainActivity){
            Space space = view.findViewById(R.id.space_edition_abonnes);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)Helper.getAppBarHeigh(getActivity())));
            }
        }

        llEditions = view.findViewById(R.id.ll_subscriber_summary_editions);
        tvSaved = view.findViewById(R.id.tv_subscriber_summary_saved);

        view.findViewById(R.id.ll_subscriber_summary_saved).setOnClickListener(this);

        // Default the active Subscriber Edition to the last readable one if not defined
        if(App.user != null){
            // Must run before setEditions, since each view's selected state is computed by
            // comparing its edition with App.activeEdition.
            if(App.activeEdition == null) App.activeEdition = App.user.lastReadableSubscriberEdition();
            setEditions();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume rather than once at creation, so the text reflects articles
        // saved or removed on another screen; zero gives the "none" text, and 3 gives the plural
        // string filled with 3.
        if(App.savedArticles.size() == 0) tvSaved.setText(R.string.subscriber_summary_saved_article_none);
        else tvSaved.setText(getResources().getQuantityString(R.plurals.subscriber_summary_my_articles, App.savedArticles.size(), App.savedArticles.size()));
        // The colour follows the same zero test as the text.
        tvSaved.setTextColor(getResources().getColor(App.savedArticles.size() == 0 ? R.color.finestWhite : R.color.accent_2));

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            AnalyticsReporter.reportScreen(getActivity(), "OA CHOIX EDITION", null);
        }
    }

    /**
     * Add a view for every SubscriberEdition to the editions layout
     */
    private void setEditions(){
        for(final SubscriberEdition edition : App.user.subscriberEditions){
            NMSubscriberProgress nmEdition = new NMSubscriberProgress(getContext());
            // A width of 0 with weight 1 gives each edition an equal share of the row's width.
            nmEdition.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            nmEdition.setSubscriberEdition(edition, edition.equals(App.activeEdition));
            // The tag stores the list index so updateEditions can map a view back to its edition;
            // if two editions are equal, indexOf gives both views the index of the first one.
            nmEdition.setTag(App.user.subscriberEditions.indexOf(edition));

            nmEdition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsReporter.reportAction(getActivity(), "click_bouton", "OA choix edition", edition.label);
                    onEditionSelected(edition);
                }
            });

            llEditions.addView(nmEdition);
            // A spacer is added after every edition, and the last one is removed after the loop.
            llEditions.addView(Helper.getSpace(getActivity(),false, 16));
        }

        // Drops the spacer added after the last edition so spacers only sit between items.
        if(!App.user.subscriberEditions.isEmpty()) llEditions.removeViewAt(llEditions.getChildCount()-1);
    }

    /**
     * Refresh the selection state of every subscriberEdition view
     */
    private void updateEditions(){
        // Children include the spacers, which the instanceof test skips; the Integer tag is
        // unboxed to look up the edition.
        for(int i = 0; i < llEditions.getChildCount(); i++){
            View edition = llEditions.getChildAt(i);
            if(edition instanceof  NMSubscriberProgress){
                SubscriberEdition subscriberEdition = App.user.subscriberEditions.get((int)edition.getTag());
                ((NMSubscriberProgress)edition).setSubscriberEdition(subscriberEdition, subscriberEdition.equals(App.activeEdition));
            }
        }
    }

    private void onEditionSelected(SubscriberEdition edition){
        // Only a ready edition becomes active; otherwise App.activeEdition is left unchanged and
        // the dialog is shown.
        if(edition.isReady()){
            App.activeEdition = edition;
            // The highlights are refreshed before the offer screen starts, so the new selection is
            // already shown when the user comes back.
            updateEditions();
            SubscriberOfferActivity.startSubscriberOffer(getActivity());
        }
        else{
            NMDialog.showDialog(getChildFragmentManager(), R.string.subscriber_summary_not_ready_title, R.string.subscriber_summary_not_ready_text, R.string.subscriber_summary_not_ready_btn, -1, R.drawable.ic_duck_sad, null);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_subscriber_summary_saved) {
            // With no saved articles the row does nothing, which matches the "none" text set in
            // onResume.
            if(App.savedArticles.size() > 0){
                AnalyticsReporter.reportAction(getActivity(), "click_bouton", "OA choix edition", "article sauvegarde");
                SubscriberSavedActivity.startSubscriberSaved(getActivity());
            }
        }
    }
}
