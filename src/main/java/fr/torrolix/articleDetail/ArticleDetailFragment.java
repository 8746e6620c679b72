/*
 * Shows one article inside an ArticleDetailActivity: a header image that shrinks and moves with
 * scrolling, a fading caption, and a WebView into which the article is rendered as generated HTML.
 * The article comes serialized in the fragment arguments. onResume renders it at once from the
 * data it holds, then asks the article to update itself, and renders it again on success or with a
 * fail button on failure. buildArticle fetches the advertising id off the main thread when ads are
 * wanted, then builds the HTML on the main thread. Scroll and touch listeners forward gestures to
 * the activity, show or hide its ads and start the video or gallery action. The host is cast to
 * ArticleDetailActivity throughout, so the fragment only works inside that activity.
 */
package fr.torrolix.articleDetail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.Item;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.articles.ArticleBlock;
import fr.torrolix.beans.articles.ImageMedia;
import fr.torrolix.beans.config.ads.NuggadConfiguration;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.ArticleWebView;
import fr.torrolix.uiElements.NMScrollView;
import fr.torrolix.user.UserLoginActivity;

import java.util.List;

public class ArticleDetailFragment extends Fragment implements ArticleDetailActivity.ArticleFragmentListener, ArticleDetailListener {
    private static final String ARTICLE_KEY = "article";
    private Article article;
    private ArticleWebView wv;
    private ArticleClient client;
    private FrameLayout flTop;
    private FrameLayout flWv;
    private FrameLayout flAction;
    private ImageView ivTop;
    private View llCaption;
    private NMScrollView sv;
    /**
     * Guards mainAction against a second start. The click listener sets it before the call, and
     * mainAction clears it at its end.
     */
    private boolean actionDone = false;

    /**
     * Cleared once a link has been opened in its own page, and set again in onResume. While it is
     * false, ArticleClient lets the WebView load URLs itself instead of routing them through
     * overrideUrl.
     */
    private boolean canOpenPages = true;

