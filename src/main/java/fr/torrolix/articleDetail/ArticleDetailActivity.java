/*
 * Shows articles in a swipeable pager, one ArticleView per article, opened either with a zoom from
 * a tapped thumbnail or with slide window animations. The static start methods put a position or
 * article, an optional article list, a filter and values into the intent; onCreate reads them,
 * builds the article list from the intent or from a clone of App.feed, and loads a banner and an
 * interstitial for the opening article. It then runs either the thumbnail zoom (runEnterAnimation)
 * or animateIn, and both end in setupVP and animateItems. Pages report header visibility through
 * headerSubject, which swaps the subscription banner and the banner ad for users who are not
 * subscribed. canPresentInter is set in onResume and cleared in onPause, and it decides whether a
 * freshly loaded interstitial is shown.
 */
package fr.torrolix.articleDetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.bravalor.viewpay.ViewPay;
import com.bravalor.viewpay.ViewPayEventsListener;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.config.Config;
import fr.torrolix.beans.feed.Feed;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.BillingHelper;
import fr.torrolix.helpers.Helper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.iap.OfferIAPActivity;
import fr.torrolix.uiElements.ArticleView;
import fr.torrolix.uiElements.LoadingItemView;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kotlin.Pair;

/**
 * One instance serves as its own click listener, the pager's page-change listener (added in
 * onCreate) and the ViewPay events listener (passed to ViewPay.init).
 */
public class ArticleDetailActivity extends NMActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, ViewPayEventsListener {

    private ImageView ivPromo;
    private TextView tvSubscriptionTitle;
    private TextView tvSubscriptionSubtitle;
    private ConstraintLayout clSubscription;
    private View vLineSub;
    private ImageView ivTransition;
    private AdManagerAdView adView;

    public LoadingItemView liv;
    private CallbackManager callbackManager;
    /**
     * The pager's data: the adapter's count and positions index into this list, and pages are
     * found again by the id of the article at a position.
     */
    private List<Article> articles = new LinkedList<>();
    private ViewPager vp;
    private int lastPos;
    /**
     * Position the pager opens on. It is clamped to 0 when negative, for example when indexOf
     * returns -1 because the article is not in the list.
     */
    public int index;
    private Article article;
    private Feed feed;
    private List<String> values;
    private String filter;
    private List<View> actions = new LinkedList<>();
    private AdManagerInterstitialAd mInterstitialAd;
    /**
     * True only between onResume and onPause; a loaded interstitial is shown only while this is
     * true, otherwise it is dropped.
     */
    private boolean canPresentInter = false;
    private View ivBack;
    /**
     * Handed to every page by the adapter; pages push header visibility, and the subscription in
     * onCreate ignores repeated values.
     */
    private PublishSubject<Boolean> headerSubject = PublishSubject.create();
    private boolean animImage = false;
    public boolean viewPayAvailable = false;


    public static final String ARTICLE_KEY = "article";
    private static final String TOP_KEY = "top";
    private static final String LEFT_KEY = "left";
    private static final String WIDTH_KEY = "width";
    private static final String HEIGHT_KEY = "height";
    public static final String VALUES_KEY = "values";
    public static final String FILTER_KEY = "filter";
    private static final String INDEX_KEY = "index";
    private static final String ARTICLES_KEY = "articles";

    /**
     * ArticleDetailFragment, which shows one article per page, is told when the entry transition
     * is over.
     */
    public interface ArticleFragmentListener {
        void onTransitionEnded();
    }

    /**
     * Gestures that ArticleDetailFragment's pages pass on; the pager itself handles the swipes.
     */
    public GestureDetector gestureDetector;

    /**
     * Gate read by canUpdate. It stays false while the pager builds pages before jumping to a far
     * index, so those pages are not updated.
     */
    private boolean indexSet = false;

