/*
 * Shows a sponsored article. init(), run from the base constructor, inflates the ad layout and
 * keeps its image, brand and title views. setArticle passes the image view to the article's
 * setMainImage and writes the sponsor brand and the title, and cancelRequest clears the Glide
 * request on the image view.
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
 * Sponsored card with an image, the brand and a title. init() runs once, from the base
 * constructor.
 */
public class ArticleNativeAdView extends ArticleFeedView {

    /**
     * Assigned in init() from the super constructor, so no field initializers may be added.
     */
    private ImageView iv;
    private TextView  tvFrom;
    private TextView  tvTitle;

    public ArticleNativeAdView(Context context) {
        super(context);
    }

    public ArticleNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ArticleNativeAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();

        View v = LayoutInflater.from(getContext()).inflate(R.layout.article_native_ad_feed_view, this, false);

        iv = v.findViewById(R.id.iv_item_feed_article_native_ad);
        tvFrom = v.findViewById(R.id.tv_item_feed_article_native_ad_from);
        tvTitle = v.findViewById(R.id.tv_item_feed_article_native_ad_title);

        addView(v);
    }

    @Override
    public void setArticle(Article article) {
        super.setArticle(article);
        this.article.setMainImage(getContext(),iv);
        // This card needs an article whose sponsoring is set; otherwise this line throws
        // NullPointerException.
        tvFrom.setText(article.sponsoring.brand);
        tvTitle.setText(article.title);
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
