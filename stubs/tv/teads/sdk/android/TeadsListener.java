// Stand-in for the Teads SDK (not served here): the events of an in-read ad view; the stand-in
// only ever calls onAdFailedToLoad.
package tv.teads.sdk.android;

public interface TeadsListener {
    void onAdLoaded(float expectedRatio);

    void onRatioUpdated(float expectedRatio);

    void onAdFailedToLoad(AdFailedReason adFailedReason);

    void closeAd();
}
