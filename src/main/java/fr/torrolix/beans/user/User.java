/*
 * Parses the account JSON into a User holding a Profile, Subscriptions with their NewsPaper
 * editions, and an ordered list of SubscriberEditions. The static createAccount and login post
 * form data through UrlHelper. On success they replace the shared App.user, persist the sync flag
 * and credentials, tag OneSignal as authenticated, then call the listener. restoreSession replays
 * login from the stored credentials and publishes the new state, while disconnect reverses it.
 * NewsPaper and SubscriberEdition read App.user, so their lookups depend on these calls.
 */
package fr.torrolix.beans.user;

import android.content.Context;
import android.util.Log;

import com.onesignal.OneSignal;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.config.NewspaperConfiguration;
import fr.torrolix.beans.newspaper.NewsPaper;
import fr.torrolix.beans.subscribers.SubscriberEdition;
import fr.torrolix.helpers.JSONHelper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.helpers.UrlHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
    /**
     * Neither constructor defaults id or token, so both stay null until parsed; getUrlForEdition
     * puts both into the request path.
     */
    public String id;
    public String nickname;
    public Profile profile;
    public String token;
    public int defaultPreferences;

    public List<Subscription> subscriptions;

    /**
     * Order matters: getPrevious, getNext and lastReadableSubscriberEdition all work by position
     * in this list.
     */
    public List<SubscriberEdition> subscriberEditions;

    public User() {
        this.nickname = "";
        this.profile = new Profile();
        this.subscriptions = new LinkedList<Subscription>();
        this.subscriberEditions = new LinkedList<SubscriberEdition>();
    }

    public User(JSONObject data) {
        this.nickname = "";
        this.profile = new Profile();
        this.subscriptions = new LinkedList<Subscription>();
        this.subscriberEditions = new LinkedList<SubscriberEdition>();

        // A JSONException stops parsing at the failing key; earlier fields and entries already
        // appended are kept.
        try {
            this.id = JSONHelper.getString(data, "id");
            this.nickname = JSONHelper.getString(data, "nickname");

            if (JSONHelper.controlItem(data, "profile")) {
                // Without a "profile" object the empty Profile from above is kept, so fullName can
                // still be called without a null check.
                this.profile = new Profile(data.getJSONObject("profile"));
            }

            this.token = JSONHelper.getString(data, "token");

            if (JSONHelper.controlItem(data, "subscriptions")) {
                JSONArray subscriptions = data.getJSONArray("subscriptions");

                for (int i = 0; i < subscriptions.length(); i++) {
                    this.subscriptions.add(new Subscription(subscriptions.getJSONObject(i)));
                }
            }

            if (JSONHelper.controlItem(data, "customized_editions")) {
                JSONArray editions = data.getJSONArray("customized_editions");

                for (int i = 0; i < editions.length(); i++) {
                    // Editions are appended in array order, which is the order the position-based
                    // lookups rely on.
                    this.subscriberEditions.add(new SubscriberEdition(editions.getJSONObject(i)));
                }
            }

            // Called without a fallback argument, unlike the "active" read in NewsPaper.
            this.defaultPreferences = JSONHelper.getInt(data, "default_preferences");
        }
        catch (JSONException ex) {
            ex.printStackTrace();

        }
    }

    /**
     * True as soon as one subscription exists, whether or not it has editions.
     */
    public boolean isSubscribed() {
        return (!this.subscriptions.isEmpty());
    }

    /**
     * Scans from the end, so it returns the last ready edition by position. With [A ready, B
     * ready, C not ready] it returns B; with no ready edition or an empty list it returns null.
     */
    public SubscriberEdition lastReadableSubscriberEdition() {
        for (int i = (this.subscriberEditions.size()-1); i >= 0; i--) {
            SubscriberEdition edition = this.subscriberEditions.get(i);

            if (edition.isReady()) {
                return edition;
            }
        }

        return null;
    }

    /**
     * The stored user is deleted and App.user cleared before observers receive false, so a
     * subscriber reacting to the event already sees no user.
     */
    public void disconnect(Context context) {
        OneSignal.sendTag("authenticated", "0");

        StorageHelper.with(context).deleteUser();

        App.user = null;
        App.onUserStateChanged.onNext(false);
    }

    /**
     * First looks for a subscription named like App.config.appID that has editions, then for any
     * subscription with editions. Either way it takes the first edition. Subscriptions [X(e1),
     * appID(e2)] yield e2; null when no subscription has editions.
     */
    public NewsPaper defaultEdition() {
        for (Subscription subscription: this.subscriptions) {
            if (App.config.appID.equals(subscription.name) && !subscription.editions.isEmpty()) {
                return subscription.editions.get(0);
            }
        }

        for (Subscription subscription: this.subscriptions) {
            if (!subscription.editions.isEmpty()) {
                return subscription.editions.get(0);
            }
        }

        return null;
    }

    /*************************************************************
     *
     * Requests
     *
     *************************************************************/

    public static void createAccount(Context context, final String email, final String password, String nom, String prenom,
                                     final UserLoginListener listener) {
        FormBody requestBody;
        FormBody.Builder builder = new FormBody.Builder()
                .add("name", nom)
                .add("firstname", prenom)
                .add("email", email)
                .add("password", password)
                .add("platform", "android");

        // The purchase identifier and product are sent only when both stored values are non-empty;
        // if either is empty, neither is sent.
        if (!StorageHelper.with(context).getPurchaseToken().isEmpty() && !StorageHelper.with(context).getProductId().isEmpty()) {
            builder.add("identifier", StorageHelper.with(context).getPurchaseToken());
            builder.add("product", StorageHelper.with(context).getProductId());
        }

        requestBody = builder.build();

        // The callback runs after this method returns; context, email, password and listener are
        // captured by the anonymous listener.
        UrlHelper.with(context).handlePostRequest("user/create", requestBody, new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // The response carries the session token, so its body is not logged
                    Log.d("CreateAccount", "response received");

                    if (JSONHelper.controlItem(data, "user")) {
                        // App.user must be assigned before the next lines read its subscriptions;
                        // the stored sync flag is whether at least one subscription came back.
                        App.user = new User(data.getJSONObject("user"));

                        Log.d("BillingIAP", "user login subs : " + App.user.subscriptions.size());

                        StorageHelper.with(context).storeSync(!App.user.subscriptions.isEmpty());
                        // Credentials are persisted here so restoreSession can replay login with
                        // them later.
                        StorageHelper.with(context).storeUser(email, password);

                        OneSignal.sendTag("authenticated", "1");

                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                    else {
                        // A response without "user" is a failure: the error code picks a localized
                        // message, and codes not matched keep the default one.
                        String error = JSONHelper.getString(data, "error");
                        String errorMessage = context.getResources().getString(R.string.user_login_error_default);

                        if (error.equals("email_invalid") || error.equals("email_required") || error.equals("password_required") || error.equals("wrong_password")) {
                            errorMessage = context.getResources().getString(R.string.user_login_error_identifiants);
                        }
                        else if (error.equals("user_inactive")) {
                            errorMessage = context.getResources().getString(R.string.user_login_error_inactive);
                        }
                        else if (error.equals("user_has_no_subscription")) {
                            errorMessage = context.getResources().getString(R.string.user_login_error_subscription);
                        }
                        else if (error.equals("user_already_exists")) {
                            errorMessage = context.getResources().getString(R.string.create_account_error_exists);
                        }
                        else if (error.equals("email_not_exists")) {
                            errorMessage = context.getResources().getString(R.string.create_account_error_invalid_email);
                        }

                        if (listener != null) {
                            listener.onFailure(errorMessage);
                        }
                    }
                }
                catch (JSONException ex) {
                    // Any JSONException still ends in a callback with the default message, so the
                    // listener is always answered.
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onFailure(context.getResources().getString(R.string.user_login_error_default));
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg, IOException ex) {
                Log.d("CreateAccount", "code : " + code + " msg : " + msg);

                String errorMessage = context.getResources().getString(R.string.user_login_error_default);

                // An error body in msg is parsed as JSON and mapped with the same codes; an empty
                // or unparsable body keeps the default message.
                if (msg != null && msg.length() != 0) {
                    try {
                        JSONObject data = new JSONObject(msg);
                        String error = JSONHelper.getString(data, "error");

                        if (error.equals("email_invalid") || error.equals("email_required") || error.equals("password_required") || error.equals("wrong_password")) {
                            errorMessage = context.getResources().getString(R.string.user_login_error_identifiants);
                        }
                        else if (error.equals("user_inactive")) {
                            errorMessage = context.getResources().getString(R.string.user_login_error_inactive);
                        }
                        else if (error.equals("user_has_no_subscription")) {
                            errorMessage = context.getResources().getString(R.string.user_login_error_subscription);
                        }
                        else if (error.equals("user_already_exists")) {
                            errorMessage = context.getResources().getString(R.string.create_account_error_exists);
                        }
                        else if (error.equals("email_not_exists")) {
                            errorMessage = context.getResources().getString(R.string.create_account_error_invalid_email);
                        }

                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    listener.onFailure(errorMessage);
                }
            }
        });
    }

    /**
     * Same flow as createAccount, but with only email, password and platform (plus the optional
     * purchase fields) posted to "user/login". Success sets App.user, stores the sync flag and
     * credentials and tags OneSignal; it does not publish to onUserStateChanged itself.
     */
    public static void login(Context context, final String email, final String password, final UserLoginListener listener) {
        FormBody requestBody;
        FormBody.Builder builder = new FormBody.Builder()
                .add("email", email)
                .add("password", password)
                .add("platform", "android");

        if (!StorageHelper.with(context).getPurchaseToken().isEmpty() && !StorageHelper.with(context).getProductId().isEmpty()) {
            builder.add("identifier", StorageHelper.with(context).getPurchaseToken());
            builder.add("product", StorageHelper.with(context).getProductId());
        }

        requestBody = builder.build();

        Log.d("BillingIAP", "login params : " + requestBody.toString());

        UrlHelper.with(context).handlePostRequest("user/login", requestBody, new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    if (JSONHelper.controlItem(data, "user")) {
                        // Replaces any previous App.user; the new object comes only from the
                        // "user" object in the response.
                        App.user = new User(data.getJSONObject("user"));

                        Log.d("BillingIAP", "user login subs : " + App.user.subscriptions.size());

                        StorageHelper.with(context).storeSync(!App.user.subscriptions.isEmpty());
                        StorageHelper.with(context).storeUser(email, password);

                        OneSignal.sendTag("authenticated", "1");

                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                    else {
                        // Same code-to-message mapping as account creation, so a login reply
                        // carrying "user_already_exists" also gets that message.
                        String error = JSONHelper.getString(data, "error");
                        String errorMessage = context.getResources().getString(R.string.user_login_error_default);

                        if (error.equals("email_invalid") || error.equals("email_required") || error.equals("password_required") || error.equals("wrong_password")) {
                            errorMessage = context.getResources().getString(R.string.user_login_error_identifiants);
                        }
                        else if (error.equals("user_inactive")) {
                            errorMessage = context.getResources().getString(R.string.user_login_error_inactive);
                        }
                        else if (error.equals("user_has_no_subscription")) {
                            errorMessage = context.getResources().getString(R.string.user_login_error_subscription);
                        }
                        else if (error.equals("user_already_exists")) {
                            errorMessage = context.getResources().getString(R.string.create_account_error_exists);
                        }
                        else if (error.equals("email_not_exists")) {
                            errorMessage = context.getResources().getString(R.string.create_account_error_invalid_email);
                        }

                        if (listener != null) {
                            listener.onFailure(errorMessage);
                        }
                    }
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onFailure(context.getResources().getString(R.string.user_login_error_default));
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg, IOException ex) {
                Log.d("Login", "code : " + code + " msg : " + msg);

                String errorMessage = context.getResources().getString(R.string.user_login_error_default);

                // A null or empty msg skips parsing and reports the default message.
                if (msg != null && msg.length() != 0) {
                    try {
                        JSONObject data = new JSONObject(msg);
                        String error = JSONHelper.getString(data, "error");

                        if (error.equals("email_invalid") || error.equals("email_required") || error.equals("password_required") || error.equals("wrong_password")) {
                            errorMessage = context.getResources().getString(R.string.user_login_error_identifiants);
                        }
                        else if (error.equals("user_inactive")) {
                            errorMessage = context.getResources().getString(R.string.user_login_error_inactive);
                        }
                        else if (error.equals("user_has_no_subscription")) {
                            errorMessage = context.getResources().getString(R.string.user_login_error_subscription);
                        }
                        else if (error.equals("user_already_exists")) {
                            errorMessage = context.getResources().getString(R.string.create_account_error_exists);
                        }
                        else if (error.equals("email_not_exists")) {
                            errorMessage = context.getResources().getString(R.string.create_account_error_invalid_email);
                        }

                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    listener.onFailure(errorMessage);
                }
            }
        });
    }

    /**
     * Builds a GET path from the user id, the owning subscription's name, the edition, the date
     * formatted with the server format, and the token. The getSubscription lookup means the paper
     * must belong to one of this user's subscriptions.
     */
    public void getUrlForEdition(Context context, NewsPaper newspaper, Date date, final UserFetchUrlListener listener) {
        String url = String.format("user/%s/newspaper/read/%s/%s/%s/%s", this.id, newspaper.getSubscription().name, newspaper.edition, NewspaperConfiguration.ServerSDF.format(date), this.token);

        UrlHelper.with(context).handleGetRequest(url, null, new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // Only a response containing "reader_url" reaches onFetched. A missing key, a
                    // JSON error or an HTTP failure all end in onFailure with no detail.
                    if (JSONHelper.controlItem(data, "reader_url")) {
                        if (listener != null) {
                            listener.onFetched(JSONHelper.getString(data, "reader_url"));
                        }
                    }
                    else if (listener != null) {
                        listener.onFailure();
                    }
                }
                catch (JSONException ex) {
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg, IOException ex) {
                if (listener != null) {
                    listener.onFailure();
                }
            }
        });
    }

    /**
     * Reads the email and password saved by storeUser; both must be non-empty before a network
     * login is attempted.
     */
    public static void restoreSession(Context context, final UserRestoreSessionListener listener) {
        String username = StorageHelper.with(context).getEmail();
        String password = StorageHelper.with(context).getPassword();

        if (!username.isEmpty() && !password.isEmpty()) {
            User.login(context, username, password, new UserLoginListener() {
                @Override
                public void onSuccess() {
                    // Publishes true only after login has set App.user, so observers see the
                    // restored user.
                    App.onUserStateChanged.onNext(true);

                    if (listener != null) {
                        listener.onRestored(true);
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    // Any login failure, whatever the message, reports false; the stored
                    // credentials are left in place.
                    if (listener != null) {
                        listener.onRestored(false);
                    }
                }
            });
        }
        else if (listener != null) {
            listener.onRestored(false);
        }
    }


    /*************************************************************
     *
     * Utils
     *
     *************************************************************/

    public List<Object> flattenSubscriptions() {
        // Produces a mixed list with each subscription followed by its editions; subscriptions
        // A(e1, e2) and B() give [A, e1, e2, B]. Callers must tell the two types apart with
        // instanceof.
        List<Object> objects = new LinkedList<>();

        for (Subscription subscription: this.subscriptions) {
            objects.add(subscription);

            for (NewsPaper newsPaper: subscription.editions) {
                objects.add(newsPaper);
            }
        }

        return objects;
    }

    /**
     * onFailure receives a localized message already resolved from string resources.
     */
    public interface UserLoginListener {
        void onSuccess();
        void onFailure(String errorMessage);
    }

    /**
     * connected is true only when the replayed login succeeded.
     */
    public interface UserRestoreSessionListener {
        void onRestored(boolean connected);
    }

    /**
     * onFailure carries no reason; every failure path of getUrlForEdition ends here.
     */
    public interface UserFetchUrlListener {
        void onFetched(String url);
        void onFailure();
    }
}
