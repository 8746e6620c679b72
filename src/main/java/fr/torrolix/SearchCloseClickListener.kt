/*
 * Closes the search UI of the activity held by the given ShowSearchingListener.
 */
package fr.torrolix

import android.view.View

class SearchCloseClickListener(private val listener: ShowSearchingListener) : View.OnClickListener {
    override fun onClick(v: View) {
        listener.activity.hideSearching()
    }

}
