/*
 * Shows one article as a top image and caption that react to scrolling, an action icon for video
 * or slideshow articles, and a WebView whose HTML is assembled in Java from the article's fields
 * and blocks. setArticle stores the article, fills the header views and calls buildArticle, which
 * first runs getAdId off the main thread and then builds and loads the HTML on the main thread.
 * Taps on page links and calls from page scripts come back through ArticleClient into overrideUrl
 * and through WebAppInterface.action, which reload data, open login or purchase screens, or open
 * other articles. An in-read ad view is placed into the page by a helper that injects script once
 * loading finishes, and user-state or font changes force a rebuild. The hosting Context is cast to
 * ArticleDetailActivity in several places, so the view expects to live inside that activity.
 */
package fr.torrolix.uiElements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.bravalor.viewpay.ViewPay;

import fr.torrolix.R;
import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.articleDetail.ArticleDetailListener;
import fr.torrolix.articleDetail.ArticleGalleryActivity;
import fr.torrolix.articleDetail.ArticleVideoActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.Item;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.articles.ArticleBlock;
import fr.torrolix.beans.articles.ImageMedia;
import fr.torrolix.beans.config.ads.NuggadConfiguration;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.helpers.UrlHelper;
import fr.torrolix.iap.OfferIAPActivity;
import fr.torrolix.teads.webviewhelper.SyncWebViewTeadsAdView;
import fr.torrolix.user.UserLoginActivity;

import io.didomi.sdk.Didomi;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.teads.sdk.android.AdFailedReason;
import tv.teads.sdk.android.AdSettings;
import tv.teads.sdk.android.InReadAdView;
import tv.teads.sdk.android.TeadsListener;

/**
 * Acts as the ad helper's listener through onHelperReady and as an ArticleDetailListener through
 * onFontChanged; init adds it to App.listeners and onDetachedFromWindow removes it.
 */
public class ArticleView extends FrameLayout implements SyncWebViewTeadsAdView.Listener, ArticleDetailListener {
    private ImageView ivAction;
    /**
     * Blocks repeated taps on the action icon: the click handler sets it before calling
     * mainAction, and mainAction clears it again at its end.
     */
    private boolean actionDone = false;
    private ArticleWebView wv;
    private View llCaption;
    private ImageView ivTop;

    /**
     * Stays null until setArticle runs; buildArticle returns at once while it is null.
     */
    public Article article;
    /**
     * Becomes true once setupTeads has been called for the current article and is reset by
     * setArticle; it lets buildArticle skip rebuilds and tells onPageFinished whether to inject
     * the ad script.
     */
    private boolean loadedAds = false;
    /**
     * One-shot flag that lets the next buildArticle call bypass its skip check; user-state and
     * font events set it and buildArticle clears it.
     */
    private boolean forceReload = false;
    private InReadAdView mAdView;
    private SyncWebViewTeadsAdView mWebviewHelperSynch;
    /**
     * Holds the ad-ID and user-state subscriptions so they can be disposed together on detach;
     * once a CompositeDisposable is disposed, anything added to it later is disposed immediately.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    /**
     * All four constructors only pass their arguments to the matching FrameLayout constructor and
     * then call init.
     */
    public ArticleView(Context context) {
        super(context);
        init();
    }

    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArticleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ArticleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Optional; when it is null no header state is emitted from the scroll listener.
     */
    private PublishSubject<Boolean> headerSubject;

    public void setHeaderSubject(PublishSubject<Boolean> headerSubject) {
        this.headerSubject = headerSubject;
    }

