/*
 * A HorizontalScrollView that reports each scroll offset change to one optional listener, after
 * the base class has handled it.
 */
package fr.torrolix.uiElements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class NMHorizontalScrollView extends HorizontalScrollView {

    public interface ScrollViewListener {

        /**
         * Receives the new horizontal and vertical offsets followed by the previous ones, as
         * passed to onScrollChanged.
         */
        void onScroll(int l, int t, int oldl, int oldt);

    }

    /**
     * Only one listener is kept: setting another replaces it and setting null stops the callbacks.
     */
    ScrollViewListener mScrollViewListener;

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        mScrollViewListener = scrollViewListener;
    }

    public NMHorizontalScrollView(@NonNull Context context) {
        super(context);
    }

    public NMHorizontalScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NMHorizontalScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NMHorizontalScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Guarded because no listener is required; super runs first so the base class has
        // processed the change before the callback.
        if (mScrollViewListener != null) {
            mScrollViewListener.onScroll(l, t, oldl, oldt);
        }
    }
}
