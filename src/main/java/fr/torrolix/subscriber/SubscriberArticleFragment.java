/*
 * Shows one Article taken from the fragment arguments as a full-height header image with title and
 * author, followed by a WebView holding the article as HTML built in code. Each resume first
 * renders the body with the fail button from addFailBtn, then asks the article to update. On
 * success it rebuilds the body with the article's blocks and tags, and on failure it shows the
 * fail button again. Scrolling shrinks and shifts the header image, darkens a mask, marks the
 * article read once and reports the position to the host activity when it implements
 * SubscriberArticleListener. Links tapped in the page go through overrideUrl, and font changes
 * arrive through onFontChanged while the fragment is registered in App.listeners.
 */
package fr.torrolix.subscriber;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import fr.torrolix.R;
import fr.torrolix.articleDetail.ArticleDetailListener;
import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.Item;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.articles.ArticleBlock;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.dialogs.NMDialog;
import fr.torrolix.user.UserLoginActivity;

public class SubscriberArticleFragment extends Fragment
        implements View.OnClickListener, NestedScrollView.OnScrollChangeListener, ArticleDetailListener {

    /**
     * Bundle key under which newInstance stores the Article and onCreate reads it back.
     */
    private static final String ARTICLE_KEY = "article";

    //region VIEWS

    private ViewGroup flTop;
    private ImageView ivTop;
    private NestedScrollView sv;
    private WebView wv;
    private ViewGroup flImage;
    private View vGradient;
    private View vMask;
    private ImageView ivReadLater;

    //endregion

    //region PRIVATES

    private Article article;
    /**
     * Cleared once a tapped link has been opened in a web page, so later taps are ignored;
     * onResume sets it again.
     */
    private boolean canOpenPages = true;

    /**
     * -1 means not yet measured. The first setIvHeight call, made from the initial layout pass,
     * stores the full header height here, and the scroll code scales from it.
     */
    private int baseHeight = -1;
    private float baseY = -1;

    private SubscriberArticleListener listener;

    /**
     * Together these flags make the article-screen analytics fire once per move from header to
     * body instead of on every scroll event.
     */
    private boolean showingArticle = false;
    private boolean showingHeader = false;

    //endregion

    //region CONSTRUCTOR

    public SubscriberArticleFragment() {

        // required
    }

    /**
     * The Article goes in as a Serializable argument so it can be restored with the fragment.
     */
    public static SubscriberArticleFragment newInstance(Article article) {

        SubscriberArticleFragment fragment = new SubscriberArticleFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARTICLE_KEY, article);
        fragment.setArguments(args);

        return fragment;
    }

    //endregion

    //region LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            article = (Article)getArguments().getSerializable(ARTICLE_KEY);
        }
        // Registers for font change callbacks through onFontChanged; onDestroy unregisters.
        App.listeners.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.listeners.remove(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate view
        final View root = inflater.inflate(R.layout.fragment_subscriber_article, container, false);

        // init views
        flTop = root.findViewById(R.id.fl_subscriber_article_top);
        ivTop = root.findViewById(R.id.iv_subscriber_article_top);
        ivReadLater = root.findViewById(R.id.iv_subscriber_article_read_later);
        sv = root.findViewById(R.id.sv_subscriber_article);
        sv.setOnScrollChangeListener(this);
        wv = root.findViewById(R.id.wv_subscriber_article);
        flImage = root.findViewById(R.id.fl_subscriber_article_image);
        vGradient = root.findViewById(R.id.v_subscriber_article_gradient);
        vMask = root.findViewById(R.id.v_subscriber_article_mask);
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // hide background
                wv.setBackgroundColor(Color.WHITE);
                // The body wraps its content again once loaded, after onFontChanged pinned its height.
                wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (canOpenPages) overrideUrl(url);
                // Always returns true: overrideUrl has handled the URL (or link opening is off), so
                // the WebView does not load it itself.
                return true;
            }
        });
        wv.getSettings().setJavaScriptEnabled(true);

        // update views
        ((TextView)root.findViewById(R.id.tv_subscriber_article_title)).setText(article.title);
        ((TextView)root.findViewById(R.id.tv_subscriber_article_author)).setText(article.credits.name.isEmpty() ? "" : String.format("Par %s", article.credits.name));
        // Runs once, because the listener removes itself on its first call, when sizes are known.
        // The header image takes the height left over by flTop: a 1920 px root with a 600 px flTop
        // gives 1320 px, and the padding pushes flTop's content below the image.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int height = root.getHeight() - flTop.getHeight();
                setIvHeight(height, true);
                article.setMainImage(getActivity(), ivTop);
            }
        });
        root.findViewById(R.id.ll_subscriber_article_read_later).setOnClickListener(this);
        root.findViewById(R.id.iv_subscriber_article_rate_up).setOnClickListener(this);
        root.findViewById(R.id.iv_subscriber_article_rate_down).setOnClickListener(this);
        root.findViewById(R.id.fl_subscriber_article_scroll_down).setOnClickListener(this);
        // Returning false leaves the touches unconsumed, so the WebView and the scroll view still
        // handle them normally.
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        sv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        updateReadLaterIcon();

        return root;
    }

    /**
     * The image frame is made taller than height by the gradient_subscriber dimension, so the
     * gradient overlaps the content below. Padding is set only on the initial layout; scroll calls
     * pass false so the text does not move while the image shrinks.
     */
    private void setIvHeight(int height, boolean updatePadding) {

        if (baseHeight < 0) baseHeight = height;
        flImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height + getResources().getDimensionPixelSize(R.dimen.gradient_subscriber)));
        if (updatePadding) flTop.setPadding(flTop.getPaddingLeft(), height, flTop.getPaddingRight(), flTop.getPaddingBottom());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume re-enables links, shows the body with the fail button at once and starts a
        // fresh update whose callback replaces that body.
        canOpenPages = true;

        // load article
        buildArticle(true);
        updateArticle();
    }

    @Override
    public void onStart() {
        // Passes the current scroll with a base height of 0, so the host sets its state before any
        // scroll event arrives.
        super.onStart();

        // force scroll change
        if (listener != null) listener.onScrollChange(sv.getScrollY(), 0);
    }

    //endregion

    //region WEBVIEW

    private void buildArticle(boolean fail) {

        // Returns when detached, since this is also reached from the update callback, which may
        // run after the fragment has left its activity.
        if (!isAdded()) return;
        try {
            String body = "";
            body += article.style(getActivity(), true);
            body += "<div class='body'>";
            body += "<div class='desc'>"+article.excerpt+"</div>";

            // The fail version shows only the excerpt and the fail button; blocks and tags are
            // rendered only after a successful update.
            if (fail) {
                body += article.addFailBtn();
            } else {
                for (ArticleBlock block : article.blocks) {
                    body += block.render(getActivity());
                }
                body += "<div class='tag_container'>";
                for (Item tag : article.tags) {
                    body += "<span class='footer_tag'>#"+tag.name+"</span>";
                }
                body += "</div>";
            }
            body += "<br><br><br>";
            // The page is loaded with a null base URL, so protocol-relative Twitter addresses
            // would not resolve; they are given https explicitly.
            body = body.replace("//platform.twitter.com", "https://platform.twitter.com");
            body = body.replace("#reload", "http://#reload");
            wv.loadDataWithBaseURL(null, body, "text/HTML; charset=UTF-8", "UTF-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the markers in order and acts on the first match: reload refetches the article,
     * connect opens the login screen and subscribe opens the subscribe slug. Any other URL opens
     * in a web page and blocks further links until the next resume. The caller ignores the
     * returned value.
     */
    private boolean overrideUrl(String url) {

        if (url.contains("#reload_data")) {
            updateArticle();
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
        if (url.contains("#gal")) {

        }
        Helper.showWebPage(getActivity(), url, null);
        canOpenPages = false;
        return false;
    }

    private void updateArticle() {

        article.update(getContext(), new BeansCallback() {
            @Override
            public void onSuccess() {
                // The page is blanked before rebuilding, so the previous body is cleared even if
                // buildArticle returns early.
                wv.loadUrl("about:blank");
                buildArticle(false);
            }

            @Override
            public void onFailure() {
                wv.loadUrl("about:blank");
                buildArticle(true);
            }
        });
    }

    //endregion

    //region EVENTS

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.ll_subscriber_article_read_later:

                AnalyticsReporter.reportAction(getActivity(), "click lire plus tard", "OA HP", article.title);
                // Membership in App.savedArticles decides whether this tap saves or unsaves, and
                // the icon follows the same check.
                if (App.savedArticles.contains(article)) unsaveArticle();
                else saveArticle();
                break;
            case R.id.iv_subscriber_article_rate_up:

                AnalyticsReporter.reportAction(getActivity(), "click interet", "OA HP", article.title);
                rateUp();
                break;
            case R.id.iv_subscriber_article_rate_down:

                AnalyticsReporter.reportAction(getActivity(), "click non interet", "OA HP", article.title);
                rateDown();
                break;
            case R.id.fl_subscriber_article_scroll_down:

                // On tablets the scroll stops 40 units above the body, converted through
                // Helper.getValueInPX; on phones it stops the gradient height above it.
                if (Helper.isTablet(getContext()))
                    sv.smoothScrollTo(0, (int)wv.getY() - (int)Helper.getValueInPX(40, getContext()));
                else
                    sv.smoothScrollTo(0, (int)wv.getY() - getResources().getDimensionPixelSize(R.dimen.gradient_subscriber));
                break;

            default:
                break;
        }
    }

    private void saveArticle() {

        App.saveArticle(getActivity(), article);
        final NMDialog d = NMDialog.getInstance(R.string.subscriber_article_saved, R.drawable.ic_dialog_ok);
        d.show(getChildFragmentManager(), null);
        // This call must follow App.saveArticle, because updateReadLaterIcon reads
        // App.savedArticles to choose the icon.
        updateReadLaterIcon();
        // The confirmation dialog closes itself after 2000 ms, also after the screen's state was
        // saved; a dialog that went with its screen is left alone.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (d.isAdded()) d.dismissAllowingStateLoss();
            }
        }, 2000);
    }

    private void unsaveArticle() {

        App.removeSavedArticle(getActivity(), article);
        final NMDialog d = NMDialog.getInstance(R.string.subscriber_article_unsaved, R.drawable.ic_dialog_erreur);
        d.show(getChildFragmentManager(), null);
        updateReadLaterIcon();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (d.isAdded()) d.dismissAllowingStateLoss();
            }
        }, 2000);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Reports only while attached, since getActivity is null otherwise.
        if (isVisibleToUser && isAdded()) {
            AnalyticsReporter.reportScreen(getActivity(), "OA", null);
        }
    }

    private void updateReadLaterIcon() {

        Helper.setImageResource(getActivity(), ivReadLater, App.savedArticles.contains(article) ? R.drawable.ic_lire_plus_tard_jaune : R.drawable.ic_lire_plus_tard);
    }

    private void rateUp() {

        article.rate(getActivity(), getChildFragmentManager(), Article.ArticleRateAction.LIKE, null);
    }

    private void rateDown() {

        article.rate(getActivity(), getChildFragmentManager(), Article.ArticleRateAction.DISLIKE, null);
    }

    //endregion

    //region SCROLL CHANGE

    @Override
    public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int newY, int oldScrollX, int oldY) {

        if (baseY < 0) baseY = vGradient.getY();
        if (listener != null) listener.onScrollChange(newY, baseHeight);
        // Any scroll past 10 px marks the article read once. isRead is checked first, and the host
        // hears onArticleRead before setRead stores the state.
        if (newY > 10 && !article.isRead(getActivity())) {
            if (listener != null) {
                listener.onArticleRead(article);
            }
            article.setRead(getActivity());
        }

        // track whether the article body or the header is being shown
        if (newY >= wv.getY() * 0.15 && !showingArticle) {
            showingArticle = true;
            showingHeader = false;
            AnalyticsReporter.reportScreen(getActivity(), "OA ARTICLE", null);
            AnalyticsReporter.reportAction(getActivity(), "consultation article OA", article.title);
        } else if (newY <= wv.getY() * 0.15 && !showingHeader) {
            showingHeader = true;
            showingArticle = false;
        }

        // resize image
        float p = 1;
        if (newY <= baseHeight) {

            // The image shrinks by up to 40% over baseHeight of scroll and is clamped at 80%. With
            // baseHeight 1000, newY 250 gives p = 0.9 and a 900 px image, and newY 500 already
            // reaches 0.8.
            p = 1 - (float)newY/baseHeight * 0.4f;
        }
        if (p <= 0.8f) p = 0.8f;
        else if (p > 1) p = 1;
        setIvHeight((int)(baseHeight*p), false);
        // The image moves up at half the scroll speed, for example to -150 for newY 300; a zero
        // duration applies the move at once.
        ivTop.animate().y(-0.5f*newY).setDuration(0).start();
        // The mask fades in with scroll relative to the scroll view height: 960 of 1920 gives
        // alpha 0.5.
        vMask.animate().alpha(newY / (float)sv.getHeight()).setDuration(0).start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Without the interface the listener stays null and every call to it is skipped.
        if (context instanceof SubscriberArticleListener) listener = (SubscriberArticleListener)context;
    }

    @Override
    public void onFontChanged() {

        if (!isAdded()) return;
        // Pins the current height so the page does not collapse while the article is rebuilt;
        // onPageFinished lets it wrap its content again.
        wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, wv.getHeight()));
        // Rebuilds with blocks and tags from the article data already held, without fetching it
        // again.
        buildArticle(false);
    }

    //endregion
}
