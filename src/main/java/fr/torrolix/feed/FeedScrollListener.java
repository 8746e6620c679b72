/*
 * Callback a host activity implements to receive each feed scroll's vertical delta.
 */
package fr.torrolix.feed;

public interface FeedScrollListener{
    void onScroll(int dy);
}
