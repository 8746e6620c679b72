/*
 * Robolectric tests of MainActivity, reached the way the app reaches it: through SplashActivity
 * and the intent the splash starts. They cover the drawer rows and the intents they start,
 * back-press opening and closing the drawer, header buttons and tabs for a guest, the app bar
 * following the home feed's scroll, fragment restoration after recreate, and a subscriber's drawer
 * and tab. startMain must run first in every test because it sets main, which row, click, started,
 * settleDrawer, tapTab and logOut all read. Posted work and delays only run as far as a test idles
 * the main looper, so most helpers idle after acting.
 */
package fr.torrolix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import fr.torrolix.articleDetail.WebViewActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.user.User;
import fr.torrolix.contact.ContactUsActivity;
import fr.torrolix.faq.FaqActivity;
import fr.torrolix.helpers.Helper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.iap.OfferIAPActivity;
import fr.torrolix.reporter.ReporterActivity;
import fr.torrolix.tabsFragments.JournalFragment;
import fr.torrolix.user.UserActivity;
import fr.torrolix.user.UserLoginActivity;

/** Issue 10: the main screen's drawer, header and tabs, from MainActivity as SplashActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set by startMain and reassigned after a recreate; every helper reads the screen through it.
     */
    private MainActivity main;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /**
     * App's static user and edition outlive a test, and a stored user would be restored by the
     * next launch, so both are cleared to keep the next test a guest.
     */
    @After
    public void logOut() {
        App.user = null;
        App.activeEdition = null;
        StorageHelper.with(main).deleteUser();
    }

    /**
     * Builds MainActivity from the exact intent the splash queued, so any extras it passes arrive
     * as in the app; the one-second idle lets delayed UI work settle before assertions.
     */
    private ActivityController<MainActivity> startMain() throws Exception {
        App.firstLaunch = true; // as in a new process
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestServer.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        main = controller.get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }

    /**
     * Logs in through the real User.login against the test server, waits for App.user, then pushes
     * true on App.onUserStateChanged and idles so its observers run before the test reads the
     * drawer.
     */
    private void logIn(String email, String password) throws Exception {
        User.login(main, email, password, null);
        TestServer.await(() -> App.user != null);
        App.onUserStateChanged.onNext(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The drawer row showing this label, scrolled into view, or null. */
    private TextView row(String label) {
        // RecyclerView binds only rows that are laid out, so each position is scrolled to and the
        // looper idled before its view holder is read; otherwise far rows would have no holder.
        RecyclerView rv = main.srv.rv;
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            View item = rv.findViewHolderForAdapterPosition(i).itemView;
            // A row is either a bare TextView or a layout holding tv_menu_item; both are read the
            // same way.
            TextView tv = item instanceof TextView ? (TextView) item : item.findViewById(R.id.tv_menu_item);
            if (tv.getText().toString().equals(label)) return tv;
        }
        // Null means no row carries exactly this label, which the tests use to assert a row is
        // absent.
        return null;
    }

    /**
     * Returns the intent the tap started, or null when it only showed a dialog, as the Mentions
     * légales row does.
     */
    private Intent click(String label) {
        row(label).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Consumes the next started intent, so successive calls each see the start made by the click
     * just before them.
     */
    private String started() {
        shadowOf(getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /** DrawerLayout slides in computeScroll, which a drawn frame calls; Robolectric draws none. */
    private void settleDrawer() {
        // Advancing the clock a second lets the slide's scroller reach its end, so the single
        // computeScroll call below lands the drawer fully open or closed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Tabs are the children of ll_nmtl in order: 0 is the home feed, 1 sends a guest to the offer
     * screen, 2 is the journal.
     */
    private void tapTab(int i) {
        ((ViewGroup) main.findViewById(R.id.ll_nmtl)).getChildAt(i).performClick();
    }

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        startMain();
        // With the drawer closed, back opens it rather than leaving; backClosesTheOpenDrawer
        // covers the reverse.
        main.onBackPressed();
        settleDrawer();
        assertTrue(main.drawer.isDrawerOpen(Gravity.START));
        // Monde has no drawer row.
        assertNull(row("Monde"));

        // A section row starts FeedActivity with filter "thematic" and its slug as the only value;
        // the town row Nice uses the same extras with "nice".
        Intent feed = click("Politique");
        assertEquals(FeedActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("thematic", feed.getStringExtra("filter"));
        assertEquals(Arrays.asList("politique"), feed.getStringArrayListExtra("values"));
        assertEquals(Arrays.asList("nice"), click("Nice").getStringArrayListExtra("values"));
        assertEquals(FaqActivity.class.getName(), click("Questions fréquentes").getComponent().getClassName());
        assertEquals(ContactUsActivity.class.getName(), click("Nous contacter").getComponent().getClassName());
        Intent cgv = click("Conditions générales de vente");
        assertEquals(WebViewActivity.class.getName(), cgv.getComponent().getClassName());
        assertEquals(App.config.cgvUrl, cgv.getStringExtra("url"));
        // This row only opens an AlertDialog, so only the dialog's title is checked.
        click("Confidentialité");
        assertEquals("Paramètres de confidentialité", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Mentions légales starts nothing by itself; the dialog's positive button then opens the
        // legal_notices link from the config as an ACTION_VIEW intent.
        assertNull(click("Mentions légales"));
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.btn_nm_dialog_positive).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(App.config.links.linkForSlug("legal_notices").href, link.getDataString());

        assertEquals(UserLoginActivity.class.getName(), click("SE CONNECTER").getComponent().getClassName());
        // Checked after the log-in row has been bound and scrolled past, so a holder reused from
        // it must have its text colour reset to white.
        for (String name : Arrays.asList("Politique", "Économie", "Sport", "Culture", "Nice", "Cannes")) {
            assertEquals(name, Color.WHITE, row(name).getCurrentTextColor()); // rows recycled from the log-in row
        }
    }

    @Test
    public void backClosesTheOpenDrawer() throws Exception {
        startMain();
        main.onBackPressed();
        settleDrawer();
        // The second press must close the drawer and leave the activity running.
        main.onBackPressed();
        settleDrawer();
        assertFalse(main.drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());
    }

    @Test
    public void headerButtonsAndTabsWithoutUser() throws Exception {
        startMain();
        main.findViewById(R.id.iv_toolbar_menu).performClick();
        settleDrawer();
        assertTrue(main.drawer.isDrawerOpen(Gravity.START));
        // With no user, the drawer's login header opens the offer screen, while the toolbar avatar
        // opens log-in.
        main.findViewById(R.id.ll_main_drawer_login).performClick();
        assertEquals(OfferIAPActivity.class.getName(), started());
        main.findViewById(R.id.ivUser).performClick();
        assertEquals(UserLoginActivity.class.getName(), started());
        main.findViewById(R.id.fabReporter).performClick();
        assertEquals(ReporterActivity.class.getName(), started());

        // A guest's tap on tab 1 starts the offer screen and the pager stays on page 0; tab 2 does
        // switch.
        tapTab(1);
        assertEquals(OfferIAPActivity.class.getName(), started());
        assertEquals(0, main.vp.getCurrentItem());
        tapTab(2);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // FragmentPagerAdapter tags its pages "android:switcher:<container id>:<position>", which
        // is how the page fragments are found here and below.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":2") instanceof JournalFragment);
        assertEquals(2, main.vp.getCurrentItem());
    }

    @Test
    public void appBarFollowsTheFeedScrollAndLogoScrollsItBack() throws Exception {
        startMain();
        ViewGroup live = (ViewGroup) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0").getView();
        // The first RecyclerView inside page 0's fragment is taken as the home feed.
        RecyclerView feed = Helper.findChildrenByClass(live, RecyclerView.class).get(0);
        // A 20px scroll of the feed should move the app bar up by the same 20px (y = -20, within
        // half a pixel); tapping the logo must bring the feed back to offset 0 within two seconds.
        feed.scrollBy(0, 20);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(-20f, main.appBarLayout.getY(), 0.5f);
        main.findViewById(R.id.iv_main_logo).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, feed.computeVerticalScrollOffset());
    }

    @Test
    public void rotatedMainScreenKeepsOneHomeFeed() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        controller.recreate(); // the fragments come back from the saved state
        main = controller.get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment live = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0");
        // One child fragment after the recreation: a restored feed fragment plus a newly added one
        // would make two.
        assertEquals(1, live.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void subscriberGetsSubscriberFlowAndNoLogInRow() throws Exception {
        startMain();
        assertNotNull(row("SE CONNECTER"));
        logIn("abonne@example.com", "Abonne!2024");
        // Once logged in, the log-in row is gone from the drawer.
        assertNull(row("SE CONNECTER"));
        // For a subscriber the login header leads to the account screen instead of the offer.
        main.findViewById(R.id.ll_main_drawer_login).performClick();
        assertEquals(UserActivity.class.getName(), started());
        // Tab 1 is open to a subscriber; switching to it records in storage that the preferences
        // dialog was shown.
        tapTab(1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(StorageHelper.with(main).dialogPrefsShowed());
    }
}
