/*
 * Acts on the search animation: as it starts, the search label fades in over 300 ms and closes
 * search on tap; when it ends, the search view gets focus and query listeners.
 */
package fr.torrolix

import android.view.View
import android.view.animation.Animation
import android.widget.TextView

import androidx.appcompat.widget.SearchView

class ShowSearchingListener(val activity: MainActivity) : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation) {

    }

    override fun onAnimationEnd(animation: Animation) {
        activity.sv.requestFocus()

        activity.searchEditText.setOnClickListener(SearchSubmitClickListener(this))
        activity.sv.setOnQueryTextListener(SearchQueryListener(this))

        // Set last, so the flag turns true only after the listeners are attached.
        activity.searching = true
    }

    override fun onAnimationStart(animation: Animation) {
        activity.tvSearch.animate()
            .alpha(1f)
            .setDuration(300)
            .start()
        activity.tvSearch.setOnClickListener (SearchCloseClickListener(this))
    }
}
