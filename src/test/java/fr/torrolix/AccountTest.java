/*
 * Robolectric tests of logging in, account creation, the account screen and logging out, run
 * against a local test server that starts once for the whole class. Every test begins logged out:
 * setUp clears the stored session and fetches the config again, and tearDown clears the session
 * once more. Static helpers type into form fields, press submit, read a field's error text or the
 * latest dialog's text, and run the launch screen to get the intent it starts. Server answers
 * arrive asynchronously, so tests poll with TestServer.await until a condition holds instead of
 * asserting right after a click.
 */
package fr.torrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fr.torrolix.beans.App;
import fr.torrolix.beans.config.Config;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.uiElements.NMEditText;
import fr.torrolix.user.CreateAccountActivity;
import fr.torrolix.user.UserActivity;
import fr.torrolix.user.UserLoginActivity;

/** Issue 12: log in, create an account, my account, log out, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once per class, so whatever the server keeps, such as accounts created by
        // earlier tests, is shared by all tests. That is why new accounts get unique email
        // addresses.
        TestServer.start();
    }

    /** Logged out, no stored purchase (a stored one would subscribe the shared server's users), config loaded as the launch screen does. */
    @Before
    public void setUp() throws Exception {
        loadConfig();
    }

    @After
    public void tearDown() {
        // Clearing the session again keeps a logged-in user, in memory or in storage, from
        // reaching whatever runs next in this process.
        reset();
    }

    static void loadConfig() throws Exception {
        // The session is cleared before the fetch, so the config is loaded from the logged-out
        // state.
        reset();
        // Nulling the config first makes the await below wait for this fetch, not for a config
        // left over from an earlier test.
        App.config = null;
        // No callback is given; completion is detected by polling App.config instead.
        Config.fetch(RuntimeEnvironment.getApplication(), null);
        TestServer.await(() -> App.config != null);
    }

    static void reset() {
        // Clearing App.user alone is not enough, because launch() restores a session from storage.
        // The stored user, purchase and sync flag are wiped as well.
        App.user = null;
        StorageHelper storage = StorageHelper.with(RuntimeEnvironment.getApplication());
        storage.deleteUser();
        storage.clearPurchase();
        storage.storeSync(false);
    }

    /**
     * The id must name an NMEditText; any other view type fails the cast.
     */
    static void type(Activity a, int id, String text) {
        ((NMEditText) a.findViewById(id)).setText(text);
    }

    /** Fills the account creation form and sends it. */
    static void create(Activity a, String last, String first, String email, String password, String confirm) {
        type(a, R.id.etLastName, last);
        type(a, R.id.etFirstName, first);
        type(a, R.id.etEmail, email);
        type(a, R.id.etPassword, password);
        type(a, R.id.etPasswordConfirm, confirm);
        // The form is checked only on this click, after every field has been filled.
        a.findViewById(R.id.tvSubmit).performClick();
    }

    static String error(Activity a, int id) {
        // Each form field is a compound view whose error sits in its own tv_nmet_error child, so
        // the lookup goes from the field id to that child.
        return ((TextView) a.findViewById(id).findViewById(R.id.tv_nmet_error)).getText().toString();
    }

    static String dialogText() {
        // Returns null until some dialog has been created, so await conditions can poll this
        // before the server answers.
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : ((TextView) d.findViewById(R.id.tv_nm_dialog_text)).getText().toString();
    }

    /** Runs the launch screen until it opens the main screen; gives the intent that does. */
    static Intent launch() throws Exception {
        // setup() runs the screen through create, start and resume. The launch screen then works
        // asynchronously, so the await waits for it to start the next screen.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Peeking leaves the intent queued, so it can still be taken once the launch screen is
        // torn down.
        TestServer.await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        // The launch screen is destroyed before returning, so its lifecycle cannot run on into the
        // rest of the test.
        splash.pause().stop().destroy();
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    static void submit(Activity a, String email, String password) {
        type(a, R.id.et_user_login_email, email);
        type(a, R.id.et_user_login_pass, password);
        a.findViewById(R.id.tv_user_login_submit).performClick();
    }

    static UserLoginActivity login(String email, String password) {
        UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        submit(a, email, password);
        return a;
    }

    @Test
    public void logInFromTheUserIconChangesTheDrawerAndCloses() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        // The drawer's row count while logged out, compared with the count after logging in.
        int rows = main.get().getSrv().rv.getAdapter().getItemCount();
        main.get().findViewById(R.id.ivUser).performClick();
        Intent toLogin = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused as if covered by the login screen, and resumed only once the
        // login has finished.
        main.pause();
        UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class, toLogin).setup().get();
        submit(a, "abonne@example.com", "Abonne!2024");
        TestServer.await(() -> App.user != null);
        // A successful login closes the login screen by itself.
        assertTrue(a.isFinishing());
        assertEquals("abonne@example.com", StorageHelper.with(a).getEmail());
        // Resuming lets the main screen refresh its header and drawer from the new session.
        main.resume();
        assertEquals(a.getString(R.string.account), main.get().tvUser.getText().toString());
        // Logged in, the drawer shows exactly one row fewer than the count taken before.
        assertEquals(rows - 1, main.get().getSrv().rv.getAdapter().getItemCount());
        main.pause().stop().destroy();
    }

    @Test
    public void refusedLogInShowsTheMappedMessage() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Each case holds an email, a password and the exact message the refusal must map to.
        String[][] cases = {
                {"lecteur@example.com", "Wrong!2024", c.getString(R.string.user_login_error_identifiants)},
                {"nobody@example.com", "Nobody!2024", c.getString(R.string.create_account_error_invalid_email)},
                {"inactif@example.com", "Inactif!2024", c.getString(R.string.user_login_error_inactive)}};
        for (String[] each : cases) {
            UserLoginActivity a = login(each[0], each[1]);
            // The dialog text must match exactly. The login screen stays open and no user is set.
            TestServer.await(() -> each[2].equals(dialogText()));
            assertNull(App.user);
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void badFieldsShowTheirErrorsAndSendNothing() throws Exception {
        // Both values fail their local checks, so each field shows its own error.
        UserLoginActivity a = login("not-an-email", "x");
        assertEquals(a.getString(R.string.user_login_email_error), error(a, R.id.et_user_login_email));
        assertEquals(a.getString(R.string.user_login_pass_error), error(a, R.id.et_user_login_pass));
        // No fragment has been added to the screen, which this test takes to mean the submit sent
        // nothing.
        assertTrue(a.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void forgottenPasswordOpensTheConfiguredPage() {
        UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        a.findViewById(R.id.tv_user_login_pass_forgot).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The page opens through a screen that receives the configured address in its "url" extra.
        assertEquals(App.config.lostPasswordUrl, next.getStringExtra("url"));
    }

    @Test
    public void createAccountChecksFieldsThenCreatesAUserWhoCanLogIn() throws Exception {
        CreateAccountActivity a = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // Each field holds a value its check rejects, including a confirmation that differs from
        // the password in its last letter.
        create(a, "Al", "", "bad", "abcdef", "abcdeg");
        assertEquals(a.getString(R.string.create_account_names_error), error(a, R.id.etLastName));
        assertEquals(a.getString(R.string.create_account_names_error), error(a, R.id.etFirstName));
        assertEquals(a.getString(R.string.user_login_email_error), error(a, R.id.etEmail));
        assertEquals(a.getString(R.string.create_account_password_error), error(a, R.id.etPassword));
        assertEquals(a.getString(R.string.create_account_password_confirm_error), error(a, R.id.etPasswordConfirm));
        assertTrue(a.getSupportFragmentManager().getFragments().isEmpty());

        // nanoTime keeps the address unique across tests and runs against the shared server.
        String email = "new" + System.nanoTime() + "@example.com";
        create(a, "Martin", "Alice", email, "Secret!24", "Secret!24");
        TestServer.await(() -> a.findViewById(R.id.createAccountSuccess).getVisibility() == View.VISIBLE);
        // Creating the account also logs the new user in.
        assertEquals("Alice", App.user.profile.givenName);

        // Clearing the user makes the await below depend only on the fresh login with the new
        // credentials.
        App.user = null;
        login(email, "Secret!24");
        TestServer.await(() -> App.user != null);
    }

    /** The answer that comes while the screen is in the background is shown on return. */
    @Test
    public void accountMadeWhileTheScreenIsStoppedShowsOnReturn() throws Exception {
        ActivityController<CreateAccountActivity> c = Robolectric.buildActivity(CreateAccountActivity.class).setup();
        create(c.get(), "Martin", "Alice", "new" + System.nanoTime() + "@example.com", "Secret!24", "Secret!24");
        // The screen is paused and stopped right after sending, so the server's answer arrives
        // while it is in the background.
        c.pause().stop();
        TestServer.await(() -> App.user != null);
        // Restarting and resuming lets the screen show the answer it kept while stopped.
        c.restart().resume();
        TestServer.await(() -> c.get().findViewById(R.id.createAccountSuccess).getVisibility() == View.VISIBLE);
        assertTrue(c.get().getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void createAccountWithAnExistingEmailShowsItsMessage() throws Exception {
        CreateAccountActivity a = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // This address is one other tests use to log in, so the server already holds an account
        // for it.
        create(a, "Martin", "Alice", "lecteur@example.com", "Secret!24", "Secret!24");
        String exists = a.getString(R.string.create_account_error_exists);
        TestServer.await(() -> exists.equals(dialogText()));
        assertNull(App.user);
    }

    @Test
    public void sessionIsRestoredAtLaunchAndMyAccountLogsOutForGood() throws Exception {
        login("lecteur@example.com", "Lecteur!2024");
        TestServer.await(() -> App.user != null);
        // Only the in-memory user is cleared; the launch below must restore the session from
        // storage.
        App.user = null;
        launch();
        assertNotNull(App.user);

        UserActivity a = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertEquals(App.user.profile.fullName(), ((TextView) a.findViewById(R.id.tv_user_name)).getText().toString());
        a.findViewById(R.id.ll_user_profile).performClick();
        // Each row opens the link the config lists under its slug, passed to the next screen as
        // the "url" extra.
        assertEquals(App.config.links.linkForSlug("my_profile").href, shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        a.findViewById(R.id.ll_user_prefs).performClick();
        assertEquals(App.config.links.linkForSlug("my_preferences").href, shadowOf(a).getNextStartedActivity().getStringExtra("url"));

        a.findViewById(R.id.tv_user_logout).performClick();
        assertNull(App.user);
        assertTrue(a.isFinishing());
        // Logging out also clears the stored email, leaving an empty string.
        assertEquals("", StorageHelper.with(a).getEmail());

        // A second launch finds no stored session, so the logout outlasts the in-memory state.
        launch();
        assertNull(App.user);
    }
}
