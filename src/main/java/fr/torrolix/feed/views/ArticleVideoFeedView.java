/*
 * Binds a video article to its card. init(), run from the base constructor, inflates the video
 * layout, caches six views, colours the date text with the primary colour and tints the share icon
 * black. setArticle sends the image view to setMainImage, shows or hides the badge, and fills the
 * title and place-and-date line; cancelRequest clears the Glide request on the image view. Unlike
 * the default card, it shows no play marker or LRR icon. getShareButton is not overridden, so the
 * base returns null even though a share view is cached.
 */
package fr.torrolix.feed.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import fr.torrolix.R;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.NMTextView;

/**
 * Video card with an image, optional badge, title, place and date, and share. init() runs once,
 * from the base constructor.
 */
public class ArticleVideoFeedView extends ArticleFeedView {

    /**
     * All six fields are assigned in init() from the super constructor; field initializers would
     * run afterwards and reset them to null.
     */
    private ImageView     iv;
    private NMTextView    tvBadge;
    private TextView      tvTitle;
    private TextView      tvDatePlace;
    private ImageView     ivLocation;
    private ImageView     ivShare;

    public ArticleVideoFeedView(Context context) {
        super(context);
    }

    public ArticleVideoFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleVideoFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ArticleVideoFeedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();

        View v =  LayoutInflater.from(getContext()).inflate(R.layout.article_video_feed_view, this, false);

        iv          = v.findViewById(R.id.iv_item_feed_article);
        tvBadge     = v.findViewById(R.id.tv_item_feed_article_badge);
        tvTitle     = v.findViewById(R.id.tv_item_feed_article_title);
        tvDatePlace = v.findViewById(R.id.tv_item_feed_bottom_date_loc);
        ivLocation  = v.findViewById(R.id.iv_item_feed_bottom_location);
        ivShare     = v.findViewById(R.id.iv_item_feed_bottom_share);

        tvDatePlace.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
        // Set once in init(), since setArticle never changes these styles.
        Helper.setColorFilter(ivShare, Color.BLACK);

        addView(v);
    }

    @Override
    public void setArticle(Article article) {
        super.setArticle(article);
        this.article.setMainImage(getContext(),iv);
        // An empty badge text sets the badge to GONE. Otherwise the badge is set VISIBLE again,
        // since a reused card may still be hidden, and is styled through setBadge with false
        // before its text is set.
        if(this.article.badge.text.isEmpty()) {
            tvBadge.setVisibility(View.GONE);
        } else {
            tvBadge.setVisibility(View.VISIBLE);
            tvBadge.setBadge(this.article.badge,false);
            tvBadge.setText(this.article.badge.text);
        }
        tvTitle.setText(this.article.title);
        tvDatePlace.setText(this.article.placeDate());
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
