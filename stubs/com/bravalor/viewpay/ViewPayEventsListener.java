// Stand-in for the ViewPay SDK (not served here): the events ViewPay sends to the activity that
// started it.
package com.bravalor.viewpay;

public interface ViewPayEventsListener {
    void checkVideoSuccesVP();

    void checkVideoErrorVP();

    void closeAdsVP();

    void errorVP();

    void completeAdsVP();
}
