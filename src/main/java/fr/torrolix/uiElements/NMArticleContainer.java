/*
 * A FrameLayout whose four constructors pass straight to the base class; its two overrides keep
 * the base behaviour for clicks and touch interception.
 */
package fr.torrolix.uiElements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class NMArticleContainer extends FrameLayout {

    private View.OnClickListener mOnClickListener;

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // The listener is registered with the base view first, so clicks work as usual, and a
        // reference is also kept in this field.
        mOnClickListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning the base result leaves children to receive touches exactly as in a plain
        // FrameLayout.
        return super.onInterceptTouchEvent(ev);
    }

    public NMArticleContainer(@NonNull Context context) {
        super(context);
    }

    public NMArticleContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NMArticleContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NMArticleContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
