/*
 * Runs the app's launch sequence as one chain of callbacks before opening the main screen. On
 * creation it prepares local storage, picks a random background and fetches the configuration; a
 * fetch failure falls back to stored configuration, or to a retry/quit dialog if none exists. Once
 * configuration is available, the background fades in, then the session is restored, LRR content
 * and the home feed are loaded, ads are initialised and the exit animation runs. When the fade-out
 * ends, billing setup starts and either billing outcome opens MainActivity with the logo position
 * and the nid extra, then closes this screen.
 */
package fr.torrolix;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.config.Config;
import fr.torrolix.beans.feed.Feed;
import fr.torrolix.beans.user.User;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.helpers.BillingHelper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.uiElements.dialogs.NMDialog;

import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;

public class SplashActivity extends NMActivity {

    /**
     * Extra key for the nid value, which is passed through unchanged to MainActivity in
     * launchMain.
     */
    public static final String NID_KEY = "nid";
    private Timer intersticialTimer;
    /**
     * Chooses the exit path in startAnim: true zooms while fading out, false only fades out.
     */
    private boolean longLaunch = true;
    private boolean canLoadIntersticial = true;

    /**
     * The two flags clear the existing task, so this screen becomes its only activity and the
     * whole launch chain runs again.
     */
    public static void startSplash(Context context, String nid) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(NID_KEY, nid);
        context.startActivity(intent);
    }

    private ImageView ivBG;
    private ImageView ivLogo;
    /**
     * Holds a start timestamp at first and is then overwritten with the elapsed milliseconds once
     * billing setup is started.
     */
    private long loadTimeTotal;
    /**
     * Same reuse as loadTimeTotal, but it becomes the elapsed time up to the end of feed loading.
     */
    private long loadTimeConfigFeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Creates the UUID only on first launch; an existing one is kept.
        if (StorageHelper.with(this).getUUID().isEmpty()) {
            StorageHelper.with(this).createUUID();
        }

        ivBG = findViewById(R.id.iv_bg_splash);
        ivLogo = findViewById(R.id.iv_splash_icon);

        setBackground();
        // Both timers start here, before configuration is requested.
        loadTimeTotal = loadTimeConfigFeed = System.currentTimeMillis();
        StorageHelper.with(this).getCities();
        //précharge sur les articles sauvegarder
        StorageHelper.with(this).getSavedArticles();

        loadConf();
    }

    private void setBackground() {
        // nextInt needs a non-empty array: with zero images it throws. getResourceId returns the
        // -1 default for an entry that is not a resource, and that case leaves the view unchanged.
        // The TypedArray is recycled after use.
        TypedArray imgs = getResources().obtainTypedArray(R.array.splash_images);
        int imageSelected = new Random().nextInt(imgs.length());
        int splashImage = imgs.getResourceId(imageSelected, -1);
        if (splashImage != -1) {
            ivBG.setImageResource(splashImage);
        }
        imgs.recycle();
    }

    private void loadConf() {
        Config.fetch(this, new BeansCallback() {
            @Override
            public void onSuccess() {
                showBG();
            }

            @Override
            public void onFailure() {
                // Loads the last stored configuration, which is expected to fill App.config; only
                // if that is still null does the dialog appear.
                StorageHelper.with(SplashActivity.this).getConfig();
                if (App.config != null) {
                    showBG();
                } else {
                    NMDialog.showDialog(
                            getSupportFragmentManager(),
                            R.string.load_conf_error_title,
                            R.string.load_conf_error_text,
                            R.string.error_retry,
                            R.string.error_quit,
                            R.drawable.ic_dialog_erreur,
                            new NMDialog.NMDialogListener() {
                                @Override
                                public void onPositive() {
                                    // Retry starts the whole fetch again and can show the dialog
                                    // again if it fails.
                                    loadConf();
                                }

                                @Override
                                public void onNegative() {
                                    finish();
                                }
                            }
                    );
                }
            }
        });
    }

    private void restoreSession() {
        User.restoreSession(this, new User.UserRestoreSessionListener() {
            @Override
            public void onRestored(boolean loggedIn) {
                loadLRR();
            }
        });
    }

    private void loadLRR() {
        Log.d("LRR", " " + App.getConfig(this).lrrConfiguration.hashCode());
        App.getConfig(this).lrrConfiguration.loadContent(this, () -> {
            preloadMainFeed();
            return null;
        });
    }

    private void showBG() {
        ((App) getApplication()).startOneSignal();

        // The background fades in over 1100 ms; session restore only starts when this animation
        // ends.
        ivBG
                .animate()
                .alpha(1.0f)
                .setDuration(1100)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        restoreSession();
                    }
                }).start();
    }

    private void preloadMainFeed() {
        App.config.startConfigurations(this);

        App.feed = new Feed("home", new LinkedList<>());
        App.feed.load(this, new BeansCallback() {
            @Override
            public void onSuccess() {
                loadIntersticial();
            }

            @Override
            public void onFailure() {
                // If the network load fails, the stored feed is used instead, and the chain
                // continues either way.
                StorageHelper.with(SplashActivity.this).getFeed();
                loadIntersticial();
            }
        });
    }

    private void loadIntersticial() {
        loadTimeConfigFeed = System.currentTimeMillis() - loadTimeConfigFeed;
        Log.d("NMSPLASH", "Load inter");

        // An interstitial is requested only when DFP is enabled and none is already held by App,
        // so a relaunch reuses a loaded ad.
        MobileAds.initialize(this);
        if (App.config.dfpConfiguration.getEnabled() && App.mInterstitialAd == null) {
            ((App) getApplication()).loadIntersticial();
        }


        startAnim();
    }

    private void startAnim() {
        // Blocks further interstitial loading and cancels any pending timer before the exit
        // animation starts.
        canLoadIntersticial = false;

        if (intersticialTimer != null) {
            intersticialTimer.cancel();
        }

        if (!longLaunch) {
            hideBG();
        } else {
            zoomIn();
        }
    }

    /**
     * hideBG is called from the start action, so the fade runs during the zoom. Example: the zoom
     * spans 0 to 1000 ms, and the fade starts after its 400 ms delay, ending at 1400 ms.
     */
    private void zoomIn() {
        ivBG
                .animate()
                .scaleX(1.5f)
                .scaleY(1.5f)
                .setDuration(1000)
                .setInterpolator(new AccelerateInterpolator())
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        hideBG();
                    }
                })
                .start();
    }

    private void hideBG() {
        ivBG
                .animate()
                .alpha(0.0f)
                .setDuration(1000)
                .setStartDelay(400)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        startMain();
                    }
                })
                .start();
    }

    private void startMain() {
        // Both subscriptions are registered before setup so an early emission is not missed. Any
        // value from either subject opens the main screen.
        disposables.add(BillingHelper.INSTANCE.getSubscribedSubject().subscribe(subscribed -> {
            launchMain();
        }));
        disposables.add(BillingHelper.INSTANCE.getErrorSubject().subscribe(exception -> {
            FirebaseCrashlytics.getInstance().log("Billing exception "+exception.getResponseCode()+" debug message "+exception.getDebugMessage());
            FirebaseCrashlytics.getInstance().recordException(new Throwable("Billing"));
            launchMain();
        }));
        BillingHelper.INSTANCE.setup(this);
        loadTimeTotal = System.currentTimeMillis() - loadTimeTotal;
    }

    private void launchMain() {
        // Passes the logo's current Y position, presumably so the next screen can place its own
        // logo to match.
        MainActivity.startMain(this, ivLogo.getY(), getIntent().getStringExtra(NID_KEY));
        finish();
        // Called after finish so the fade animations replace the default exit transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

}
