/*
 * Binds an Article to a feed card. The base constructor runs init(), which inflates the layout,
 * caches its child views and styles the date text and share icon. setArticle then fills those
 * views and turns the badge, play marker and LRR icon on or off. cancelRequest clears the Glide
 * request on the image view, and getImageView and getShareButton return the cached views.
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
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.NMTextView;

/**
 * Feed card with image, optional badge, title, place and date, share button, a play marker for
 * video and an LRR icon. The base constructor calls init(), which inflates the layout once.
 */
public class ArticleDefaultFeedView extends ArticleFeedView {

    /**
     * These fields must stay without initializers. init() assigns them from inside the super
     * constructor, and a Java field initializer would run afterwards and reset them to null.
     */
    private ImageView     iv;
    private ImageView     ivLocation;
    private ImageView     ivShare;
    private ImageView     ivLRR;
    private View          ivPlay;
    private NMTextView    tvBadge;
    private TextView      tvTitle;
    private TextView      tvDatePlace;
    private View          content;

    public ArticleDefaultFeedView(Context context) {
        super(context);
    }

    public ArticleDefaultFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleDefaultFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ArticleDefaultFeedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        // The base init() sets match-parent width, wrap-content height and a white background
        // before the child layout is added.
        super.init();

        // The layout is inflated with attachToRoot false and added below.
        content = LayoutInflater.from(getContext()).inflate(R.layout.article_default_feed_view, this, false);

        iv             = content.findViewById(R.id.iv_item_feed_article);
        ivPlay         = content.findViewById(R.id.iv_item_feed_play);
        ivLRR          = content.findViewById(R.id.ivItemFeedLRR);
        tvBadge        = content.findViewById(R.id.tv_item_feed_article_badge);
        tvTitle        = content.findViewById(R.id.tv_item_feed_article_title);
        tvDatePlace    = content.findViewById(R.id.tv_item_feed_bottom_date_loc);
        ivLocation     = content.findViewById(R.id.iv_item_feed_bottom_location);
        ivShare        = content.findViewById(R.id.iv_item_feed_bottom_share);

        // Colour and tint are set once here; setArticle never changes them, so they hold for every
        // article bound later.
        tvDatePlace.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
        Helper.setColorFilter(ivShare, Color.BLACK);

        addView(content);
    }

    @Override
    public void setArticle(Article article) {
        super.setArticle(article);
        this.article.setMainImage(getContext(), iv);

        // An empty badge text sets the badge to GONE, so it takes no space. The else branch must
        // set it VISIBLE again, because a card bound earlier to an article without a badge is
        // still GONE. A null text would throw here.
        if(this.article.badge.text.isEmpty()) {
            tvBadge.setVisibility(View.GONE);
        } else {
            tvBadge.setVisibility(View.VISIBLE);
            tvBadge.setBadge(this.article.badge,false);
            tvBadge.setText(this.article.badge.text);
        }
        tvTitle.setText(this.article.title);
        tvDatePlace.setText(this.article.placeDate());

        // VIDEO shows the play marker; any other format, including null, hides it.
        ivPlay.setVisibility(article.format == Article.ArticleFormat.VIDEO ? View.VISIBLE : View.GONE);
        ivLRR.setVisibility(article.isLRR() ? View.VISIBLE : View.GONE);
        // The icon is loaded only for LRR articles whose configured icon URL is not empty.
        // Glide.with(this) ties the load to this view.
        if (article.isLRR() && !App.getConfig(getContext()).lrrConfiguration.getIcon().isEmpty()) {
            Glide.with(this).load(App.getConfig(getContext()).lrrConfiguration.getIcon()).into(ivLRR);
        }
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

    @Override
    public View getShareButton() {
        return ivShare;
    }
}
