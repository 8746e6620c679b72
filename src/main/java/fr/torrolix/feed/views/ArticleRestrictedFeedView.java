/*
 * Shows an article as its main image and title in the restricted layout. init(), run from the base
 * constructor, inflates that layout and caches both views. setArticle passes the image view to the
 * article's setMainImage and sets the title, and cancelRequest clears the Glide request held by
 * the image view.
 */
package fr.torrolix.feed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import fr.torrolix.R;
import fr.torrolix.beans.articles.Article;

public class ArticleRestrictedFeedView extends ArticleFeedView {

    /**
     * Set in init() during the super constructor, so these fields must stay without initializers.
     */
    private ImageView     iv;
    private TextView      tv;

    public ArticleRestrictedFeedView(Context context) {
        super(context);
    }

    public ArticleRestrictedFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleRestrictedFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ArticleRestrictedFeedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();

        View v = LayoutInflater.from(getContext()).inflate(R.layout.article_restricted_feed_view, this, false);

        iv = v.findViewById(R.id.iv_item_feed_article);
        tv = v.findViewById(R.id.tv_item_feed_restricted);

        addView(v);
    }

    @Override
    public void setArticle(Article article) {
        super.setArticle(article);
        this.article.setMainImage(getContext(),iv);
        // Only the title is shown; the date, badge and excerpt are not read.
        tv.setText(this.article.title);
    }

    @Override
    public void cancelRequest() {
        super.cancelRequest();

        // Clears this card's image request only; other loads go on.
        Glide.with(iv).clear(iv);
    }

    @Override
    public ImageView getImageView() {
        return iv;
    }
}
