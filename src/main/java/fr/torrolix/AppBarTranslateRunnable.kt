/*
 * Slides the activity's vp view to the given y, then chains the city picker and menu button
 * animations once that slide has ended.
 */
package fr.torrolix

import android.view.animation.DecelerateInterpolator

class AppBarTranslateRunnable(private val activity: MainActivity, private val vpY: Float) : Runnable {
    override fun run() {
        // Motion starts after 100 ms and lasts 400 ms, slowing down towards the end.
        activity.vp.animate().y(vpY).setStartDelay(100).setDuration(400).setInterpolator(DecelerateInterpolator()).withEndAction(object : Runnable {
            override fun run() {
                activity.animateCityPicker(true, false)
                activity.animateMenuBtn()
            }
        }).start()
    }
}
