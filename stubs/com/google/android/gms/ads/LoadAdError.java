// Stand-in for Google Mobile Ads (not served here): the reason a load failed.
package com.google.android.gms.ads;

public final class LoadAdError {
    /** The only failure the stand-in reports: the request was fine but no ad was returned. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;
    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, ResponseInfo responseInfo) {
        this.code = code;
        this.message = message;
        this.responseInfo = responseInfo;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** Null when no ad server answered, which is always the case here. */
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }
}