    /**
     * Inflates the layout before any findViewById call, then wires the WebView, its clients, the
     * scroll effects and the ad helper.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.article_detail_view, this, true);
        disposable.add(App.onUserStateChanged.subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                forceReload = true;
                // Passes readyForAd as true, so a user-state change can also start ad setup if ads
                // are not loaded yet.
                buildArticle(false, false, true, false);
            }
        }));
        llCaption = findViewById(R.id.ll_article_detail_caption);
        ivTop = findViewById(R.id.iv_article_detail_top);
        ivAction = findViewById(R.id.iv_article_detail_action);
        ivAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!actionDone) {
                    actionDone = true;
                    mainAction();
                }
            }
        });
        setBackground(null);
        Helper.setColorFilter(getContext(), (ImageView) findViewById(R.id.iv_article_detail_caption), R.color.colorAccent);

        // The ad view has to exist before the helper is built, because the helper is given both
        // the WebView and this ad view, along with the configured tag ID.
        mAdView = new InReadAdView(getContext());
        wv = findViewById(R.id.wv_article_detail);
        mWebviewHelperSynch = new SyncWebViewTeadsAdView(wv, mAdView, this, App.getConfig(getContext()).teadsConfiguration.tagId);

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Sends page console output to logcat under the WebViewConsole tag.
                Log.d("WebViewConsole", cm.message());
                return super.onConsoleMessage(cm);
            }
        });
        wv.setWebViewClient(new ArticleClient(mWebviewHelperSynch));
        // Exposes WebAppInterface to page scripts as the global object "app", so the HTML can call
        // app.action(...).
        wv.addJavascriptInterface(new WebAppInterface(), "app");

        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Skips the HTTP cache, so each load requests the page's remote resources again.
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.setOnScrollChangeListener(new ArticleWebView.OnScrollChangeListener() {
            // Holds -1 until the first scroll event, when it records the caption's starting y
            // position.
            float baseY = -1;
            final float ivHeight = getResources().getDimensionPixelSize(R.dimen.article_iv_height);


            @Override
            public void onScrollChange(WebView view, int x, int y, int oldX, int oldY) {
                Log.d("Scroll", "Old " + oldY + " new " + y);
                if (baseY < 0) {
                    baseY = llCaption.getY();
                }
                // y1 is where the caption would sit after scrolling. For example, with baseY 600
                // and a caption height of 150: at y 300, y1 is 300 and alpha stays 1; at y 500, y1
                // is 100 and alpha is 100/150, about 0.67.
                float y1 = baseY - y;
                float alpha = 1;
                if (y1 <= llCaption.getHeight()) {
                    alpha = y1 / llCaption.getHeight();
                }
                float scale = 1;
                // The condition tests y1, but the formula uses the raw scroll y. With an image
                // height of 500 and y 250, scale is 1 - 0.4 × 250 / 500 = 0.8; the clamp below
                // keeps the result between 0.8 and 1.
                if (y1 <= ivTop.getHeight()) {
                    scale = 1 - 0.4f * y / ivTop.getHeight();
                }
                Log.d("BillingIAP", "y : " + y1 + " max : " + wv.getHeight() + " type : " + article.type);
                if (headerSubject != null && article.type != Article.ArticleType.NATIVE_AD)
                    headerSubject.onNext(-y1 >= (wv.getHeight() / 2.0));
                if (scale <= 0.8)
                    scale = 0.8f;
                else if (scale > 1)
                    scale = 1;
                // Shrinks the top image height in step with the scale. For example, a base height
                // of 400 at scale 0.8 gives 320.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (ivHeight * scale));
                ivTop.setLayoutParams(params);
                // Parallax effect: the image moves up by half the scroll distance, and a duration
                // of 0 applies the change at once.
                ivTop.animate().y(-y * 0.5f).setDuration(0).start();
                // The caption is only moved and faded when it is shown, because setArticle hides
                // it when there is no caption text.
                if (llCaption.getVisibility() != View.GONE)
                    llCaption.animate().alpha(alpha).y(y1).setDuration(0).start();
            }
        });
        // JavaScript is needed for the "app" interface, the injected ad and consent scripts, and
        // the widgets embedded in the generated HTML.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setAllowContentAccess(true);
        wv.getSettings().setAllowFileAccessFromFileURLs(true);
        wv.getSettings().setAllowUniversalAccessFromFileURLs(true);
        wv.getSettings().setDomStorageEnabled(true);
        // From Lollipop onward, third-party cookies are allowed per WebView; older versions only
        // have the global accept switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        // Registers for onFontChanged callbacks; onDetachedFromWindow undoes this.
        App.listeners.add(this);
    }

    /**
     * Returns without setting a PID when the feature is off or the article's PID is not positive,
     * and onHelperReady then checks for the "0" placement before loading. When a PID is set, the
     * listener resizes and shows the slot on load, passes ratio updates on reduced by 0.2, and
     * leaves the slot as it is when loading fails.
     */
    public void setupTeads() {
        Log.d("Teads", "PID "+App.getConfig(getContext()).teadsConfiguration.getPidForArticle(article));
        if (!App.getConfig(getContext()).teadsConfiguration.enabled || App.getConfig(getContext()).teadsConfiguration.getPidForArticle(article) <= 0) {
            return;
        }
        mAdView.setPid(App.getConfig(getContext()).teadsConfiguration.getPidForArticle(article));
        mAdView.setListener(new TeadsListener() {
            @Override
            public void onAdLoaded(float expectedRatio) {
                mWebviewHelperSynch.updateSlot(expectedRatio);
                mWebviewHelperSynch.displayAd();
            }

            @Override
            public void onRatioUpdated(float expectedRatio) {
                mWebviewHelperSynch.updateSlot(expectedRatio - 0.2f);
            }

            @Override
            public void onAdFailedToLoad(AdFailedReason adFailedReason) {
            }

            @Override
            public void closeAd() {
                mWebviewHelperSynch.closeAd();
            }
        });
    }

