/*
 * Tests the newspaper tab of the main screen, its edition picker and the PDF reader activity,
 * logging users in through SubscriberTest helpers against the shared test server. Each case opens
 * the main screen on its third pager page. After each case the user is disconnected and the app's
 * Basic credentials are restored, since one case overwrites them. Reader cases follow the cover
 * tap's intent into JournalPlayerActivity and inspect its WebView through Robolectric's shadow:
 * the loaded URL, the Authorization header, the HTTP auth callback and visibility after a page
 * finishes. One case points the app at a one-off server that answers with an error body.
 */
package fr.torrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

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
import java.util.List;

import fr.torrolix.beans.App;
import fr.torrolix.beans.config.NewspaperConfiguration;
import fr.torrolix.iap.OfferIAPActivity;
import fr.torrolix.journal.JournalEditionPickerFragment;
import fr.torrolix.journal.JournalPlayerActivity;
import fr.torrolix.tabsFragments.JournalFragment;

/** Issue 15: the PDF newspaper tab, its edition picker and its reader. */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {
    /**
     * JUnit 4 creates a new instance for each case, so these fields capture the credentials as
     * they stand before that case changes them.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final String basicUser = App.basicUser;
    private final String basicPass = App.basicPass;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void config() throws Exception {
        SubscriberTest.loadConfig(app);
    }

    @After
    public void reset() {
        // Disconnects only when a case has logged someone in.
        if (App.user != null) App.user.disconnect(app);
        App.basicUser = basicUser;
        App.basicPass = basicPass;
    }

    /** MainActivity for the user, on its third tab. */
    private MainActivity journalTab(String email, String password) throws Exception {
        SubscriberTest.login(app, email, password);
        MainActivity main = SubscriberTest.openMain(app);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static JournalFragment journal(MainActivity main) {
        // The tag follows the android:switcher:<container id>:<position> form that
        // FragmentPagerAdapter gives its pages, here position 2.
        return (JournalFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":2");
    }

    @Test
    public void subscriberTabDatesAndEditionPicker() throws Exception {
        MainActivity main = journalTab("abonne@example.com", "Abonne!2024");
        // The tab opens on the default edition's last date, and there is one date tab per date.
        List<Date> dates = App.user.defaultEdition().getDates();
        assertEquals("Nice", text(main, R.id.tv_journal_city));
        assertEquals("Édition du " + NewspaperConfiguration.DisplayDateSDF.format(dates.get(dates.size() - 1)), text(main, R.id.tv_journal_date));
        TestServer.await(() -> ((ImageView) main.findViewById(R.id.iv_journal_cover)).getDrawable() != null);
        ViewGroup tabs = main.findViewById(R.id.ll_journal_tabs);
        assertEquals(dates.size(), tabs.getChildCount());

        tabs.getChildAt(0).performClick();
        // Tapping the first date tab shows the first date in the same display format.
        assertEquals("Édition du " + NewspaperConfiguration.DisplayDateSDF.format(dates.get(0)), text(main, R.id.tv_journal_date));

        // The city row opens the picker: subscription headers and editions; Cannes loads that edition.
        main.findViewById(R.id.ll_journal_city).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JournalEditionPickerFragment picker = null;
        // The picker is found by scanning the fragments. The last match wins.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof JournalEditionPickerFragment) picker = (JournalEditionPickerFragment) f;
        RecyclerView rv = picker.getView().findViewById(R.id.rv_edition_picker);
        // Taps the third laid-out row, the one expected to load the Cannes edition.
        rv.getChildAt(2).findViewById(R.id.tv_edition_picker_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cannes", text(main, R.id.tv_journal_city));
    }

    @Test
    public void nonSubscriberCoverOpensOffer() throws Exception {
        MainActivity main = journalTab("lecteur@example.com", "Lecteur!2024");
        main.findViewById(R.id.iv_journal_cover).performClick();
        // For a reader without a subscription the cover opens the in-app offer screen instead of
        // the reader.
        assertEquals(OfferIAPActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** An edition without dates yet loads with no date tab. */
    @Test
    public void editionWithoutDatesLoads() throws Exception {
        MainActivity main = journalTab("abonne@example.com", "Abonne!2024");
        // Empties the dates of the first subscription's second edition, then loads it directly
        // through the tab fragment.
        App.user.subscriptions.get(0).editions.get(1).dates.clear();
        journal(main).loadEdition(App.user.subscriptions.get(0).editions.get(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cannes", text(main, R.id.tv_journal_city));
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.ll_journal_tabs)).getChildCount());
    }

    /** Cover tap: the reader URL from user/{id}/newspaper/read/..., loaded with the app's Basic auth. */
    @Test
    public void playerLoadsReaderWithBasicAuth() throws Exception {
        MainActivity main = journalTab("abonne@example.com", "Abonne!2024");
        main.findViewById(R.id.iv_journal_cover).performClick();
        JournalPlayerActivity player = SubscriberTest.open(JournalPlayerActivity.class, shadowOf(main).getNextStartedActivity());
        WebView wv = player.findViewById(R.id.wv_journal_player);
        TestServer.await(() -> shadowOf(wv).getLastLoadedUrl() != null);
        // The reader URL must be under the service URL's /reader/ path.
        assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith(App.serviceUrl + "/reader/"));
        // NO_WRAP keeps Base64 from adding a line break, so the value matches the header exactly.
        String auth = Base64.encodeToString((App.basicUser + ":" + App.basicPass).getBytes(), Base64.NO_WRAP);
        assertEquals("Basic " + auth, shadowOf(wv).getLastAdditionalHttpHeaders().get("Authorization"));

        // The credentials change after the page load. The WebView client's auth callback must pass
        // on the values current at that moment.
        App.basicUser = "reader";
        App.basicPass = "s3cret";
        String[] given = new String[2];
        shadowOf(wv).getWebViewClient().onReceivedHttpAuthRequest(wv, new HttpAuthHandler() {
            @Override public void proceed(String user, String pass) { given[0] = user; given[1] = pass; }
        }, "localhost", "reader");
        assertEquals("reader", given[0]);
        assertEquals("s3cret", given[1]);
    }

    /** Back to the reader after its page has loaded: the page shows, not the loading view. */
    @Test
    public void playerShowsLoadedPageOnReturn() throws Exception {
        MainActivity main = journalTab("abonne@example.com", "Abonne!2024");
        main.findViewById(R.id.iv_journal_cover).performClick();
        ActivityController<JournalPlayerActivity> c = Robolectric.buildActivity(JournalPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        WebView wv = c.get().findViewById(R.id.wv_journal_player);
        TestServer.await(() -> shadowOf(wv).getLastLoadedUrl() != null);
        // Robolectric does not load pages, so the client is told by hand that the page finished
        // before the screen is left and resumed.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        c.pause().stop().restart().start().resume();
        // A second of main-looper time lets delayed posts run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, wv.getVisibility());
    }

    /** An answer without a reader URL closes the reader instead of leaving it loading. */
    @Test
    public void playerClosesWhenTheAnswerHasNoReaderUrl() throws Exception {
        MainActivity main = journalTab("abonne@example.com", "Abonne!2024");
        // A separate server answers every request with an error body that has no reader URL.
        HttpServer server = TestServer.answering("{\"error\":\"edition_not_found\"}");
        String serviceUrl = App.serviceUrl;
        App.serviceUrl = "http://localhost:" + server.getAddress().getPort();
        try {
            main.findViewById(R.id.iv_journal_cover).performClick();
            JournalPlayerActivity player = SubscriberTest.open(JournalPlayerActivity.class, shadowOf(main).getNextStartedActivity());
            // The reader must finish by itself once that answer arrives.
            TestServer.await(player::isFinishing);
        } finally {
            // The finally block restores the service URL and stops the extra server even when the
            // wait fails.
            App.serviceUrl = serviceUrl;
            server.stop(0);
        }
    }
}
