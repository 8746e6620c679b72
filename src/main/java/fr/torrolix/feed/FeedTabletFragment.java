/*
 * Shows a two-column tablet grid of feed items for a filter and its values, backed by the shared
 * App.feed that other screens also read. onCreate reads the filter and values that getInstance put
 * in the arguments. onCreateView and onResume compare them with App.feed through shouldReload and,
 * when they differ, replace it with a new Feed and call loadFeed. Page 1 loads, pull-to-refresh
 * and later pages all end by setting count and notifying the adapter, whose getItemCount returns
 * count rather than asking the feed. The adapter's scroll listener requests the next page once the
 * last row is in view, showing a null loading row while it waits.
 */
package fr.torrolix.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.torrolix.MainActivity;
import fr.torrolix.R;
import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.feed.DFPItem;
import fr.torrolix.beans.feed.Feed;
import fr.torrolix.beans.feed.FeedItem;
import fr.torrolix.elements.NMFragment;
import fr.torrolix.feed.viewHolders.ArticleViewHolder;
import fr.torrolix.feed.viewHolders.FeedVH;
import fr.torrolix.feed.viewHolders.FeedVHFactory;
import fr.torrolix.feed.viewHolders.LoadingViewHolder;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.uiElements.recyclerView.FeedGridLayoutManager;
import fr.torrolix.uiElements.recyclerView.GridSpacingItemDecoration;
import fr.torrolix.uiElements.recyclerView.LoadingRecyclerView;
import fr.torrolix.uiElements.recyclerView.SpaceItemDecorator;

import java.util.ArrayList;
import java.util.List;

