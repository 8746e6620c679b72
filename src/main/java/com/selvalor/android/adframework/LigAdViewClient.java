/*
 * Watches every resource an ad WebView loads and, when a resource's host is in a fixed set, opens
 * that URL in LigAdBrowser through an intent. It also notes when the page first finishes, after
 * which every later resource load stops the view's loading.
 */
package com.selvalor.android.adframework;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;

/**
 * LigAd View client used by the webview to open the ad url and analyse all the redirection steps
 * to the main landing page.
 *
 * @hide
 */
public class LigAdViewClient extends WebViewClient {

    private static final String TAG = "LigAdViewClient";
    protected static final String EXTRA_MESSAGE = "com.selvalor.sdk.URL_MESSAGE";

    /**
     * Static, so one list is shared by every client instance and is filled by the constructor.
     */
    private static final AbstractList<String> HOST_ARRAY_LIST = new ArrayList<String>(0);

    private boolean adUrlLoadedSuccess;
    private Activity activity = null;

    public LigAdViewClient(Activity activity) {
        this.activity = activity;
        HOST_ARRAY_LIST.add("r.selvalor.com");
        HOST_ARRAY_LIST.add("selvalor.com");
        HOST_ARRAY_LIST.add("www.selvalor.de");
        HOST_ARRAY_LIST.add("www.selvalor.com");
        HOST_ARRAY_LIST.add("directads2.selvalor.com");
        adUrlLoadedSuccess = false;
        Log.d(TAG, "Constructor Called adUrl: ");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        adUrlLoadedSuccess = true;
    }


    /**
     * Callback called for the redirection of the advertising URL
     *
     * @param view WebView for LigAd
     * @param url URL used for redirection
     */
    @Override
    public void onLoadResource(WebView view, String url){
        Log.d(TAG,"onLoadResource called: " + url);

        try{

            URL netUrl = new URL(url);
            String hostString = netUrl.getHost();

            Log.d(TAG, "hostString: " + hostString);

            // Compared against the exact host string, so a subdomain not listed here does not
            // match.
            if(HOST_ARRAY_LIST.contains(hostString)) {
                Intent intent = new Intent(activity, LigAdBrowser.class);
                intent.putExtra(EXTRA_MESSAGE, url);
                activity.startActivity(intent);
            }
        } catch (MalformedURLException e){
            // A URL that java.net.URL cannot parse is only logged; the stop check below still
            // runs.
            Log.e(TAG, e.getMessage());
        }

        // Set by onPageFinished, so resources load freely until the ad page first finishes.
        if(adUrlLoadedSuccess)
            view.stopLoading();
    }

    @Override
    public String toString() {
        return TAG + "{" + "}";
    }
}
