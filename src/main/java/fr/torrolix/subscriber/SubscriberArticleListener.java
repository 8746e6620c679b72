/*
 * Callbacks a subscriber article screen sends its host: article read, scroll position with header
 * base height, edition and article selection.
 */
package fr.torrolix.subscriber;

import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.subscribers.SubscriberEdition;

public interface SubscriberArticleListener {

    void setEdition(SubscriberEdition edition);
    void onArticleRead(Article article);
    void onScrollChange(int newY, int baseHeight);
    void onArticleSelected(int articleIndex);
}
