/*
 * Wraps the platform CountDownTimer so one countdown of the given length calls onTimeout at its
 * end and sets a flag that isTimeout reports.
 */
package fr.torrolix.teads.webviewhelper;

import android.os.CountDownTimer;

public abstract class TimeoutCountdownTimer extends CountDownTimer {

    private boolean mIsTimeout = false;

     TimeoutCountdownTimer(int timeoutMs) {
        // The timeout is both the duration and the tick interval, so no intermediate ticks are
        // needed and onTick is left empty.
        super(timeoutMs, timeoutMs);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        mIsTimeout = true;
        onTimeout();
    }

    abstract protected void onTimeout();

    boolean isTimeout() {
        return mIsTimeout;
    }
}
