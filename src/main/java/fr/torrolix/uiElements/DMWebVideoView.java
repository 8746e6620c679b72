/*
 * Every constructor runs init, so the JavaScript settings and bridge are in place before any page
 * loads. Callers set the video id and listener, then call load, which builds the whole page
 * locally. The page's script turns each message from the player into an event name for the bridge.
 * pause goes the other way, posting a message into the iframe. The id must be set before load,
 * since it is formatted into the embed URL at that moment.
 */
package fr.torrolix.uiElements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Plays a Dailymotion video in a web view: the embed player in an iframe, driven through its
 * postMessage API. Player events ("play", "pause", ...) come back through a JavaScript bridge to
 * the listener, on the UI thread.
 */
public class DMWebVideoView extends WebView {

    public interface Listener {
        void onEvent(String event);
    }

    private static final String EMBED_URL = "https://www.dailymotion.com/embed/video/%s?api=postMessage&autoplay=1";
    private String videoId;
    private Listener listener;

    public DMWebVideoView(Context context) {
        super(context);
        init();
    }

    public DMWebVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DMWebVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // Lets the autoplay=1 embed start playing without the user tapping it first.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setWebChromeClient(new WebChromeClient());
        addJavascriptInterface(new Bridge(), "DMBridge");
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setEventListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        // The regex takes the value after "event=" at the start or after an "&". For example,
        // "method=x&event=play&time=3" yields "play", and messages without it are ignored.
        String html = "<html><body style=\"margin:0;background:#000\">"
                + "<iframe id=\"player\" src=\"" + String.format(EMBED_URL, videoId) + "\" width=\"100%\" height=\"100%\""
                + " frameborder=\"0\" allow=\"autoplay; fullscreen\"></iframe><script>"
                + "window.addEventListener('message', function(e) {"
                + " var m = /(?:^|&)event=([^&]*)/.exec(String(e.data)); if (m) DMBridge.onEvent(m[1]); });"
                + "</script></body></html>";
        loadDataWithBaseURL("https://www.dailymotion.com", html, "text/html", "UTF-8", null);
    }

    public void pause() {
        // Does nothing if the page has no player yet. The '*' target sends the message whatever
        // origin the iframe has.
        evaluateJavascript("var p = document.getElementById('player');"
                + " if (p) p.contentWindow.postMessage('pause', '*');", null);
    }

    private class Bridge {
        @JavascriptInterface
        public void onEvent(final String event) {
            // Bridge calls come from a background thread and are posted to the UI thread. The
            // listener is read when the post runs, so it may be null or changed by then.
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onEvent(event);
                }
            });
        }
    }
}
