// Stand-in for MoPub native ads (not served here): places no ad, so this renderer draws nothing.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {}
}
