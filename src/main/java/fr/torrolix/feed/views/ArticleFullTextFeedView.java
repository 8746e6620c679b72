/*
 * Shows an article as text only: badge, title, excerpt and a place-and-date line. init(), run from
 * the base constructor, inflates the layout, caches six views, colours the date text with the
 * primary colour and tints the share icon black. setArticle writes the four texts, and
 * getImageView returns null because no image view is kept.
 */
package fr.torrolix.feed.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.torrolix.R;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.helpers.Helper;

public class ArticleFullTextFeedView extends ArticleFeedView {

    /**
     * Assigned in init() during the super constructor; an initializer here would run later and
     * reset these fields to null.
     */
    private TextView      tvBadge;
    private TextView      tvTitle;
    private TextView      tvExtrait;
    private TextView      tvDatePlace;
    private ImageView     ivLocation;
    private ImageView     ivShare;

    public ArticleFullTextFeedView(Context context) {
        super(context);
    }

    public ArticleFullTextFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleFullTextFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ArticleFullTextFeedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();

        View v = LayoutInflater.from(getContext()).inflate(R.layout.article_full_text_feed_view, this, false);

        tvBadge     = v.findViewById(R.id.tv_item_feed_fulltext_badge);
        tvTitle     = v.findViewById(R.id.tv_item_feed_fulltext_title);
        tvExtrait   = v.findViewById(R.id.tv_item_feed_fulltext_extrait);
        tvDatePlace = v.findViewById(R.id.tv_item_feed_bottom_date_loc);
        ivLocation  = v.findViewById(R.id.iv_item_feed_bottom_location);
        ivShare     = v.findViewById(R.id.iv_item_feed_bottom_share);

        tvDatePlace.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
        Helper.setColorFilter(ivShare, Color.BLACK);

        addView(v);
    }

    @Override
    public void setArticle(Article article) {
        super.setArticle(article);

        // The badge text is written as is, with no visibility change, so an empty text leaves the
        // view shown but blank.
        tvBadge.setText(this.article.badge.text);

        tvTitle.setText(this.article.title);
        tvExtrait.setText(this.article.excerpt);
        tvDatePlace.setText(this.article.placeDate());
    }

    @Override
    public View getShareButton() {
        return ivShare;
    }

    @Override
    public ImageView getImageView() {
        // No image view is kept, so cancelRequest has nothing to clear and the base no-op applies.
        return null;
    }
}
