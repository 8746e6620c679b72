/*
 * Adds fadeOut: fades main_container to transparent over 200 ms, then runs the callback; without
 * that view it runs immediately.
 */
package fr.torrolix.elements;

import android.view.View;

import fr.torrolix.R;

public class NMFadeActivity  extends NMActivity{
    public void fadeOut(Runnable r){
        View v = findViewById(R.id.main_container);
        if (v != null) {
            v.animate().alpha(0f).setDuration(200).withEndAction(r).start();
        } else {
            r.run();
        }
    }
}