    /**
     * Clears loadedAds so the new article can set up its own ads, records the view for analytics,
     * fills the header, and then does a first build without ads. When update is true, it also
     * refreshes the article from the server.
     */
    public void setArticle(Article article, boolean update) {
        loadedAds = false;
        this.article = article;
        AnalyticsReporter.reportAction((NMActivity) getContext(), "consultation_article", article.title);
        loadMainImage();
        String caption = null;
        // The caption block is hidden when there is no main image or its formatted caption is
        // null; the author text stays empty unless the main image has a non-empty author.
        if (article.mainImage != null) caption = article.mainImage.getFormatedCaption();
        String author = "";
        if (article.mainImage != null && !article.mainImage.author.isEmpty()) {
            author = article.mainImage.author;
        }
        if (caption != null) {
            llCaption.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_article_detail_caption_title)).setText(caption);
            ((TextView) findViewById(R.id.tv_article_detail_caption_author)).setText(author);
        } else {
            llCaption.setVisibility(View.GONE);
        }
        // Only VIDEO and DIAPORAMA show the action icon, and the slideshow icon also gets a 50%
        // black background; other formats leave the icon as the layout set it.
        switch (article.format) {
            case VIDEO:
                ivAction.setVisibility(View.VISIBLE);
                Helper.setImageResource(getContext(), ivAction, R.drawable.ic_player);
                break;
            case DIAPORAMA:
                ivAction.setVisibility(View.VISIBLE);
                Helper.setImageResource(getContext(), ivAction, R.drawable.ic_sheets_diapo);
                ivAction.setBackgroundColor(Color.parseColor("#80000000"));
                break;
            default:
                break;
        }
        if (!article.thematics.isEmpty()) {
            if (App.config != null) {
                NuggadConfiguration nuggadConfig = App.config.nuggadConfiguration;
            }
        }
        // readyForAd is false here, so no ads are set up and getAdId emits false without looking
        // up the ID.
        buildArticle(false, false, false, false);
        if (update) updateArticle();
    }

    private void loadMainImage() {
        // Falls back to the placeholder drawable when the article has no main image for this
        // context.
        if (article.getMainImage(getContext()) == null) {
            ivTop.setImageResource(R.drawable.ph);
        } else {
            article.setMainImage(getContext(), ivTop);
        }
    }

    /**
     * Both outcomes rebuild the page, with ads allowed only if the activity reports this article
     * as the current one; a failure also passes hasFailed so that a retry button is rendered and
     * ad setup is skipped.
     */
    private void updateArticle() {
        Log.d("Article", "updateArticle " + article.url);
        article.update(getContext(), new BeansCallback() {
            @Override
            public void onSuccess() {
                buildArticle(false, false, ((ArticleDetailActivity) getContext()).isCurrentArticle(article), false);
            }

            @Override
            public void onFailure() {
                buildArticle(true, false, ((ArticleDetailActivity) getContext()).isCurrentArticle(article), false);
            }
        });
    }

    /**
     * Unless forceReload is set, an unrestricted article whose ads are already loaded is not
     * rebuilt, except for an ad-rewarded call. For example, setArticle builds once, a successful
     * update on the current article sets up ads, and later rebuilds are then skipped until
     * something forces one.
     */
    public void buildArticle(boolean hasFailed, boolean isSubscriver, boolean readyForAd, boolean isAdRewarded) {
        if (article == null) return;
        Log.d("Article", "Restricted " + article.restricted() + " " + isAdRewarded + " " + article.title);
        if (forceReload)
            forceReload = false;
        else if (article == null || (!article.restricted() && loadedAds && !isAdRewarded)) return;
        // Ads are set up at most once per article, and never during a failed load.
        if (readyForAd && !loadedAds && !hasFailed) {
            loadedAds = true;
            setupTeads();
        }
        ((ArticleDetailActivity) getContext()).onImageLoaded();
        // The HTML is built in the subscriber, on the main thread, after the ad-ID lookup; the
        // Boolean that getAdId emits is not read here.
        disposable.add(getAdId(readyForAd).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                try {
                    StringBuilder articleStr = new StringBuilder();
                    // URL, canonical, title, author and tag names go through escapeHtml; style,
                    // block and teaser output is appended as returned.
                    articleStr.append("<link rel='amphtml' href='").append(escapeHtml(article.url)).append("'>");
                    articleStr.append("<link rel='canonical' href='").append(escapeHtml(article.canonical)).append("'>");
                    articleStr.append(article.style((ArticleDetailActivity) getContext(), isSubscriver));
                    articleStr.append("<div class='header'></div>");
                    articleStr.append("<div class='body'>");
                    articleStr.append("<p class='" + (article.isLRR() ? "title_lrr" : "title") + "'>").append(escapeHtml(article.title.toUpperCase())).append("</p>");
                    articleStr.append("<hr>");
                    // The French labels "Par" and "Le"/"MàJ" introduce the author and the
                    // published and updated dates, which are formatted with Helper.SDF_VH.
                    articleStr
                            .append("<p class='subtitle'>")
                            .append("<b class='for'>")
                            .append("Par ")
                            .append("</b>")
                            .append("<b class='author_name'>")
                            .append(escapeHtml(article.credits.name))
                            .append("</b>")
                            .append("<br><b class='date'>")
                            .append("Le ")
                            .append(Helper.SDF_VH.format(article.publishedAt))
                            .append(" <span class='dot'>&#9679;</span> MàJ ")
                            .append(Helper.SDF_VH.format(article.updatedAt))
                            .append("</b>")
                            .append("</p>");
                    // LRR articles render their own intro section, and LRR-type blocks are skipped
                    // in the block loop below so they are not rendered twice.
                    if (article.isLRR())
                        articleStr.append(article.lrr().render(((ArticleDetailActivity) getContext())));
                    else
                        articleStr.append("<p class='desc'>").append(article.excerpt).append("</p>");
                    // The branches are checked in order: a failed load shows only the fail button;
                    // a restricted article without a reward shows a teaser that depends on whether
                    // ViewPay is available; anything else shows every non-LRR block followed by
                    // the tags.
                    if (hasFailed) {
                        articleStr.append(article.addFailBtn());
                    } else {
                        if (article.restricted() && !isAdRewarded) {
                            articleStr.append(article.addTeaser(((ArticleDetailActivity) getContext()).viewPayAvailable));
                        } else {
                            for (ArticleBlock block : article.blocks) {
                                if (block.type != ArticleBlock.ArticleBlockType.LRR)
                                    articleStr.append(block.render(((ArticleDetailActivity) getContext())));
                            }
                            articleStr.append("<div class='tag_container'>");
                            for (Item tag : article.tags)
                                articleStr.append("<span class='footer_tag'>#").append(escapeHtml(tag.name)).append("</span>");
                            articleStr.append("</div>");
                        }
                        // The opinion widget block is appended whenever the load did not fail,
                        // whether or not the content is restricted.
                        articleStr.append("<br><div style='margin-left: 10px; margin-right: 10px;'><div class='BeOpinionWidget'></div><script> window.beOpinionAsyncInit = function() { BeOpinionSDK.init({ account: 'BEOPINION_ACCOUNT_ID', }); BeOpinionSDK.watch(); } </script> <script async type='text/javascript' src='https://widget.beopinion.com/sdk.js'></script></div><br>");
                        // LRR articles get the shared App.lrrWebViewContent; other articles get
                        // the recommendation and DFP scripts only when readyForAd is true.
                        if (article.isLRR()) articleStr.append(App.lrrWebViewContent);
                        else {
                            if (readyForAd) {
                                articleStr.append(App.config.outBrainConfiguration.generate(getContext(), article));
                                articleStr.append(article.renderDFPJS(getContext()));
                                articleStr.append("<br><br><br>");
                            }
                        }
                    }
                    // The base URL uses the file scheme, so protocol-relative Twitter script URLs
                    // would not resolve; they are made https. "#reload" links become absolute
                    // URLs, so tapping one is a navigation that overrideUrl sees, where the
                    // "#reload_data" match calls updateArticle.
                    String html = articleStr.toString().replace("//platform.twitter.com", "https://platform.twitter.com").replace("#reload", "http://#reload");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        wv.loadDataWithBaseURL("file:///android_asset/", html, "text/HTML; charset=UTF-8", "UTF-8", null);
                    } else {
                        wv.loadUrl("about:blank");
                        wv.loadData(html, "text/HTML; charset=UTF-8", "UTF-8");
                    }
                    // Runs the consent SDK's WebView script once that SDK reports it is ready.
                    Didomi.getInstance().onReady(() -> wv.evaluateJavascript(Didomi.getInstance().getJavaScriptForWebView(), null));
                } catch (Exception e) {
                    // Any exception while building is only printed, and the WebView keeps whatever
                    // it showed before.
                    e.printStackTrace();
                }
            }
        }));
    }


    /**
     * Null passes through unchanged, and StringBuilder.append(String) then writes the text "null".
     */
    private static String escapeHtml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Does nothing unless the context is an Activity. A VIDEO article opens its video block by
     * provider, and providers other than the two matched are ignored. A DIAPORAMA article opens
     * the gallery at index 0 when it has images.
     */
    private void mainAction() {
        if (!(getContext() instanceof Activity)) return;
        switch (article.format) {
            case VIDEO:
                ArticleBlock block = article.getVideoBlock();
                if (block == null) break;
                if (block.provider.equals("dailymotion")) {
                    AnalyticsReporter.reportAction((Activity) getContext(),
                            "lecture_video",
                            String.format("article_%s", article.title),
                            String.format("%s_%s", block.provider, block.description), article.id);
                    // When no Dailymotion ID can be taken from the block, no player is started.
                    String id = block.getDailyMotionID();
                    if (id != null) {
                        ArticleVideoActivity.startVideoActivity(getContext(), id, article.title);
                    }
                } else if (block.provider.equals("youtube")) {
                    AnalyticsReporter.reportAction((Activity) getContext(),
                            "lecture_video",
                            String.format("article_%s", article.title),
                            String.format("%s_%s", block.provider, block.description), article.id);
                    Intent intent = YouTubeStandalonePlayer.createVideoIntent((Activity) getContext(), App.ytApiKey, block.getYoutubeID());
                    getContext().startActivity(intent);
                }
                break;
            case DIAPORAMA:

                List<ImageMedia> galleries = article.galleryImages();
                if (!galleries.isEmpty()) {
                    ArticleGalleryActivity.startPhotoGallery(getContext(), 0, galleries);
                }
                break;
            default:
                break;
        }
        actionDone = false;
    }


    /**
     * Blocks on the io scheduler while reading the advertising ID and delivers the result on the
     * main thread. It emits true when the lookup succeeds, storing the ID only if limited tracking
     * is off. It emits false when the lookup throws, after setting App.adId to the text "null",
     * and also when readyForAd is false. It then completes in every case.
     */
    private Observable<Boolean> getAdId(boolean readyForAd) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                if (readyForAd) {
                    try {
                        AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                        if (idInfo != null) {
                            if (!idInfo.isLimitAdTrackingEnabled()) {
                                App.adId = idInfo.getId();
                            }
                        }
                        e.onNext(true);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        App.adId = "null";
                        e.onNext(false);
                    }
                } else {
                    e.onNext(false);
                }
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Loads the ad for the article's URL unless the placement ID is "0".
     */
    @Override
    public void onHelperReady(ViewGroup rootView) {
        if (!mAdView.getPlacementId().equals("0"))
            mAdView.load(new AdSettings.Builder().pageUrl(article.url).build());
    }

    /**
     * Forces a rebuild so the new font is applied even if the skip check would block it, with ads
     * allowed only for the current article.
     */
    @Override
    public void onFontChanged() {
        forceReload = true;
        buildArticle(false, false, ((ArticleDetailActivity) getContext()).isCurrentArticle(article), false);
    }

    public class WebAppInterface {
        @JavascriptInterface
        public void action(String pActionName) {
            if (pActionName.contains("#reload_data")) {
                updateArticle();
            } else if (pActionName.contains("#go_connect")) {
                // Starts login with request code 42, unlike overrideUrl, which uses the overload
                // without a request code.
                UserLoginActivity.startUserLogin((Activity) getContext(), 42);
            } else if (pActionName.contains("#go_subscribe")) {
                OfferIAPActivity.Companion.start((Activity) getContext());
            } else if (pActionName.contains("#gal")) {
                // gallery actions are ignored here
            } else if (pActionName.equals("viewPay")) {
                ViewPay.presentAd();
            } else if (pActionName.contains("#article")) {
                try {
                    // Takes the second "/"-separated segment, so "#article/123" gives "123"; a
                    // missing segment throws and is caught below.
                    String id = pActionName.split("/")[1];
                    showArticle(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean overrideUrl(String url) {
        if (url.contains("#reload_data")) {
            updateArticle();
            return true;
        } else if (url.contains("#go_connect")) {
            UserLoginActivity.startUserLogin((Activity) getContext());
        } else if (url.contains("#go_subscribe")) {
            OfferIAPActivity.Companion.start((Activity) getContext());
        } else if (url.contains("#article")) {
            try {
                String id = url.split("/")[url.split("/").length - 1];
                showArticle(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            boolean isSubLinkPressed = false;
            for (int i = 0; i < App.getConfig(getContext()).subLinkPatterns.size(); i++) {
                if (url.contains(App.getConfig(getContext()).subLinkPatterns.get(i))) isSubLinkPressed = true;
            }
            if (isSubLinkPressed) {
                OfferIAPActivity.Companion.start((Activity) getContext());
            } else {
                Helper.showWebPage(getContext(), url, null);
            }
        }
        return true;
    }

    /**
     * Fetches the article JSON by ID and opens it in a new detail screen with the single "default"
     * channel; request failures and JSON errors only log or do nothing.
     */
    private void showArticle(String id) {
        UrlHelper.with(getContext()).getArticle(id, new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(JSONObject response) {
                ArrayList<String> channels = new ArrayList<>();
                channels.add("default");
                try {
                    ArticleDetailActivity.startArticleArticity((Activity) getContext(), new Article(response.getJSONObject("article")), "default", channels);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String message, IOException e) {
            }
        });

    }

    private void openRecommendationInCustomTabs(String uri) {
        // Grab the uri provided.
        Uri recommendLocator = Uri.parse(uri);
        // Below API 16, fall back to opening the URL directly.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Helper.openURL(getContext(), uri);
        }
    }


    /**
     * Most overrides only call super; the real work is ad-script injection after a load and
     * sending taps to overrideUrl.
     */
    private class ArticleClient extends WebViewClient {
        private SyncWebViewTeadsAdView mWebviewHelperSynch;

        ArticleClient(SyncWebViewTeadsAdView webviewHelperSynch) {
            mWebviewHelperSynch = webviewHelperSynch;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onLoadResource(WebView wv, String url) {
            super.onLoadResource(wv, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageStarted(WebView wv, String url, Bitmap favicon) {
            super.onPageStarted(wv, url, favicon);
        }

        @Override
        public void onPageFinished(WebView wv, String url) {
            // The helper's script is injected only after setupTeads has run for this article.
            if (loadedAds) {
                mWebviewHelperSynch.injectJS();
            }
            // Sets the background to transparent again after each load, so the views behind the
            // WebView stay visible.
            ArticleView.this.wv.setBackgroundColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // chromium, enable hardware acceleration
                ArticleView.this.wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                // older android version, disable hardware acceleration
                ArticleView.this.wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            super.onPageFinished(wv, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("URL", "override " + url);
            return overrideUrl(url);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        disposable.dispose();
        mAdView.clean();
        App.listeners.remove(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mWebviewHelperSynch.onConfigurationChanged();
    }
}
