/*
 * Shows an ad landing page in a full-screen in-app WebView and lets the user pass it on. It loads
 * the URL that LigAdViewClient put under its EXTRA_MESSAGE extra. Each finished page stores its
 * URL and title in two fields, which the Email and Browser menu items later read to build their
 * intents. Links containing the Play scheme prefix leave for an external app and close this
 * screen, as does the action bar's home button.
 */
package com.selvalor.android.adframework;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class LigAdBrowser extends Activity {

    private static final String TAG = "LigAdBrowser";
    /**
     * Matched with contains, so the prefix may appear anywhere in a URL, not only at its start.
     */
    private static final String GOOGLE_PLAY_LINK     = "market://";

    private static final int EMAIL_ID = 11;
    private static final int BROWSER_ID = 12;

    /**
     * Both start empty and are only set in onPageFinished, so before the first page finishes
     * sendEmail uses its fallback subject and an empty body.
     */
    private String mLandingPageUrl   = "";
    private String mLandingPageTitle = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate called");
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final String url    = intent.getStringExtra(LigAdViewClient.EXTRA_MESSAGE);
        final WebView webView = new WebView(this);

        webView.setClickable(true);
        webView.setPadding(0, 0, 0, 0);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        setContentView(webView);

        webView.getSettings().setJavaScriptEnabled(true);

        // Enable ActionBar's Back Button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null) {
            // getActionBar exists from API 11; the up button enabled here is handled in
            // onOptionsItemSelected through android.R.id.home, and the title stays blank until a
            // page supplies one.
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setIcon(android.R.drawable.ic_menu_close_clear_cancel);
            getActionBar().setTitle("");
        }

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                boolean overideUrlLoading = false ;

                // Returning true stops the WebView from loading the URL itself; the view intent
                // hands it to an app that handles it, and finish closes this screen (with no such
                // app the screen stays on its page). Any other URL returns false and loads in place.
                if (url.contains(GOOGLE_PLAY_LINK)) {
                    Intent doIntent = new Intent(Intent.ACTION_VIEW);
                    doIntent.setData(Uri.parse(url));
                    try {
                        startActivity(doIntent);
                        finish();
                    } catch (ActivityNotFoundException e) {
                        Log.d(TAG, e.getMessage());
                    }

                    overideUrlLoading = true ;
                }
                return overideUrlLoading ;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished: " + url);

                // Overwritten on every finished page, redirects included, so the menu actions
                // always use the page that finished last.
                mLandingPageUrl = url ;
                mLandingPageTitle =  webView.getTitle();

                // The page title replaces the blank one set in onCreate, but only on API 14 and
                // above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && getActionBar() != null) {
                    getActionBar().setTitle(mLandingPageTitle);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError: " + failingUrl + " errorCode:" +  errorCode + " description:" + description);
            }
        });
        webView.loadUrl(url);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Order values 0 and 1 put Email before Browser; the IDs only label the items, since each
        // item has its own listener.
        MenuItem mEmailMenu   = menu.add(Menu.FIRST,EMAIL_ID,0, "Email");
        MenuItem mBrowserMenu = menu.add(Menu.FIRST,BROWSER_ID,1, "Browser");

        mEmailMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                sendEmail();
                // Returning true consumes the click, so onOptionsItemSelected is not called for
                // these items.
                return true;
            }
        });

        mBrowserMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                startSelectedBrowser();
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Sent by the up button enabled in onCreate; finishing closes the browser screen.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Share the landing page title and URL through an email client
     */
    protected void sendEmail() {
        String[] TO = {""};
        String[] CC = {""};

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_CC, CC);
        // An empty title, because no page has finished or the page has none, falls back to a fixed
        // subject.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mLandingPageTitle.isEmpty() ? "Link recommendation" : mLandingPageTitle);
        emailIntent.putExtra(Intent.EXTRA_TEXT, mLandingPageUrl);


        try {
            // The chooser lets the user pick a sending app; if none can handle the intent,
            // ActivityNotFoundException is caught and a toast is shown instead of crashing.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            Log.i("Finished sending email...", "");
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Email client was not been installed.", Toast.LENGTH_SHORT).show();
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     *  Open the landing page in the default web browser
     */
    protected void startSelectedBrowser() {
        Intent defaultBrowser = new Intent(Intent.ACTION_VIEW);
        // Uses the URL of the last finished page, so the URL is empty if this is chosen before any
        // page completes, and then no browser takes it.
        defaultBrowser.setData(Uri.parse(mLandingPageUrl));
        try {
            startActivity(defaultBrowser);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(10);
        sb.append(TAG).append("{ ");
        sb.append("TAG=").append(TAG);
        sb.append("{ mLandingPageUrl=").append(mLandingPageUrl);
        sb.append("{ mLandingPageTitle=").append(mLandingPageTitle);
        sb.append("{ EMAIL_ID=").append(EMAIL_ID);
        sb.append("{ BROWSER_ID=").append(BROWSER_ID);
        sb.append('}');

        return sb.toString();
    }
}
