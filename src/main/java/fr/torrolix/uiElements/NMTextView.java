/*
 * Draws a Badge's colours behind a TextView's text. With the background flag, draw paints a
 * rectangle of the badge colour behind each laid-out line before the text, so wrapped text gets a
 * separate block per line; without it the badge colour becomes the whole view's background.
 */
package fr.torrolix.uiElements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fr.torrolix.beans.articles.Badge;
import fr.torrolix.helpers.Helper;

public class NMTextView extends TextView {

    private Badge badge;
    private boolean withBackground;

    public NMTextView(@NonNull Context context) {
        super(context);
    }

    public NMTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NMTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NMTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setBadge(Badge badge, boolean withBackground){
        this.withBackground = withBackground;
        this.badge = badge;

        // Both branches set the text colour; only the branch without the flag sets a view
        // background, because with it the colour is painted per line in draw.
        if(withBackground) {
            this.setTextColor(badge.textColor);
        }else{
            this.setTextColor(badge.textColor);
            this.setBackgroundColor(badge.color);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if(withBackground && badge != null) {
            int count = getLayout().getLineCount();
            Rect rect = new Rect();
            Paint paint = new Paint();
            paint.setColor(badge.color);

            for (int i = 0; i < count; i++) {
                rect.top = getLayout().getLineTop(i);
                rect.left = (int) getLayout().getLineLeft(i);
                // The block reaches 16 dp past the end of the line on the right only.
                rect.right = (int) ((int) getLayout().getLineRight(i) + Helper.getValueInPX(16, getContext()));

                if (Helper.isTablet(getContext())) {
                    // The bottom drops the extra line spacing on every line but the last and adds
                    // 2 dp on tablets or 3 dp otherwise: bottom 60 px, spacing 8 px and 3 dp at
                    // density 2 give 60 - 8 + 6 = 58 px.
                    rect.bottom = (int) (getLayout().getLineBottom(i) - (i + 1 == count ? 0 : getLayout().getSpacingAdd()) + Helper.getValueInPX(2, getContext()));
                } else {
                    rect.bottom = (int) (getLayout().getLineBottom(i) - (i + 1 == count ? 0 : getLayout().getSpacingAdd()) + Helper.getValueInPX(3, getContext()));
                }
                canvas.drawRect(rect, paint);
            }
        }

        // Called after the rectangles so the text draws over them.
        super.draw(canvas);
    }
}
