/*
 * Base entry of a feed, carrying an id and its position in the feed.
 */
package fr.torrolix.beans.feed;

import java.io.Serializable;

public class FeedItem implements Serializable {
    public String internalID;
    public int positionInFeed;

    public FeedItem() {

    }

    public FeedItem(String id) {
        this.internalID = id;
    }
}
