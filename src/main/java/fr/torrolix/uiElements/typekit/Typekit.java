package fr.torrolix.uiElements.typekit;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's fonts, read once from assets and cached by file name.
 */
public class Typekit {
    public static final String NORMAL = "Raleway-Light.ttf";
    public static final String BOLD = "Raleway-Bold.ttf";

    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();

    public static synchronized Typeface createFromAsset(Context c, String path) {
        Typeface typeface = TYPEFACES.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(c.getAssets(), path);
            TYPEFACES.put(path, typeface);
        }
        return typeface;
    }

    /**
     * Gives a text view the app font, bold when its style (textStyle) is bold.
     */
    static void apply(View view) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            boolean bold = tv.getTypeface() != null && tv.getTypeface().isBold();
            tv.setTypeface(createFromAsset(tv.getContext(), bold ? BOLD : NORMAL));
        }
    }
}
