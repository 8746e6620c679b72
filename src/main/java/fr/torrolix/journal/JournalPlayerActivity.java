/*
 * Opens one dated newspaper edition in a WebView. startJournalPlayer passes the edition and date
 * as intent extras; onCreate reads them, titles the toolbar, blurs the background and, when a user
 * is logged in, asks the user object for the edition URL. loadEdition then loads that URL with
 * authorization headers and hides the loading view when the page finishes. Until then onStart
 * shows the loading view on each start. Back, whether pressed, chosen from the menu or triggered
 * by a failed URL fetch, logs an analytics action and plays the reverse slide.
 */
package fr.torrolix.journal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.config.NewspaperConfiguration;
import fr.torrolix.beans.newspaper.NewsPaper;
import fr.torrolix.beans.user.User;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.LoadingItemView;

import java.util.Date;
import java.util.HashMap;

import jp.wasabeef.blurry.Blurry;

public class JournalPlayerActivity extends NMActivity {

    private static final String NEWSPAPER_KEY = "newspaper";
    private static final String DATE_KEY = "date";

    private NewsPaper newsPaper;
    private Date date;

    private WebView wv;
    private LoadingItemView liv;
    /**
     * Set only in onPageFinished; it keeps onStart from showing the loading view again after the
     * page is there.
     */
    private boolean pageLoaded = false;

    public static void startJournalPlayer(Activity c, NewsPaper newspaper, Date date) {

        Intent i = new Intent(c, JournalPlayerActivity.class);
        i.putExtra(NEWSPAPER_KEY, newspaper);
        i.putExtra(DATE_KEY, date);
        c.startActivity(i);
        // Slide-in animation; onBackPressed plays the mirrored pair on exit.
        c.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journal_player);

        if (getIntent() != null) {
            newsPaper = (NewsPaper) getIntent().getSerializableExtra(NEWSPAPER_KEY);
            date = (Date) getIntent().getSerializableExtra(DATE_KEY);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        TextView tvTitle = findViewById(R.id.tv_toolbar_title);

        // The title is the edition name, " - ", then the date formatted by
        // NewspaperConfiguration.DisplayDateSDF.
        tvTitle.setText(String.format("%s - %s", newsPaper.display, NewspaperConfiguration.DisplayDateSDF.format(date)));
        findViewById(R.id.iv_toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               onBackPressed();
            }
        });

        setSupportActionBar(toolbar);

        final ViewGroup flBGContainer = findViewById(R.id.fl_bg_container);

        flBGContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                flBGContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                try {
                    Blurry.with(JournalPlayerActivity.this)
                            .sampling(8)
                            .radius(15)
                            .onto(flBGContainer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        wv = findViewById(R.id.wv_journal_player);

        // The edition page needs script and network access to render inside the WebView.
        wv.getSettings().setJavaScriptEnabled(true);
        // allow network loads
        wv.getSettings().setBlockNetworkLoads(false);

        liv = findViewById(R.id.liv_journal_player);

        // With no logged-in user no URL is requested, so the page never loads.
        if (App.user != null)
            fetchUrl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsReporter.reportScreen(this,"LISEUSE PDF", null);
    }

    private void fetchUrl() {

        // The URL arrives asynchronously; if it cannot be fetched, the activity closes through
        // onBackPressed, which also logs the back action.
        App.user.getUrlForEdition(this, newsPaper, date, new User.UserFetchUrlListener() {
            @Override
            public void onFetched(String url) {
                loadEdition(url);
            }

            @Override
            public void onFailure() {
                onBackPressed();
            }
        });
    }

    private void loadEdition(String url) {

        // Basic auth value is Base64 of "user:pass" built from App.basicUser and App.basicPass;
        // NO_WRAP keeps line breaks out of the header value.
        String authStringEnc = Base64.encodeToString(String.format("%s:%s", App.basicUser, App.basicPass).getBytes(), Base64.NO_WRAP);

        HashMap<String, String> headers = new HashMap<String, String>();

        headers.put("Authorization", "Basic " + authStringEnc);
        // Application id and access token go with the same request as the Basic credentials.
        headers.put("NM-Application-ID", App.config.appID);
        headers.put("NM-Access-Token", Helper.getAccessToken());

        wv.setWebViewClient(new WebViewClient(){

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Any HTTP auth challenge from the WebView is answered with the same user and
                // password that the Authorization header carries.
                handler.proceed(App.basicUser, App.basicPass);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Recorded before hiding the loader so a later onStart leaves it hidden.
                pageLoaded = true;
                liv.hideLoading(true);
            }
        });

        wv.loadUrl(url, headers);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start until the page has loaded, and onPageFinished hides it.
        if (!pageLoaded) liv.showLoading(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item closes the screen the same way as the back key, then the event
        // goes on to the superclass.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes the activity first, so the transition set after it applies
        // to this exit.
        super.onBackPressed();
        AnalyticsReporter.reportAction(this,"click_bouton", "journal pdf", "retour live");
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