    /**
     * Opens at a position in the feed list with slide window animations. There is no article
     * extra, so onCreate takes the list from App.feed.
     */
    public static void startArticleActivity(Activity activity, int index, String filter, List<String> values) {
        Intent intent = new Intent(activity, ArticleDetailActivity.class);
        intent.putExtra(INDEX_KEY, index);
        intent.putExtra(FILTER_KEY, filter);
        intent.putStringArrayListExtra(VALUES_KEY, new ArrayList<>(values));
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * The thumbnail rectangle is in screen pixels; its TOP_KEY extra makes onCreate run the zoom
     * from the thumbnail instead of animateIn, and the zero window animations leave that zoom as
     * the only transition.
     */
    public static void startArticleActivity(Activity activity, int index, int top, int left, int width, int height, String filter, List<String> values) {
        App.config = null;
        Intent intent = new Intent(activity, ArticleDetailActivity.class);
        intent.putExtra(TOP_KEY, top);
        intent.putExtra(LEFT_KEY, left);
        intent.putExtra(WIDTH_KEY, width);
        intent.putExtra(HEIGHT_KEY, height);
        intent.putExtra(INDEX_KEY, index);
        intent.putExtra(FILTER_KEY, filter);
        intent.putStringArrayListExtra(VALUES_KEY, new ArrayList<>(values));
        activity.startActivity(intent);
        // The shared image transition replaces the window animation
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Without an article list, onCreate gives the pager this single article as its only page.
     */
    public static void startArticleArticity(Activity activity, Article article, String filter, List<String> values) {
        Intent intent = new Intent(activity, ArticleDetailActivity.class);
        intent.putExtra(ARTICLE_KEY, article);
        intent.putExtra(FILTER_KEY, filter);
        intent.putStringArrayListExtra(VALUES_KEY, new ArrayList<>(values));
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * Opens on the given article and pages through the list it belongs to (search results).
     */
    public static void startArticleArticity(Activity activity, Article article, String filter, List<String> values, List<Article> articles) {
        // indexOf uses equals. If the article is missing, -1 is sent and onCreate clamps it to 0.
        Intent intent = new Intent(activity, ArticleDetailActivity.class);
        intent.putExtra(ARTICLE_KEY, article);
        intent.putExtra(ARTICLES_KEY, new ArrayList<>(articles));
        intent.putExtra(INDEX_KEY, articles.indexOf(article));
        intent.putExtra(FILTER_KEY, filter);
        // A null values list is sent as empty, and onCreate then adds "default" to it.
        intent.putStringArrayListExtra(VALUES_KEY, values == null ? new ArrayList<String>() : new ArrayList<>(values));
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener overrides nothing, so the detector reports gestures without reacting to
        // them.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener());

        setContentView(R.layout.activity_article_detail);

        // Failures while reading the config or starting ViewPay are printed and swallowed, so the
        // screen still opens without it.
        try {
            if (App.getConfig(this)!=null && App.getConfig(this).viewPayConfiguration.enabled){
                ViewPay.init(this, App.getConfig(this).viewPayConfiguration.id);
            }
        } catch (Exception e )
        {
            e.printStackTrace();
        }

        clSubscription = findViewById(R.id.clSubscription);
        clSubscription.setOnClickListener(this);
        ivPromo = clSubscription.findViewById(R.id.ivPromo);
        tvSubscriptionTitle = clSubscription.findViewById(fr.torrolix.varmatin.R.id.tvTitle);
        tvSubscriptionSubtitle = clSubscription.findViewById(R.id.tvSubtitle);

        // With a promotion, the promo image replaces the title and subtitle of the subscription
        // banner.
        if (BillingHelper.INSTANCE.getPromotionAvailable()) {
            ivPromo.setVisibility(View.VISIBLE);
            tvSubscriptionTitle.setVisibility(View.GONE);
            tvSubscriptionSubtitle.setVisibility(View.GONE);
        } else {
            ivPromo.setVisibility(View.GONE);
            tvSubscriptionTitle.setVisibility(View.VISIBLE);
            tvSubscriptionSubtitle.setVisibility(View.VISIBLE);
        }

        vLineSub = findViewById(R.id.vLineSub);
        vLineSub.setBackground(Helper.nmPlusGradient(this));

        if (App.getConfig(this) != null)
            FacebookSdk.setApplicationId(App.getConfig(this).fbConfiguration.id);

        callbackManager = CallbackManager.Factory.create();

        article = (Article) getIntent().getSerializableExtra(ARTICLE_KEY);
        index = getIntent() != null ? getIntent().getIntExtra(INDEX_KEY, 0) : 0;
        if (index < 0)
            index = 0;

        if (getIntent() != null) {
            filter = getIntent().getStringExtra(FILTER_KEY);
            values = getIntent().getStringArrayListExtra(VALUES_KEY);
            // A list with no values gets the single entry "default".
            if (values.isEmpty()) {
                values.add("default");
            }
        }

        ivTransition = findViewById(R.id.iv_article_transition);
        ivTransition.setEnabled(false);

        liv = findViewById(R.id.liv_article);

        // Tablets get no banner container; loadAdForArticle also returns early on tablets, so
        // nothing is added to it.
        if (Helper.isTablet(this)) {
            liv.setVisibility(View.GONE);
        }

        ivBack = findViewById(R.id.iv_article_back);
        ivBack.setOnClickListener(this);

        vp = findViewById(R.id.vp_article);
        // Keeps one page on each side of the current one, the same window that canUpdate accepts.
        vp.setOffscreenPageLimit(1);
        vp.addOnPageChangeListener(this);

        actions.add(findViewById(R.id.iv_article_font_size));
        actions.add(findViewById(R.id.iv_article_share));


        for (View view : actions) {
            view.setOnClickListener(this);
        }

        // distinctUntilChanged lets only real changes in visibility through, e.g. true, true,
        // false animates twice. Subscribed users never see the header animate.
        disposables.add(headerSubject.distinctUntilChanged().subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean visible) throws Exception {
                if (App.user == null || !App.user.isSubscribed())
                animateHeader(visible);
            }
        },  new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
            }
        }));

        // Any change of user state hides the subscription banner, shows the banner ad and puts the
        // back button at the 56 position, the same layout as a hidden header.
        disposables.add(App.onUserStateChanged.subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                clSubscription.setVisibility(View.GONE);
                if (adView != null)
                    adView.setVisibility(View.VISIBLE);
                ivBack.setY(Helper.getValueInPX(56, ArticleDetailActivity.this));
            }
        }));

        // The article list comes from one of three sources: the feed when no article was passed,
        // the passed list, or the passed article alone.
        if (article == null) {

            if (App.feed != null) {
                try {
                    // The list is read from a clone of App.feed rather than from App.feed itself.
                    // If App.feed is null or cannot be cloned, feed stays null and the list stays
                    // empty.
                    feed = (Feed) App.feed.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }

            if (feed != null)
                articles.addAll(feed.showedArticles);

            // An index past the end, e.g. an empty feed, is caught here and leaves the screen with
            // no transition image and no ad requests.
            try {

                articles.get(index).setMainImage(this, ivTransition);
                loadAdForArticle(articles.get(index));
                loadIntersticial(articles.get(index));

            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

        } else if (getIntent().hasExtra(ARTICLES_KEY)) {
            // Ads are targeted at the article that was opened, not at the first item of the list.
            articles.addAll((List<Article>) getIntent().getSerializableExtra(ARTICLES_KEY));

            loadAdForArticle(article);
            loadIntersticial(article);
        } else {
            articles.add(article);

            loadAdForArticle(article);
            loadIntersticial(article);
            if (!article.cities.isEmpty()) {
                loadIntersticial(article);
            }
        }

        Log.d("articles", "size : " + articles.size());

        // The zoom runs only on a first creation; a recreated activity goes straight to animateIn.
        if (savedInstanceState == null && getIntent().hasExtra(TOP_KEY)) {
            animImage = true;
            int thumbnailTop = getIntent().getIntExtra(TOP_KEY, 0);
            int thumbnailLeft = getIntent().getIntExtra(LEFT_KEY, 0);
            int thumbnailWidth = getIntent().getIntExtra(WIDTH_KEY, 0);
            int thumbnailHeight = getIntent().getIntExtra(HEIGHT_KEY, 0);

            ivTransition.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // Removed first so the measurement and animation run only once, on the first
                    // frame drawn after layout.
                    ivTransition.getViewTreeObserver().removeOnPreDrawListener(this);

                    // Figure out where the thumbnail and full size versions are, relative
                    // to the screen and each other
                    int[] screenLocation = new int[2];
                    ivTransition.getLocationOnScreen(screenLocation);
                    // The offset from where the full-size image lies to where the thumbnail was,
                    // e.g. thumbnail left 40 and image at x 0 gives a delta of 40.
                    mLeftDelta = thumbnailLeft - screenLocation[0];
                    mTopDelta = thumbnailTop - screenLocation[1];

                    // Scale factors to make the large version the same size as the thumbnail
                    mWidthScale = (float) thumbnailWidth / Helper.getScreenWidth(ArticleDetailActivity.this);
                    mHeightScale = (float) thumbnailHeight /
                            getResources().getDimensionPixelSize(R.dimen.article_iv_height);

                    runEnterAnimation();

                    return true;
                }
            });
        } else {
            animateIn();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        canPresentInter = true;

        AnalyticsReporter.reportScreen(this, "ARTICLE", article);
    }

    @Override
    protected void onPause() {
        super.onPause();
        canPresentInter = false;
    }

    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    /**
     * The delayed transition on liv animates its layout change when the subscription banner and
     * the ad swap visibility.
     */
    private void animateHeader(Boolean visible) {
        TransitionManager.beginDelayedTransition(liv);
        if (visible) {

            ivBack.animate()
                    .y(Helper.getValueInPX(7, this))
                    .setDuration(200)
                    .start();
            // The back button moves to the 7 position and the subscription banner is shown in
            // place of the ad.
            liv.hideLoading(true);
            clSubscription.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the ad's space so the layout does not jump when the subscription
            // banner replaces it; tablets have no banner ad.
            if (adView != null)
                adView.setVisibility(View.INVISIBLE);
        } else {
            ivBack.animate()
                    .y(Helper.getValueInPX(56, this))
                    .setDuration(200)
                    .start();
            clSubscription.setVisibility(View.GONE);
            if (adView != null)
                adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when there is no thumbnail to zoom from: the transition image is hidden and the pager
     * jump is deferred.
     */
    private void animateIn() {
        ivTransition.setVisibility(View.GONE);
        setupVP(true);
        animateItems();
    }

    /**
     * Written in the pre-draw listener in onCreate and read by runEnterAnimation, which must run
     * after them.
     */
    int mLeftDelta;
    int mTopDelta;
    float mWidthScale;
    float mHeightScale;

    /**
     * The image starts with the thumbnail's size and position and settles to full size with no
     * offset over 300 ms.
     */
    public void runEnterAnimation() {

        ivTransition.setScaleX(mWidthScale);
        ivTransition.setScaleY(mHeightScale);
        ivTransition.setTranslationX(mLeftDelta);
        ivTransition.setTranslationY(mTopDelta);
        ivTransition.setAlpha(1);

        float target = 1;
        ivTransition.animate().setDuration(300).
                scaleX(target).scaleY(target).
                translationX(0).translationY(0).
                withEndAction(new Runnable() {

                    @Override
                    public void run() {
                        // Pages and buttons appear only after the zoom ends, so the pager jumps at
                        // once instead of posting.
                        setupVP(false);
                        animateItems();
                    }
                }).
                start();
    }

    private void setupVP(boolean hide) {

        // Indexes 0 to 2 lie within reach of the pages the pager builds at position 0, so updates
        // are allowed at once. For index 5, pages 0 and 1 are built while the flag is false; after
        // the jump to 5, pages 4 to 6 are built with canUpdate true.
        indexSet = index <= 2;

        vp.setAdapter(new ArticleAdapter());
        if (hide)
            vp.post(new Runnable() {
                @Override
                public void run() {
                    indexSet = true;
                    vp.setCurrentItem(index, false);
                }
            });
        else {
            indexSet = true;
            vp.setCurrentItem(index, false);
        }
    }

    private void animateItems() {

        try {
            // Asks ViewPay for a video; the reply arrives through checkVideoSuccesVP or
            // checkVideoErrorVP. A null config lands in the catch.
            if (App.getConfig(this).viewPayConfiguration.enabled) {
                ViewPay.checkVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts the back button at an offset of its width plus its x, so it slides in from the
        // left screen edge, and makes it visible when the slide begins.
        TranslateAnimation anim = new TranslateAnimation(-(ivBack.getWidth() + ivBack.getX()), 0, 0, 0);
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ivBack.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        ivBack.startAnimation(anim);

        int startOffset = 0;

        for (final View v : actions) {
            // Each action button rises from the bottom of the screen to its place and becomes
            // visible when its own animation starts.
            TranslateAnimation animation = new TranslateAnimation(0, 0, Helper.getScreenHeight(this) - (v.getHeight() + v.getY()), 0);
            animation.setDuration(300);
            animation.setStartOffset(startOffset);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                    v.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            v.startAnimation(animation);

            // Staggers the buttons: the font button starts at 0 ms and the share button at 50 ms.
            startOffset += 50;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.clSubscription: {
                OfferIAPActivity.Companion.start(this);
            }
            break;

            case R.id.iv_article_back:
                onBackPressed();
                break;

            case R.id.iv_article_font_size:
                AnalyticsReporter.reportAction(this, "click_bouton", "article", "police");
                changeFont();
                break;

            case R.id.iv_article_share:
                Helper.share(this, getCurrentArticle(), false);
                break;
            default:

                break;
        }
    }

    /**
     * Returns null on any failure, for example an empty list.
     */
    private Article getCurrentArticle() {
        try {
            return articles.get(vp.getCurrentItem());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pages are tagged with their article id in instantiateItem, so the current page is found by
     * the id of the article at the current item.
     */
    private ArticleView currentArticleView() {
        try {
            return vp.findViewWithTag(articles.get(vp.getCurrentItem()).id);
        } catch (Exception e) {
            return null;
        }
    }

    public class ArticleAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets the shared headerSubject and a tag with its article id, which
            // onPageSelected and currentArticleView use to find it.
            ArticleView av = new ArticleView(ArticleDetailActivity.this);
            av.setHeaderSubject(headerSubject);
            av.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // canUpdate is checked when the page is built; only the current page and its two
            // neighbours get true.
            av.setArticle(articles.get(position), canUpdate(position));
            av.setTag(articles.get(position).id);
            container.addView(av);
            return av;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * POSITION_NONE tells the pager that no existing page keeps its position, so all pages are
         * rebuilt whenever the adapter reports a data change.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Cycles the padding 0, 2, 4, 0 and saves it. Only the value 4 wraps back to 0.
     */
    private void changeFont() {
        if (App.fontPadding == 4)
            App.setFontPadding(0);
        else
            App.setFontPadding(App.fontPadding + 2);

        StorageHelper.with(this).storeFontPadding();
    }

    @Override
    public void onPageSelected(int position) {

        // Direction is judged from the last selected position: moving from 3 to 4 reports
        // "gauche", and moving from 4 to 3 reports "droite".
        AnalyticsReporter.reportAction(this, "swipe", "detail article", lastPos < position ? "gauche" : "droite");

        lastPos = position;

        // Only a page already built and shown on screen is rebuilt. A page not built yet gets
        // canUpdate in instantiateItem instead.
        ArticleView av = vp.findViewWithTag(articles.get(position).id);
        if (av != null && av.isShown())
            av.buildArticle(false, false, true, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Both methods change liv only when its visibility actually differs.
     */
    public void hideAds() {
        if (liv.getVisibility() == View.GONE)
            return;
        liv.setVisibility(View.GONE);
    }

    public void showAds() {
        if (liv.getVisibility() == View.VISIBLE)
            return;
        liv.setVisibility(View.VISIBLE);
    }

    /**
     * Once a page's image is ready, the zoom image laid over the pager is hidden for good.
     */
    public void onImageLoaded() {
        if (ivTransition.getVisibility() != View.GONE)
            ivTransition.setVisibility(View.GONE);
    }

    /**
     * The result is stored in viewPayAvailable and the visible page is rebuilt.
     */
    @Override
    public void checkVideoSuccesVP() {
        viewPayAvailable = true;

        ArticleView av = currentArticleView();

        if (av != null && av.isShown())
            av.buildArticle(false, false, true, false);
    }

    @Override
    public void checkVideoErrorVP() {
        // An unavailable video and a ViewPay error both clear the flag; neither rebuilds the page.
        viewPayAvailable = false;
    }

    @Override
    public void closeAdsVP() {

    }

    @Override
    public void errorVP() {
        viewPayAvailable = false;
    }

    @Override
    public void completeAdsVP() {
        // After a completed video, the current page is rebuilt with its fourth flag set, even when
        // it is not on screen.
        ArticleView av = currentArticleView();

        if (av != null)
            av.buildArticle(false, false, true, true);
    }

    public boolean canUpdate(int pos) {
        // True for the current item and the pages on either side of it, once indexSet is on. With
        // current 5, positions 4, 5 and 6 pass.
        return indexSet && (pos - 1 == vp.getCurrentItem() || pos == vp.getCurrentItem() || pos + 1 == vp.getCurrentItem());
    }

    public void loadAdForArticle(final Article article) {
        // Tablets have no banner, since liv is hidden in onCreate.
        if (Helper.isTablet(this))
            return;

        // Old banner views are taken out of liv before a new one is added, so that liv does not
        // collect one banner per call.
        for (int i = 0; i < liv.getChildCount(); i++) {
            View v = liv.getChildAt(i);
            if (v instanceof AdManagerAdView) {
                liv.removeView(v);
            }
        }

        // The loading state stays up until the listener reports that the ad loaded or failed.
        liv.showLoading(false);

        adView = new AdManagerAdView(this);
        liv.addView(adView);
        adView.setAdSizes(AdSize.BANNER);

        try {
            Pair<AdManagerAdRequest, String> configV2 = App.config.dfpConfiguration.generateConfigV2(Config.AdSlotType.BANNER, Config.DFPAdUnit.ARTICLE_HEADER_BANNER, article, 0, null, null);

            // A new view has no ad unit yet, so the unit from the config is set here.
            if (adView.getAdUnitId() == null)
                adView.setAdUnitId(configV2.getSecond());

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    super.onAdFailedToLoad(error);
                    // getResponseInfo can be null on some failures, so it is logged through
                    // string concatenation.
                    Log.d("Ads", "Err : " + error.getMessage() + " " + error.getResponseInfo());
                    // On failure and on load, the loading state is hidden, so the container never
                    // stays in loading after a result.
                    ArticleDetailActivity.this.liv.hideLoading(true);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    ArticleDetailActivity.this.liv.hideLoading(true);
                }
            });

            adView.loadAd(configV2.getFirst());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    public boolean isCurrentArticle(Article article) {
        // False for an article not in the list, since -1 never matches a pager position.
        return vp.getCurrentItem() == articles.indexOf(article);
    }

    /**
     * The article the screen was opened on.
     */
    public boolean isFirstArticle(Article article) {
        return articles.indexOf(article) == index;
    }

    /**
     * A page's header image has loaded: the transition image gives way to the current page.
     */
    public void setImageLoaded(Article article) {
        if (isCurrentArticle(article))
            onImageLoaded();
    }

    public void showArticle() {
        vp.setVisibility(View.VISIBLE);
    }

    /**
     * End of a touch on a page; nothing is dragged by hand here, the pager owns the swipes.
     */
    public void onUp() {
    }

    private void loadIntersticial(Article article) {
        // Checks in order: a config exists, its DFP configuration exists and is enabled, no
        // interstitial is held, and cantShowInter() does not refuse.
        if (App.config == null)
            return;

        if (App.config.dfpConfiguration == null)
            return;

        if (!App.config.dfpConfiguration.getEnabled())
            return;

        if (mInterstitialAd != null) {
            return;
        } else if (cantShowInter()) {
            return;
        }

        Pair<AdManagerAdRequest, String> configV2 = App.config.dfpConfiguration.generateConfigV2(Config.AdSlotType.INTERSTICIAL, Config.DFPAdUnit.INTERSTICIAL, article, null, null, null);

        // The time is stored when the request is sent, before it is known whether an ad will load
        // or be shown.
        StorageHelper.with(this).storeLastInterShowed();

        AdManagerInterstitialAd.load(this, configV2.getSecond(), configV2.getFirst(), new AdManagerInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                // The ad is shown right away and the field is cleared. While the activity is
                // paused the loaded ad is dropped and never kept.
                if (canPresentInter) {
                    mInterstitialAd = interstitialAd;
                    mInterstitialAd.show(ArticleDetailActivity.this);
                    mInterstitialAd = null;
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }
        });
    }
}
