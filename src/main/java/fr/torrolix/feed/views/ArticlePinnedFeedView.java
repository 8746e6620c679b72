/*
 * Shows a pinned article with an image, a coloured badge, a title, a place-and-date line and a
 * share icon that is kept hidden. init(), run from the base constructor, adds bottom padding on
 * phones, inflates the layout and caches its views. setArticle fills those views from the stored
 * article. cancelRequest is not overridden, so the base no-op applies.
 */
package fr.torrolix.feed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.torrolix.R;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.NMTextView;

public class ArticlePinnedFeedView extends ArticleFeedView {

    /**
     * These fields are public and are assigned in init() from the super constructor; an
     * initializer would reset them to null after init().
     */
    public ImageView   iv;
    public NMTextView  tvBadge;
    public NMTextView  tvTitle;
    public TextView    tvDatePlace;
    public ImageView   ivLocation;
    public ImageView   ivShare;

    private View          v;

    public ArticlePinnedFeedView(Context context) {
        super(context);
    }

    public ArticlePinnedFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticlePinnedFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ArticlePinnedFeedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();

        if (!Helper.isTablet(getContext())) {
            // The value 12 is converted by Helper.getValueInPX before it is used as bottom
            // padding; tablets get no padding.
            setPadding(0, 0, 0, (int) Helper.getValueInPX(12, getContext()));
        }

        View v = LayoutInflater.from(getContext()).inflate(R.layout.feed_vh_pinned, this, false);

        iv = v.findViewById(R.id.iv_item_feed_pinned);
        tvBadge = v.findViewById(R.id.tv_item_feed_pinned_badge);
        tvTitle = v.findViewById(R.id.tv_item_feed_pinned_title);
        tvDatePlace = v.findViewById(R.id.tv_item_feed_bottom_date_loc);
        ivLocation = v.findViewById(R.id.iv_item_feed_bottom_location);
        ivShare = v.findViewById(R.id.iv_item_feed_bottom_share);

        addView(v);
    }

    @Override
    public void setArticle(Article article) {
        super.setArticle(article);
        this.article.setMainImage(getContext(), iv);

        // The badge's text colour comes from badge.color, and an empty text sets the badge to
        // GONE. The VISIBLE call is needed because a reused card may have been hidden before.
        if(!this.article.badge.text.isEmpty()) {
            tvBadge.setVisibility(View.VISIBLE);
            tvBadge.setText(this.article.badge.text);
            tvBadge.setTextColor(this.article.badge.color);
        } else {
            tvBadge.setVisibility(View.GONE);
        }

        tvTitle.setBadge(this.article.badge, true);
        tvTitle.setText(this.article.title);
        // INVISIBLE hides the share icon for every article while keeping its space in the layout.
        ivShare.setVisibility(View.INVISIBLE);
        tvDatePlace.setText(this.article.placeDate());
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
