// Stand-in for the ViewPay SDK (not served here): no rewarded video is ever available, so the
// check answers checkVideoErrorVP and presenting an ad answers errorVP.
package com.bravalor.viewpay;

import android.app.Activity;

public final class ViewPay {
    private static ViewPayEventsListener listener;

    private ViewPay() {}

    /** The activity given here receives the events when it is a ViewPayEventsListener. */
    public static void init(Activity activity, String id) {
        listener = activity instanceof ViewPayEventsListener ? (ViewPayEventsListener) activity : null;
    }

    public static void checkVideo() {
        if (listener != null) {
            listener.checkVideoErrorVP();
        }
    }

    public static void presentAd() {
        if (listener != null) {
            listener.errorVP();
        }
    }
}
