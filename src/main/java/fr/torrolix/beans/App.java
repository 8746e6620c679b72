package fr.torrolix.beans;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.atinternet.tracker.Tracker;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.onesignal.OneSignal;

import fr.torrolix.R;
import fr.torrolix.SplashActivity;
import fr.torrolix.articleDetail.ArticleDetailListener;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.config.City;
import fr.torrolix.beans.config.Config;
import fr.torrolix.beans.feed.Feed;
import fr.torrolix.beans.subscribers.SubscriberEdition;
import fr.torrolix.beans.user.User;
import fr.torrolix.helpers.StorageHelper;

import io.didomi.sdk.Didomi;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;

/**
 * The application: holds the state every screen shares (config, user, feed, saved articles) and
 * starts the SDKs. Java and Kotlin read the fields directly, so they stay public and static.
 */
public class App extends Application {

    public static Config config;
    public static User user;
    public static Feed feed;
    public static SubscriberEdition activeEdition;
    public static List<Article> savedArticles = new LinkedList<>();
    public static List<City> cities = new LinkedList<>();

    /**
     * True until the first feed screen has shown the feed preloaded by the splash screen.
     */
    public static boolean firstLaunch = true;
    /**
     * Emits true on log-in and false on log-out.
     */
    public static PublishSubject<Boolean> onUserStateChanged = PublishSubject.create();
    public static List<ArticleDetailListener> listeners = new ArrayList<>();
    public static int fontPadding = 0;
    public static String lrrWebViewContent = "";

    public static String serviceUrl;
    public static String adId;
    public static String ytApiKey = "YOUR_YOUTUBE_API_KEY";
    public static String basicUser = "BASIC_AUTH_USER";
    public static String basicPass = "BASIC_AUTH_PASSWORD";

    public static Tracker tracker;
    public static AdManagerInterstitialAd mInterstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
        serviceUrl = getString(R.string.service_url);
        // StorageHelper keeps the first context it gets: the application's, given here.
        fontPadding = StorageHelper.with(this).getFontPadding();
        try {
            Didomi.getInstance().initialize(this, "YOUR_DIDOMI_API_KEY", null, null, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The config in memory, else the one stored by the last successful fetch; null when neither
     * exists.
     */
    public static Config getConfig(Context c) {
        if (config == null) {
            StorageHelper.with(c).getConfig();
        }
        return config;
    }

    public static Feed getFeed(Context c) {
        if (feed == null) {
            StorageHelper.with(c).getFeed();
        }
        return feed;
    }

    /**
     * Tells every open article page to render again with the new text size.
     */
    public static void setFontPadding(int padding) {
        fontPadding = padding;
        for (ArticleDetailListener listener : listeners) {
            listener.onFontChanged();
        }
    }

    public static void saveArticle(Context c, Article article) {
        savedArticles.add(article);
        StorageHelper.with(c).storeSavedArticles();
    }

    public static void removeSavedArticle(Context c, Article article) {
        savedArticles.remove(article);
        StorageHelper.with(c).storeSavedArticles();
    }

    /**
     * Shows the interstitial loaded during the launch, once; its time starts the interstitial cap.
     */
    public static void showInterticial(Activity activity) {
        if (mInterstitialAd == null) {
            return;
        }
        mInterstitialAd.show(activity);
        mInterstitialAd = null;
        StorageHelper.with(activity).storeLastInterShowed();
    }

    /**
     * A notification opens the app from the splash screen, with the article id sent as "nid" in
     * its additional data.
     */
    public void startOneSignal() {
        if (!config.oneSignalConfiguration.enabled) {
            return;
        }
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(result -> {
                    JSONObject data = result.notification.payload.additionalData;
                    SplashActivity.startSplash(this, data == null ? null : data.optString(SplashActivity.NID_KEY, null));
                })
                .init();
    }

    /**
     * Loads the launch interstitial into mInterstitialAd when DFP is on and the cap allows it.
     */
    public void loadIntersticial() {
        if (!config.dfpConfiguration.getEnabled() || cantShowInter()) {
            return;
        }
        Pair<AdManagerAdRequest, String> request = config.dfpConfiguration.generateConfigV2(
                Config.AdSlotType.INTERSTICIAL, Config.DFPAdUnit.INTERSTICIAL, null, null, null, null);
        AdManagerInterstitialAd.load(this, request.getSecond(), request.getFirst(), new AdManagerInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mInterstitialAd = null;
            }
        });
    }

    /**
     * StorageHelper stores the last interstitial time plus the config's secondsBeforeLastInter,
     * i.e. the epoch second from which the next one may show.
     */
    public boolean cantShowInter() {
        return System.currentTimeMillis() / 1000 < StorageHelper.with(this).getLastInterShowed();
    }
}
