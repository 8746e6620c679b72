/*
 * Runs the activity's article search on submit and returns true to mark it handled. Text changes
 * return false, leaving them to the SearchView's default handling.
 */
package fr.torrolix

import androidx.appcompat.widget.SearchView

class SearchQueryListener(private val listener: ShowSearchingListener) : SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String): Boolean {
        listener.activity.searchArticles(query)
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        return false
    }
}
