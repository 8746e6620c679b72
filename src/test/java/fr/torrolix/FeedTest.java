/*
 * Exercises the article feeds (the home tab, thematic and search feeds, and tablet layouts)
 * against the test server. The cases share static app state: App.config, App.feed and
 * App.serviceUrl. Before each case the config is fetched again. After each, every activity the
 * case opened is closed, then storage, the feed and the first-launch flag are reset and the saved
 * service URL restored. Paging is driven by scrolling the RecyclerView inside a
 * LoadingRecyclerView and waiting with TestServer.await until App.feed holds no null item, the
 * placeholder for its loading row. Then page numbers, item counts and card kinds are checked.
 * Helpers start and track activities, find views by class and mark a window stopped through
 * reflection.
 */
package fr.torrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.feed.DFPItem;
import fr.torrolix.beans.feed.VideoBlockItem;
import fr.torrolix.feed.FeedTabletFragment;
import fr.torrolix.feed.viewHolders.ArticleViewHolder;
import fr.torrolix.feed.viewHolders.VideosBlockViewHolder;
import fr.torrolix.feed.views.ArticleDefaultFeedView;
import fr.torrolix.feed.views.ArticleDiaporamaFeedView;
import fr.torrolix.feed.views.ArticleFullTextFeedView;
import fr.torrolix.feed.views.ArticleNativeAdView;
import fr.torrolix.feed.views.ArticlePinnedFeedView;
import fr.torrolix.feed.views.ArticleRestrictedFeedView;
import fr.torrolix.uiElements.LoadingItemView;
import fr.torrolix.uiElements.recyclerView.LoadingRecyclerView;

