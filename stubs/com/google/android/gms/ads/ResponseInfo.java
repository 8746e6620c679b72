// Stand-in for Google Mobile Ads (not served here): details of an ad server answer. No server
// answers here, so no instance is ever made.
package com.google.android.gms.ads;

public final class ResponseInfo {
    private ResponseInfo() {}
}
