/*
 * Shows one SubscriberEdition as a ring progress bar with a text label, both inflated from a
 * layout in init and filled by setSubscriberEdition.
 */
package fr.torrolix.uiElements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fr.torrolix.R;
import fr.torrolix.beans.subscribers.SubscriberEdition;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

public class NMSubscriberProgress extends FrameLayout {

    private RingProgressBar progress;
    private TextView tv;

    public NMSubscriberProgress(@NonNull Context context) {
        super(context);
        init();
    }

    public NMSubscriberProgress(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NMSubscriberProgress(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public NMSubscriberProgress(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        View v = LayoutInflater.from(getContext()).inflate(R.layout.nm_subscriber_progress, this, false);
        progress = v.findViewById(R.id.nm_subscriber_progress);
        tv = v.findViewById(R.id.tv_nm_subcriber_progress);
        addView(v);
    }

    public void setSubscriberEdition(SubscriberEdition subscriberEdition, boolean isplaying){
        // Only a progress of exactly 100 gets colorAccent; any other value, such as 99, gets
        // accent_2.
        progress.setRingProgressColor(getResources().getColor(
                subscriberEdition.getProgress() == 100 ? R.color.colorAccent : R.color.accent_2));
        // A negative progress leaves the ring at whatever an earlier call set, while colour, label
        // and alpha are still updated.
        if(subscriberEdition.getProgress() >= 0) {
            progress.setProgress((int) subscriberEdition.getProgress());
        }
        tv.setText(subscriberEdition.label);

        // An edition that is not playing is drawn at 45% opacity across the whole view, ring and
        // label alike.
        setAlpha(isplaying ? 1 : 0.45f);
    }
}
