/*
 * A NestedScrollView whose touch scrolling can be switched off at runtime with enableScrolling; it
 * starts enabled.
 */
package fr.torrolix.uiElements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

public class NMScrollView extends NestedScrollView {

    private boolean enableScrolling = true;

    public NMScrollView(@NonNull Context context) {
        super(context);
    }

    public NMScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NMScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isEnableScrolling() {
        return enableScrolling;
    }

    public void enableScrolling(boolean enableScrolling) {
        this.enableScrolling = enableScrolling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled this returns false without asking the base class, so touches are never
        // taken from children to start a drag.
        if(isEnableScrolling()) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(isEnableScrolling()) {
            return super.onTouchEvent(ev);
        }

        // Returning false declines the gesture, so touches reaching this view itself do not scroll
        // it while disabled.
        return false;
    }
}
