/*
 * Builds web-service URLs and sends GET, POST, PUT and DELETE requests through a Client, then
 * hands each reply to a UrlHelperListener as a parsed JSON object. Action paths are joined to
 * App.serviceUrl; the URL variants take a full address instead. A body that does not parse as a
 * JSON object is reported through onFailure with code 0 and the raw body. When enabled with
 * withProgressDialog(true) before a request method is called, a modal dialog opens as the request
 * starts and is dismissed in either callback. POST bodies are stored on the shared Client with
 * setPostContent just before post is called.
 */
package fr.torrolix.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlHelper {

    //WEBSERVICES CALLS
    public static final String ACTION_MOBILE_REPORTER = "mobile_reporter/send";
    public static final String ACTION_ARTICLES = "articles";
    public static final String ACTION_LOGIN = "user/login";
    public static final String ACTION_CONFIG = "config";
    public static final String ACTION_CREATE_ACCOUNT = "user/create";
    /**
     * The trailing slash lets an id be appended directly: getArticle("42", l) requests
     * App.serviceUrl + "/article/42".
     */
    public static final String ACTION_ARTICLE_DETAIL = "article/";
    /**
     * Three placeholders filled in order by String.format: format(ACTION_RATE, "7", "42", "x")
     * gives "user/7/article/action/42/x".
     */
    public static final String ACTION_RATE = "user/%s/article/action/%s/%s";
    public static final String ACTION_CONTACT = "contact";

    /**
     * onSuccess receives only replies that parsed as a JSON object; onFailure receives the
     * client's status, message and exception, or 0, the raw body and null when parsing failed.
     */
    public interface UrlHelperListener {
        void onSuccess(JSONObject json);
        void onFailure(int errorCode, String message, IOException exception);
    }

    /**
     * The context this helper was made with; its progress dialog opens there.
     */
    private Context context;

    /**
     * One Client per helper, made in the constructor and used for every request; setPostContent
     * leaves the POST body on it as shared state.
     */
    private Client client;
    private ProgressDialog progress;
    /**
     * False by default, so a helper from with() shows no dialog unless withProgressDialog(true) is
     * called before the request method.
     */
    private boolean withProgressDialog;

    /**
     * Private, so instances come only from with(); the context is kept because the progress dialog
     * is built on it later.
     */
    private UrlHelper(Context context) {
        client = Client.with(context);
        this.context = context;
    }

    /**
     * Each call gives a fresh helper with the dialog flag off, so the setting does not carry from
     * one helper to the next.
     */
    public static UrlHelper with(Context context) {
        return new UrlHelper(context);
    }



    /**
     * The id is concatenated as given, so a null id produces the path "article/null".
     */
    public void getArticle(String id, UrlHelperListener listener)
    {
        handleGetRequest(UrlHelper.ACTION_ARTICLE_DETAIL + id, null, listener);
    }

    public void getArticle(Article article, UrlHelperListener listener)
    {
        handleGetRequest(UrlHelper.ACTION_ARTICLE_DETAIL + String.valueOf(article.id), null, listener);
    }

    /**
     * Returns this for chaining, e.g. UrlHelper.with(ctx).withProgressDialog(true).getArticle(id,
     * l); the flag is read when the request method runs, so set it first.
     */
    public UrlHelper withProgressDialog(boolean display) {
        withProgressDialog = display;
        return this;
    }

    /**
     * Returns without creating anything when the flag is off, so progress stays null and
     * dismissProgress has nothing to close; touches outside the dialog do not cancel it.
     */
    private void showProgressDialog() {
        if(!withProgressDialog)
            return;

        progress = new ProgressDialog(context);
        progress.setTitle(R.string.app_name);
        progress.setMessage(context.getString(R.string.please_wait));
        progress.setCanceledOnTouchOutside(false);
        progress.show();
    }

    /**
     * A failing dismiss is caught and printed rather than thrown into the request callback, and
     * the reference is cleared in both cases so a second call does nothing.
     */
    private void dismissProgress() {
        if(progress != null) {
            try {
                progress.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            progress = null;
        }
    }

    public void handleGetRequest(String action, String parameters, final UrlHelperListener listener) {

        showProgressDialog();

        // With action "articles" and parameters "page=2" this gives App.serviceUrl +
        // "/articles?page=2"; null parameters add no "?", and the parameters are appended without
        // encoding.
        String url = App.serviceUrl + "/" + action + (parameters != null ? "?" + parameters : "");
        Log.d("UrlHelper GET", url);
        client.get(url, new Client.ClientCallback() {
            @Override
            public void onSuccess(String response) {

                dismissProgress();

                // With a null listener the reply is dropped after the dialog closes.
                if(listener != null)
                    try {
                        // A body that is not a JSON object is reported as a failure, with status 0
                        // and that body.
                        listener.onSuccess(new JSONObject(response));
                    } catch(JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(0, response, null);
                    }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, IOException exception) {

                dismissProgress();
                Log.d("onFailure GET", "code : " + errorCode + " message : " + errorMessage + " exception : " + (exception!=null ? exception.getLocalizedMessage() : ""));

                if(listener != null)
                    listener.onFailure(errorCode, errorMessage, exception);
            }
        });
    }

    /**
     * Uses the URL exactly as given and opens no dialog itself, but its callbacks still dismiss
     * any dialog this helper holds.
     */
    public void handleURLGetRequest(String url, final UrlHelperListener listener) {

        client.get(url, new Client.ClientCallback() {
            @Override
            public void onSuccess(String response) {

                dismissProgress();

                if(listener != null)
                    try {
                        listener.onSuccess(new JSONObject(response));
                    } catch(JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(0, response, null);
                    }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, IOException exception) {

                dismissProgress();

                if(listener != null)
                    listener.onFailure(errorCode, errorMessage, exception);
            }
        });
    }

    /**
     * Passes the caller's raw callback straight to the client, so no JSON parsing and no dialog
     * handling take place.
     */
    public void handleURLGetRequest(String url, final Client.ClientCallback listener) {
        client.get(url, listener);
    }

    public void handleURLPostRequest(String url, RequestBody content, final UrlHelperListener listener) {
        showProgressDialog();
        // The body must be set before post, because post takes only the URL and callback and reads
        // the content from the client.
        client.setPostContent(content);

        client.post(url, new Client.ClientCallback() {
            @Override
            public void onSuccess(String response) {

                dismissProgress();

                if(listener != null)
                    try {
                        listener.onSuccess(new JSONObject(response));
                    } catch(JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(0, response, null);
                    }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, IOException exception) {

                dismissProgress();

                if(listener != null)
                    listener.onFailure(errorCode, errorMessage, exception);
            }
        });
    }

    /**
     * Same flow as handleURLPostRequest but with the URL built from App.serviceUrl and logged, and
     * any failure exception printed before the listener is told.
     */
    public void handlePostRequest(String action, RequestBody content, final UrlHelperListener listener) {
        showProgressDialog();
        String url = App.serviceUrl + "/" + action;
        Log.d("UrlHelper POST", url);
        client.setPostContent(content);

        client.post(url, new Client.ClientCallback() {
            @Override
            public void onSuccess(String response) {

                dismissProgress();

                if(listener != null)
                    try {
                        listener.onSuccess(new JSONObject(response));
                    } catch(JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(0, response, null);
                    }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, IOException exception) {

                dismissProgress();

                if(exception != null)
                    exception.printStackTrace();

                if(listener != null)
                    listener.onFailure(errorCode, errorMessage, exception);
            }
        });
    }

    /**
     * PUT to a full URL with no body set here; the reply goes through the same JSON parsing and
     * failure rules as GET.
     */
    private void handleURLPutRequest(String url, final UrlHelperListener listener) {
        showProgressDialog();
        client.put(url, new Client.ClientCallback() {
            @Override
            public void onSuccess(String response) {

                dismissProgress();

                if(listener != null)
                    try {
                        listener.onSuccess(new JSONObject(response));
                    } catch(JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(0, response, null);
                    }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, IOException exception) {

                dismissProgress();

                if(listener != null)
                    listener.onFailure(errorCode, errorMessage, exception);
            }
        });
    }

    /**
     * PUT to App.serviceUrl + "/" + action, with no query string and no body.
     */
    private void handlePutRequest(String action, final UrlHelperListener listener) {
        showProgressDialog();
        String url = App.serviceUrl + "/" + action;

        client.put(url, new Client.ClientCallback() {
            @Override
            public void onSuccess(String response) {

                dismissProgress();

                if(listener != null)
                    try {
                        listener.onSuccess(new JSONObject(response));
                    } catch(JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(0, response, null);
                    }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, IOException exception) {

                dismissProgress();

                if(listener != null)
                    listener.onFailure(errorCode, errorMessage, exception);
            }
        });
    }

    /**
     * DELETE to a full URL; a non-JSON reply becomes onFailure(0, body, null) like the other
     * methods.
     */
    private void handleURLDeleteRequest(String url, final UrlHelperListener listener) {
        showProgressDialog();
        client.delete(url, new Client.ClientCallback() {
            @Override
            public void onSuccess(String response) {

                dismissProgress();
                if(listener != null)
                    try {
                        listener.onSuccess(new JSONObject(response));
                    } catch(JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(0, response, null);
                    }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, IOException exception) {

                dismissProgress();
                if(listener != null)
                    listener.onFailure(errorCode, errorMessage, exception);
            }
        });
    }

    /**
     * DELETE to App.serviceUrl + "/" + action, with dialog handling and reply parsing as in the
     * other methods.
     */
    private void handleDeleteRequest(String action, final UrlHelperListener listener) {
        showProgressDialog();
        String url = App.serviceUrl + "/" + action;

        client.delete(url, new Client.ClientCallback() {
            @Override
            public void onSuccess(String response) {

                dismissProgress();

                if(listener != null)
                    try {
                        listener.onSuccess(new JSONObject(response));
                    } catch(JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(0, response, null);
                    }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, IOException exception) {

                dismissProgress();

                if(listener != null)
                    listener.onFailure(errorCode, errorMessage, exception);
            }
        });
    }
}