    /**
     * The article is kept in the arguments Bundle, so it is restored when the framework recreates
     * the fragment. This requires Article to be Serializable.
     */
    public static ArticleDetailFragment newInstance(Article a) {
        ArticleDetailFragment articleDetailFragment = new ArticleDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARTICLE_KEY, a);
        articleDetailFragment.setArguments(args);
        return articleDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the article stays null, yet onCreateView reads article.format, so
            // instances are expected to come from newInstance.
            this.article = (Article) getArguments().getSerializable(ARTICLE_KEY);
        }
        // Registered in App.listeners so font changes reach onFontChanged; onDestroy removes it
        // from the list.
        App.listeners.add(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_article_detail, container, false);
        this.llCaption = v.findViewById(R.id.ll_article_detail_caption);
        this.ivTop = v.findViewById(R.id.iv_article_detail_top);
        this.flWv = v.findViewById(R.id.fl_article_detail_wv);
        this.wv = v.findViewById(R.id.wv_article_detail);
        this.flAction = v.findViewById(R.id.fl_article_detail_action);
        ImageView ivAction = v.findViewById(R.id.iv_article_detail_action);
        this.flAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the action is already running is ignored, so the video or gallery is
                // not launched twice.
                if (!actionDone) {
                    actionDone = true;
                    ArticleDetailFragment.this.mainAction();
                }
            }
        });
        ImageView ivCaption = v.findViewById(R.id.iv_article_detail_caption);
        Helper.setColorFilter(getActivity(),ivCaption, R.color.colorAccent);

        // Returning false leaves the event unconsumed, so the click listener above still fires.
        this.flAction.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                return false;
            }
        });

        // Only VIDEO and DIAPORAMA articles show the action overlay and its icon. Any other format
        // leaves flAction as the layout defines it.
        switch (this.article.format) {
            case VIDEO:
                this.flAction.setVisibility(View.VISIBLE);
                Helper.setImageResource(getContext(), ivAction, R.drawable.ic_player);
                break;
            case DIAPORAMA:
                this.flAction.setVisibility(View.VISIBLE);
                Helper.setImageResource(getContext(), ivAction, R.drawable.ic_sheets_diapo);
                // ARGB value with alpha 0x80, so about half-transparent black over the image.
                this.flAction.setBackgroundColor(Color.parseColor("#80000000"));
                break;
            default:
                break;
        }

        this.client = new ArticleClient();
        this.wv.setWebViewClient(this.client);
        // The article HTML runs with JavaScript on, while pages loaded from file URLs are denied
        // access to other files and other origins.
        this.wv.getSettings().setJavaScriptEnabled(true);
        this.wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.wv.getSettings().setAllowFileAccess(true);
        this.wv.getSettings().setAllowContentAccess(true);
        this.wv.getSettings().setAllowFileAccessFromFileURLs(false);
        this.wv.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // loadMainImage ends in onImageLoaded, which tells the activity to show the article,
        // whether or not an image could be loaded.
        loadMainImage();
        buildCaption(v);
        this.sv = v.findViewById(R.id.sv_article_detail);

        // gestion du scroll en fonction de la page web
        this.sv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            // Read lazily on the first scroll event, when layout is done and llCaption.getY()
            // holds its real position. The value -1 marks it as not yet read.
            float baseY = -1;
            final float ivHeight = getResources().getDimensionPixelSize(R.dimen.article_iv_height);
            @Override
            public void onScrollChange(NestedScrollView v, int x, int y, int xOld, int yOld) {
                if (baseY < 0) {
                    baseY = llCaption.getY();
                }

                // Caption position that follows the scroll. For example, with baseY 400 and y 300
                // the caption sits at 100.
                float newY = baseY - y;
                float alpha = 1;

                // On anime l'apparition/disparition du bloc d'info en fonction de la position du bloc
                if (newY <= llCaption.getHeight()) {
                    // Fades the caption as it reaches the top. With a height of 200 and newY 100,
                    // alpha is 0.5.
                    alpha = newY / llCaption.getHeight();
                }

                // On anime la taille de l'image haute
                float ivScale = 1;
                if (newY <= ivTop.getHeight()) {
                    // Shrinks the image by up to 40% of the scroll ratio. With an image height of
                    // 500 and y 250, ivScale is 1 - 0.5 * 0.4 = 0.8. The lines below clamp it to
                    // the range 0.8 to 1.
                    ivScale = 1 - (float) y / ivTop.getHeight() * 0.4f;
                }

                // Ads are hidden once the scroll passes the whole top block plus its top margin.
                // flTop is only assigned further down, but this listener runs on scroll events,
                // after the view is built.
                if (Math.abs(y) >= flTop.getHeight() + ((FrameLayout.LayoutParams) flTop.getLayoutParams()).topMargin) {
                    ((ArticleDetailActivity) getActivity()).hideAds();
                } else {
                    ((ArticleDetailActivity) getActivity()).showAds();
                }

                if (ivScale <= 0.8f) {
                    ivScale = 0.8f;
                } else if (ivScale > 1) {
                    ivScale = 1;
                }

                // The height is recomputed from the fixed dimension each time, not from the
                // current height. For example, 600 px at scale 0.9 gives 540 px.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (ivHeight * ivScale));
                ivTop.setLayoutParams(params);
                // The image moves at half the scroll speed. A duration of 0 applies the move at
                // once.
                ivTop.animate().y(-y * 0.5f).setDuration(0).start();

                if (llCaption.getVisibility() != View.GONE) {
                    llCaption.animate().alpha(alpha).y(newY).setDuration(0).start();
                }
            }
        });

        // Listener sur la web view : transmet les gestes à l'activité
        this.wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                ((ArticleDetailActivity)getActivity()).gestureDetector.onTouchEvent(e);
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    ((ArticleDetailActivity) getActivity()).onUp();
                    // Lancer l'action si on tape le haut de la webview
                    if (e.getRawY() < ivTop.getHeight()) {
                        if (!actionDone) {
                            flAction.callOnClick();
                            // Consuming the up event keeps the WebView from also treating this tap
                            // as a click.
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // The scroll view only feeds the activity's gesture detector. Returning false lets normal
        // scrolling go on.
        this.sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                ((ArticleDetailActivity)getActivity()).gestureDetector.onTouchEvent(e);
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                   ((ArticleDetailActivity)getActivity()).onUp();
                }
                return false;
            }
        });

        this.flTop = v.findViewById(R.id.fl_article_top);
        FrameLayout.LayoutParams llParams = (FrameLayout.LayoutParams) flTop.getLayoutParams();
        // Pushes the top block below the activity's liv view. This depends on liv already being
        // laid out; otherwise its height is 0.
        llParams.topMargin = ((ArticleDetailActivity)getActivity()).liv.getHeight();

        // The same offset as padding, so the web content starts below liv as well.
        this.flWv.setPadding(0,((ArticleDetailActivity)getActivity()).liv.getHeight(),0,0);

        if (!article.thematics.isEmpty() && App.config != null) {
            NuggadConfiguration nuggadConfiguration = App.config.nuggadConfiguration;
        }

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void enableScroll(boolean enable) {
        sv.enableScrolling(enable);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.wv.onPause();
    }

    private void openRecommendationInCustomTabs(String urlString) {
        Uri url = Uri.parse(urlString);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Helper.openURL(getActivity(), url.toString());
        }
    }

    /**
     * Dispatches on the article format. For videos, the block's provider string picks between the
     * dailymotion and youtube paths, and any other provider does nothing. The provider must be
     * non-null.
     */
    private void mainAction() {
        switch (this.article.format) {
            case VIDEO:
                ArticleBlock videoBlock = this.article.getVideoBlock();
                if (videoBlock != null) {
                    if (videoBlock.provider.equals("dailymotion")) {
                        // Labels such as "article_<title>" and "dailymotion_<description>".
                        AnalyticsReporter.reportAction(getActivity(), "lecture_video", String.format("article_%s", article.title), String.format("%s_%s", videoBlock.provider, videoBlock.description), article.id);

                        String dailymotionID = videoBlock.getDailyMotionID();
                        if (dailymotionID != null) {
                            // The player opens only when an id can be taken from the block.
                            ArticleVideoActivity.startVideoActivity(getContext(), dailymotionID,this.article.title);
                        }
                    } else if(videoBlock.provider.equals("youtube")){
                          AnalyticsReporter.reportAction(getActivity(), "lecture_video", String.format("article_%s", article.title), String.format("%s_%s", videoBlock.provider, videoBlock.description), article.id);

                          // Builds the standalone YouTube player intent with the app's key and the
                          // block's id.
                          Intent intent = YouTubeStandalonePlayer.createVideoIntent(getActivity(), App.ytApiKey, videoBlock.getYoutubeID());
                          startActivity(intent);
                    }
                }
                break;
            case DIAPORAMA:
                List<ImageMedia> images = this.article.galleryImages();
                if (!images.isEmpty()) {
                    // The gallery opens at the first image. An article with no gallery images
                    // opens nothing.
                    ArticleGalleryActivity.startPhotoGallery(getActivity(), 0, images);
                }
                break;
            default:
                break;
        }

        // Cleared after the activity is started, so a later tap can run the action again.
        this.actionDone = false;
    }

    public boolean canCloseUp() {
        // True when scrolled to within 50 px of the bottom. With a WebView height of 3000, a
        // scroll view height of 1000 and scrollY 1960, the check is 2000 <= 2010, so it is true.
        // Always false below KitKat.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (this.wv.getHeight() - this.sv.getHeight() <= this.sv.getScrollY() + 50);
    }

    public boolean canCloseDown() {
        // True within 50 px of the top, and always false below KitKat.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && this.sv.getScrollY() < 50;
    }

    /**
     * Returns false for the article's own actions, so the WebView also loads those URLs after the
     * handling here; any other link opens in its own page and the WebView keeps the article.
     */
    private boolean overrideUrl(String url) {
        // Markers are checked in order, so a URL holding several of them triggers only the first
        // match.
        if (url.contains("#reload_data")) {
            this.updateArticle();
            return false;
        }

        if (url.contains("#go_connect")) {
            UserLoginActivity.startUserLogin(getActivity());
            return false;
        }
        if (url.contains("#go_subscribe")) {
            Helper.openUrlForSlug(getContext(), "subscribe");
            return false;
        }
        // Any other URL opens in its own page; returning true stops the WebView from leaving the
        // article.
        Helper.showWebPage(this.getActivity(), url, null);
        canOpenPages = false;
        return true;
    }

    private void loadMainImage() {
        // With no main image, the placeholder is shown and the article is released at once,
        // without waiting for a download.
        if (this.article.getMainImage(getActivity()) == null) {
            this.ivTop.setImageResource(R.drawable.ph);
            onImageLoaded();
        } else {
            Log.d("ArticleImage", "loadMainImage");
            // Glide delivers the bitmap to this target, and both the success and failure callbacks
            // continue to onImageLoaded.
            this.article.setMainImage(getActivity(),new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    if (resource != null) {
                        ivTop.setImageBitmap(resource);
                    }
                    Log.d("ArticleImage", "onBitmapLoaded");
                    onImageLoaded();
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    // A failed download still shows the article, without its image.
                    onImageLoaded();
                }
            });
        }
    }

    private void onImageLoaded() {
        // The image callback can arrive after the fragment is detached, when getActivity() is
        // null.
        if (getActivity() != null) {
            ((ArticleDetailActivity) getActivity()).setImageLoaded(this.article);
            ((ArticleDetailActivity) getActivity()).showArticle();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.wv.onResume();
        // Re-enables link handling after coming back from a page opened by overrideUrl.
        this.canOpenPages = true;
        // First render from local data, with ads only for the first article. updateArticle then
        // renders again once fresh data arrives.
        this.buildArticle(false, false, ((ArticleDetailActivity) getActivity()).isFirstArticle(this.article));
        this.updateArticle();

        AnalyticsReporter.reportAction(getActivity(), "consultation_article", this.article.title);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("userVisible", "is : " + isVisibleToUser);
        // The null check covers calls made before onCreate has read the arguments. Becoming
        // visible always renders with ads.
        if (this.article != null && isVisibleToUser) {
            this.buildArticle(false, false, true);
        }
    }

    @Override
    public void onTransitionEnded() {
    }

    private void updateArticle() {
        Log.d("Outbrain", "updateArticle article : " + (article != null ? article.title : "null"));
        // Both callbacks check getActivity(), because the update can finish after the fragment is
        // detached.
        this.article.update(getContext(), new BeansCallback() {
            @Override
            public void onSuccess() {
                if (getActivity() != null) {
                    // Ads are included only when this is the activity's current article.
                    buildArticle(false, false, ((ArticleDetailActivity) getActivity()).isCurrentArticle(article));
                }
            }

            @Override
            public void onFailure() {
                if (getActivity() != null) {
                    // When the update fails, hasFailed = true makes buildArticle render
                    // article.addFailBtn instead of the body.
                    buildArticle(true, false, ((ArticleDetailActivity) getActivity()).isCurrentArticle(article));
                }
            }
        });
    }

    public void buildCaption(View v) {
        // The caption is shown only when there is a main image and its formatted caption is
        // non-null. The author falls back to an empty string and must be non-null when a main
        // image exists.
        String captionTitle = (this.article.mainImage != null) ? this.article.mainImage.getFormatedCaption() : null;
        String captionAuthor = (this.article.mainImage != null && !this.article.mainImage.author.isEmpty()) ? this.article.mainImage.author : "";
        if (captionTitle != null) {
            v.findViewById(R.id.ll_article_detail_caption).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.tv_article_detail_caption_title)).setText(captionTitle);
            ((TextView) v.findViewById(R.id.tv_article_detail_caption_author)).setText(captionAuthor);
        } else {
            v.findViewById(R.id.ll_article_detail_caption).setVisibility(View.GONE);
        }
    }

    /**
     * Most overrides only call super. The ones with effects clear the page background and route
     * link clicks.
     */
    private class ArticleClient extends WebViewClient {

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Clears the WebView background once a page has loaded.
            ArticleDetailFragment.this.wv.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // While canOpenPages is false, returning false lets the WebView load the URL itself.
            if (canOpenPages) {
                return ArticleDetailFragment.this.overrideUrl(url);
            }
            return false;
        }
    }

    /**
     * Renders the article into the WebView. hasFailed shows the fail button instead of the body,
     * allowAll is passed to article.style, and ads adds the advertising id lookup and the ad
     * markup.
     */
    @SuppressLint("StaticFieldLeak")
    private void buildArticle(boolean hasFailed, boolean allowAll, boolean ads) {
        if(this.article != null) {
            Log.d("articleFragment", "buildArticle : " + ads + " title : " + this.article.title);
        }
        // Rendering needs the activity and context, so it stops when the fragment is not attached.
        if (!isAdded()) {
            return;
        }

        if (this.article == null) {
            return;
        }

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                if (article == null) {
                    return null;
                }

                // The advertising id lookup blocks, which is why it runs in doInBackground.
                if (ads) {
                    try {
                        AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());

                        if (idInfo != null) {
                            // on ne garde l'identifiant que si l'utilisateur n'a pas limité le suivi
                            if (!idInfo.isLimitAdTrackingEnabled()) {
                                App.adId = idInfo.getId();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On any failure the id becomes the literal string "null".
                        App.adId = "null";
                    }
                }

                // The result is always null; onPostExecute works only from the article.
                return null;
            }

            @Override
            protected void onPostExecute(String data) {
                super.onPostExecute(data);
                try {
                    String dataToDisplay = "";
                    // Sections are added in a fixed order: style, header, title, byline and dates,
                    // excerpt, body, then ads.
                    dataToDisplay += article.style(getActivity(), allowAll);
                    dataToDisplay += "<div class='header'></div>";
                    dataToDisplay += "<div class='body'>";
                    // The title, author and tag names are HTML-encoded, while the excerpt and
                    // block renders go in as raw HTML.
                    dataToDisplay += "<p class='title'>" + TextUtils.htmlEncode(article.title.toUpperCase()) + "</p>";
                    dataToDisplay += "<hr>";

                    dataToDisplay += "<p class='subtitle'><b class='for'>Par </b><b class='author_name'>" + TextUtils.htmlEncode(article.credits.name) + "</b>";
                    dataToDisplay += "<br><b class='date'>Le " + Helper.SDF_VH.format(article.publishedAt) + " <span class='dot'>&#9679;</span> MàJ " + Helper.SDF_VH.format(article.updatedAt) + "</b></p>";
                    dataToDisplay += "<p class='desc'>" + article.excerpt + "</p>";

                    // Exactly one body form is used: the fail button, the teaser for restricted
                    // articles, or the full blocks with their tags.
                    if (hasFailed) {
                        dataToDisplay += article.addFailBtn();
                    } else if (article.restricted()) {
                        dataToDisplay = dataToDisplay + article.addTeaser(false);
                    } else {
                        for (ArticleBlock b : article.blocks) {
                            dataToDisplay += b.render(getActivity());
                        }
                        dataToDisplay += "<div class='tag_container'>";
                        for (Item tag : article.tags) {
                            dataToDisplay += "<span class='footer_tag'>#" + TextUtils.htmlEncode(tag.name) + "</span>";
                        }
                        dataToDisplay += "</div>";
                    }

                    if (ads) {
                        // The ad markup depends on App.config being set by the time an article is
                        // rendered with ads.
                        dataToDisplay += App.config.selvalorConfiguration.generate();

                        dataToDisplay += App.config.outBrainConfiguration.generate(requireContext(), article);
                        Log.d("Outbrain", "load outbrain : " + article.title);
                    }

                    // With a null base URL, a protocol-relative address has no scheme to inherit,
                    // so Twitter scripts are given https.
                    dataToDisplay = dataToDisplay.replace("//platform.twitter.com", "https://platform.twitter.com");
                    dataToDisplay = dataToDisplay.replace("#reload", "http://#reload");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // A null base URL loads the generated HTML with no origin of its own.
                        wv.loadDataWithBaseURL(null, dataToDisplay, "text/HTML; charset=UTF-8", "UTF-8", null);
                    } else {
                        // On older versions the page is blanked first, then the HTML is loaded as
                        // data.
                        wv.loadUrl("about:blank");
                        wv.loadData(dataToDisplay, "text/HTML; charset=UTF-8", "UTF-8");
                    }
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    @Override
    public void onFontChanged() {
        // Font changes can arrive while the fragment is detached, and rendering needs an attached
        // fragment.
        if (!isAdded()) {
            return;
        }
        // Font changes always re-render with ads, like becoming visible.
        this.buildArticle(false, false, true);
    }

    public void stopLoading() {
        this.wv.stopLoading();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, so App.listeners no longer calls this
        // fragment.
        App.listeners.remove(this);
    }
}
