/*
 * Abstract base for feed cards. Every constructor calls init() once; subclasses override init(),
 * call super.init(), then inflate their own layout. setArticle stores the article, which subclass
 * overrides then display.
 */
package fr.torrolix.feed.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fr.torrolix.beans.articles.Article;

public abstract class ArticleFeedView extends FrameLayout implements IArticleFeedView{

    protected Article article;

    public ArticleFeedView(Context context) {
        super(context);

        // init() runs before any subclass constructor body or field initializer, so overrides must
        // not rely on subclass state set elsewhere.
        init();
    }

    public ArticleFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ArticleFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public ArticleFeedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    protected void init() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.WHITE);
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    /**
     * Does nothing by default; cards that load an image override it to clear that request.
     */
    public void cancelRequest() {}

    public View getShareButton() {
        return null;
    }
}
