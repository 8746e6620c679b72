// Stand-in for the Teads SDK (not served here): an in-read ad view that stays empty; every load
// reports "no fill" to its TeadsListener.
package tv.teads.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class InReadAdView extends FrameLayout {
    private int pid;
    private TeadsListener listener;

    public InReadAdView(Context context) {
        super(context);
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    /** The placement id set by setPid, "0" when none was set. */
    public String getPlacementId() {
        return String.valueOf(pid);
    }

    public void setListener(TeadsListener listener) {
        this.listener = listener;
    }

    /** The failure is posted, so it reaches the listener after the caller's own setup is done. */
    public void load(AdSettings settings) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(new AdFailedReason(AdFailedReason.NO_FILL, "No ad for placement " + pid));
                }
            }
        });
    }

    /** Drops the listener, so a pending answer reaches nobody. */
    public void clean() {
        listener = null;
    }
}
