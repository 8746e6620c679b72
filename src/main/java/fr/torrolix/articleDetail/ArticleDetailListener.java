/*
 * Lets a page be told to re-render after the app font changes.
 */
package fr.torrolix.articleDetail;

public interface ArticleDetailListener {
    public void onFontChanged();
}
