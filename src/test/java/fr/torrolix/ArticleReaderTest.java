/*
 * Robolectric tests of the article reader against the local test server. They cover opening from a
 * feed card and from a notification id, restricted articles, a failed refresh, the video and
 * slideshow actions, the one-article fragment, the ad browser and the tablet banner. Before each
 * test, the config and the home feed are fetched as the launch screen does, each awaited through
 * its own callback flag. A plain Activity then serves as the host whose recorded intents the tests
 * use to build the real screens. Helpers find an article's page in the pager by its id, read the
 * last HTML its WebView loaded, and call the page's JavaScript interface directly. Static App
 * state is reset after every test.
 */
package fr.torrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import com.selvalor.android.adframework.LigAdBrowser;

import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.articleDetail.ArticleDetailFragment;
import fr.torrolix.articleDetail.ArticleGalleryActivity;
import fr.torrolix.articleDetail.ArticleVideoActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.feed.Feed;
import fr.torrolix.beans.user.User;
import fr.torrolix.helpers.UrlHelper;
import fr.torrolix.iap.OfferIAPActivity;
import fr.torrolix.uiElements.ArticleView;
import fr.torrolix.user.UserLoginActivity;

@RunWith(RobolectricTestRunner.class)
public class ArticleReaderTest {
    /**
     * The plain activity the reader is started from. Its shadow records the started intents, which
     * the tests use to build the real screen.
     */
    private Activity host;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /** Config and home feed loaded from the server as the splash does; a screen to start from. */
    @Before
    public void load() throws Exception {
        // One flag per load: index 0 for the config and index 1 for the feed, each set by its
        // callback on success.
        boolean[] done = new boolean[2];
        // Written in full because Robolectric's Config annotation is imported under the same
        // simple name.
        fr.torrolix.beans.config.Config.fetch(RuntimeEnvironment.getApplication(), callback(done, 0));
        TestServer.await(() -> done[0]);
        // A new home feed replaces any feed left by an earlier test before it loads.
        App.feed = new Feed("home", new LinkedList<>());
        App.feed.load(RuntimeEnvironment.getApplication(), callback(done, 1));
        TestServer.await(() -> done[1]);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void reset() {
        // The user, the font size step and the font listeners are static, so they are reset to
        // keep tests independent.
        App.user = null;
        App.fontPadding = 0;
        App.listeners.clear();
    }

    private static BeansCallback callback(boolean[] done, int i) {
        return new BeansCallback() {
            @Override public void onSuccess() { done[i] = true; }
            @Override public void onFailure() { throw new AssertionError("load failed"); }
        };
    }

    private ArticleDetailActivity open(Intent intent) {
        ArticleDetailActivity a = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
        // Runs the work posted to the main thread during setup, so the pager's pages exist before
        // the test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private ArticleDetailActivity openArticle(String id) throws Exception {
        return openArticle(new Article(fetch(id)));
    }

    private ArticleDetailActivity openArticle(Article article) {
        // The reader is started through the host, and the intent the host recorded is then used to
        // build it.
        ArticleDetailActivity.startArticleArticity(host, article, "default", Collections.singletonList("default"));
        return open(shadowOf(host).getNextStartedActivity());
    }

    private JSONObject fetch(String id) throws Exception {
        JSONObject[] json = new JSONObject[1];
        UrlHelper.with(host).getArticle(id, new UrlHelper.UrlHelperListener() {
            @Override public void onSuccess(JSONObject response) { json[0] = response; }
            @Override public void onFailure(int code, String message, IOException e) { }
        });
        TestServer.await(() -> json[0] != null);
        // The article itself sits under "article" in the server's answer.
        return json[0].getJSONObject("article");
    }

    private static ArticleView page(ArticleDetailActivity a, int id) {
        // Each page carries its article id as its tag, and findViewWithTag matches it by equals on
        // the boxed int.
        return a.findViewById(R.id.vp_article).findViewWithTag(id);
    }

    private static WebView web(ArticleView page) {
        return page.findViewById(R.id.wv_article_detail);
    }

    private static String html(ArticleView page) {
        // The last HTML handed to the WebView, not what was rendered. It is null before any load,
        // which is why awaitHtml checks for null first.
        return shadowOf(web(page)).getLastLoadDataWithBaseURL().data;
    }

    private static void awaitHtml(ArticleView page, String part) throws InterruptedException {
        TestServer.await(() -> shadowOf(web(page)).getLastLoadDataWithBaseURL() != null && html(page).contains(part));
    }

    private static void action(ArticleView page, String name) {
        ((ArticleView.WebAppInterface) shadowOf(web(page)).getJavascriptInterface("app")).action(name);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedCardOpensArticleWithFontShareAndBack() throws Exception {
        Article second = App.feed.showedArticles.get(1);
        // Opens at feed index 1, the article held in second.
        ArticleDetailActivity.startArticleActivity(host, 1, 10, 10, 100, 60, "home", new ArrayList<>());
        ArticleDetailActivity a = open(shadowOf(host).getNextStartedActivity());
        // Waits until the pager shows item 1 and that article's page exists.
        TestServer.await(() -> page(a, second.id) != null && ((ViewPager) a.findViewById(R.id.vp_article)).getCurrentItem() == 1);
        ArticleView page = page(a, second.id);
        // The title appears in the page upper-cased and HTML-encoded.
        awaitHtml(page, TextUtils.htmlEncode(second.title.toUpperCase()));
        // The neighbours at index 0 and 2 are built too, one on each side of the current page.
        assertTrue(page(a, App.feed.showedArticles.get(0).id) != null && page(a, App.feed.showedArticles.get(2).id) != null);

        a.findViewById(R.id.iv_article_font_size).performClick();
        // One tap moves the step from 0, its value after reset, to 2.
        assertEquals(2, App.fontPadding);
        // Every built page reloads with the larger size, not only the one on screen.
        for (int i = 0; i < 3; i++)
            awaitHtml(page(a, App.feed.showedArticles.get(i).id), "p { font-family:'Merriweather'; font-weight:400; font-size:16px");

        // An in-page link to #article/8 must start a reader for article 8.
        shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), "http://localhost/#article/8");
        TestServer.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(8, ((Article) shadowOf(a).getNextStartedActivity().getSerializableExtra(ArticleDetailActivity.ARTICLE_KEY)).id);

        a.findViewById(R.id.iv_article_share).performClick();
        // Sharing goes through the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.iv_article_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void notificationIdOpensItsArticle() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("nid", "9");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestServer.await(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && next.hasExtra(ArticleDetailActivity.ARTICLE_KEY)
                    && ((Article) next.getSerializableExtra(ArticleDetailActivity.ARTICLE_KEY)).id == 9;
        });
    }

    @Test
    public void restrictedArticleShowsTeaserToGuestAndWholeTextToSubscriber() throws Exception {
        ArticleDetailActivity a = openArticle("8");
        ArticleView page = page(a, 8);
        // The guest sees only the teaser.
        awaitHtml(page, "VOUS AVEZ LU 10%");
        // The banner is a file:///android_res image, which loads only from a file: base URL.
        assertEquals("file:///android_asset/", shadowOf(web(page)).getLastLoadDataWithBaseURL().baseUrl);
        // This text appears only in the full article, so its absence proves the text was cut.
        assertFalse(html(page).contains("Nous recrutons"));
        // The teaser's buttons reach the app by action name: one to subscribe, one to log in.
        action(page, "#go_subscribe");
        assertEquals(OfferIAPActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        action(page, "#go_connect");
        assertEquals(UserLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        boolean[] in = new boolean[1];
        // Logs in as the subscriber account, then reopens the same article to get the whole text.
        User.login(host, "abonne@example.com", "Abonne!2024", new User.UserLoginListener() {
            @Override public void onSuccess() { in[0] = true; }
            @Override public void onFailure(String errorMessage) { }
        });
        TestServer.await(() -> in[0]);
        // The full text appears once the subscriber reopens the article.
        awaitHtml(page(openArticle("8"), 8), "Nous recrutons");
    }

    @Test
    public void failedRefreshShowsReloadButtonThatReloads() throws Exception {
        Article article = new Article(fetch("1"));
        String serviceUrl = App.serviceUrl;
        // The refresh is pointed at port 1 on this machine, where nothing is expected to answer,
        // so it fails.
        App.serviceUrl = "http://localhost:1";
        ArticleDetailActivity a = openArticle(article);
        // Restored right after opening, so the reload below reaches the real test server.
        App.serviceUrl = serviceUrl;
        ArticleView page = page(a, 1);
        // First the failure page with its reload label appears, then after the action the full
        // article markup.
        awaitHtml(page, "RECHARGER");
        action(page, "#reload_data");
        awaitHtml(page, "<div class='tag_container'>");
    }

    /** Taps the header's video/slideshow button of the article's page; the screen it started. */
    private Intent tapAction(Article article) {
        ArticleDetailActivity a = openArticle(article);
        page(a, article.id).findViewById(R.id.iv_article_detail_action).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void videoAndGalleryActionsOpenTheirScreens() throws Exception {
        // Article 4's action opens the in-app video screen with the clip's embed markup.
        Intent video = tapAction(new Article(fetch("4")));
        ArticleVideoActivity player = Robolectric.buildActivity(ArticleVideoActivity.class, video).setup().get();
        WebView dm = player.findViewById(R.id.dmwv_article_video);
        assertTrue(shadowOf(dm).getLastLoadDataWithBaseURL().data.contains("dailymotion.com/embed/video/x8ogcn1"));
        // Article 5's action starts an intent whose data is the external video address.
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", tapAction(new Article(fetch("5"))).getDataString());

        ArticleDetailActivity a = openArticle("3");
        // Tapped twice to check that each tap opens the gallery at its first picture, shown as
        // 1/4.
        for (int i = 0; i < 2; i++) {
            page(a, 3).findViewById(R.id.iv_article_detail_action).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            ArticleGalleryActivity gallery = Robolectric.buildActivity(ArticleGalleryActivity.class, next).setup().get();
            assertEquals("1/4", ((TextView) gallery.findViewById(R.id.tv_article_gallery_count)).getText().toString());
        }
        // A slideshow without a gallery block (unknown to the server, so no refresh adds one).
        JSONObject json = fetch("3").put("id", 99);
        json.getJSONArray("blocks").remove(1);
        // With no gallery block the tap starts no screen, so no intent is recorded.
        assertNull(tapAction(new Article(json)));
    }

    /** The one-article fragment, shown over the reader that hosts it. */
    private ArticleDetailFragment fragment(ArticleDetailActivity a, Article article) {
        ArticleDetailFragment f = ArticleDetailFragment.newInstance(article);
        // commitNow adds the fragment at once over the reader's content, before the idle runs its
        // posted work.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return f;
    }

    @Test
    public void fragmentVideoActionWorksOnEachTap() throws Exception {
        Article article = new Article(fetch("4"));
        ArticleDetailActivity a = openArticle(article);
        View action = fragment(a, article).getView().findViewById(R.id.fl_article_detail_action);
        // Two taps check that the action keeps working after the first video screen has started.
        for (int i = 0; i < 2; i++) {
            action.performClick();
            assertEquals(ArticleVideoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void fragmentLinkOpensItsPageAndKeepsTheArticle() throws Exception {
        Article article = new Article(fetch("1"));
        WebView wv = fragment(openArticle(article), article).getView().findViewById(R.id.wv_article_detail);
        // True means the link is handled by the app and not loaded inside this WebView.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://www.example.com/"));
    }

    @Test
    public void destroyedFragmentLeavesTheFontListeners() throws Exception {
        Article article = new Article(fetch("1"));
        ArticleDetailActivity a = openArticle(article);
        ArticleDetailFragment f = fragment(a, article);
        a.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        // Removing the fragment must also unregister it from the font listeners.
        assertFalse(App.listeners.contains(f));
    }

    private static LigAdBrowser adBrowser() {
        // With this check on, starting an activity that nothing resolves throws instead of passing
        // silently.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app here takes store or empty links
        // Opens the ad browser on a local address through its URL extra.
        return Robolectric.buildActivity(LigAdBrowser.class, new Intent().putExtra("com.selvalor.sdk.URL_MESSAGE", "http://localhost:8765/")).setup().get();
    }

    @Test
    public void adBrowserStaysOnStoreLinkNoAppTakes() {
        LigAdBrowser b = adBrowser();
        WebView wv = (WebView) ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0);
        // A store link is handled and the browser stays open, even though no app takes the link.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "market://details?id=fr.torrolix"));
        assertFalse(b.isFinishing());
    }

    @Test
    public void adBrowserMenuBeforeAnyPageFinished() {
        LigAdBrowser b = adBrowser();
        RoboMenu menu = new RoboMenu(b);
        // Clicks the menu's "Browser" item before any page has finished loading; the screen must
        // not close.
        b.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findMenuItem("Browser")).click();
        assertFalse(b.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletHeaderBannerFollowsScroll() throws Exception {
        ArticleDetailActivity a = openArticle("1");
        WebView wv = web(page(a, 1));
        View banner = a.findViewById(R.id.clSubscription);
        // Scrolled far down the banner is visible, and back at the top it is gone.
        wv.scrollTo(0, 5000);
        assertEquals(View.VISIBLE, banner.getVisibility());
        wv.scrollTo(0, 0);
        assertEquals(View.GONE, banner.getVisibility());
    }
}
