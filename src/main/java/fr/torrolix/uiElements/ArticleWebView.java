/*
 * A WebView built on ObservableWebView that passes each scroll change to one optional listener and
 * reports how far its content can scroll vertically.
 */
package fr.torrolix.uiElements;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import fr.torrolix.teads.webviewhelper.baseView.ObservableWebView;

public class ArticleWebView extends ObservableWebView {

    public interface OnScrollChangeListener {
        public void onScrollChange(WebView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    private OnScrollChangeListener onScrollChangeListener;

    public ArticleWebView(Context context) {
        super(context);
    }

    public ArticleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Total content height minus the visible height: a range of 3000 px in a 1000 px tall view
     * gives 2000, and the result is negative when the content is shorter than the view.
     */
    public int maxScrollY() {
        return computeVerticalScrollRange() - getHeight();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass handles the change first, then the listener gets the new and old offsets
        // with this view as the source; nothing is sent while no listener is set.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangeListener != null) {
            onScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
        }
    }

    /**
     * Replaces any previous listener, and passing null stops forwarding.
     */
    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        this.onScrollChangeListener = onScrollChangeListener;
    }

    public OnScrollChangeListener getOnScrollChangeListener() {
        return onScrollChangeListener;
    }
}
