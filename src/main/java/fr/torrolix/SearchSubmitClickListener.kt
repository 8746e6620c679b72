/*
 * Searches articles with the search view's current query text, then hides the search UI, reading
 * the query before hiding.
 */
package fr.torrolix

import android.view.View

class SearchSubmitClickListener(private val listener: ShowSearchingListener) : View.OnClickListener {
    override fun onClick(v: View) {
        listener.activity.searchArticles(listener.activity.sv.query.toString())
        listener.activity.hideSearching()
    }

}
