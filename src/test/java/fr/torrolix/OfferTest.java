/*
 * Robolectric tests of OfferIAPActivity and the in-app subscription: the terms and log-in links,
 * the close button, the answer to a subscribe tap, and paid purchases pushed straight into
 * BillingHelper's listener, for a guest and for a logged-in user. Each test loads the config
 * through AccountTest.loadConfig first and resets shared state through AccountTest.reset after.
 * Screens built through open are kept in opened and destroyed after each test so they stop
 * reacting to later purchases. A guest's purchase stores its token and an account-creation flag
 * that keeps sending new offer screens to CreateAccountActivity until an account is made.
 */
package fr.torrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fr.torrolix.beans.App;
import fr.torrolix.beans.user.User;
import fr.torrolix.helpers.BillingHelper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.iap.OfferIAPActivity;
import fr.torrolix.user.CreateAccountActivity;
import fr.torrolix.user.UserLoginActivity;

/** Issue 13: the offer screen and the in-app subscription (the billing stand-in answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class OfferTest {

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void setUp() throws Exception {
        AccountTest.loadConfig();
    }

    /** Offer screens left open would still hear the purchases of later tests. */
    @After
    public void tearDown() {
        // Pause, stop and destroy run in lifecycle order, so each screen goes through its own
        // teardown before the shared state is reset.
        for (ActivityController<OfferIAPActivity> each : opened) each.pause().stop().destroy();
        opened.clear();
        AccountTest.reset();
    }

    /**
     * Controllers of every screen built by open in the current test, in build order; emptied in
     * tearDown.
     */
    private final List<ActivityController<OfferIAPActivity>> opened = new ArrayList<>();

    /**
     * Fully sets up a new screen and records its controller; the activity is read back from the
     * list's last entry.
     */
    OfferIAPActivity open() {
        opened.add(Robolectric.buildActivity(OfferIAPActivity.class).setup());
        return opened.get(opened.size() - 1).get();
    }

    /** The offer screen, with billing set up as the launch screen does. */
    OfferIAPActivity offer() {
        OfferIAPActivity a = open();
        // Binds the shared BillingHelper to this activity, which the purchase tests rely on for
        // this screen to react to a purchase.
        BillingHelper.INSTANCE.setup(a);
        return a;
    }

    /** Only test code may make a paid purchase: the stand-in never does. */
    static String buy() throws Exception {
        // nanoTime makes each token distinct, so the stored token can be matched to the purchase
        // that made it.
        String token = "token-" + System.nanoTime();
        Purchase purchase = new Purchase("{\"productId\":\"android.vm.subscription.num\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":0,\"acknowledged\":false}", "signature");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // An OK result with one purchase is delivered directly to the listener BillingHelper
        // exposes, so no billing client is involved.
        BillingHelper.INSTANCE.getPurchasesUpdatedListener().onPurchasesUpdated(ok, Collections.singletonList(purchase));
        return token;
    }

    /**
     * A fresh address per call, so repeated account creations on the test server do not clash.
     */
    static String newEmail() {
        return "buyer" + System.nanoTime() + "@example.com";
    }

    @Test
    public void offerOpensTermsAndLogInThenClosesOnceLoggedIn() throws Exception {
        OfferIAPActivity a = offer();
        a.findViewById(R.id.vOffer).performClick();
        // The offer view opens the terms page from the config in the web view.
        assertEquals(App.config.cgvUrl, shadowOf(a).getNextStartedActivity().getStringExtra("url"));

        a.findViewById(R.id.tvLogin).performClick();
        // Log-in is started for a result; the test runs that activity itself, submits valid
        // credentials and hands its result code back, after which the offer screen closes.
        ShadowActivity.IntentForResult forLogin = shadowOf(a).getNextStartedActivityForResult();
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, forLogin.intent).setup().get();
        AccountTest.submit(login, "lecteur@example.com", "Lecteur!2024");
        TestServer.await(login::isFinishing);
        shadowOf(a).receiveResult(forLogin.intent, shadowOf(login).getResultCode(), null);
        assertTrue(a.isFinishing());

        OfferIAPActivity b = offer();
        b.findViewById(fr.torrolix.varmatin.R.id.ivClose).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void subscribeGetsTheUnpaidAnswerAndUnlocksNothing() {
        OfferIAPActivity a = offer();
        a.findViewById(R.id.tvSubscribe).performClick();
        // The error dialog is shown through posted work, hence the idle before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.billing_error_title), ((TextView) d.findViewById(R.id.tv_nm_dialog_title)).getText().toString());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        // purchaseSync staying false shows no purchase was recorded.
        assertFalse(StorageHelper.with(a).purchaseSync());
    }

    @Test
    public void guestPurchaseForcesAccountCreationUntilTheAccountIsMade() throws Exception {
        OfferIAPActivity a = offer();
        // A guest's purchase stores its token, sends the buyer to account creation and closes the
        // offer.
        String token = buy();
        assertEquals(token, StorageHelper.with(a).getPurchaseToken());
        assertEquals(CreateAccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        OfferIAPActivity other = open();
        // A new offer screen redirects at once while the account is still owed.
        assertEquals(CreateAccountActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());

        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // The back arrow is invisible, so the forced creation can't be left that way.
        assertEquals(View.INVISIBLE, create.findViewById(R.id.iv_toolbar_back).getVisibility());
        AccountTest.create(create, "Martin", "Alice", newEmail(), "Secret!24", "Secret!24");
        TestServer.await(() -> App.user != null);
        // The new account is subscribed right after creation, the flag is cleared, and a later
        // offer screen no longer redirects.
        assertTrue(App.user.isSubscribed());
        assertFalse(StorageHelper.with(create).shouldCreateAccount());
        Activity after = open();
        assertNull(shadowOf(after).getNextStartedActivity());
    }

    @Test
    public void purchaseByALoggedInUserRefreshesTheSession() throws Exception {
        // Creates and signs in a fresh, unsubscribed account through the real API with the
        // application context, before any offer screen exists.
        User.createAccount(RuntimeEnvironment.getApplication(), newEmail(), "Secret!24", "Martin", "Alice", null);
        TestServer.await(() -> App.user != null);
        assertFalse(App.user.isSubscribed());

        OfferIAPActivity a = offer();
        buy();
        // A signed-in buyer is not sent to account creation: the screen finishes and the user now
        // reads as subscribed.
        TestServer.await(a::isFinishing);
        assertTrue(App.user.isSubscribed());
        assertFalse(StorageHelper.with(a).shouldCreateAccount());
    }
}
