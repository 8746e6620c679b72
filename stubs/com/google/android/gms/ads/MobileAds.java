// Stand-in for Google Mobile Ads (not served here): no ad is ever shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    /** Nothing to start: the stand-in ad views and interstitials answer "no fill" on their own. */
    public static void initialize(Context context) {
    }
}
