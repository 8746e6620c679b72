/*
 * Shows the FAQ screens from a navigation graph under a toolbar whose left icon switches between a
 * back arrow and a close button. On each destination change, the listener checks whether the
 * current destination is faqDetail and fades the matching icon in. The back arrow pops the
 * navigation stack to return to the list without leaving the activity. The close button ends the
 * activity through onBackPressed, which plays the exit animation that mirrors the one start() uses
 * on launch.
 */
package fr.torrolix.faq

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.transition.Fade
import androidx.transition.TransitionManager
import fr.torrolix.R
import fr.torrolix.helpers.Helper
import fr.torrolix.helpers.bindView

class FaqActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The listener reads navController.currentDestination instead of its own arguments, so the
        // icons follow whichever screen is now on top.
        navController.addOnDestinationChangedListener { _, _, _ ->
            handleActions(navController.currentDestination?.id == R.id.faqDetail)
        }
        // Tints the back arrow with the accent colour.
        Helper.setColorFilter(ivBack, ContextCompat.getColor(this, R.color.colorAccent))
        ivBack.setOnClickListener {
            // Goes back from the detail screen to the list inside this same activity.
            navController.popBackStack()
        }
        // Routes the close button through onBackPressed so it gets the same exit animation as the
        // system back key.
        ivClose.setOnClickListener { onBackPressed() }
    }

    /**
     * Resolved lazily so the lookup runs after setContentView has inflated the nav host fragment;
     * the cast throws if that fragment is missing.
     */
    val navController: NavController by lazy {
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
    }
    val clToolbar by bindView<ConstraintLayout>(R.id.clToolbar)
    val ivBack by bindView<ImageView>(R.id.ivBack)
    val ivClose by bindView<ImageView>(fr.torrolix.varmatin.R.id.ivClose)

    /**
     * Exactly one icon is visible at a time: true shows the back arrow and hides close, false does
     * the reverse. INVISIBLE keeps the hidden icon's space, and the delayed transition fades both
     * changes over 200 ms.
     */
    fun handleActions(showBack: Boolean) {
        val fade = Fade()
        fade.duration = 200
        TransitionManager.beginDelayedTransition(clToolbar, fade)
        ivBack.visibility = if (!showBack) View.INVISIBLE else View.VISIBLE
        ivClose.visibility = if (!showBack) View.VISIBLE else View.INVISIBLE
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the reverse of the animation pair used in start().
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out)
    }

    companion object {
        fun start(c: Activity) {
            c.startActivity(Intent(c, FaqActivity::class.java))
            c.overridePendingTransition(R.anim.bottom_in, R.anim.top_out)
        }
    }
}
