// Stand-in for the Teads SDK (not served here): why an in-read ad did not load.
package tv.teads.sdk.android;

public final class AdFailedReason {
    public static final int NO_FILL = 1;

    private final int code;
    private final String message;

    public AdFailedReason(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
