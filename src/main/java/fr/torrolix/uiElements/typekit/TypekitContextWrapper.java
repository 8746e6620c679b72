/*
 * Wraps a context so that layouts inflated through it give their text views the Typekit font. For
 * the layout inflater service, getSystemService hands out one TypekitLayoutInflater built on the
 * base context's inflater; every other service comes from the base context. The font is set on two
 * paths: a Factory2 installed later is wrapped in FontFactory, which applies the font to whatever
 * that factory returns, and views no factory creates are built here from the platform packages and
 * then given the font. cloneInContext returns the same subclass, so inflaters cloned for other
 * contexts keep applying the font.
 */
package fr.torrolix.uiElements.typekit;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A context whose layout inflater gives every text view it creates the Typekit font. The view
 * factory another library sets (AppCompat's) still creates the views; the font is set after it.
 */
public class TypekitContextWrapper extends ContextWrapper {
    /**
     * Created on the first request and then reused, so every later lookup through this context
     * gets the same inflater and keeps the factory installed on it.
     */
    private LayoutInflater inflater;

    private TypekitContextWrapper(Context base) {
        super(base);
    }

    public static Context wrap(Context base) {
        return new TypekitContextWrapper(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                // Built from the base context's inflater, because asking this wrapper would
                // re-enter this method while the field is still null. Passing this wrapper as the
                // context makes inflated views see it.
                inflater = new TypekitLayoutInflater(LayoutInflater.from(getBaseContext()), this);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }

    private static class TypekitLayoutInflater extends LayoutInflater {
        // The packages the platform's own inflater tries for a view name without a package.
        private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};

        TypekitLayoutInflater(LayoutInflater original, Context newContext) {
            super(original, newContext);
        }

        @Override
        public LayoutInflater cloneInContext(Context newContext) {
            // Cloning keeps the subclass; a plain clone would stop setting the font on views
            // inflated for the new context.
            return new TypekitLayoutInflater(this, newContext);
        }

        @Override
        public void setFactory2(Factory2 factory) {
            // Whatever factory is installed is wrapped, so views it creates still get the font
            // after it returns them.
            super.setFactory2(new FontFactory(factory));
        }

        @Override
        protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
            // Packages are tried in order and the first class found wins. For example, "TextView"
            // resolves to android.widget.TextView on the first try.
            for (String prefix : PREFIXES) {
                try {
                    View view = createView(name, prefix, attrs);
                    if (view != null) {
                        Typekit.apply(view);
                        return view;
                    }
                } catch (ClassNotFoundException e) {
                    // try the next package
                }
            }
            // Reached only when none of the listed packages holds the class.
            return super.onCreateView(name, attrs);
        }
    }

    private static class FontFactory implements LayoutInflater.Factory2 {
        private final LayoutInflater.Factory2 factory;

        FontFactory(LayoutInflater.Factory2 factory) {
            this.factory = factory;
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            // The wrapped factory may return null for names it does not handle. Typekit.apply
            // ignores anything that is not a TextView, null included, and the null return lets the
            // inflater go on to its own creation path.
            View view = factory.onCreateView(parent, name, context, attrs);
            Typekit.apply(view);
            return view;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            // Forwarded with no parent, so both Factory entry points share the same font step.
            return onCreateView(null, name, context, attrs);
        }
    }
}