/** Issue 9: the home feed and the thematic, city and search feeds, against stubs/server's articles. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * The service URL at the start of the case. Cases that point the app at a dead port rely on
     * reset() to put it back.
     */
    private String serviceUrl;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void config() throws Exception {
        serviceUrl = App.serviceUrl;
        // The fetch is asynchronous. App.config may still hold an earlier case's config, so this
        // wait can pass before the answer arrives. Cases that change the config wait for the
        // stored config file instead.
        fr.torrolix.beans.config.Config.fetch(RuntimeEnvironment.getApplication(), null);
        TestServer.await(() -> App.config != null);
    }

    @After
    public void reset() throws Exception {
        // Activities are closed before storage and the feed are cleared, so no live screen reacts
        // to the reset.
        closeAll();
        SplashTest.freshStorage();
        App.serviceUrl = serviceUrl;
        App.feed = null;
        App.firstLaunch = true;
    }

    @Test
    @Config(qualifiers = "h6000dp")
    public void homeTabShowsACardForEachKindThroughTheLastPage() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent().putExtra("iconPos", 0f));
        RecyclerView rv = list(main);
        // The whole feed fits on this screen, so each page asks for the next until one comes back empty.
        TestServer.await(() -> !App.feed.canLoadMore && !App.feed.items.contains(null) && rv.getChildCount() == 16);
        Set<Class<?>> kinds = new HashSet<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder vh = rv.getChildViewHolder(rv.getChildAt(i));
            // Article cards are keyed by their inner feed view's class and other rows by their
            // holder class. The set therefore mixes both, and it must equal exactly the seven
            // kinds listed below.
            kinds.add(vh instanceof ArticleViewHolder ? ((ArticleViewHolder) vh).afv.getClass() : vh.getClass());
            if (vh instanceof ArticleViewHolder) assertEquals("one layout per card", 1, ((ArticleViewHolder) vh).afv.getChildCount());
            if (vh instanceof ArticleViewHolder && ((ArticleViewHolder) vh).afv instanceof ArticleDefaultFeedView) {
                // The card's adapter position indexes App.feed, so a default card's title and
                // place/date line are compared with the article behind it.
                Article a = (Article) App.feed.getItem(vh.getAdapterPosition());
                assertEquals(a.title, ((TextView) vh.itemView.findViewById(R.id.tv_item_feed_article_title)).getText().toString());
                assertEquals(a.placeDate(), ((TextView) vh.itemView.findViewById(R.id.tv_item_feed_bottom_date_loc)).getText().toString());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(ArticleDefaultFeedView.class, ArticleDiaporamaFeedView.class, ArticleFullTextFeedView.class,
                ArticlePinnedFeedView.class, ArticleNativeAdView.class, ArticleRestrictedFeedView.class, VideosBlockViewHolder.class)), kinds);
    }

    @Test
    public void aDefaultArticleWithoutPublicationGetsAnOpenCard() throws Exception {
        // An article JSON with a type and document type but no publication data must still get the
        // default card.
        Article article = new Article(new JSONObject("{\"id\": 1, \"type\": \"default\", \"document_type\": 1, \"title\": \"Nice\"}"));
        assertTrue(article.getView(RuntimeEnvironment.getApplication()) instanceof ArticleDefaultFeedView);
    }

    @Test
    public void searchFeedRetriesAFailedPagePagesToTheEndAndRefreshPagesAgain() throws Exception {
        FeedActivity activity = open("search", "le");
        RecyclerView rv = list(activity);
        // The first search page from the test server gives 5 rows.
        TestServer.await(() -> rv.getAdapter().getItemCount() == 5);

        App.serviceUrl = "http://localhost:1";
        rv.scrollBy(0, 100000);
        // Runs main-looper tasks one at a time, up to 50, and stops as soon as the loading
        // placeholder appears. The failed request has not yet removed it, so the row count can be
        // caught at 5 + 1 = 6.
        for (int i = 0; i < 50 && !App.feed.items.contains(null); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("the loading row is shown", 6, rv.getAdapter().getItemCount());
        // After the failure the feed stays on page 1 with its 5 rows and no loading row, so the
        // page can be asked for again.
        TestServer.await(() -> App.feed.lastPage == 1 && !App.feed.items.contains(null) && rv.getAdapter().getItemCount() == 5);

        App.serviceUrl = serviceUrl;
        // A small scroll back before scrolling to the end again moves the list so the end is
        // reached anew with the working server.
        rv.scrollBy(0, -10);
        rv.scrollBy(0, 100000);
        TestServer.await(() -> App.feed.articles.size() == 10 && !App.feed.items.contains(null));
        assertEquals(10, rv.getAdapter().getItemCount());
        // Page 2 brings the feed to 10 articles, and the tenth row, index 9, must be article id
        // 12.
        assertEquals("page 2 keeps its last article", 12, ((Article) App.feed.getItem(9)).id);

        for (int page = 3; page <= 4; page++) {
            // A final copy of the loop counter is needed for the lambda below.
            final int p = page;
            rv.scrollBy(0, 100000);
            TestServer.await(() -> App.feed.lastPage == p && !App.feed.items.contains(null));
        }
        // After page 4 paging stops, with 12 rows in total.
        assertFalse(App.feed.canLoadMore);
        assertEquals(12, rv.getAdapter().getItemCount());

        rv.scrollToPosition(0);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentByTag("feed")).onRefresh();
        TestServer.await(() -> App.feed.articles.size() == 5 && App.feed.getCount() == 5 && rv.getAdapter().getItemCount() == 5);
        assertTrue("paging is on again after a refresh", App.feed.canLoadMore);
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletSearchFeedKeepsEachPagesLastArticle() throws Exception {
        FeedActivity activity = open("search", "le");
        // The xlarge qualifier makes FeedActivity use the tablet fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("feed") instanceof FeedTabletFragment);
        RecyclerView rv = list(activity);
        // Page 1 fits on a tablet screen, so page 2 is asked for at once.
        TestServer.await(() -> App.feed.lastPage == 2 && !App.feed.items.contains(null) && App.feed.articles.size() == 10);
        // Both pages' articles are kept, so the feed count and adapter count are 10 and not 9.
        assertEquals(10, App.feed.getCount());
        assertEquals(10, rv.getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletHomeFeedWithBannersHoldsOneVideoBlock() throws Exception {
        // Waits for config()'s answer, which would replace the config changed here.
        TestServer.await(() -> RuntimeEnvironment.getApplication().getFileStreamPath("config").exists());
        // Enabled only after the config file exists, so the fetch started in config() cannot
        // overwrite the change.
        App.config.dfpConfiguration.setEnabled(true);
        start(MainActivity.class, new Intent().putExtra("iconPos", 0f));
        TestServer.await(() -> App.feed != null && App.feed.getCount() > 0);
        assertTrue("banners are placed", App.feed.items.stream().anyMatch(i -> i instanceof DFPItem));
        // Even with banners mixed in, the home feed holds exactly one video block item.
        assertEquals(1, App.feed.items.stream().filter(i -> i instanceof VideoBlockItem).count());
    }

    @Test
    public void bannerRowScrolledAwayAndBackKeepsOneLoadingIndicator() throws Exception {
        TestServer.await(() -> RuntimeEnvironment.getApplication().getFileStreamPath("config").exists());
        App.config.dfpConfiguration.setEnabled(true);
        RecyclerView rv = list(start(MainActivity.class, new Intent().putExtra("iconPos", 0f)));
        // LoadingItemView is the banner row's view. Its child count is noted before it scrolls
        // out.
        TestServer.await(() -> find(rv, LoadingItemView.class) != null);
        LoadingItemView banner = find(rv, LoadingItemView.class);
        int children = banner.getChildCount();
        rv.scrollBy(0, 4000);
        // Scrolling 4000 px down detaches the banner row, and scrolling back reattaches it. An
        // unchanged child count shows that reattaching adds no second loading indicator.
        TestServer.await(() -> !banner.isAttachedToWindow());
        rv.scrollBy(0, -4000);
        TestServer.await(banner::isAttachedToWindow);
        assertEquals(children, banner.getChildCount());
    }

    @Test
    public void thematicCardOpensTheReaderAndShareSendsTheUrl() throws Exception {
        FeedActivity activity = open("thematic", "sport");
        RecyclerView rv = list(activity);
        TestServer.await(() -> rv.getChildCount() > 0);
        // Every article shown in the thematic feed must have sport as its first thematic slug.
        for (Article a : App.feed.showedArticles) assertEquals("sport", a.thematics.get(0).slug);
        ArticleViewHolder card = (ArticleViewHolder) rv.getChildViewHolder(rv.getChildAt(0));
        Article article = (Article) App.feed.getItem(0);

        card.afv.performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(fr.torrolix.articleDetail.ArticleDetailActivity.class.getName(), reader.getComponent().getClassName());
        // The reader is started with an index into App.feed.showedArticles, and that index must
        // lead back to the tapped card's article.
        assertEquals(article, App.feed.showedArticles.get(reader.getIntExtra("index", -1)));

        card.afv.getShareButton().performClick();
        // Share starts a chooser. The wrapped intent in EXTRA_INTENT carries the article URL as
        // its text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(article.url, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void homeListComesBackAfterADrawerFeed() throws Exception {
        // The controller is kept so the main screen's lifecycle can be driven by hand below.
        ActivityController<MainActivity> controller = home();
        MainActivity main = controller.get();
        RecyclerView rv = list(main);
        TestServer.await(() -> rv.getChildCount() > 0);
        rv.scrollBy(0, 100000);
        // Waits until a second page has loaded, so the home feed is more than page 1 when the
        // other screen replaces App.feed.
        TestServer.await(() -> App.feed.lastPage > 1 && !App.feed.items.contains(null));

        // A device stops the main screen and lays out no stopped window while the other screen runs.
        controller.pause().stop();
        // Marking the window stopped keeps the main screen's list from laying out while the
        // thematic feed runs.
        windowStopped(main, true);
        FeedActivity.startFeed(main, "thematic", Arrays.asList("sport"), "Sport", false, null);
        // The thematic feed is started from the main screen as the drawer does, and it replaces
        // the shared App.feed.
        FeedActivity feed = start(FeedActivity.class, shadowOf(main).getNextStartedActivity());
        TestServer.await(() -> list(feed).getChildCount() > 0);
        feed.onBackPressed();
        controller.restart().resume();
        // The window is marked running again after resume, so the list lays out the reloaded home
        // feed.
        windowStopped(main, false);

        // Waits until App.feed is the home feed again, with rows shown and no loading row.
        TestServer.await(() -> "home".equals(App.feed.filter) && rv.getChildCount() > 0 && !App.feed.items.contains(null));
        assertEquals(App.feed.getCount(), rv.getAdapter().getItemCount());
        int titles = 0;
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder vh = rv.getChildViewHolder(rv.getChildAt(i));
            // Only default article cards have the title view compared, and at least one must be
            // seen.
            if (!(vh instanceof ArticleViewHolder) || !(((ArticleViewHolder) vh).afv instanceof ArticleDefaultFeedView)) continue;
            assertEquals(((Article) App.feed.getItem(vh.getAdapterPosition())).title,
                    ((TextView) vh.itemView.findViewById(R.id.tv_item_feed_article_title)).getText().toString());
            titles++;
        }
        assertTrue("the home feed's cards are shown", titles > 0);
    }

    @Test
    public void homeListReloadedAfterAnArticleAsksPageOneOnly() throws Exception {
        ActivityController<MainActivity> controller = home();
        MainActivity main = controller.get();
        RecyclerView rv = list(main);
        TestServer.await(() -> rv.getChildCount() > 0);

        main.showedArticle = true; // as after an article opened from a notification
        // A pause and resume with showedArticle set makes the main screen reload its feed.
        controller.pause().resume();
        TestServer.await(() -> App.feed.getCount() > 0 && !App.feed.items.contains(null));
        // Only page 1 may load, since nothing has scrolled.
        assertEquals("no next page without a scroll", 1, App.feed.lastPage);
        assertEquals(App.feed.getCount(), rv.getAdapter().getItemCount());
    }

    @Test
    public void homeListShowsTheStoredFeedWhenTheReloadFails() throws Exception {
        ActivityController<MainActivity> controller = home();
        MainActivity main = controller.get();
        RecyclerView rv = list(main);
        // Waits until the home feed has also been written to the file named feed, which the failed
        // reload falls back to.
        TestServer.await(() -> rv.getChildCount() > 0 && main.getFileStreamPath("feed").exists());

        // Back from an article the home feed is loaded again; with no server the stored feed is shown.
        App.serviceUrl = "http://localhost:1";
        main.showedArticle = true;
        controller.pause().resume();
        // Polls for up to 400 rounds of 25 ms, about 10 s. It sleeps in real time for the network
        // failure and idles the main looper to deliver the result, stopping once the feed has
        // items.
        for (int i = 0; i < 400 && App.feed.getCount() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The list must show exactly the stored feed's items.
        assertEquals(App.feed.getCount(), rv.getAdapter().getItemCount());
    }

    /** The main screen on its home tab, closed after the case. */
    private static ActivityController<MainActivity> home() {
        // setup() takes the activity through create, start and resume. The controller is tracked,
        // so closeAll() destroys it after the case.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("iconPos", 0f)).setup();
        opened.add(controller);
        return controller;
    }

    private static void windowStopped(Activity activity, boolean stopped) throws Exception {
        // There is no public setter for this, so reflection gets the decor view's ViewRootImpl and
        // calls its private setWindowStopped with the given flag.
        View decor = activity.getWindow().getDecorView();
        Object root = View.class.getMethod("getViewRootImpl").invoke(decor);
        java.lang.reflect.Method set = root.getClass().getDeclaredMethod("setWindowStopped", boolean.class);
        set.setAccessible(true);
        set.invoke(root, stopped);
    }

    /** Opens FeedActivity as the drawer rows and the search bar do. */
    private static FeedActivity open(String filter, String value) {
        // A bare Activity serves only as a context to start FeedActivity from. Its queued intent
        // then builds the feed screen.
        Activity host = start(Activity.class, null);
        FeedActivity.startFeed(host, filter, Arrays.asList(value), value, false, null);
        return start(FeedActivity.class, shadowOf(host).getNextStartedActivity());
    }

    /** Activities left alive would go on reacting to the app's shared state in later tests. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Builds the activity with the given intent, runs it to resumed and records the controller for
     * closeAll().
     */
    static <T extends Activity> T start(Class<T> c, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    static void closeAll() {
        // Each tracked activity is paused, stopped and destroyed. The list is then cleared for the
        // next case.
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        opened.clear();
    }

    static RecyclerView list(Activity activity) {
        // Returns the RecyclerView wrapped by the first LoadingRecyclerView found in the window.
        return find(activity.getWindow().getDecorView(), LoadingRecyclerView.class).rv;
    }

    /**
     * A depth-first search that checks v itself before its children in order. It returns the first
     * view of the class, or null when there is none or v is not a ViewGroup.
     */
    static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }
}
