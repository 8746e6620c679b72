/*
 * Listens to the city picker animation. It shows flCity 100 ms after the animation starts. When
 * the animation ends, it hides flCity only if built with invisible, and always clears the
 * activity's cityPickerAnimating flag.
 */
package fr.torrolix

import android.os.Handler
import android.view.View
import android.view.animation.Animation

class CityPickerAnimationListener(private val activity: MainActivity, private val invisible: Boolean) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
        Handler().postDelayed({ activity.runOnUiThread { activity.flCity.visibility = View.VISIBLE } }, 100)
    }

    override fun onAnimationEnd(animation: Animation) {
        if (invisible) activity.flCity.visibility = View.INVISIBLE
        activity.cityPickerAnimating = false
    }

    override fun onAnimationRepeat(animation: Animation) {

    }
}
