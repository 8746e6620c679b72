/*
 * Robolectric tests of launching through SplashActivity when the service cannot give a usable
 * config: no answer, an answer without the config, a cut-off answer, or an answer that fails after
 * a rotation. Each case points the static App.serviceUrl at an unreachable URL or at a local
 * socket server built by answering, then polls with TestServer.await until the dialog appears or
 * MainActivity is started. before and reset save and restore the App statics and rebuild the
 * StorageHelper singleton, so no case sees another's config, feed, user or files.
 */
package fr.torrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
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

import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.feed.Feed;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.uiElements.dialogs.NMDialog;

/** Issue 8: the launch from SplashActivity, with the server down. The launch with the server up is LaunchTest. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Swapped into App.serviceUrl whenever a case needs the service unreachable.
     */
    private static final String DOWN = "http://localhost:1";
    /**
     * App.serviceUrl as it was before the case; reset restores it, and the retry case restores it
     * early so its retry succeeds.
     */
    private String serviceUrl;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void before() throws Exception {
        serviceUrl = App.serviceUrl;
        // Must come before StorageHelper.with, or with would return the helper built on an earlier
        // test's context and files.
        freshStorage();
        StorageHelper.with(RuntimeEnvironment.getApplication());
    }

    @After
    public void reset() throws Exception {
        // App fields are static and live for the whole JVM run, so each one a launch may set is
        // cleared here; firstLaunch goes back to true so the next case also launches as a first
        // run.
        FeedTest.closeAll();
        freshStorage();
        App.serviceUrl = serviceUrl;
        App.config = null;
        App.feed = null;
        App.user = null;
        App.firstLaunch = true;
        App.mInterstitialAd = null;
    }

    /** StorageHelper keeps the first context it is given, with that test's files: the next one given is this test's. */
    static void freshStorage() throws Exception {
        // The field is static, so set(null, null) clears it; the next StorageHelper.with call then
        // builds the helper again.
        Field helper = StorageHelper.class.getDeclaredField("storageHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    @Test
    public void withoutServerOrStoredConfigTheDialogQuitsOrRetries() throws Exception {
        App.serviceUrl = DOWN;
        SplashActivity quit = FeedTest.start(SplashActivity.class, null);
        // The dialog appears only once the failed fetch has been handled on the main looper, so it
        // is polled for rather than looked up once.
        TestServer.await(() -> dialog(quit) != null);
        dialog(quit).getDialog().findViewById(R.id.btn_nm_dialog_negative).performClick();
        assertTrue(quit.isFinishing());

        SplashActivity retry = FeedTest.start(SplashActivity.class, null);
        TestServer.await(() -> dialog(retry) != null);
        // Restored before the click so the retried fetch reaches the test server and the splash
        // can go on to start MainActivity.
        App.serviceUrl = serviceUrl;
        dialog(retry).getDialog().findViewById(R.id.btn_nm_dialog_positive).performClick();
        TestServer.await(() -> shadowOf(retry).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(retry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLaterLaunchWithoutServerShowsTheStoredConfigAndFeed() throws Exception {
        // With a stored user, the launch can restore the session, which the next assertion checks.
        StorageHelper.with(RuntimeEnvironment.getApplication()).storeUser("lecteur@example.com", "Lecteur!2024");
        RecyclerView first = launchToMainFeed();
        assertNotNull("the stored session is restored", App.user);
        int shown = first.getAdapter().getItemCount();
        assertEquals(App.feed.getCount(), shown);
        // The feed is stored in the background: wait until it reads back.
        TestServer.await(() -> {
            StorageHelper.with(RuntimeEnvironment.getApplication()).getFeed();
            return App.feed != null;
        });
        // Closes the first launch's screens so the second launch starts from nothing but what was
        // stored.
        FeedTest.closeAll();

        // With the service down, the second launch has only the stored config and feed, so it must
        // show the same count.
        App.serviceUrl = DOWN;
        assertEquals(shown, launchToMainFeed().getAdapter().getItemCount());
    }

    /** Launches as the user does and opens the main screen the splash starts; gives its home feed once shown. */
    private static RecyclerView launchToMainFeed() throws Exception {
        SplashActivity splash = FeedTest.start(SplashActivity.class, null);
        TestServer.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = FeedTest.start(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        // A full launch builds three pages in the main pager.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.container)).getAdapter().getCount());
        RecyclerView rv = FeedTest.list(main);
        TestServer.await(() -> rv.getChildCount() > 0);
        return rv;
    }

    @Test
    public void anInterstitialAlreadyLoadedIsKeptAtLaunch() throws Exception {
        // show does nothing, so the object can stand in the App field; the test compares only its
        // identity.
        AdManagerInterstitialAd loaded = new AdManagerInterstitialAd() {
            @Override public void show(Activity activity) { }
        };
        App.mInterstitialAd = loaded;
        SplashActivity splash = FeedTest.start(SplashActivity.class, null);
        TestServer.await(() -> App.config != null);
        // Enabled once the config has arrived but before the splash moves on, so the rest of the
        // launch runs with ads on.
        App.config.dfpConfiguration.setEnabled(true);
        TestServer.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertSame(loaded, App.mInterstitialAd);
    }

    @Test
    public void anEmptyFeedPageStillCallsBack() throws Exception {
        Feed feed = new Feed("home", new LinkedList<>());
        // A page past those the server serves, so its answer is empty; onSuccess must still be
        // called and canLoadMore turned off.
        feed.lastPage = 100;
        // A one-element array, because the anonymous callback can change an element but not
        // reassign a captured local.
        boolean[] done = {false};
        feed.load(RuntimeEnvironment.getApplication(), new BeansCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure() {
            }
        });
        TestServer.await(() -> done[0]);
        assertFalse(feed.canLoadMore);
    }

    private static DialogFragment dialog(SplashActivity splash) {
        // Null until the splash has shown its NMDialog.
        return (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag(NMDialog.TAG);
    }

    /** A server giving every request the same raw HTTP answer after a pause; gives its URL. */
    private static String answering(String raw, long pause) throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the URL.
        ServerSocket server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            // Each connection is closed by the try-with-resources; any exception, including one
            // from accept, ends the thread.
            while (true) try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                // Reads the request until the blank line ending its headers: n counts the matched
                // characters of CR LF CR LF, and a mismatch resets n to 1 on a CR, else to 0; for
                // example, CR LF x CR LF CR LF leaves n at 4 only after the last six bytes. A
                // request body is not read.
                for (int n = 0, c; n < 4 && (c = in.read()) >= 0; ) n = c == "\r\n\r\n".charAt(n) ? n + 1 : c == '\r' ? 1 : 0;
                Thread.sleep(pause);
                // raw starts with the status code and reason, so the callers' strings give a
                // complete answer.
                s.getOutputStream().write(("HTTP/1.1 " + raw).getBytes());
            } catch (Exception e) {
                return;
            }
        });
        // A daemon thread, so the accept loop, which never returns on its own, does not keep the
        // JVM alive.
        t.setDaemon(true);
        t.start();
        return "http://localhost:" + server.getLocalPort();
    }

    @Test
    public void aConfigAnswerWithoutTheConfigShowsTheDialog() throws Exception {
        // A well-formed answer whose JSON object holds no config.
        App.serviceUrl = answering("200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}", 0);
        SplashActivity splash = FeedTest.start(SplashActivity.class, null);
        TestServer.await(() -> dialog(splash) != null);
    }

    @Test
    public void aConfigAnswerCutOffWhileReadShowsTheDialog() throws Exception {
        // Declares 100 bytes but sends fewer and closes the connection, so reading the body meets
        // the end of the stream early.
        App.serviceUrl = answering("200 OK\r\nContent-Length: 100\r\nConnection: close\r\n\r\n{\"config\":", 0);
        SplashActivity splash = FeedTest.start(SplashActivity.class, null);
        TestServer.await(() -> dialog(splash) != null);
    }

    /**
     * After a rotation the dialog the user sees still quits (the new screen's own fetch fails a second later). The screen
     * is rebuilt from its saved state as the system does, its window laid out before the restored dialog blurs it.
     */
    @Test
    public void theDialogStillQuitsAfterARotation() throws Exception {
        App.serviceUrl = DOWN;
        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
        TestServer.await(() -> dialog(first.get()) != null);
        Bundle state = new Bundle();
        // The saved Bundle is what the system would hand the rebuilt screen after a rotation.
        first.saveInstanceState(state).pause().stop().destroy();
        App.serviceUrl = answering("500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", 1000);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create(state).visible();
        shadowOf(Looper.getMainLooper()).idle();
        splash.start().restoreInstanceState(state).postCreate(state).resume();
        // The restored fragment can exist before its Dialog is made, so the wait needs both before
        // the button is looked up.
        TestServer.await(() -> dialog(splash.get()) != null && dialog(splash.get()).getDialog() != null);
        dialog(splash.get()).getDialog().findViewById(R.id.btn_nm_dialog_negative).performClick();
        assertTrue(splash.get().isFinishing());
    }
}
