/*
 * Shows a slideshow article as an image and a title. init(), run from the base constructor,
 * inflates the layout and keeps its two views. setArticle hands the image view to the article's
 * setMainImage and writes the title, and cancelRequest clears any Glide request on that image
 * view.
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

/**
 * Slideshow card with an image and a title. init() runs once, from the base constructor.
 */
public class ArticleDiaporamaFeedView extends ArticleFeedView {

    /**
     * Assigned in init() during the super constructor, so these fields must stay without
     * initializers; an initializer would reset them to null afterwards.
     */
    private ImageView     iv;
    private TextView      tv;

    public ArticleDiaporamaFeedView(Context context) {
        super(context);
    }

    public ArticleDiaporamaFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleDiaporamaFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ArticleDiaporamaFeedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();

        View v = LayoutInflater.from(getContext()).inflate(R.layout.article_diaporama_feed_view, this, false);

        iv = v.findViewById(R.id.iv_item_feed_article_diapo);
        tv = v.findViewById(R.id.tv_item_feed_article_diapo);

        addView(v);
    }

    @Override
    public void setArticle(Article article) {
        super.setArticle(article);
        // The base setArticle stores the article first, so this.article and the parameter are the
        // same object here.
        this.article.setMainImage(getContext(),iv);
        tv.setText(article.title);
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
