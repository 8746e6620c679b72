/*
 * Shows a paged feed in a pull-to-refresh list, with native ads placed among the rows by a
 * MoPubRecyclerAdapter that wraps the inner FeedAdapter. The items live in the static App.feed,
 * which outlives this fragment; shouldReload decides whether it is rebuilt for this fragment's
 * filter and values or reused. The adapter reports the field count rather than the feed size, so
 * every change updates count before a notify call on the wrapping adapter. Scrolling near the end
 * appends a null loading row and loads the next page, then replaces that row with the new items.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import fr.torrolix.MainActivity;
import fr.torrolix.R;
import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.articles.Article;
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
import fr.torrolix.uiElements.recyclerView.FeedLayoutManager;
import fr.torrolix.uiElements.recyclerView.LoadingRecyclerView;
import fr.torrolix.uiElements.recyclerView.SpaceItemDecorator;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FeedFragment extends NMFragment implements SwipeRefreshLayout.OnRefreshListener{
    private static final String PRELOADED_KEY = "preloaded";
    private static final String FILTER_KEY = "filter";
    private static final String VALUES_KEY = "values";
    /**
     * Together with values, names the feed this fragment shows; both are compared with App.feed in
     * shouldReload.
     */
    private String filter;
    private List<String> values;
    private LoadingRecyclerView lrv;
    private FeedLayoutManager layoutManager;
    /**
     * Feed size before the latest page request: the index where the loading row is appended and
     * where the new page's rows are inserted.
     */
    private int oldCount = 0;
    /**
     * Set in onCreateView when a new feed was built, and cleared there once loadFeed has started.
     */
    private boolean shouldLoad = false;
    private FeedScrollListener listener;
    /**
     * Row count the adapter reports; it lags App.feed until the matching notify call, so the list
     * and the data change together.
     */
    private int count = 0;
    private MoPubRecyclerAdapter mAdAdapter;

    /**
     * onCreate reads these arguments back, so the fragment must be created through this method.
     */
    public static FeedFragment getInstance(String filter, ArrayList<String> values) {
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putString(FILTER_KEY, filter);
        args.putStringArrayList(VALUES_KEY, values);
        args.putBoolean(PRELOADED_KEY, false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filter = getArguments().getString(FILTER_KEY);
        values = getArguments().getStringArrayList(VALUES_KEY);
        // On a change of user state the ad adapter is set again, which makes the list drop and
        // rebind all its rows; lrv is checked because it exists only after onCreateView.
        disposables.add(App.onUserStateChanged.subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if(lrv!=null)
                    lrv.rv.setAdapter(mAdAdapter);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
            }
        }));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lrv = (LoadingRecyclerView) inflater.inflate(R.layout.fragment_feed, container, false);
        // A rebuilt feed starts empty, so both counters go back to zero; its loading waits until
        // the adapter is attached below.
        if(shouldReload()){
            count = 0;
            oldCount = 0;
            App.feed = new Feed(filter, values);
            shouldLoad = true;
        }
        lrv.setSRLEnabled(true);
        lrv.srl.setOnRefreshListener(this);
        // Must be set before FeedAdapter is built, because its constructor casts the layout
        // manager to LinearLayoutManager and hooks the scroll listener to the list.
        layoutManager = new FeedLayoutManager(getContext());
        lrv.rv.setLayoutManager(layoutManager);
        if(filter.equals("home")){
            // On the home feed the refresh spinner sits below the app bar height plus
            // Helper.getValueInPX(8, ...). On Lollipop and later the list also gets a
            // SpaceItemDecorator built from the same app bar height.
            lrv.srl.setProgressViewOffset(false, 0, (int) (Helper.getAppBarHeigh(getActivity())+ Helper.getValueInPX(8, getContext())));
            lrv.rv.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){
                lrv.rv.addItemDecoration(new SpaceItemDecorator((int) Helper.getAppBarHeigh(getActivity()), true, true, true));
            }
        }
        mAdAdapter = new MoPubRecyclerAdapter(getActivity(), new FeedAdapter());
        // Maps the ad's title, main image, icon, privacy icon and call-to-action to views of the
        // item_feed_mopub layout used for ad rows.
        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.item_feed_mopub)
                .titleId(R.id.native_ad_title)
                .mainImageId(R.id.native_ad_main_image)
                .iconImageId(R.id.native_ad_icon_image)
                .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                .callToActionId(R.id.my_call_to_action)
                .build();
        MoPubStaticNativeAdRenderer staticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        mAdAdapter.registerAdRenderer(staticNativeAdRenderer);
        if(lrv.rv.getAdapter() == null)
            lrv.rv.setAdapter(mAdAdapter);
        // On the first launch, or when the shared feed is kept for this filter, App.feed may already
        // hold data, so it is shown without waiting for a network load.
        if(App.feed!=null && (App.firstLaunch || !shouldLoad)){
            // Cleared so only the first view shows the existing feed unconditionally; later views
            // follow shouldReload.
            App.firstLaunch = false;
            count = App.feed.getCount();
            onFeedLoaded();
        }
        if(shouldLoad) {
            // Runs after the adapter is attached, because the load callbacks notify mAdAdapter.
            loadFeed();
            shouldLoad = false;
        }
        Log.d("FEEDLOADING", "onCreateView " + count + " feed : " + App.getFeed(getActivity()).getCount());

        return lrv;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start requests ads with these assets for the ad unit named in the current config;
        // mAdAdapter is null until onCreateView has run.
        final RequestParameters adParameters = new RequestParameters.Builder()
                .desiredAssets(EnumSet.of(
                        RequestParameters.NativeAdAsset.ICON_IMAGE,
                        RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                        RequestParameters.NativeAdAsset.MAIN_IMAGE,
                        RequestParameters.NativeAdAsset.TEXT,
                        RequestParameters.NativeAdAsset.TITLE))
                .build();
        if(this.mAdAdapter!=null)
            this.mAdAdapter.loadAds(App.getConfig(getActivity()).mopubConfiguration.adUnitID, adParameters);
    }

    /**
     * A reload is needed when there is no shared feed, when its filter differs, or when its values
     * differ as sets. Order and duplicates are ignored, so ["a","b"] against ["b","a","a"] keeps
     * the feed. values must not be null. A MainActivity host with showedArticle set also forces a
     * reload, and the flag is cleared here; when onCreateView and onResume both call this, only
     * the first sees it.
     */
    private boolean shouldReload(){
        if(App.feed == null) return true;
        if(!App.feed.filter.equals(filter)) return true;
        for(String s : values){
            if(!App.feed.values.contains(s)) return true;
        }
        for(String s : App.feed.values){
            if(!values.contains(s)) return true;
        }
        if(getActivity() instanceof MainActivity){
            if(((MainActivity) getActivity()).showedArticle) {
                ((MainActivity) getActivity()).showedArticle = false;
                return true;
            }
        }
        return false;

    }

    @Override
    public void onResume() {
        super.onResume();
        layoutManager.setScrollEnabled(true);
        // Catches a feed change made while paused. count is zeroed and notified before App.feed is
        // replaced, so the list empties until page 1 arrives.
        if(shouldReload()){
            count = 0;
            oldCount = 0;
            mAdAdapter.notifyDataSetChanged();
            App.feed = new Feed(filter, values);
            loadFeed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        layoutManager.setScrollEnabled(false);
    }

    public void scrollToTop(){
        lrv.rv.smoothScrollToPosition(0);
    }

    @Override
    public void onDestroy() {
        if(this.mAdAdapter!=null)
            this.mAdAdapter.destroy();
        super.onDestroy();
    }

    private void loadFeed(){
        // Turned back on in onFeedLoaded on either outcome, except when the failure path finds
        // App.feed null.
        layoutManager.setScrollEnabled(false);
        App.feed.load(getContext(), new BeansCallback() {
            @Override
            public void onSuccess() {
                count = App.feed.getCount();
                // Page 1 of a fresh feed: the whole list is reported changed, so the rows of an
                // earlier feed are dropped.
                mAdAdapter.notifyDataSetChanged();
                onFeedLoaded();
            }

            @Override
            public void onFailure() {
                // On failure the feed is read from storage. If App.feed is null after that, an
                // error view replaces the list; otherwise whatever items it holds are shown.
                StorageHelper.with(getContext()).getFeed();
                if(App.feed==null){
                    lrv.showError();
                    lrv.srl.setRefreshing(false);
                }
                else {
                    count = App.feed.getCount();
                    mAdAdapter.notifyDataSetChanged();
                    onFeedLoaded();
                }
            }
        });
    }

    private void onFeedLoaded() {
        // Shared end of every load path: shows the list, records the feed size, turns scrolling
        // back on and stops the spinner.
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
                mAdAdapter.notifyDataSetChanged();
                onFeedLoaded();
            }

            @Override
            public void onFailure() {
                // On failure only the spinner stops.
                lrv.srl.setRefreshing(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity implementing FeedScrollListener receives every scroll delta; other hosts
        // leave listener null and those calls are skipped.
        if(context instanceof FeedScrollListener){
            listener = (FeedScrollListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // NMFragment.onDetach has already disposed the same set, and a second dispose has no
        // effect.
        disposables.dispose();
    }

    /**
     * Inner adapter that reads rows straight from App.feed by position and takes its size from the
     * fragment's count; one is built per created view.
     */
    public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        /**
         * Negative, so it never equals an ordinary row's view type, which is that row's position.
         */
        protected final int VIEW_TYPE_LOADING = -12;
        /**
         * A page load starts once the last visible row is within this many rows of the end.
         */
        private int visibleThreshold = 1;
        private int lastVisibleItem, totalItemCount;
        private boolean isLoading;
        private FeedVHFactory factory;

        public FeedAdapter(){
            factory = new FeedVHFactory();
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) lrv.rv.getLayoutManager();
            lrv.rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Both come from the layout manager, which counts the rows of the attached
                    // wrapping adapter, ad rows included.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    if(listener!=null){
                        listener.onScroll(dy);
                    }
                    // Fires when the last visible row is within visibleThreshold (1) of the end,
                    // only when no load is running, scrolling is on (it is off while page 1 loads
                    // and while paused) and the feed can load more.
                    if (!isLoading && linearLayoutManager.canScrollVertically() && (totalItemCount <= (lastVisibleItem + visibleThreshold)) && App.feed.canLoadMore) {
                        // Example: with 20 items, oldCount is 20 and the loading row goes to index
                        // 20. A page of 10 items then gives count 30, a removal at 20 and an
                        // insertion of 10 rows starting at 20.
                        oldCount = App.feed.getCount();
                        showLoadingView();
                        App.feed.loadMore(getActivity(), new BeansCallback() {
                            @Override
                            public void onSuccess() {
                                // Removes the loading row added by showLoadingView at oldCount,
                                // unless the rebuilt feed already dropped it.
                                App.feed.items.remove(null);
                                mAdAdapter.notifyItemRemoved(oldCount);
                                count = App.getFeed(getActivity()).getCount();
                                mAdAdapter.notifyItemRangeInserted(oldCount, count- oldCount);
                                setLoaded();
                            }

                            @Override
                            public void onFailure() {
                                // The page counter is stepped back and the loading row removed, so
                                // the next scroll asks for the same page again.
                                App.feed.lastPage--;
                                App.feed.items.remove(null);
                                count = App.feed.getCount();
                                mAdAdapter.notifyItemRemoved(oldCount);
                                setLoaded();
                            }
                        });
                        // Cleared by setLoaded in either callback, so one page is requested at a
                        // time.
                        isLoading = true;
                    }
                }
            });
            // Starts on the list when the feed already has items, otherwise on the empty view.
            if(App.feed.getCount() > 0)
                lrv.showRV();
            else lrv.showEmpty();
        }

        @Override
        public int getItemViewType(int position) {
            // Each ordinary row's view type is its position, so onCreateViewHolder can fetch the
            // item at that position and pick a holder for it; a null item is the loading row. As a
            // result, holders are reused only for the same position.
            return App.getFeed(getActivity()).getItem(position) == null ? VIEW_TYPE_LOADING : position;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_LOADING) {
                return new LoadingViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.rv_load_more_view, parent, false));
            } else {
                // The home feed passes an empty list to the holder factory instead of this
                // fragment's values.
                return factory.getViewHolder(getActivity(), App.feed.getItem(viewType), parent, filter.equals("home")?new ArrayList<String>():values);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Loading rows and ad rows are not FeedVH and get no binding here.
            if(holder instanceof FeedVH){
                final FeedItem item = App.feed.getItem(position);
                ((FeedVH) holder).init(item);
                if(item instanceof Article){
                    // FULL_TEXT articles get no click listener. Other articles open
                    // ArticleDetailActivity at the item's index in showedArticles, which is -1
                    // when the item is absent.
                    if(((Article)item).type != Article.ArticleType.FULL_TEXT)
                    ((FeedVH) holder).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageView v2 = ((FeedVH) holder).getImageView();
                            // When the row has an image, its on-screen position and size are
                            // passed too, with the y coordinate given before x.
                            if(v2 != null){
                                int[] screenLocation = new int[2];
                                v2.getLocationOnScreen(screenLocation);
                                ArticleDetailActivity.startArticleActivity(getActivity(), App.feed.showedArticles.indexOf(item), screenLocation[1], screenLocation[0], v2.getWidth(), v2.getHeight(),filter, values);
                            }else
                                ArticleDetailActivity.startArticleActivity(getActivity(), App.feed.showedArticles.indexOf(item), filter, values);
                        }
                    });

                    ((FeedVH) holder).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only ACTION_DOWN is reported, and false is returned so the touch
                            // still reaches the click listener.
                            switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_DOWN:
                                    String str = filter.equalsIgnoreCase("city")?"monactu":"liste";
                                    View v2 = ((FeedVH) holder).getImageView();
                                    if(v2 == null){
                                        AnalyticsReporter.reportAction(getActivity(),"click_titre", str, ((Article)item).typeString);
                                    }else {
                                        Rect aRect = new Rect();
                                        v2.getHitRect(aRect);
                                        // A touch inside the image's hit rectangle counts as a
                                        // photo click; any other touch, or a row without an image,
                                        // counts as a title click.
                                        if(aRect.contains((int) event.getX(), (int) event.getY()))
                                            AnalyticsReporter.reportAction(getActivity(),"click_photo", str, ((Article)item).typeString);
                                        else
                                            AnalyticsReporter.reportAction(getActivity(),"click_titre", str, ((Article)item).typeString);

                                    }
                                    break;
                            }
                            return false;
                        }
                    });
                    if(holder instanceof ArticleViewHolder &&((ArticleViewHolder) holder).afv.getShareButton()!= null){
                        ((ArticleViewHolder) holder).afv.getShareButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Logs the share with the section label, title and article id,
                                // then offers the article URL as plain text through a system
                                // chooser.
                                String str = filter.equals("city")?"mon actu":"liste";
                                AnalyticsReporter.reportAction(getActivity(), "partage_social",
                                        String.format("%s_%s", str, ((Article) item).title),
                                        String.format("%s_partager", ((Article)item).typeString),
                                        ((Article)item).id
                                );
                                Intent sendIntent = new Intent();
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

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            if(holder instanceof FeedVH){
                ((FeedVH) holder).onDettached();
            }
        }

        @Override
        public int getItemCount() {
            // Uses the fragment's count, not App.feed's size, so a row exists only after count is
            // raised and a notify call follows.
            return count;
        }

        /**
         * Clears the flag so the next scroll near the end can request another page.
         */
        public void setLoaded() {
            isLoading = false;
        }

        public void showLoadingView() {
            // deferred so the adapter isn't modified during the scroll callback
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                // A null item marks the loading row, which getItemViewType maps to
                // VIEW_TYPE_LOADING. count is raised first so that the insert at the last index
                // matches getItemCount.
                App.feed.addItem(null);
                count = App.feed.getCount();
                mAdAdapter.notifyItemInserted(count - 1);
                }
            });
        }
    }
}
