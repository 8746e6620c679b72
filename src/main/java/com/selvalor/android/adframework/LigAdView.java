/*
 * A WebView that loads an ad for one placement ID and stays fixed in place. It is built from
 * layout XML, after which onFinishInflate installs a touch listener that swallows drag moves.
 * fillLigAdView then enables JavaScript, attaches a LigAdViewClient bound to the given activity,
 * and loads the formatted ad URL.
 */
package com.selvalor.android.adframework;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * Class used to display Selvalor remarketing ad.
 */
public class LigAdView extends WebView {
    private static final String TAG = "LigAdView";
    private static final String ADS_ENGINE_URL = "https://d.selvalor.com/?ids=%d&s=1";
    private String placementUrl = null;

    /**
     * Constructor used when inflating the view.
     * @param context Current context used by software.
     * @param attrs AttributeSet used to instantiate object.
     */
    public LigAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the view long-clickable and consumes move gestures.
     */
    private void init() {
        setLongClickable(true);
        // ACTION_MOVE events are consumed so the page never scrolls or pans; returning false for
        // all other events lets taps and presses reach the WebView as usual.
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true; // disable moving
                }
                return false;
            }});
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    /**
     * Method used to retrieve and display Selvalor advertising for a given placement id of the affiliate.
     * @param activity  Current activity.
     * @param placement ID of the LigAd placement.
     */
    public void fillLigAdView(final Activity activity, final int placement) {
        this.getSettings().setJavaScriptEnabled(true);
        this.setWebViewClient(new LigAdViewClient(activity));
        // The placement fills the %d slot, so placement 42 gives ids=42 in the query.
        placementUrl = String.format(ADS_ENGINE_URL, placement);
        Log.d(TAG, "loading following url: " + placementUrl);
        this.loadUrl(placementUrl);
    }

    @Override
    public String toString() {
        return TAG + "{" + "placementUrl='" + placementUrl + "', " +
                "ADS_ENGINE_URL='" + ADS_ENGINE_URL + "'" + "}";
    }
}
