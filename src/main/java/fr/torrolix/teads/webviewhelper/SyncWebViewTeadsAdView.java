/*
 * The calls run in order: the constructor turns on JavaScript and exposes the bridge as
 * TeadsHelper, injectJS starts the timer and runs the slot script, and the bridge's callback
 * records slotTop and hands the web view to the listener. Later, updateSlot and displayAd share
 * the stored ratio and slotTop, so their order does not matter. closeAd undoes both the ad view
 * and the slot height. The timer decides whether a late slot report is still used.
 */
package fr.torrolix.teads.webviewhelper;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import tv.teads.sdk.android.InReadAdView;

/**
 * Keeps a Teads in-read ad in step with a slot in the article's HTML. injectJS puts an empty slot
 * after the element named by tagId (an element id or CSS selector) and reports where it lies; the
 * listener then loads the ad. updateSlot gives the slot the ad's height (width / ratio) and
 * displayAd lays the ad view over it, scrolling with the page. A slot not found within
 * TIMEOUT_MS is given up.
 */
@SuppressWarnings("deprecation")
public class SyncWebViewTeadsAdView {
    private static final int TIMEOUT_MS = 4000;

    public interface Listener {
        void onHelperReady(ViewGroup rootView);
    }

    private final WebView webView;
    private final InReadAdView adView;
    private final Listener listener;
    private final String tagId;
    private TimeoutCountdownTimer timer;
    /**
     * 0 means the ad's ratio is unknown, and slotTop stays -1 until the page reports a slot.
     */
    private float ratio = 0;
    private int slotTop = -1;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public SyncWebViewTeadsAdView(WebView webView, InReadAdView adView, Listener listener, String tagId) {
        this.webView = webView;
        this.adView = adView;
        this.listener = listener;
        // The id is put inside single-quoted JavaScript strings, so quotes are escaped to keep the
        // script valid.
        this.tagId = tagId == null ? "" : tagId.replace("'", "\\'");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Bridge(), "TeadsHelper");
    }

    public void injectJS() {
        // A repeated call replaces the running timer, so only the newest injection can time out.
        if (timer != null) timer.cancel();
        timer = new TimeoutCountdownTimer(TIMEOUT_MS) {
            @Override
            protected void onTimeout() {
                Log.d("Teads", "no slot for " + tagId + " after " + TIMEOUT_MS + " ms");
            }
        };
        timer.start();
        // Tries an element id first, then a CSS selector, whose syntax errors are caught. An
        // existing teads-slot is reused, so injecting twice adds no second slot. The top is in CSS
        // pixels from the top of the document.
        webView.evaluateJavascript("(function(){var t=document.getElementById('" + tagId + "');"
                + "try{t=t||document.querySelector('" + tagId + "');}catch(e){}"
                + "if(!t)return;var s=document.getElementById('teads-slot');"
                + "if(!s){s=document.createElement('div');s.id='teads-slot';t.parentNode.insertBefore(s,t.nextSibling);}"
                + "TeadsHelper.onSlot(s.getBoundingClientRect().top+window.scrollY);})()", null);
    }

    public void updateSlot(float ratio) {
        this.ratio = ratio;
        if (ratio <= 0) return;
        // Converts to CSS pixels: with a 1080 px wide view, density 3 and ratio 1.5, that is 1080
        // / 3 / 1.5 = 240 px.
        float cssHeight = webView.getWidth() / webView.getResources().getDisplayMetrics().density / ratio;
        webView.evaluateJavascript("var s=document.getElementById('teads-slot');if(s)s.style.height='" + cssHeight + "px';", null);
        // An ad already on screen is resized to the new height.
        if (adView.getParent() != null) adView.setLayoutParams(slotParams());
    }

    public void displayAd() {
        // Needs a reported slot and adds the view only once.
        if (slotTop < 0 || adView.getParent() != null) return;
        webView.addView(adView, slotParams());
    }

    public void closeAd() {
        webView.removeView(adView);
        // Resetting the ratio keeps a later onConfigurationChanged from opening the slot again,
        // since updateSlot stops at 0.
        ratio = 0;
        webView.evaluateJavascript("var s=document.getElementById('teads-slot');if(s)s.style.height='0px';", null);
    }

    public void onConfigurationChanged() {
        // Posted so that the width is read on a later pass of the UI thread rather than during the
        // change.
        webView.post(new Runnable() {
            @Override
            public void run() {
                updateSlot(ratio);
            }
        });
    }

    private AbsoluteLayout.LayoutParams slotParams() {
        // Device pixels: 1080 / 1.5 = 720. WRAP_CONTENT is used until the ratio is known.
        int height = ratio > 0 ? (int) (webView.getWidth() / ratio) : ViewGroup.LayoutParams.WRAP_CONTENT;
        return new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 0, slotTop);
    }

    private class Bridge {
        @JavascriptInterface
        public void onSlot(final float cssTop) {
            // JavaScript interface calls arrive off the UI thread, so the view work is posted.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // A report that comes after the timeout is dropped, so the ad never appears.
                    if (timer.isTimeout()) return;
                    timer.cancel();
                    // CSS to device pixels, e.g. a slot top of 500 at density 3 becomes 1500.
                    slotTop = (int) (cssTop * webView.getResources().getDisplayMetrics().density);
                    listener.onHelperReady(webView);
                }
            });
        }
    }
}