public class FeedTabletFragment extends NMFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String VALUES_KEY = "values";
    private static final String FILTER_KEY = "filter";
    private static final String PRELOADED_KEY = "preloaded";

    private FeedAdapter mAdapter;
    private LoadingRecyclerView lrv;
    /**
     * Feed size taken before a page request; the page's new rows are inserted from this position.
     */
    private int oldCount = 0;
    private String filter;
    private List<String> values;

    /**
     * Number of rows the adapter reports; it changes only together with the matching notify calls,
     * so it can differ from the feed size in between.
     */
    private int count = 0;

    /**
     * Set when onCreateView replaces App.feed, so that page 1 is requested once the list is ready.
     */
    private boolean shouldLoad = false;
    private FeedGridLayoutManager layoutManager;

    private FeedScrollListener listener;

    /**
     * The preloaded flag is stored as false here but is never read back in this class.
     */
    public static FeedTabletFragment getInstance(String filter, ArrayList<String> values) {
        FeedTabletFragment fragment = new FeedTabletFragment();
        Bundle bundle = new Bundle();
        bundle.putString(FILTER_KEY, filter);
        bundle.putStringArrayList(VALUES_KEY, values);
        bundle.putBoolean(PRELOADED_KEY, false);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filter = getArguments().getString(FILTER_KEY);
        values = getArguments().getStringArrayList(VALUES_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lrv = (LoadingRecyclerView) inflater.inflate(R.layout.fragment_feed_tablet, container, false);

        // A new Feed is built before the span lookup and adapter below are set up, because both of
        // them read App.feed.
        if (shouldReload()) {
            count = 0;
            oldCount = 0;
            App.feed = new Feed(filter, values);
            shouldLoad = true;
        }


        this.lrv.setSRLEnabled(true);
        this.lrv.srl.setOnRefreshListener(this);

        layoutManager = new FeedGridLayoutManager(getContext(), 2);
        // Pinned articles and ad items take both columns, and every other item takes one, so two
        // plain articles sit side by side; any failed lookup, such as a position past the feed
        // end, falls back to one column.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                try {
                    FeedItem item = App.feed.getItem(position);
                    if ((item instanceof Article && ((Article) item).type == Article.ArticleType.PINNED) || item instanceof DFPItem)
                        return 2;
                    else return 1;
                } catch (Exception e) {
                    return 1;
                }
            }
        });
        this.lrv.rv.setLayoutManager(layoutManager);
        // The spacing decorations are added once per inflated view, because onCreateView inflates
        // a new list each time.
        this.lrv.rv.addItemDecoration(new GridSpacingItemDecoration(1, (int) Helper.getValueInPX(16, getContext()), true));
        this.lrv.rv.addItemDecoration(new SpaceItemDecorator((int) Helper.getValueInPX(8, getContext()), true, false));

        if (filter.equals("home")) {
            // For the home filter the refresh spinner appears below the app bar, plus 8 dp,
            // instead of under it.
            this.lrv.srl.setProgressViewOffset(false, 0, (int) (Helper.getAppBarHeigh(getActivity()) + Helper.getValueInPX(8, getContext())));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.lrv.rv.addItemDecoration(new SpaceItemDecorator((int) Helper.getAppBarHeigh(getActivity()), true, true, true));
            }
        }

        // The adapter constructor reads the list's layout manager, so it has to run after
        // setLayoutManager above.
        this.mAdapter = new FeedAdapter();
        if (this.lrv.rv.getAdapter() == null) {
            this.lrv.rv.setAdapter(this.mAdapter);
        }


        // On the first launch, or when the shared feed is kept for this filter, a feed loaded
        // beforehand is shown straight away without a network request.
        if (App.feed != null && (App.firstLaunch || !shouldLoad)) {
            // Clearing the flag means only the first creation of the app takes this path when a
            // reload is also pending; on that path both the preloaded rows are shown and loadFeed
            // below runs.
            App.firstLaunch = false;
            count = App.feed.getCount();
            onFeedLoaded();
        }

        if (shouldLoad) {
            loadFeed();
            shouldLoad = false;
        }

        Log.d("FEEDLOADING", "onCreateView " + count + " feed : " + App.getFeed(getActivity()).getCount());

        return this.lrv;
    }

    /**
     * Returns true when there is no feed, when its filter differs, or when the two value lists
     * differ as sets, ignoring order and repeats: feed values [a, b] against [b, a] keep the feed,
     * while [a] against [a, b] reload it.
     */
    private boolean shouldReload() {
        if (App.feed == null) return true;

        if (!App.feed.filter.equals(filter)) {
            return true;
        } else {
            for (String value : values) {
                if (!App.feed.values.contains(value)) return true;
            }

            for (String value : App.feed.values) {
                if (!values.contains(value)) return true;
            }

            // The flag is cleared as it is read, so each shown article forces one reload only.
            if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).showedArticle) {
                ((MainActivity) getActivity()).showedArticle = false;
                return true;
            }

            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns scrolling back on after onPause turned it off.
        this.layoutManager.setScrollEnabled(true);

        // The check runs again on resume because App.feed or the activity flag can change while
        // another screen is shown.
        if (shouldReload()) {
            count = 0;
            oldCount = 0;
            // Count is zeroed before this notify call, so the old rows disappear before the new
            // feed starts loading.
            mAdapter.notifyDataSetChanged();
            App.feed = new Feed(filter, values);
            loadFeed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.layoutManager.setScrollEnabled(false);
    }

    public void scrollToTop() {
        lrv.rv.smoothScrollToPosition(0);
    }

    private void loadFeed() {
        // Scrolling stays off until onFeedLoaded turns it back on, which also keeps the scroll
        // listener from asking for a second page meanwhile.
        layoutManager.setScrollEnabled(false);

        App.feed.load(getContext(), new BeansCallback() {
            @Override
            public void onSuccess() {
                Log.d("Count", "Count : " + count + " feed : " + App.feed.getCount());
                count = App.feed.getCount();
                // Page 1 of a fresh feed: the whole list is reported changed, so the rows of an
                // earlier feed are dropped.
                mAdapter.notifyDataSetChanged();
                onFeedLoaded();
            }

            @Override
            public void onFailure() {
                StorageHelper.with(getContext()).getFeed();

                // What happens next depends only on whether App.feed is set: with no feed an error
                // is shown, otherwise whatever the feed holds is displayed.
                if (App.feed == null) {
                    lrv.showError();
                    lrv.srl.setRefreshing(false);
                } else {
                    count = App.feed.getCount();
                    mAdapter.notifyDataSetChanged();
                    onFeedLoaded();
                }
            }
        });
    }

    /**
     * Common ending for page 1 loads, refreshes and cached fallbacks: it records the feed size as
     * the base for the next page, re-enables scrolling and stops the spinner.
     */
    private void onFeedLoaded() {
        lrv.showRV();
        oldCount = App.feed.getCount();
        layoutManager.setScrollEnabled(true);
        lrv.srl.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // The rows shown stay until page 1 is back; the whole list is then reported changed, as
        // the feed may shrink or grow.
        App.feed.refresh(getContext(), new BeansCallback() {

            @Override
            public void onSuccess() {
                count = App.getFeed(getActivity()).getCount();
                mAdapter.notifyDataSetChanged();
                onFeedLoaded();
            }

            @Override
            public void onFailure() {
                // On failure only the spinner stops, and the rows already shown stay.
                lrv.srl.setRefreshing(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Scroll offsets are only forwarded when the hosting activity implements
        // FeedScrollListener.
        if (context instanceof FeedScrollListener) {
            listener = (FeedScrollListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that scroll events arriving after detach are not sent to the old activity.
        listener = null;
    }

    public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Negative, so it can never clash with the other view types, which are item positions
         * starting at 0.
         */
        protected final int VIEW_TYPE_LOADING = -12;
        private int lastVisibleItem, totalItemCount;
        private boolean isLoading;
        /**
         * With a threshold of 1 and 20 rows, a page is requested when the row at index 19 is
         * visible (20 <= 19 + 1), but not while index 18 is the last one shown (20 <= 18 + 1
         * fails).
         */
        private int visibleThreshold = 1;
        private FeedVHFactory factory = new FeedVHFactory();

        public FeedAdapter() {
            // The grid layout manager is used through its LinearLayoutManager methods for counting
            // and finding visible rows.
            final LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) lrv.rv.getLayoutManager());
            lrv.rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();

                    // Every scroll step is forwarded, including those that do not trigger a page
                    // load.
                    if (listener != null) {
                        listener.onScroll(dy);
                    }

                    // Scrolling is off while page 1 loads and while paused, so no page is asked then.
                    if (!isLoading && linearLayoutManager.canScrollVertically()
                            && totalItemCount <= (lastVisibleItem + visibleThreshold) && App.feed.canLoadMore) {
                        // Worked case: with 20 items, oldCount is 20, the loading row goes in at
                        // index 20, and a page of 10 items then gives a removal at 20 and an
                        // insertion of 10 rows at 20.
                        oldCount = App.feed.getCount();
                        showLoadingView();

                        App.feed.loadMore(getActivity(), new BeansCallback() {
                            @Override
                            public void onSuccess() {
                                // Removes the loading row added by showLoadingView at oldCount,
                                // taken before it was added, unless the rebuilt feed already
                                // dropped it; the new range starts there too.
                                App.feed.items.remove(null);
                                mAdapter.notifyItemRemoved(oldCount);
                                count = App.getFeed(getActivity()).getCount();
                                mAdapter.notifyItemRangeInserted(oldCount, (count - oldCount));
                                Log.d("Count", "Count : " + count + " feed : " + App.feed.getCount());
                                setLoaded();
                            }

                            @Override
                            public void onFailure() {
                                // Undoes the page step taken for this request and removes the
                                // loading row, so the next scroll asks for the same page again.
                                App.feed.lastPage--;
                                App.feed.items.remove(null);
                                count = App.feed.getCount();
                                mAdapter.notifyItemRemoved(oldCount);
                                setLoaded();
                            }
                        });

                        // Set right after the request starts so the next scroll events do not
                        // start a second loadMore; setLoaded clears it.
                        isLoading = true;
                    }
                }
            });

            // The list or the empty view is chosen from the feed size when the adapter is created;
            // later loads switch to the list through onFeedLoaded.
            if (App.feed.getCount() > 0) {
                lrv.showRV();
            } else {
                lrv.showEmpty();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Null items are loading rows; every other item uses its own position as its view
            // type, so onCreateViewHolder can look the item up from that type, and a holder is
            // only reused at the same position.
            return App.getFeed(getActivity()).getItem(position) == null ? VIEW_TYPE_LOADING : position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == VIEW_TYPE_LOADING ? new LoadingViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.rv_load_more_view, parent, false))
                    : factory.getViewHolder(getActivity(), App.feed.getItem(viewType), parent, filter.equals("home") ? new ArrayList<String>() : values);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FeedVH) {
                final FeedVH feedHolder = (FeedVH) holder;
                final FeedItem item = App.feed.getItem(position);
                feedHolder.init(item);

                if (item instanceof Article) {

                    // Full-text articles get no click listener, so tapping them opens no detail
                    // screen.
                    if (((Article) item).type != Article.ArticleType.FULL_TEXT) {
                        feedHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ImageView img = feedHolder.getImageView();

                                if (img != null) {
                                    int[] location = new int[2];
                                    img.getLocationOnScreen(location);

                                    // The article is located by its index in showedArticles, and
                                    // the image's screen position and size go along with it.
                                    ArticleDetailActivity.startArticleActivity(getActivity(), App.feed.showedArticles.indexOf(item), location[1], location[0], img.getWidth(), img.getHeight(), filter, values);
                                } else {
                                    ArticleDetailActivity.startArticleActivity(getActivity(), App.feed.showedArticles.indexOf(item), filter, values);
                                }
                            }
                        });
                    }

                    feedHolder.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // Analytics are sent on touch-down: a press inside the image's hit
                            // rectangle counts as a photo click, any other press as a title click,
                            // with the source "monactu" for the city filter and "liste" otherwise.
                            switch (motionEvent.getActionMasked()) {
                                case MotionEvent.ACTION_DOWN:
                                    String source = "liste";
                                    if (filter.equalsIgnoreCase("city"))
                                        source = "monactu";

                                    View imgView = feedHolder.getImageView();
                                    if (imgView == null) {
                                        AnalyticsReporter.reportAction(getActivity(), "click_titre",
                                                source, ((Article) item).typeString);
                                    } else {
                                        Rect outRect = new Rect();
                                        imgView.getHitRect(outRect);
                                        if (outRect.contains((int) motionEvent.getX(), (int) motionEvent.getY()))
                                            AnalyticsReporter.reportAction(getActivity(), "click_photo",
                                                    source, ((Article) item).typeString);
                                        else AnalyticsReporter.reportAction(getActivity(), "click_titre",
                                                source, ((Article) item).typeString);
                                    }
                                default: // pass
                            }
                            // Returning false leaves the touch unconsumed, so the click listener
                            // set above still receives it.
                            return false;
                        }
                    });

                    if (holder instanceof ArticleViewHolder) {
                        View shareBttn = ((ArticleViewHolder) holder).afv.getShareButton();
                        if (shareBttn != null) {
                            shareBttn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The share event is labelled "mon actu" for the city filter
                                    // and "liste" for every other filter, together with the
                                    // article title and id.
                                    String partageType = filter.equals("city") ? "mon actu" : "liste";
                                    AnalyticsReporter.reportAction(getActivity(), "partage_social",
                                            String.format("%s_%s", partageType, ((Article) item).title),
                                            String.format("%s_partager", ((Article) item).typeString),
                                            ((Article) item).id);
                                    // command to share url
                                    Intent sendIntent = new Intent();
                                    // The article URL is sent as plain text through the system
                                    // chooser, which is titled with the share string.
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, ((Article) item).url);
                                    sendIntent.setType("text/plain");
                                    getActivity().startActivity(Intent.createChooser(sendIntent, getActivity().getResources().getString(R.string.share)));
                                }
                            });
                        }
                    }
                }
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            if (holder instanceof FeedVH) {
                ((FeedVH) holder).onDettached();
            }
        }

        @Override
        public int getItemCount() {
            // Returns the count field rather than the feed size, so rows appear or disappear only
            // when count is updated together with a notify call.
            return count;
        }

        public void setLoaded() {
            // Allows the scroll listener to request another page.
            isLoading = false;
        }

        public void showLoadingView() {
            // Posted to the handler instead of changing the adapter content directly
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The null item becomes the last row, which getItemViewType shows as the
                    // loading view.
                    App.feed.addItem(null);
                    count = App.feed.getCount();
                    mAdapter.notifyItemInserted(count - 1);
                }
            });
        }
    }
}
