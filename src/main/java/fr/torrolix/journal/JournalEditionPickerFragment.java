/*
 * Shows a full-screen list from which the user picks a newspaper edition among their
 * subscriptions. The list comes from App.user.flattenSubscriptions(): Subscription entries are
 * drawn as section titles and every other entry is cast to NewsPaper and drawn as a tappable row.
 * The edition passed to getInstance travels in the arguments Bundle, is restored in onCreate and
 * gets a check mark when it equals a row. Tapping a row or the close icon logs an analytics action
 * and calls the hosting activity's onEditionPicked with that paper, or with null on close. The
 * host must implement JournalEditionPickerLister, or onAttach throws.
 */
package fr.torrolix.journal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.newspaper.NewsPaper;
import fr.torrolix.beans.user.Subscription;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.recyclerView.SpaceItemDecorator;

import java.util.List;

import jp.wasabeef.blurry.Blurry;

/**
 * A simple {@link Fragment} subclass.
 */
public class JournalEditionPickerFragment extends Fragment {

    private static final String EDITION_KEY = "edition";

    /**
     * Read back from the arguments in onCreate; may be null, in which case no row shows the check
     * mark.
     */
    public NewsPaper previousSelected;

    /**
     * Set in onAttach and cleared in onDetach, so taps after detaching do nothing.
     */
    private JournalEditionPickerLister mListener;

    public JournalEditionPickerFragment() {
        // Required empty public constructor
    }

    /**
     * Putting the edition in the arguments Bundle rather than a field lets it survive the fragment
     * being recreated, since onCreate reads it back from there.
     */
    public static JournalEditionPickerFragment getInstance(NewsPaper previouslySelected) {

        JournalEditionPickerFragment instance = new JournalEditionPickerFragment();

        Bundle b = new Bundle();
        b.putSerializable(EDITION_KEY, previouslySelected);

        instance.setArguments(b);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            previousSelected = (NewsPaper) getArguments().getSerializable(EDITION_KEY);
        }
    }

    /**
     * Filled in onCreateView and read by the adapter; its order is the display order, with each
     * title row before the editions under it.
     */
    private List<Object> items;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_journal_edition_picker, container, false);

        TextView tvTitle = v.findViewById(R.id.tv_edition_picker_title);
        // Gives the title the same height as the app bar, as computed by Helper.getAppBarHeigh.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) Helper.getAppBarHeigh(getActivity()));
        tvTitle.setLayoutParams(lp);

        v.findViewById(R.id.iv_edition_picker_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsReporter.reportAction(getActivity(),"click_bouton", "journal pdf", "annuler chevron");
                // Passing null is how closing without a choice reaches the host.
                if (mListener!=null)
                    mListener.onEditionPicked(null);
            }
        });

        items = App.user.flattenSubscriptions();

        final ViewGroup flBGContainer = v.findViewById(R.id.fl_edition_picker_bg);

        // Deferred to the first layout pass because the container needs its measured size before
        // the blur can be drawn onto it; the listener removes itself first so this runs once.
        flBGContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                flBGContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                try {
                    // Any exception from the blur is caught and printed, so the list still shows
                    // without the blurred background.
                    Blurry.with(getContext())
                            .sampling(8)
                            .radius(25)
                            .onto(flBGContainer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        RecyclerView rv = v.findViewById(R.id.rv_edition_picker);
        rv.setAdapter(new EditionPickerAdapter());
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        // Spaces rows 16 dp apart, converted to pixels for this screen.
        rv.addItemDecoration(new SpaceItemDecorator((int)Helper.getValueInPX(16, getContext()), true, false));
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rejects a host that does not implement the listener, so picks always have somewhere to
        // go.
        if (context instanceof JournalEditionPickerLister) {
            mListener = (JournalEditionPickerLister) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement JournalEditionPickerLister");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface JournalEditionPickerLister {
        void onEditionPicked(NewsPaper newsPaper);
    }

    public class EditionPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Title rows hold a Subscription; text rows hold a NewsPaper.
         */
        private static final int TYPE_TITLE = 1;
        private static final int TYPE_TEXT = 2;

        public class SubscriptionViewHolder extends RecyclerView.ViewHolder {

            TextView tv;

            public SubscriptionViewHolder(View itemView) {
                super(itemView);
                tv = (TextView) itemView;
            }
        }

        public class CityViewHolder extends RecyclerView.ViewHolder {

            TextView tv;
            ImageView ivCheck;

            public CityViewHolder(View itemView) {
                super(itemView);
                tv = itemView.findViewById(R.id.tv_edition_picker_text);
                ivCheck = itemView.findViewById(R.id.iv_edition_picker_text);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Anything not a Subscription is treated as a text row and cast to NewsPaper when
            // bound.
            return getItem(position) instanceof Subscription ? TYPE_TITLE : TYPE_TEXT;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == TYPE_TITLE)
                return new SubscriptionViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_edition_picker_title, parent, false));
            else
                return new CityViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_edition_picker_text, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            int type = getItemViewType(position);

            if (type == TYPE_TITLE)
            {
                // Every title but the first gets 16 dp of top padding, which separates it from the
                // rows of the previous group.
                if (position != 0)
                    ((SubscriptionViewHolder) holder).tv.setPadding(0, (int) Helper.getValueInPX(16, getContext()), 0, 0);
                Subscription sub = (Subscription) getItem(position);
                ((SubscriptionViewHolder) holder).tv.setText(sub.label);
            }
            else
            {
                final NewsPaper paper = (NewsPaper) getItem(position);
                CityViewHolder vh = (CityViewHolder) holder;
                vh.tv.setText(paper.display);
                // INVISIBLE rather than GONE keeps the icon's space, so every row's text lines up
                // whether or not it is checked.
                vh.ivCheck.setVisibility(paper.equals(previousSelected) ? View.VISIBLE : View.INVISIBLE);

                // Only the text view takes the click, and the paper captured here is the one sent
                // to the host.
                vh.tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsReporter.reportAction(getActivity(),"click_bouton", "journal pdf", "edition chevron");
                        if (mListener!=null)
                            mListener.onEditionPicked(paper);
                    }
                });
            }
        }

        private Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
