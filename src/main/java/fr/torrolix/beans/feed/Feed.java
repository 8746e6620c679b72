/*
 * Holds one article feed, fetches it page by page and turns the fetched articles into the ordered
 * list of items shown on screen. refresh or loadMore set the page and call load, which merges each
 * page's articles, pinned and sponsored entries and video block into shared lists. It then
 * rebuilds the items on an AsyncTask, counting cells in pairs on tablets and as a flat sequence
 * otherwise. Each rebuild places pinned articles, sponsored articles, the video block and ad slots
 * at positions read from the app configuration, then swaps in the new list, stores the feed and
 * calls back. The synchronized helpers read and edit items by index.
 */
package fr.torrolix.beans.feed;

import android.content.Context;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.config.Config;
import fr.torrolix.helpers.Helper;
import fr.torrolix.helpers.JSONHelper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.helpers.UrlHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feed implements Serializable, Cloneable {
    /**
     * Feed type sent with each fetch and to the ad configuration; "home" selects the home ad unit,
     * any other value the thematic one.
     */
    public String filter;
    /**
     * Filter values passed, along with filter, to both the article fetch and the ad configuration.
     */
    public List<String> values = new LinkedList<>();

    /**
     * Articles from every page loaded since the last refresh, with duplicates skipped by
     * list.contains; a rebuild removes any that also appear in pinned.
     */
    public List<Article> articles = new LinkedList<>();
    public List<Article> pinned = new LinkedList<>();
    public List<Article> sponsored = new LinkedList<>();
    /**
     * Display list produced by generateFeed or generateFeedTablette; each rebuild replaces it
     * whole rather than editing it.
     */
    public List<FeedItem> items = new LinkedList<>();

    /**
     * Articles of the built list whose type is not FULL_TEXT, in display order.
     */
    public List<Article> showedArticles = new LinkedList<>();
    public VideoBlockItem videoBlock;

    /**
     * 1-based page number sent with the fetch; refresh resets it to 1 and loadMore increments it
     * before loading.
     */
    public int lastPage = 1;
    /**
     * Cleared when a page returns an empty articles array; refresh sets it back to true.
     */
    public boolean canLoadMore = true;
    /**
     * Set to true when a pinned article fills the first slot; the rebuilds only ever set it to
     * true.
     */
    public boolean startsWithPinned = false;

    /* CONSTRUCTOR */
    public Feed() {  }

    public Feed(String type, List<String> values) {
        this.filter = type;
        this.values = values;
    }

    /* FUNCTIONS */
    public void refresh(final Context c, final BeansCallback callback) {
        // Resets paging and the merged lists, but items and videoBlock are kept, so getCount and
        // getItem return the old items until the rebuild replaces them.
        this.lastPage = 1;
        this.canLoadMore = true;
        this.articles = new LinkedList<>();
        this.pinned = new LinkedList<>();
        this.sponsored = new LinkedList<>();
        this.showedArticles = new LinkedList<>();

        this.load(c, callback);
    }

    public void loadMore(final Context c, final BeansCallback callback) {
        // The page is advanced before fetching, so the request asks for the next page.
        this.lastPage ++;
        this.load(c, callback);
    }

    public void load(final Context c, final BeansCallback callback) {
        // The listener parses the response and then triggers the rebuild; callback may be null and
        // is checked before each use.
        Article.fetch(c, this.filter, this.values, this.lastPage, new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if(JSONHelper.controlItem(result, "articles")) {
                    try {
                        // An empty articles array marks the end of paging and returns before the
                        // feed is regenerated or stored; the callback still runs.
                        if(result.getJSONArray("articles").length() == 0) {
                            canLoadMore = false;
                            if(callback != null)
                                callback.onSuccess();
                            return;
                        }

                        // New entries are appended after those of earlier pages; entries already
                        // present are skipped.
                        if(JSONHelper.controlItem(result, "articles"))
                            this.addArticlesInList(result, "articles", articles);

                        if(JSONHelper.controlItem(result, "pinned"))
                            this.addArticlesInList(result, "pinned", pinned);

                        if(JSONHelper.controlItem(result, "sponsored"))
                            this.addArticlesInList(result, "sponsored", sponsored);


                        // Each page that carries videos replaces the previous block.
                        if(JSONHelper.controlItem(result, "videos"))
                            videoBlock = new VideoBlockItem(result.getJSONObject("videos"));
                    } catch (JSONException e) {
                        // Parsing errors are only printed; the rebuild below still runs with
                        // whatever was merged before the failure.
                        e.printStackTrace();
                    }
                }

                // The rebuild also runs when the response has no articles entry, laying out again
                // the lists already held.
                if(Helper.isTablet(c))
                    generateFeedTablette(c, callback);
                else
                    generateFeed(c, callback);
            }
            @Override
            public void onFailure(int statusCode, String responseString, IOException error) {
                if(error != null)
                    error.printStackTrace();

                if(callback != null)
                    callback.onFailure();
            }

            // Belongs to the listener, not to Feed: appends each object of the named array as an
            // Article unless an equal one is already in the list; a bad element stops the loop and
            // keeps those added before it.
            private void addArticlesInList(JSONObject result, String block, List<Article> list) {
                try {
                    JSONArray array = result.getJSONArray(block);
                    for (int i = 0; i < array.length(); i ++) {
                        Article article = new Article(array.getJSONObject(i));
                        if(!list.contains(article))
                            list.add(article);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void generateFeed(final Context c, final BeansCallback callback) {
        // Filled off the main thread and assigned to items only in onPostExecute.
        final List<FeedItem> tmpItems = new LinkedList<>();

        new AsyncTask<Void, Void, Void>() {
            RequestManager glide = null;

            List<Article> tmpPinned = new LinkedList<>();
            List<Article> tmpSponsored = new LinkedList<>();
            List<Article> tmpArticles = new LinkedList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();



                // Glide is obtained on the main thread; if the context is not usable, the image
                // preloading below is skipped.
                if(Helper.isValidContextForGlide(c))
                    glide = Glide.with(c);

                // Working queues from which entries are taken at the front as their slots come up,
                // leaving pinned and sponsored themselves unchanged.
                tmpPinned.addAll(pinned);
                tmpSponsored.addAll(sponsored);
                tmpArticles = new LinkedList<>();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Pinned articles are removed from the feed's own articles list so they appear
                // only in their configured slots.
                for (Article pin : pinned) {
                    if(articles.contains(pin))
                        articles.remove(pin);
                }

                // d counts entries placed in tmpArticles, so d+1 is the 1-based slot being filled;
                // i counts articles in the second pass, and ii is each item's index in tmpItems.
                int d = 0;
                int i = 0;
                int ii = 0;
                // 1-based index of the ad slot, passed to the ad configuration
                int adPosition = 1;
                // Before each article at most one pinned entry, then one sponsored entry, is
                // inserted if the next slot is listed in the configuration. With pinned positions
                // {1,3}, no sponsored entries, articles A, B, C and pinned P1, P2: P1 takes slot
                // 1, A slot 2, P2 slot 3, giving P1, A, P2, B, C. Pinned entries whose slot is
                // never reached are left out.
                for (Article article : articles) {
                    if(!tmpPinned.isEmpty() && App.getConfig(c).pinned.positions.contains(d+1) && tmpPinned.size() > 0) {
                        tmpArticles.add(tmpPinned.get(0));
                        tmpPinned.remove(0);
                        d++;
                        if(d == 1)
                            startsWithPinned = true;
                    }

                    if(!tmpSponsored.isEmpty() && App.getConfig(c).nativeAd.positions.contains(d+1) && tmpSponsored.size() > 0) {
                        tmpArticles.add(tmpSponsored.get(0));
                        tmpSponsored.remove(0);
                        d++;
                    }

                    tmpArticles.add(article);
                    d++;
                }

                // With no articles the loop above adds nothing, so the pinned articles are shown
                // alone in the order they were received.
                if (articles.isEmpty()) {
                    tmpArticles.addAll(pinned);
                }


                // Second pass: places the video block and ad slots around the articles; i is the
                // 0-based index of the article about to be added.
                for (Article a : tmpArticles) {
                    // The video block goes before the article whose 1-based index equals the
                    // configured position, so it is added at most once; the enabled flag is read
                    // from App.config directly.
                    if (videoBlock != null && App.config.videosConfiguration.enabled && App.getConfig(c).videosConfiguration.position == i + 1) {
                        videoBlock.positionInFeed = ii;
                        ii++;
                        tmpItems.add(videoBlock);
                    }

                    // An ad goes before article i when i modulo nbItemsBetween equals
                    // firstPosition-1: with nbItemsBetween 5 and firstPosition 2, ads come before
                    // the 2nd, 7th and 12th articles.
                    if (App.getConfig(c).dfpConfiguration.getEnabled() && i % App.getConfig(c).dfpConfiguration.getDisplayRule().nbItemsBetween == App.getConfig(c).dfpConfiguration.getDisplayRule().firstPosition-1) {
                        Config.DFPAdUnit type = Config.DFPAdUnit.THEMATIC_BANNER;

                        // Only "home" selects a different ad unit; every other filter keeps
                        // THEMATIC_BANNER.
                        if (filter.equals("home"))
                            type = Config.DFPAdUnit.HOME_BANNER;
                        else if (filter.equals("thematic"))
                            type = Config.DFPAdUnit.THEMATIC_BANNER;
                        else if (filter.equals("city"))
                            type = Config.DFPAdUnit.THEMATIC_BANNER;

                        // generateConfigV2 gives the request and ad unit id pair that DFPItem
                        // unpacks; adPosition numbers the ads 1, 2, 3 in feed order.
                        DFPItem dfpItem = new DFPItem(App.getConfig(c).dfpConfiguration.generateConfigV2(Config.AdSlotType.BANNER_FEED, type, null, adPosition, filter, values));
                        dfpItem.positionInFeed = ii;
                        ii++;
                        tmpItems.add(dfpItem);
                        adPosition++;
                    }

                    // Alors on affiche l'article à sa place
                    a.positionInFeed = ii;
                    ii++;
                    tmpItems.add(a);
                    i++;
                }

                showedArticles = new LinkedList<>();
                // Image preloading and showedArticles both follow the built list, so they keep
                // display order and include pinned and sponsored articles.
                for (FeedItem f : tmpItems) {
                    if (f instanceof Article) {
                        Article a = (Article) f;

                        if (a.getMainImage(c) != null && glide != null)
                            glide.load(a.getMainImage(c)).preload();

                        if (a.type != Article.ArticleType.FULL_TEXT)
                            showedArticles.add(a);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Swapped in on the main thread, just before the callback announces the change, so
                // readers never see a half-built list; then the feed is stored.
                items = tmpItems;
                StorageHelper.with(c).storeFeed(Feed.this);
                if (callback != null)
                    callback.onSuccess();
            }
        }.execute();
    }
    private void generateFeedTablette(Context c, final BeansCallback callback) {
        final List<FeedItem> tmpItems = new LinkedList<>();

        new AsyncTask<Void, Void, Void>() {
            RequestManager glide = null;

            List<Article> tmpPinned = new LinkedList<>();
            List<Article> tmpSponsored = new LinkedList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if(Helper.isValidContextForGlide(c))
                    glide = Glide.with(c);

                tmpPinned.addAll(pinned);
                tmpSponsored.addAll(sponsored);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                for (Article pin : pinned) {
                    if(articles.contains(pin))
                        articles.remove(pin);
                }

                // d is the 1-based row, i counts cells filled by articles and the video block, and
                // a row is complete once i is even.
                int d = 1;
                int i = 0;
                // 1-based index of the ad slot, passed to the ad configuration
                int adPosition = 1;
                // True while a row has one cell filled; pinned, sponsored and ad entries are
                // inserted only at the start of a row.
                boolean isAtImpareNumberElements = false;
                // With pinned positions {1}, nbItemsBetween 3, firstPosition 2, pinned P and
                // articles A to D: P takes row 1 and d becomes 2, 2 % 3 == 2 adds an ad on row 2
                // and d becomes 3, then A and B share row 3 and C and D row 4, giving P, ad, A, B,
                // C, D.
                for (Article article : articles) {
                    if(!tmpPinned.isEmpty() && !isAtImpareNumberElements && App.getConfig(c).pinned.positions.contains(d) && tmpPinned.size() > 0) {
                        tmpItems.add(tmpPinned.get(0));
                        tmpPinned.remove(0);
                        if((++d) == 2)
                            startsWithPinned = true;
                    }

                    if(!tmpSponsored.isEmpty() && !isAtImpareNumberElements && App.getConfig(c).nativeAd.positions.contains(d) && tmpSponsored.size() > 0) {
                        tmpItems.add(tmpSponsored.get(0));
                        tmpSponsored.remove(0);
                        d++;
                    }

                    // The video fills a cell, and its positionInFeed is the row number d, not an
                    // index in tmpItems.
                    if (videoBlock != null && App.config.videosConfiguration.enabled && App.getConfig(c).videosConfiguration.position == d) {
                        videoBlock.positionInFeed = d;
                        tmpItems.add(videoBlock);
                        i++;
                        // A video in the second cell of a row ends that row, as an article does.
                        if(i % 2 == 0) {
                            d++;
                            isAtImpareNumberElements = false;
                        }
                    }

                    // Unlike the flat layout, the test compares the row d with firstPosition
                    // itself, and the ad takes a whole row.
                    if(App.getConfig(c).dfpConfiguration.getEnabled() && !isAtImpareNumberElements && d % App.getConfig(c).dfpConfiguration.getDisplayRule().nbItemsBetween == App.getConfig(c).dfpConfiguration.getDisplayRule().firstPosition) {
                        Config.DFPAdUnit type = Config.DFPAdUnit.THEMATIC_BANNER;

                        if(filter.equals("home"))
                            type = Config.DFPAdUnit.HOME_BANNER;
                        else if(filter.equals("thematic"))
                            type = Config.DFPAdUnit.THEMATIC_BANNER;
                        else if(filter.equals("city"))
                            type = Config.DFPAdUnit.THEMATIC_BANNER;

                        DFPItem dfpItem = new DFPItem(App.getConfig(c).dfpConfiguration.generateConfigV2(Config.AdSlotType.BANNER_FEED, type, null, adPosition, filter, values));
                        // The ad's positionInFeed is its row; d then moves on to the next row.
                        dfpItem.positionInFeed = d++;
                        tmpItems.add(dfpItem);
                        adPosition++;
                    }

                    tmpItems.add(article);
                    i++;

                    if(i % 2 == 0) {
                        d++;
                        isAtImpareNumberElements = false;
                    } else
                        isAtImpareNumberElements = true;
                }

                showedArticles = new LinkedList<>();
                for (FeedItem f : tmpItems) {
                    if(f instanceof Article) {
                        Article a = (Article) f;

                        if(a.getMainImage(c) != null && glide != null)
                            glide.load(a.getMainImage(c)).preload();

                        if(a.type != Article.ArticleType.FULL_TEXT)
                            showedArticles.add(a);
                    }
                }
                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                items = tmpItems;
                StorageHelper.with(c).storeFeed(Feed.this);
                if(callback != null)
                    callback.onSuccess();
            }
        }.execute();
    }

    /* HELPERS */
    public synchronized int getCount() {
        // Size of the display list last swapped in by a rebuild.
        return this.items.size();
    }

    public synchronized FeedItem getItem(int index) {
        // index follows the order of items; an out-of-range index is not caught here, unlike in
        // removeItem.
        return this.items.get(index);
    }

    public synchronized void addItem(FeedItem item) {
        this.items.add(item);
    }

    public synchronized void removeItem(int id) {
        try {
            // Removes by index, not by object; an out-of-range index is printed and otherwise
            // ignored.
            this.items.remove(id);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /* OVERRIDED FUNCTIONS */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field, videoBlock by reference; each list is then replaced with
        // a new list, so adding or removing entries on the clone leaves this feed's lists alone,
        // while the Article and item objects stay shared.
        Feed obj = (Feed) super.clone();
        obj.filter = this.filter;
        obj.values = new LinkedList<>(this.values);
        obj.articles = new LinkedList<>(this.articles);
        obj.pinned = new LinkedList<>(this.pinned);
        obj.sponsored = new LinkedList<>(this.sponsored);
        obj.items = new LinkedList<>(this.items);
        obj.showedArticles = new LinkedList<>(this.showedArticles);
        obj.lastPage = this.lastPage;
        obj.canLoadMore = this.canLoadMore;
        obj.startsWithPinned = this.startsWithPinned;

        return obj;
    }
}
