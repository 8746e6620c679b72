/*
 * Shows the cover of one newspaper edition on one date, along with a city selector and a row of
 * date tabs. State lives in activeEdition and activeDate. On resume, a subscriber gets a default
 * edition, and loadEdition selects that edition's last date. A non-subscriber gets today's date
 * with no edition. Every date change goes through updateCurrentDate, which rewrites the label and
 * then calls updateCover to load the image through Glide. Tapping the cover opens the journal
 * player for subscribers and the purchase offer for everyone else. Tapping the city row opens
 * MainActivity's edition picker when there is more than one subscription.
 */
package fr.torrolix.tabsFragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.legacy.widget.Space;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import fr.torrolix.MainActivity;
import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.config.NewspaperConfiguration;
import fr.torrolix.beans.newspaper.NewsPaper;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.iap.OfferIAPActivity;
import fr.torrolix.journal.JournalPlayerActivity;
import fr.torrolix.uiElements.JournalDatesTabView;
import fr.torrolix.uiElements.LoadingItemView;

import java.util.Date;

public class JournalFragment extends Fragment implements JournalDatesTabView.JournalDatesTabListener, View.OnClickListener {

    private View llCity;
    private TextView tvCity;
    private View ivCity;
    private LoadingItemView livCover;
    private ImageView ivCover;
    private TextView tvDate;
    private TextView tvOld;
    private JournalDatesTabView jdtv;

    /* Data */
    private Date activeDate;
    /**
     * Null while no edition applies, which makes updateCover fall back to the placeholder URL.
     */
    private NewsPaper activeEdition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_journal,container,false);

        // The space object is used to clear the height of the app bar if needed
        Space space = view.findViewById(R.id.space_journal);
        // On API 21 and above the spacer takes the app bar height so the content is not hidden
        // under the bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)Helper.getAppBarHeigh(getActivity())));
        }

        llCity = view.findViewById(R.id.ll_journal_city);
        tvCity = view.findViewById(R.id.tv_journal_city);
        ivCity = view.findViewById(R.id.iv_journal_arrow_city);
        livCover = view.findViewById(R.id.liv_journal_cover);
        ivCover = view.findViewById(R.id.iv_journal_cover);
        tvDate = view.findViewById(R.id.tv_journal_date);
        tvOld = view.findViewById(R.id.tv_journal_old_editions);
        jdtv = view.findViewById(R.id.jdtv_journal_tabs);

        jdtv.setListener(this);

        llCity.setOnClickListener(this);
        ivCover.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        handleVisibility();
        if (App.user != null && App.user.isSubscribed()) {
            // INVISIBLE keeps the arrow's layout space. The arrow shows only with two or more
            // subscriptions, matching the early return in onClick.
            ivCity.setVisibility(App.user.subscriptions.size() > 1 ? View.VISIBLE : View.INVISIBLE);

            // An edition already chosen through loadEdition is kept across resumes; the default is
            // only used while none is set.
            if (activeEdition == null) {
                activeEdition = App.user.defaultEdition();
            }

            if (activeEdition != null) {
                loadEdition(activeEdition);
            }
        }
        else{
            // Without a subscription the edition is cleared and the date set to now, so the cover
            // falls back to the placeholder and the label shows today's date.
            activeEdition = null;
            activeDate = new Date();
            updateCurrentDate();
        }
        updateCurrentDate();
        AnalyticsReporter.reportScreen(getActivity(), "ACCUEIL PDF", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AnalyticsReporter.reportAction(getActivity(), "click_bouton", "journal pdf", "retour live");
    }

    private void updateCurrentDate(){
        // With no date, the label ends with an empty string after the prefix.
        tvDate.setText(String.format("Édition du %s", activeDate != null ? NewspaperConfiguration.DisplayDateSDF.format(activeDate):""));
        updateCover();
    }

    private void updateCover(){
        // The loading indicator is shown first, and both the success and failure callbacks hide it
        // again.
        livCover.showLoading(true);
        String placeHolder = App.config.newspaperConfiguration.coverUrl(null, null);
        // A real cover URL needs both a date and an edition; otherwise coverUrl(null, null) is
        // used as the placeholder.
        String coverUrl = activeDate != null && activeEdition != null ? App.config.newspaperConfiguration.coverUrl(activeDate, activeEdition) : placeHolder;

        // Glide.with(this) ties the request to the fragment's lifecycle, so the request ends when
        // the fragment does.
        Glide.with(this)
                .asBitmap()
                .load(coverUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        ivCover.setImageBitmap(resource);
                        livCover.hideLoading(true);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // On failure the previous bitmap stays in ivCover, and only the indicator
                        // is removed.
                        livCover.hideLoading(true);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) { }
                });
    }

    public void loadEdition(NewsPaper newsPaper) {
        tvCity.setText(newsPaper.display);
        activeEdition = newsPaper;

        if (!newsPaper.getDates().isEmpty()) {
            // Picks the last entry of getDates as the active date; for [d1, d2, d3] that is d3.
            // With an empty list the previous date and cover are left as they were.
            activeDate = newsPaper.getDates().get(newsPaper.getDates().size() - 1);
            updateCurrentDate();
        }
        // The tabs are repopulated even when the edition has no dates.
        jdtv.populate(activeEdition);
    }

    /**
     * Update the visibility of the different parts of the fragment
     */
    private void handleVisibility() {
        // With no user, the city row, the old-editions text and the date tabs are hidden.
        // INVISIBLE keeps their space so the layout does not shift.
        llCity.setVisibility(App.user == null ? View.INVISIBLE : View.VISIBLE);
        tvOld.setVisibility(App.user == null ? View.INVISIBLE : View.VISIBLE);
        jdtv.setVisibility(App.user != null ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_journal_cover) {
            // Logged-out and non-subscribed users are sent to the purchase offer instead of the
            // player.
            if(App.user != null && App.user.isSubscribed()) {
                AnalyticsReporter.reportAction(getActivity(), "click_une", "journal pdf");
                JournalPlayerActivity.startJournalPlayer(getActivity(), activeEdition, activeDate);
            }else {
                OfferIAPActivity.Companion.start(requireActivity());
            }
        } else if (id == R.id.ll_journal_city) {
            // With fewer than two subscriptions there is nothing to pick, so the tap is ignored.
            if (App.user.subscriptions.size() < 2) return;
            AnalyticsReporter.reportAction(getActivity(), "click_bouton", "journal pdf", "chevron");
            ((MainActivity) getActivity()).showEditionPicker(activeEdition);
        }
    }

    @Override
    public void onDateChanged(Date date) {
        // Called by JournalDatesTabView when a tab is chosen; it refreshes both the label and the
        // cover.
        activeDate = date;
        updateCurrentDate();
    }
}
