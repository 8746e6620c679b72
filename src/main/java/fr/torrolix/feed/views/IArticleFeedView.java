/*
 * Lets callers get a card's main image view, or null when it keeps none.
 */
package fr.torrolix.feed.views;

import android.widget.ImageView;

public interface IArticleFeedView {
    ImageView getImageView();
}
