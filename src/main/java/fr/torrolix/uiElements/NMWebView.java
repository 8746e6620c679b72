/*
 * Adds no behaviour to ArticleWebView; its three constructors pass context, attributes and default
 * style attribute straight to the base class.
 */
package fr.torrolix.uiElements;

import android.content.Context;
import android.util.AttributeSet;

public class NMWebView extends ArticleWebView {

    public NMWebView(Context context) {
        super(context);
    }

    public NMWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NMWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
