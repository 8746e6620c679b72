// Stand-in for RingProgressBar (not served here): a ring filled clockwise from the top in
// proportion to progress out of 100. XML: app:ringColor and app:ringProgressColor (colors),
// app:ringWidth (dimension); the attrs must be declared in the app's resources, they are looked
// up by name.
package io.netopen.hotbitmapgg.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RingProgressBar extends View {
    private static final int MAX = 100;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RingProgressBar(Context context) {
        this(context, null);
    }

    public RingProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint.setColor(color(attrs, "ringColor", Color.LTGRAY));
        progressPaint.setColor(color(attrs, "ringProgressColor", Color.DKGRAY));
        float width = 4 * getResources().getDisplayMetrics().density;
        TypedArray a = attr(attrs, "ringWidth");
        if (a != null) {
            width = a.getDimension(0, width);
            a.recycle();
        }
        for (Paint p : new Paint[]{ringPaint, progressPaint}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(width);
        }
    }

    /** The value of app:name in the layout, null when the app declares no such attr. */
    private TypedArray attr(AttributeSet attrs, String name) {
        Context c = getContext();
        int id = c.getResources().getIdentifier(name, "attr", c.getPackageName());
        return attrs == null || id == 0 ? null : c.obtainStyledAttributes(attrs, new int[]{id});
    }

    private int color(AttributeSet attrs, String name, int defaultColor) {
        TypedArray a = attr(attrs, name);
        if (a == null) {
            return defaultColor;
        }
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }

    public void setRingProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /** Values above 100 fill the ring. */
    public void setProgress(int progress) {
        this.progress = Math.min(progress, MAX);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = ringPaint.getStrokeWidth() / 2;
        oval.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, progressPaint);
    }
}
