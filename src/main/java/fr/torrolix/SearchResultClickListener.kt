/*
 * Opens the tapped search result in the article detail screen, passing the literal "default" both
 * as the string argument and as the only entry of the slug list.
 */
package fr.torrolix

import android.view.View
import fr.torrolix.articleDetail.ArticleDetailActivity
import fr.torrolix.beans.articles.Article

class SearchResultClickListener(private val adapter: MainActivity.SearchAdapter, private val article: Article) : View.OnClickListener {
    override fun onClick(v: View) {
        val slugList = ArrayList<String>()
        slugList.add("default")
        ArticleDetailActivity.startArticleArticity(adapter.activity, article, "default", slugList)
    }

}
