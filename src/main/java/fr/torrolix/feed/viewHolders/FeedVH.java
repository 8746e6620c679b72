/*
 * Contract the feed uses to bind any row holder to its FeedItem, react to detachment, and attach
 * image, click and touch handling.
 */
package fr.torrolix.feed.viewHolders;

import android.view.View;
import android.widget.ImageView;

import fr.torrolix.beans.feed.FeedItem;

public interface FeedVH {
    void onDettached();
    void init(FeedItem item);
    ImageView getImageView();
    void setOnClickListener(View.OnClickListener ocl);
    void setOnTouchListener(View.OnTouchListener otl);
}
