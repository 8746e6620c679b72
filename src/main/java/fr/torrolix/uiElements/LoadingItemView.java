/*
 * Overlays a loading indicator on the content child of a FrameLayout and switches between the two.
 * The indicator layout is read from XML at construction but inflated only on the first attach to a
 * window, so showLoading and hideLoading do nothing before then. The content child is the first
 * child present at that attach, or the last non-indicator view passed to addView(View) afterwards.
 */
package fr.torrolix.uiElements;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.wang.avi.AVLoadingIndicatorView;

import fr.torrolix.R;

public class LoadingItemView extends FrameLayout {

    /**
     * Layout resource inflated as the indicator in init; its root must be an
     * AVLoadingIndicatorView or the cast there throws.
     */
    private int loadingIndicatorRef;
    private AVLoadingIndicatorView loading;
    private View subView;

    public LoadingItemView(Context context) {
        super(context);
        getAttributes(context, null);
    }

    public LoadingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttributes(context, attrs);
    }

    public LoadingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAttributes(context, attrs);
    }

    public LoadingItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        getAttributes(context, attrs);
    }

    /**
     * Reads the indicator layout reference from XML, falling back to the accent indicator layout,
     * which a view made in code gets.
     */
    private void getAttributes(Context context, AttributeSet attrs){
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingItemView, 0, 0);
        try {
            loadingIndicatorRef = typedArray.getResourceId(R.styleable.LoadingItemView_indicatorLayout, R.layout.loading_item_view_indicator_accent);
        } finally{
            // Recycling in finally returns the TypedArray even if the lookup throws.
            typedArray.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(loading == null)
            init();
    }

    /**
     * Runs on the first attach only, so a view detached and reattached keeps its one indicator.
     */
    private void init(){
        // Inflated without attaching so it can go through the addView override below, which leaves
        // subView alone for an indicator.
        loading = (AVLoadingIndicatorView) LayoutInflater.from(getContext()).inflate(loadingIndicatorRef, this, false);
        loading.setVisibility(View.VISIBLE);
        // Read before the indicator is added, so child 0 is the content declared in XML rather
        // than the indicator; it is null when there are no children, and then hideLoading does
        // nothing.
        subView = getChildAt(0);
        addView(loading);
    }

    public void showLoading(boolean animated) {
        if(loading != null){
            loading.setVisibility(View.VISIBLE);
        }
        if(subView != null && loading != null){
            if(animated){
                // Fades the content out over 300 ms and only then makes it INVISIBLE, which keeps
                // its space in the layout.
                subView.animate().alpha(0).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        subView.setVisibility(View.INVISIBLE);
                        loading.setVisibility(View.VISIBLE);
                    }
                }).start();
            }else{
                subView.setVisibility(View.INVISIBLE);
                loading.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // Only this one-argument overload is overridden; indicators are skipped so adding one
        // never replaces the content reference.
        if(!(child instanceof AVLoadingIndicatorView)){
            subView = child;
        }
    }

    public void hideLoading(boolean animated) {
        Log.d("HideLoading", "sub : " + subView + " loading " + loading);
        if(subView != null && loading != null){
            if(animated) {
                // Alpha goes to 0 before the view is shown so the fade-in starts from transparent
                // rather than from full opacity.
                subView.setAlpha(0);
                subView.setVisibility(View.VISIBLE);
                subView.animate().alpha(1).setDuration(300).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        // The indicator goes GONE as the fade starts, so the content fades in over
                        // an empty space.
                        loading.setVisibility(View.GONE);
                    }
                }).start();
            }else{
                loading.setVisibility(View.GONE);
                subView.setAlpha(1);
                subView.setVisibility(View.VISIBLE);
            }
        }

    }


}
