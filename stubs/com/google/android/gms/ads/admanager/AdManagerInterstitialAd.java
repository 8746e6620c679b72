// Stand-in for Google Mobile Ads (not served here): interstitial loads always answer "no fill",
// so no interstitial is ever made or shown.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.LoadAdError;

public abstract class AdManagerInterstitialAd {
    public abstract void show(Activity activity);

    /** Answers on the main thread after the call returns, as a real load does. */
    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            final AdManagerInterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.", null));
            }
        });
    }
}
