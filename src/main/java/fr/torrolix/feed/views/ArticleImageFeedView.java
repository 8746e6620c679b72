/*
 * Builds an image card whose whole view tree comes from the inflated layout. init() adds that
 * layout under the white, match-parent base. setArticle only stores the article, and getImageView
 * returns null since no child view is kept.
 */
package fr.torrolix.feed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import fr.torrolix.R;
import fr.torrolix.beans.articles.Article;

/**
 * Image-only card. The layout is inflated but no field is bound, so setArticle shows nothing
 * article-specific. init() runs once, from the base constructor.
 */
public class ArticleImageFeedView extends ArticleFeedView {

    public ArticleImageFeedView(Context context) {
        super(context);
    }

    public ArticleImageFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleImageFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ArticleImageFeedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();

        // Inflating with this view as parent but without attaching gives the layout's root
        // FrameLayout layout params built from its XML attributes; addView then attaches it.
        View v =  LayoutInflater.from(getContext()).inflate(R.layout.article_image_feed_view, this, false);

        addView(v);
    }

    @Override
    public void setArticle(Article article) {
        super.setArticle(article);
    }

    @Override
    public ImageView getImageView() {
        return null;
    }
}
