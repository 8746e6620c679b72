/*
 * Runs on any thread and hands the app bar animation to the activity's UI thread.
 */
package fr.torrolix

class AppBarAnimationStarter(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.runOnUiThread({ activity.animateAppBarLayout() })
    }
}
