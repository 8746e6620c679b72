package fr.torrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;

import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.config.Config;
import fr.torrolix.beans.feed.Feed;
import fr.torrolix.beans.subscribers.SubscriberEdition;
import fr.torrolix.beans.user.User;
import fr.torrolix.subscriber.SubscriberArticleFragment;
import fr.torrolix.subscriber.SubscriberOfferActivity;
import fr.torrolix.subscriber.SubscriberSavedActivity;
import fr.torrolix.subscriber.SubscriberSummaryActivity;
import fr.torrolix.uiElements.dialogs.NMDialog;

/** Issue 14: subscriber editions, reading an edition, saved articles. */
@RunWith(RobolectricTestRunner.class)
public class SubscriberTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void config() throws Exception {
        loadConfig(app);
        App.listeners.clear();
    }

    /** The config as SplashActivity loads it. */
    static void loadConfig(Context c) throws Exception {
        boolean[] done = {false};
        Config.fetch(c, new BeansCallback() {
            @Override public void onSuccess() { done[0] = true; }
            @Override public void onFailure() { throw new AssertionError("config"); }
        });
        TestServer.await(() -> done[0]);
    }

    @After
    public void reset() {
        if (App.user != null) App.user.disconnect(app);
        App.activeEdition = null;
        App.savedArticles.clear();
        App.listeners.clear();
        App.fontPadding = 0;
    }

    /** Logs in as UserLoginActivity does. */
    static void login(Context c, String email, String password) throws Exception {
        User.login(c, email, password, null);
        TestServer.await(() -> App.user != null);
    }

    /** The subscriber's first edition, made due an hour ago so the test does not depend on the hour. */
    private SubscriberEdition subscriber() throws Exception {
        login(app, "abonne@example.com", "Abonne!2024");
        SubscriberEdition first = App.user.subscriberEditions.get(0);
        first.date = new Date(System.currentTimeMillis() - 3600_000);
        return first;
    }

    /** MainActivity as the splash leaves it: with the home feed loaded. */
    static MainActivity openMain(Context c) throws Exception {
        boolean[] done = {false};
        App.feed = new Feed("home", new LinkedList<>());
        App.feed.load(c, new BeansCallback() {
            @Override public void onSuccess() { done[0] = true; }
            @Override public void onFailure() { throw new AssertionError("feed"); }
        });
        TestServer.await(() -> done[0]);
        return open(MainActivity.class, null);
    }

    static <T> T open(Class<T> c, Intent i) {
        T a = (T) Robolectric.buildActivity((Class<? extends Activity>) c, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The first subscriber edition's screen; the case destroys it, so nothing of it runs into the next one. */
    private ActivityController<SubscriberOfferActivity> editionScreen() throws Exception {
        App.activeEdition = subscriber();
        return Robolectric.buildActivity(SubscriberOfferActivity.class).setup();
    }

    private static Fragment page(SubscriberOfferActivity offer, int pos) {
        ViewPager vp = offer.findViewById(R.id.vp_subscriber_articles);
        return (Fragment) vp.getAdapter().instantiateItem(vp, pos);
    }

    /** Scrolls an article page; the body gets a height, as Robolectric's WebView renders none. */
    private static void scroll(Fragment page, int y) {
        page.getView().findViewById(R.id.wv_subscriber_article).setMinimumHeight(3000);
        shadowOf(Looper.getMainLooper()).idle();
        ((NestedScrollView) page.getView().findViewById(R.id.sv_subscriber_article)).scrollTo(0, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NMDialog dialog(FragmentManager fm, String key, int value) {
        for (Fragment f : fm.getFragments())
            if (f instanceof NMDialog && f.getArguments().getInt(key) == value) return (NMDialog) f;
        return null;
    }

    @Test
    public void readEditionSaveForLaterAndRate() throws Exception {
        SubscriberEdition edition = subscriber();
        SubscriberSummaryActivity summary = open(SubscriberSummaryActivity.class, null);
        ViewGroup editions = summary.findViewById(R.id.ll_subscriber_summary_editions);
        assertEquals(5, editions.getChildCount()); // three editions with a space between each
        editions.getChildAt(0).performClick();
        assertEquals(edition, App.activeEdition);
        SubscriberOfferActivity offer = open(SubscriberOfferActivity.class, shadowOf(summary).getNextStartedActivity());
        assertEquals("1/3", ((TextView) offer.findViewById(R.id.tv_subscriber_offer_count)).getText().toString());
        offer.findViewById(R.id.ll_subscriber_offer_count).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(3, ((RecyclerView) offer.findViewById(R.id.rv_subscriber_offer_grid)).getChildCount());

        // Scrolling the first article marks it read.
        SubscriberArticleFragment first = (SubscriberArticleFragment) page(offer, 0);
        Article article = edition.articles.get(0);
        assertFalse(article.isRead(offer));
        int read = edition.countRead(offer);
        scroll(first, 50);
        assertTrue(article.isRead(offer));
        assertEquals(read + 1, edition.countRead(offer));

        // Read later: the saved row of the tab then lists it, and deleting it there empties the list.
        first.getView().findViewById(R.id.ll_subscriber_article_read_later).performClick();
        assertTrue(App.savedArticles.contains(article));
        SubscriberSummaryActivity again = open(SubscriberSummaryActivity.class, null);
        again.findViewById(R.id.ll_subscriber_summary_saved).performClick();
        SubscriberSavedActivity saved = open(SubscriberSavedActivity.class, shadowOf(again).getNextStartedActivity());
        assertEquals("1", ((TextView) saved.findViewById(R.id.tv_subscriber_saved_count)).getText().toString());
        RecyclerView rv = saved.findViewById(R.id.rv_subscriber_saved);
        rv.getChildAt(0).findViewById(R.id.tv_subscriber_saved_delete).performClick();
        assertTrue(App.savedArticles.isEmpty());
        assertTrue(saved.isFinishing());

        // Like: user/{id}/article/action/{article}/like, then the confirmation dialog.
        first.getView().findViewById(R.id.iv_subscriber_article_rate_up).performClick();
        TestServer.await(() -> dialog(first.getChildFragmentManager(), NMDialog.TEXT_KEY, R.string.subscriber_article_rate_like) != null);
    }

    /** Read later, removed a second later, then the app left and the screen closed: both notices go without a crash. */
    @Test
    public void readLaterNoticesCloseAfterLeaving() throws Exception {
        ActivityController<SubscriberOfferActivity> c = editionScreen();
        View readLater = page(c.get(), 0).getView().findViewById(R.id.ll_subscriber_article_read_later);
        readLater.performClick(); // saved: its notice closes 2 s later, after the app is left
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        readLater.performClick(); // removed: its notice closes 2 s later, after the screen is closed
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        c.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(App.savedArticles.isEmpty());
    }

    /** A larger font: once the rebuilt article has loaded, its body is as tall as its content again. */
    @Test
    public void largerFontLetsTheBodyGrow() throws Exception {
        ActivityController<SubscriberOfferActivity> c = editionScreen();
        SubscriberOfferActivity offer = c.get();
        Fragment first = page(offer, 0);
        scroll(first, 2000);
        offer.findViewById(R.id.iv_article_font_size).performClick();
        WebView wv = first.getView().findViewById(R.id.wv_subscriber_article);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, null);
        wv.setMinimumHeight(4000); // the longer article
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, wv.getMeasuredHeight()); // what the page scrolls over (Robolectric's WebView gets no frame)
        c.pause().stop().destroy();
    }

    @Test
    public void notReadyEditionShowsDialog() throws Exception {
        subscriber();
        App.user.subscriberEditions.get(2).date = new Date(System.currentTimeMillis() + 3600_000);
        SubscriberSummaryActivity summary = open(SubscriberSummaryActivity.class, null);
        ((ViewGroup) summary.findViewById(R.id.ll_subscriber_summary_editions)).getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(summary).getNextStartedActivity());
        Fragment tab = summary.getSupportFragmentManager().findFragmentByTag("summary");
        assertNotNull(dialog(tab.getChildFragmentManager(), NMDialog.TITLE_KEY, R.string.subscriber_summary_not_ready_title));
    }

    /** The second tab is built with MainActivity: a user without editions must not break it. */
    @Test
    public void userWithoutEditionsOpensTab() throws Exception {
        login(app, "lecteur@example.com", "Lecteur!2024");
        MainActivity main = openMain(app);
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1");
        assertEquals(0, ((ViewGroup) tab.getView().findViewById(R.id.ll_subscriber_summary_editions)).getChildCount());
        assertEquals(main.getString(R.string.subscriber_summary_saved_article_none),
                ((TextView) tab.getView().findViewById(R.id.tv_subscriber_summary_saved)).getText().toString());
    }

    /** The last page's panel: share actions hidden, the read count, the next edition. */
    @Test
    public void panelHidesShareAndOpensNextEdition() throws Exception {
        SubscriberEdition edition = subscriber();
        App.activeEdition = edition;
        SubscriberOfferActivity offer = open(SubscriberOfferActivity.class, null);
        ViewPager vp = offer.findViewById(R.id.vp_subscriber_articles);
        vp.setCurrentItem(1, false); // swipes to the last article, then scrolls it
        vp.setCurrentItem(2, false);
        scroll(page(offer, 2), 2000);
        View share = offer.findViewById(R.id.iv_article_mail);
        assertEquals(View.VISIBLE, share.getVisibility());

        vp.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNotEquals(View.VISIBLE, share.getVisibility());
        View panel = page(offer, 3).getView();
        assertTrue(((TextView) panel.findViewById(R.id.tv_subscriber_panel_status)).getText().toString().contains(edition.label));

        edition.nextDate = new Date(0);
        TestServer.await(() -> panel.findViewById(R.id.tv_subscriber_panel_next).getVisibility() == View.VISIBLE);
        panel.findViewById(R.id.tv_subscriber_panel_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.user.subscriberEditions.get(1), App.activeEdition);
        assertEquals(0, vp.getCurrentItem());
    }

    /** Back on the panel page from another screen: the share actions stay hidden. */
    @Test
    public void panelKeepsShareHiddenOnReturn() throws Exception {
        ActivityController<SubscriberOfferActivity> c = editionScreen();
        SubscriberOfferActivity offer = c.get();
        ViewPager vp = offer.findViewById(R.id.vp_subscriber_articles);
        vp.setCurrentItem(1, false);
        vp.setCurrentItem(2, false);
        scroll(page(offer, 2), 2000);
        vp.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        offer.findViewById(R.id.iv_subscriber_offer_more).performClick(); // the summary, then back
        c.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(View.VISIBLE, offer.findViewById(R.id.iv_article_mail).getVisibility());
        c.pause().stop().destroy(); // neither its countdown nor a layout of it runs into the next case
    }

    /** The panel's view made again while the fragment lives on: its circles show what is read. */
    @Test
    public void panelViewMadeAgainShowsReadArticles() throws Exception {
        ActivityController<SubscriberOfferActivity> c = editionScreen();
        SubscriberOfferActivity offer = c.get();
        ViewPager vp = offer.findViewById(R.id.vp_subscriber_articles);
        vp.setCurrentItem(2, false);
        vp.setCurrentItem(3, false);
        Fragment panel = page(offer, 3);
        FragmentManager fm = offer.getSupportFragmentManager();
        fm.beginTransaction().detach(panel).commitNow();
        fm.beginTransaction().attach(panel).commitNow();
        Article second = App.activeEdition.articles.get(1); // read by no other case
        assertFalse(second.isRead(offer));
        second.setRead(offer);
        panel.setUserVisibleHint(true);
        ViewGroup ring = panel.getView().findViewById(R.id.fl_subscriber_pannel_articles);
        assertEquals(4, ring.getChildCount()); // the duck and three circles
        assertEquals(offer.getDrawable(R.drawable.subscriber_grid_bg_read).getConstantState(), ring.getChildAt(2).getBackground().getConstantState());
        c.pause().stop().destroy();
    }

    /** A new edition set while the grid holds the previous one: the grid lists the new articles. */
    @Test
    public void newEditionFillsTheGrid() throws Exception {
        ActivityController<SubscriberOfferActivity> c = editionScreen();
        SubscriberOfferActivity offer = c.get();
        offer.findViewById(R.id.ll_subscriber_offer_grid).setVisibility(View.VISIBLE); // as the counter shows it, without its blur
        shadowOf(Looper.getMainLooper()).idle();
        offer.setEdition(App.activeEdition.getNext());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView rv = offer.findViewById(R.id.rv_subscriber_offer_grid);
        assertEquals(3, rv.getChildCount());
        for (int i = 0; i < 3; i++)
            assertEquals(App.activeEdition.articles.get(i).title,
                    ((TextView) rv.getChildAt(i).findViewById(R.id.tv_item_subscriber_offer_grid_title)).getText().toString());
        c.pause().stop().destroy();
    }

    /** Paging away and back: App.listeners holds exactly the live article pages. */
    @Test
    public void destroyedPagesLeaveListeners() throws Exception {
        App.activeEdition = subscriber();
        SubscriberOfferActivity offer = open(SubscriberOfferActivity.class, null);
        ViewPager vp = offer.findViewById(R.id.vp_subscriber_articles);
        vp.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        vp.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        HashSet<Object> live = new HashSet<>();
        for (Fragment f : offer.getSupportFragmentManager().getFragments())
            if (f instanceof SubscriberArticleFragment) live.add(f);
        assertEquals(2, live.size());
        assertEquals(live, new HashSet<>(App.listeners));
    }

    /** Closing the edition's screen: none of its article pages stays in App.listeners. */
    @Test
    public void closedScreenLeavesNoListener() throws Exception {
        App.activeEdition = subscriber();
        Robolectric.buildActivity(SubscriberOfferActivity.class).setup().pause().stop().destroy();
        assertTrue(App.listeners.isEmpty());
    }
}
