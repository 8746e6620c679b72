/*
 * Hosts the home feed as a child fragment and a subscription bar over it. The feed is the tablet
 * or phone variant, chosen by Helper.isTablet. The bar is shown on every resume to users without a
 * subscription. It is hidden by its close button, by its subscribe control or on pause. Each hide
 * stores the current time through StorageHelper and asks MainActivity to animate its city picker.
 * Whether a promotion is available decides which subscribe control is visible and clickable, and
 * the bar's colour. scrollToTop forwards to whichever feed variant is present.
 */
package fr.torrolix.tabsFragments;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fr.torrolix.MainActivity;
import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.feed.FeedFragment;
import fr.torrolix.feed.FeedTabletFragment;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.BillingHelper;
import fr.torrolix.helpers.Helper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.iap.OfferIAPActivity;

import java.util.ArrayList;

public class LiveFragment extends Fragment {

    private final String FEED_KEY = "feed";
    private FragmentManager manager;
    private Fragment feedFragment;
    private ConstraintLayout clSub;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child manager keeps the feed inside this fragment's lifecycle and lets onResume find
        // an already restored feed.
        manager = getChildFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        clSub = getView().findViewById(R.id.clSub);
        updateSubBar();
        // Only the control that updateSubBar makes visible gets the click listener, and both
        // decisions read the same promotion flag.
        if (BillingHelper.INSTANCE.getPromotionAvailable()) {
            clSub.findViewById(R.id.ivSubscribe).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OfferIAPActivity.Companion.start(getActivity());
                    // Starting the offer also hides the bar, which records the time of the hide.
                    hideSubBar();
                }
            });
        } else {
            clSub.findViewById(R.id.tvSubscribe).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OfferIAPActivity.Companion.start(getActivity());
                    hideSubBar();
                }
            });
        }

        clSub.findViewById(fr.torrolix.varmatin.R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSubBar();
            }
        });
    }

    private void updateSubBar() {
        // With a promotion, the image button is shown on the primary colour; otherwise the text
        // button is shown on the accent colour.
        if (BillingHelper.INSTANCE.getPromotionAvailable()) {
            clSub.findViewById(R.id.tvSubscribe).setVisibility(View.GONE);
            clSub.findViewById(R.id.ivSubscribe).setVisibility(View.VISIBLE);
            clSub.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
        } else {
            clSub.findViewById(R.id.tvSubscribe).setVisibility(View.VISIBLE);
            clSub.findViewById(R.id.ivSubscribe).setVisibility(View.GONE);
            clSub.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorAccent));
        }
    }

    private boolean canShowSubBar() {
        // True when more than DateUtils.DAY_IN_MILLIS has passed since the time stored by
        // hideSubBar and the user is not subscribed; for example, a stored time 25 hours ago
        // passes and one 23 hours ago does not.
        long sinceLastShow = System.currentTimeMillis() - StorageHelper.with(getActivity()).getLastSubBarShowed();
        return sinceLastShow > DateUtils.DAY_IN_MILLIS && (App.user == null || !App.user.isSubscribed());
    }

    private void showSubBar() {
        updateSubBar();
        clSub.setVisibility(View.VISIBLE);
    }

    private void hideSubBar() {
        // Every hide, including the one in onPause, overwrites the stored time.
        StorageHelper.with(getActivity()).storeLastSubBarShowed();
        clSub.setVisibility(View.GONE);
        ((MainActivity) getActivity()).animateCityPicker(true, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsReporter.reportScreen(getActivity(), "LIVE", null);
        AnalyticsReporter.reportAction(getActivity(), "consultation_liste", "live");
        // The feed is added to the child manager only once; after a rotation or a restore the
        // child manager already holds it. Without this check each resume would stack another feed
        // on top.
        if (feedFragment == null)
            feedFragment = manager.findFragmentById(R.id.fl_live_content);
        if (feedFragment == null) {
            // Both variants start on the "home" feed with an empty list argument.
            feedFragment = Helper.isTablet(getContext()) ? FeedTabletFragment.getInstance("home", new ArrayList<>()) : FeedFragment.getInstance("home", new ArrayList<>());
            manager.beginTransaction().add(R.id.fl_live_content,feedFragment).commit();
        }

        // Shown again on every resume for non-subscribers, undoing the hide done in onPause.
        if (App.user == null || !App.user.isSubscribed()) showSubBar();
    }

    public void scrollToTop(){
        // Does nothing before the first onResume has created or found the feed; otherwise the call
        // is dispatched by concrete type.
        if (feedFragment != null) {
            if (feedFragment instanceof FeedTabletFragment) ((FeedTabletFragment) feedFragment).scrollToTop();
            else ((FeedFragment) feedFragment).scrollToTop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding here also stores the timestamp and triggers the city picker animation in
        // MainActivity.
        hideSubBar();
    }
}
