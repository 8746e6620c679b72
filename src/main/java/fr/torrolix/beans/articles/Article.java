/*
 * Models one article parsed from the server's JSON and turns it into what the app shows. The JSON
 * constructor and update both go through init, which fills the public fields in a fixed order;
 * update first replaces the four lists because init only appends to them. The other methods read
 * those fields: type, format and restricted() choose the feed view, getMainImage supplies the URL
 * for the Glide loaders, and style, renderDFPJS, addTeaser, addFailBtn and addViewPay return HTML
 * fragments for a web page whose action() function they share. The static fetch and the instance
 * rate and update talk to the server through UrlHelper and report back through listeners or a
 * BeansCallback, and rate also shows dialogs through the FragmentManager it is given.
 */
package fr.torrolix.beans.articles;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.Item;
import fr.torrolix.beans.config.City;
import fr.torrolix.beans.feed.FeedItem;
import fr.torrolix.feed.views.ArticleDefaultFeedView;
import fr.torrolix.feed.views.ArticleDiaporamaFeedView;
import fr.torrolix.feed.views.ArticleFeedView;
import fr.torrolix.feed.views.ArticleFullTextFeedView;
import fr.torrolix.feed.views.ArticleNativeAdView;
import fr.torrolix.feed.views.ArticlePinnedFeedView;
import fr.torrolix.feed.views.ArticleRestrictedFeedView;
import fr.torrolix.helpers.BillingHelper;
import fr.torrolix.helpers.Helper;
import fr.torrolix.helpers.JSONHelper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.helpers.UrlHelper;
import fr.torrolix.uiElements.dialogs.NMDialog;
import fr.torrolix.uiElements.dialogs.NMLoadingDialog;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.exceptions.DidomiNotReadyException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feed entry built from server JSON; two Articles are equal when their ids match, whatever their
 * other fields hold.
 */
public class Article extends FeedItem implements Serializable {

    /**
     * Numeric document_type sent by the server; getView and getMainImage branch on it.
     */
    public enum ArticleFormat {
        DEFAULT(1),
        IMAGE(2),
        DIAPORAMA(3),
        VIDEO(4);

        private int value;

        ArticleFormat(int i) {
            this.value = i;
        }

        /**
         * Matching is on the literal numbers, not on the stored value field, and any other code
         * (0, 1, 7, negative) becomes DEFAULT, so an unexpected value never throws here.
         */
        public static ArticleFormat fromInt(int param) {
            switch (param) {
                case 2:
                    return IMAGE;
                case 3:
                    return DIAPORAMA;
                case 4:
                    return VIDEO;
                default:
                    return DEFAULT;
            }
        }
    }

    /**
     * Server type string; name keeps the wire form, and init copies it into internalID.
     */
    public enum ArticleType {
        DEFAULT("default"),
        PINNED("pinned"),
        SOLUTION("solution"),
        DAILYMOTION("daily"),
        DIAPORAMA("diap"),
        PROMO("promo"),
        AD_DFP("ad_dfp"),
        NATIVE_AD("native_ad"),
        AD_LPM("ad_lpm"),
        FULL_TEXT("short");

        private String name = "";

        ArticleType(String name) {
            this.name = name;
        }

        /**
         * Exact, case-sensitive match, so "Pinned" falls to DEFAULT; a null param makes the string
         * switch throw NullPointerException, so callers must pass a non-null string.
         */
        public static ArticleType fromString(String param) {
            switch (param) {
                case "default":
                    return DEFAULT;
                case "pinned":
                    return PINNED;
                case "solution":
                    return SOLUTION;
                case "daily":
                    return DAILYMOTION;
                case "diap":
                    return DIAPORAMA;
                case "promo":
                    return PROMO;
                case "ad_dfp":
                    return AD_DFP;
                case "native_ad":
                    return NATIVE_AD;
                case "ad_lpm":
                    return AD_LPM;
                case "short":
                    return FULL_TEXT;
                default:
                    return DEFAULT;
            }
        }
    }

    public int id;
    public Author author;
    public Date createdAt;
    public ArticleFormat format;
    /**
     * The lists start empty so lrr, galleryImages, getMainPlace and the rest can iterate without
     * null checks; update swaps in fresh lists before parsing again.
     */
    public List<ArticleBlock> blocks = new LinkedList<>();
    public List<Item> thematics = new LinkedList<>();
    public String uri;
    public String title;
    public String excerpt;
    public List<Item> tags = new LinkedList<>();
    public List<String> cities = new LinkedList<>();
    public Date updatedAt;
    public Date publishedAt;
    public Publication publication;
    public String feeling;
    public Sponsoring sponsoring;
    public Credits credits;
    /**
     * Starts as an empty Badge so an article always has one; init replaces it only when the JSON
     * carries a badge key.
     */
    public Badge badge = new Badge();
    public String folder;
    public String url;
    public String canonical;
    public ArticleType type;
    /**
     * Raw type string; init sets typeString and type only while typeString is still null, so a
     * second init through update keeps the type from the first parse.
     */
    public String typeString;
    public ImageMedia mainImage;
    public String teaserContent;

    /**
     * Ad scripts read from webview.config; they start empty so renderDFPJS emits nothing unless
     * both were parsed.
     */
    String dfpHeadScript = "";
    String dfpInitScript = "";

    public Article() {
    }

    /**
     * Parses at once; a parse error is printed rather than thrown, so the caller may receive a
     * partly filled Article.
     */
    public Article(JSONObject jo) {
        this.init(jo);
    }

    /**
     * Every step runs inside one try, so a JSONException at any step skips all later ones: for
     * example an author value that isn't an object leaves title, type, internalID and the ad
     * scripts unset.
     */
    private void init(JSONObject jo) {
        try {
            this.id = JSONHelper.getInt(jo, "id");

            if (JSONHelper.controlItem(jo, "author")) {
                this.author = new Author(jo.getJSONObject("author"));
            }

            // Server times are Unix seconds; times 1000 gives the milliseconds Date expects, e.g.
            // 1600000000 becomes 1600000000000, and the long product does not overflow.
            this.createdAt = new Date(JSONHelper.getLong(jo, "created_at") * 1000);

            this.format = ArticleFormat.fromInt(JSONHelper.getInt(jo, "document_type"));

            if (JSONHelper.controlItem(jo, "blocks")) {
                JSONArray jarray = jo.getJSONArray("blocks");

                // Each block receives this article as its owner along with its own JSON object.
                for (int i = 0; i < jarray.length(); i++) {
                    blocks.add(new ArticleBlock(this, jarray.getJSONObject(i)));
                }
            }

            if (JSONHelper.controlItem(jo, "thematics")) {
                JSONArray jarray = jo.getJSONArray("thematics");

                for (int i = 0; i < jarray.length(); i++) {
                    thematics.add(new Item(jarray.getJSONObject(i)));
                }
            }

            this.uri = JSONHelper.getString(jo, "uri");
            this.title = JSONHelper.getString(jo, "title");
            this.excerpt = JSONHelper.getString(jo, "excerpt");

            if (JSONHelper.controlItem(jo, "tags")) {
                JSONArray jarray = jo.getJSONArray("tags");

                for (int i = 0; i < jarray.length(); i++) {
                    tags.add(new Item(jarray.getJSONObject(i)));
                }
            }

            if (JSONHelper.controlItem(jo, "cities")) {
                JSONArray jarray = jo.getJSONArray("cities");

                for (int i = 0; i < jarray.length(); i++) {
                    // Cities are kept as slugs; getMainPlace resolves them to display names later.
                    cities.add(jarray.getString(i));
                }
            }

            this.updatedAt = new Date(JSONHelper.getLong(jo, "updated_at") * 1000);
            this.publishedAt = new Date(JSONHelper.getLong(jo, "published_at") * 1000);

            if (JSONHelper.controlItem(jo, "publication")) {
                this.publication = new Publication(jo.getJSONObject("publication"));
            }

            this.feeling = JSONHelper.getString(jo, "feeling");

            if (JSONHelper.controlItem(jo, "sponsoring")) {
                this.sponsoring = new Sponsoring(jo.getJSONObject("sponsoring"));
            }

            if (JSONHelper.controlItem(jo, "credits")) {
                this.credits = new Credits(jo.getJSONObject("credits"));
            }

            if (JSONHelper.controlItem(jo, "badge")) {
                this.badge = new Badge(jo.getJSONObject("badge"));
            }

            this.folder = JSONHelper.getString(jo, "folder");

            this.url = JSONHelper.getString(jo, "url");

            this.canonical = JSONHelper.getString(jo, "canonical");

            // On the first parse typeString is null, so type is read here and fromString falls
            // back to DEFAULT for unknown strings.
            if (this.typeString == null) {
                this.typeString = JSONHelper.getString(jo, "type");
                this.type = ArticleType.fromString(this.typeString);
            }

            if (JSONHelper.controlItem(jo, "main_image")) {
                // A bad main image is caught by its own handler so parsing goes on; mainImage then
                // stays null and getMainImage falls back to a video thumbnail or null.
                try {
                    this.mainImage = new ImageMedia(jo.getJSONObject("main_image"));
                } catch (Exception ignored) {
                }
            }

            // Needs type to be set by the step above; the FeedItem id becomes the wire type
            // string, e.g. "pinned", not the article id.
            this.internalID = this.type.name;

            this.teaserContent = JSONHelper.getString(jo, "teaser_content");

            // Both scripts are taken from webview.config only when both levels exist; otherwise
            // they keep their current values.
            if (jo.has("webview")) {
                if (jo.getJSONObject("webview").has("config")) {
                    this.dfpHeadScript = JSONHelper.getString(jo.getJSONObject("webview").getJSONObject("config"), "dfp_head_script");
                    this.dfpInitScript = JSONHelper.getString(jo.getJSONObject("webview").getJSONObject("config"), "dfp_inline_init_script");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when at least one block has type LRR.
     */
    public boolean isLRR() {
        return this.lrr() != null;
    }

    /**
     * Linear scan over blocks, returning the first LRR block, so block order decides which one is
     * used; null when there is none.
     */
    public ArticleBlock lrr() {
        for (ArticleBlock ab : this.blocks) {
            if (ab.type == ArticleBlock.ArticleBlockType.LRR) return ab;
        }

        return null;
    }

    /**
     * Gives at most one slug, the last thematic's: thematics [a, b, c] give [c], and no thematics
     * give an empty list, never null.
     */
    public List<String> thematic() {
        List<String> l = new ArrayList<>();

        if (!this.thematics.isEmpty()) {
            l.add(this.thematics.get(this.thematics.size() - 1).slug);
        }
        return l;
    }

    /**
     * Returns the first GALLERY block's own list, not a copy, so changes by the caller reach the
     * block; with no gallery a new empty list is returned.
     */
    public List<ImageMedia> galleryImages() {
        for (ArticleBlock ab : this.blocks) {
            if (ab.type == ArticleBlock.ArticleBlockType.GALLERY) {
                return ab.images;
            }
        }

        return new ArrayList<>();
    }

    /**
     * Publication date formatted by Helper.SDF_ARTICLE, prefixed with the place and a bar when one
     * resolves; publishedAt is always set by init, so format gets a Date.
     */
    public String placeDate() {
        if (this.getMainPlace() != null) {
            return String.format("%s | Le %s",
                    this.getMainPlace(),
                    Helper.SDF_ARTICLE.format(this.publishedAt)
            );
        } else {
            return String.format("Le %s",
                    Helper.SDF_ARTICLE.format(this.publishedAt)
            );
        }
    }

    /**
     * Looks up the article's slugs in App.cities first, then in App.config.cities, so a match in
     * the first list wins over any in the second, and within each list the article's own city
     * order decides; null when cities is empty or nothing matches.
     */
    public String getMainPlace() {
        if (this.cities.isEmpty()) {
            return null;
        }

        for (String citySlug : this.cities) {
            for (City city : App.cities) {
                if (city.slug.equals(citySlug)) {
                    return city.name;
                }
            }
        }

        for (String citySlug : this.cities) {
            for (City city : App.config.cities) {
                if (city.slug.equals(citySlug)) {
                    return city.name;
                }
            }
        }

        return null;
    }

    /**
     * First block of type VIDEO, or null; getMainImage uses it for thumbnails.
     */
    public ArticleBlock getVideoBlock() {
        for (ArticleBlock b : this.blocks) {
            if (b.type == ArticleBlock.ArticleBlockType.VIDEO) {
                return b;
            }
        }
        return null;
    }

    /**
     * Loads the main image URL into the view with the placeholder shown while it loads; with no
     * URL the placeholder is set directly, replacing whatever the view showed before.
     */
    public void setMainImage(Context ctx, ImageView iv) {
        // getMainImage runs twice, once for this check and once for the load, and both give the
        // same URL.
        if (this.getMainImage(ctx) != null) {

            // Glide errors, such as a context whose activity is already destroyed, are printed and
            // not rethrown.
            try {
                Glide
                        .with(ctx)
                        .load(this.getMainImage(ctx))
                        .placeholder(R.drawable.ph)
                        .into(iv);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {
            iv.setImageResource(R.drawable.ph);
        }
    }

    /**
     * Bitmap version for custom targets; unlike the ImageView version it does nothing when there
     * is no URL, so the target then gets no callback.
     */
    public void setMainImage(Context ctx, CustomTarget<Bitmap> target) {
        if (this.getMainImage(ctx) != null) {

            try {
                Glide
                        .with(ctx)
                        .asBitmap()
                        .load(this.getMainImage(ctx))
                        .placeholder(R.drawable.ph)
                        .into(target);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Order of choice: the parsed main image; else, only for VIDEO format, a thumbnail built from
     * the first video block's id; else null, which includes unknown providers and non-video
     * articles without an image.
     */
    public String getMainImage(Context ctx) {
        if (this.mainImage != null) {
            return this.mainImage.getImageURL(ctx);
        } else {
            if (this.format == ArticleFormat.VIDEO) {
                ArticleBlock b = this.getVideoBlock();

                if (b != null) {
                    // provider must be non-null here; the comparisons are exact and
                    // case-sensitive, so "YouTube" would give null.
                    if (b.provider.equals("dailymotion")) {
                        return String.format("http://www.dailymotion.com/thumbnail/video/%s", b.getDailyMotionID());
                    } else if (b.provider.equals("youtube")) {
                        return String.format("http://img.youtube.com/vi/%s/0.jpg", b.getYoutubeID());
                    }
                }
            }
        }
        return null;
    }

    /**
     * GET on the articles endpoint with the query from buildParams; the listener gets the raw JSON
     * and does its own parsing.
     */
    public static void fetch(Context ctx, String paramName, List<String> params, int page, UrlHelper.UrlHelperListener listener) {
        UrlHelper.with(ctx).handleGetRequest(
                "articles",
                buildParams(paramName, params, page),
                listener
        );
    }

    /**
     * name is the last path segment that rate sends.
     */
    public enum ArticleRateAction {
        LIKE("like"),
        DISLIKE("dislike");

        private String name;

        ArticleRateAction(String name) {
            this.name = name;
        }
    }

    /**
     * Shows a loading dialog, waits 500 ms, closes it, then sends the action as a GET to
     * user/<user id>/article/action/<article id>/<like or dislike>; App.user must be non-null when
     * the delayed task runs because its id is read then.
     */
    public void rate(Context ctx, FragmentManager fm, ArticleRateAction action, BeansCallback callback) {
        NMLoadingDialog loadingDialog = NMLoadingDialog.getInstance();
        loadingDialog.show(fm, null);

        // The task is posted to the main looper, so all dialogs below are shown and closed on the
        // UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {

                loadingDialog.dismiss();

                UrlHelper.with(ctx).handleGetRequest(
                        String.format("user/%s/article/action/%s/%s", App.user.id, Article.this.id, action.name),
                        "",
                        new UrlHelper.UrlHelperListener() {
                            @Override
                            public void onSuccess(JSONObject jo) {
                                // A reply carrying an error key counts as a failure even though
                                // the request itself succeeded: the callback hears of it first,
                                // then an error dialog with the error icon is shown.
                                if (JSONHelper.controlItem(jo, "error")) {
                                    if (callback != null) {
                                        callback.onFailure();
                                    }

                                    NMDialog.showDialog(
                                            fm,
                                            R.string.error_view_text,
                                            R.string.error_retry,
                                            -1,
                                            -1,
                                            R.drawable.ic_dialog_erreur,
                                            null
                                    );
                                    return;
                                }

                                // callback is optional in rate; each use checks it for null first.
                                if (callback != null) {
                                    callback.onSuccess();
                                }

                                // The confirmation text follows the action: the like string for
                                // LIKE, the dislike string for DISLIKE.
                                NMDialog dialog = NMDialog.getInstance(
                                        R.string.subscriber_article_rate_dialog_title,
                                        action == ArticleRateAction.LIKE ? R.string.subscriber_article_rate_like : R.string.subscriber_article_rate_dislike,
                                        -1,
                                        -1,
                                        R.drawable.ic_dialog_ok
                                );
                                dialog.show(fm, null);

                                // The confirmation closes itself after 2000 ms; the user need not
                                // dismiss it.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        dialog.dismiss();
                                    }
                                }, 2000);
                            }

                            // Request failures show the same error text and retry label as an
                            // error reply, but with no icon.
                            @Override
                            public void onFailure(int code, String message, IOException e) {
                                if (callback != null) {
                                    callback.onFailure();
                                }

                                NMDialog.showDialog(fm, R.string.error_view_text, R.string.error_retry, -1, -1, null);
                            }
                        }
                );

            }
        }, 500);
    }

    /**
     * Query string for fetch: one value becomes value=x, several become repeated value[]=x, and an
     * empty list adds none; values are appended as given. Example: ("city", ["a", "b"], 1) with no
     * config loaded gives filter=city&value[]=a&value[]=b&page=1&count=5.
     */
    private static String buildParams(String paramName, List<String> params, int page) {
        String res = "filter=" + paramName;

        if (params.size() == 1) {
            res += "&value=" + params.get(0);
        } else if (params.size() > 1) {
            for (String s : params) {
                res += "&value[]=" + s;
            }
        }

        res += "&page=" + String.valueOf(page);

        // Page size comes from the config when it is loaded and is 5 otherwise.
        res += "&count=" + String.valueOf(App.config != null ? App.config.articlesPerPage : 5);

        return res;
    }

    /**
     * Fetches this article again and parses the reply into the same object; callback must be
     * non-null because both outcomes call it without a check.
     */
    public void update(Context ctx, BeansCallback callback) {
        UrlHelper.with(ctx).getArticle(this, new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(JSONObject jo) {

                try {
                    // init only appends to the lists, so without fresh lists each refresh would
                    // duplicate blocks, thematics, tags and cities; the other fields are
                    // overwritten, except type, which keeps its first value.
                    blocks = new LinkedList<>();
                    thematics = new LinkedList<>();
                    tags = new LinkedList<>();
                    cities = new LinkedList<>();

                    // The reply wraps the article under an "article" key; a JSON error inside init
                    // is caught there, so it does not reach the catch below.
                    Article.this.init(jo.getJSONObject("article"));

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without the "article" key, or one that fails to parse, is a failure.
                    callback.onFailure();
                    return;
                }
                callback.onSuccess();
            }

            @Override
            public void onFailure(int code, String message, IOException e) {
                callback.onFailure();
            }
        });
    }

    public boolean restricted() {
        // Destination 2 or 3 makes the article restricted unless a user is logged in and
        // subscribed; any other destination, or no publication, is never restricted.
        return this.publication != null && (this.publication.destination.contains(2) || this.publication.destination.contains(3)) ?
                App.user == null ? true : !App.user.isSubscribed() : false;
    }

    /**
     * Read state is stored through StorageHelper rather than in a field here, and isRead asks the
     * same helper.
     */
    public void setRead(Context ctx) {
        StorageHelper.with(ctx).setArticleRead(this);
    }

    public boolean isRead(Context ctx) {
        return StorageHelper.with(ctx).isArticleRead(this);
    }

    /**
     * FULL_TEXT is checked first. DEFAULT articles get the restricted view when restricted() holds
     * and otherwise the diaporama view for DIAPORAMA format or the default view for every other
     * format; PINNED and NATIVE_AD get their own views; the remaining types end with the default
     * view.
     */
    public ArticleFeedView getView(Context context) {

        if (this.type == ArticleType.FULL_TEXT) {
            return new ArticleFullTextFeedView(context);
        }

        // Cases that break leave the switch and reach the final return, which also gives the
        // default view.
        switch (this.type) {

            case DEFAULT:
                if (this.restricted()) {
                    return new ArticleRestrictedFeedView(context);
                } else {
                    switch (this.format) {

                        case DIAPORAMA:
                            return new ArticleDiaporamaFeedView(context);

                        case IMAGE:
                            return new ArticleDefaultFeedView(context);

                        case VIDEO:
                            return new ArticleDefaultFeedView(context);

                        default:
                            return new ArticleDefaultFeedView(context);
                    }
                }

            case PINNED:
                return new ArticlePinnedFeedView(context);

            case SOLUTION:
                break;

            case DAILYMOTION:
                break;

            case DIAPORAMA:
                break;

            case PROMO:
                break;

            case AD_DFP:
                break;

            case NATIVE_AD:
                return new ArticleNativeAdView(context);

            case AD_LPM:
                break;
            default:
                return new ArticleDefaultFeedView(context);
        }

        return new ArticleDefaultFeedView(context);
    }

    @Override
    public boolean equals(Object obj) {
        // Only id is compared, so two parses of one article are equal even when their other fields
        // differ.
        if (obj instanceof Article) {
            return this.id == ((Article) obj).id;
        }

        return false;
    }

    /**
     * Base text size 14 plus the user's App.fontPadding; style() derives every relative size from
     * it, e.g. a padding of 2 gives 16px body text, 20px titles and 14px dates.
     */
    public int getReferenceSize() {
        return 14 + App.fontPadding;
    }

    /**
     * Builds the head part of the article page: font links, a stylesheet sized from
     * getReferenceSize and coloured from resources, the configured slimCutConfiguration script,
     * and the JavaScript action() bridge. noImage changes the accent colour and adds a drop cap.
     */
    public String style(Activity activity, boolean noImage) throws NullPointerException {
        int textSize = getReferenceSize();
        // Colours become #RRGGBB: the mask drops the alpha byte and %06X pads to six hex digits,
        // e.g. 0xFF112233 gives #112233 and 0xFF0000FF gives #0000FF.
        String primaryColor = String.format("#%06X", (0xFFFFFF & activity.getResources().getColor(R.color.colorPrimary)));
        String primaryColorAlpha = String.format("#%06X", (0xFFFFFF & activity.getResources().getColor(R.color.colorPrimaryAlpha50)));
        // With noImage the accent becomes alt_color, which then also colours the hr, the dot, the
        // heading bar, blockquote rules and footer tags.
        String secondaryColor = String.format("#%06X", (0xFFFFFF & activity.getResources().getColor(noImage ? R.color.alt_color : R.color.colorAccent)));
        String infoColor = String.format("#%06X", (0xFFFFFF & activity.getResources().getColor(R.color.article_infos_color)));
        String descColor = String.format("#%06X", (0xFFFFFF & activity.getResources().getColor(R.color.article_desc_color)));
        String altColor = String.format("#%06X", (0xFFFFFF & activity.getResources().getColor(R.color.alt_color)));

        // fonts
        String fonts = "";

        // Fonts come from Google Fonts, so the page needs network access for these families;
        // without it the CSS falls back to the families named in @font-face.
        fonts += "<link rel=\"preconnect\" href=\"https://fonts.gstatic.com\">\n";
        fonts += "<link href=\"https://fonts.googleapis.com/css?family=Raleway:300,400,500,600,700\" rel=\"stylesheet\">";
        fonts += "<link href=\"https://fonts.googleapis.com/css?family=Merriweather:400,400i,700\" rel=\"stylesheet\">";
        fonts += "<link href=\"https://fonts.googleapis.com/css2?family=Poppins:900\" rel=\"stylesheet\">";

        String html = fonts + "<style type='text/css'>";

        // main
        html += "@font-face { font-family: 'Raleway', sans-serif;}";
        // These rules declare the family names that the classes below refer to by name.
        html += "@font-face { font-family: 'Merriweather', serif;}";
        html += "@font-face { font-family: 'Poppins', sans-serif;}";

        // HEADER
        html += ".header { height: " + (Helper.isTablet(activity) ? 450 : 300) + "px; background-color: transparent; border: 0; margin: 0px;} ";

        // Title : Heading 1
        html += ".title { font-family:'Merriweather'; font-weight:400; color:" + primaryColor + "; font-size:" + (textSize + 4) + "px; margin: 20px; text-align: center; line-height: 150%;}";

        // LRR Title : Heading 1 LRR
        html += ".title_lrr { font-family:'Merriweather'; font-weight:700; color: #395aff; font-size:" + (textSize + 4) + "px; margin: 20px; text-align: center; line-height: 150%;}";

        // Subtitle : Heading 2
        html += ".subtitle { margin: 20px; text-align: center; line-height: 150%;} ";

        // Date
        html += ".date { font-family:'Raleway'; font-weight:400; font-size:" + (textSize - 2) + "px; color: " + infoColor + "; line-height: 150%;}";

        // By
        html += ".for { font-family:'Merriweather'; font-weight:400; font-style: italic; font-size:" + (textSize - 2) + "px; color: " + infoColor + "; line-height: 150%;}";

        // AuthorName : Heading 3
        html += ".author_name { font-family:'Merriweather'; font-weight:400; font-size:" + (textSize - 2) + "px; color: " + infoColor + "; line-height: 150%;}";

        // Description
        html += ".desc { font-family:'Merriweather'; font-weight:700; font-size:" + (textSize + 1) + "px; color: " + descColor + "; margin: 20px; line-height: 150%;}";

        // line
        html += "hr { width: 80px; height: 1px ; background: " + secondaryColor + "; border: 0; margin-bottom: 3px;} ";

        // ligne accompagnée d'un point
        html += ".dot { color: " + secondaryColor + "; border: 0; width: 7.5px; height: 7.5px;} ";

        // Paragraph : Body
        html += "p { font-family:'Merriweather'; font-weight:400; font-size:" + textSize + "px; color: " + primaryColor + "; margin: 20px; line-height: 150%;}";
        html += "span { line-height: 150%;}";

        // links: Bodylink
        html += "a { font-family:'Merriweather'; font-weight:400; font-size:" + textSize + "px; color: " + infoColor + "; line-height: 150%;}";

        // Body
        html += "body,html{margin:0;padding:0;} ";
        // Tablets get side padding from a dimension resource, added to the 10px top padding that
        // phones also get.
        if (Helper.isTablet(activity)) {
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.tablet_padding);
            html += ".body { background-color:white; padding-top: 10px; padding-left:" + padding + "px; padding-right:" + padding + "px;}";
        } else {
            html += ".body { background-color:white; padding-top: 10px;}";
        }

        //iFrame
        html += "iframe {width:90% !important; text-align: center; margin: auto; }";

        // Heading 2
        html += ".nm_ap_heading { line-height: 150%; font-family:'Merriweather'; font-weight:700; font-size:" + (textSize + 2) + "px; text-transform: uppercase;} ";
        // Draws a 40px bar in the accent colour above each section heading, spaced 40px from the
        // text before it.
        html += ".nm_ap_heading::before {content: '';display: block;vertical-align: top;margin-right: .3125rem; margin-top: 40px; margin-bottom: 10px; width: 40px;top: -10px;index: relative;border-top: .25rem solid " + secondaryColor + ";}";

        // blockquote
        html += "blockquote { font-family:'Merriweather'; font-weight:400; font-style: italic;}";

        // Tag pour le footer
        html += ".footer_tag { font-family:'Merriweather'; font-weight:700; font-size: 14px; line-height: 26px; display: inline-block; background: " + primaryColor + "; color: " + secondaryColor + "; padding-left: 5; padding-right: 5; margin: 5px;}";
        html += ".tag_container {margin: 15px;}";

        // Legende bas Image
        html += ".nm_ap_container article figure>figcaption {color: #fff;index: absolute;background-color: rgba(40,40,40,0.8);margin-top: -70px;padding-bottom: 10px;padding-top: 10px;width: 100%;height: 40px;}";
        html += ".nm_article_photo_legend {background-color: #282828;color: white;text-align: center;padding: 10px 0 20px 0;}";

        // citation
        html += "blockquote::before {content: '';display: block;text-align: center; vertical-align: top; margin-top: 10px; width: 25%; margin: auto; index: relative;border-top: 1px solid " + secondaryColor + ";}";
        html += "blockquote::after {content: '';display: block;text-align: center; vertical-align: top; margin-top: 10px; width: 25%; margin: auto; index: relative;border-top: 1px solid " + secondaryColor + ";}";
        html += "blockquote > p { line-height: 150%; font-family:'Merriweather'; font-weight:400i; font-style: italic; font-size:" + (textSize + 2) + "px; color: " + infoColor + "; text-align: center;} ";

        // Teaser Title
        html += ".teaser_title { font-family:'Raleway'; font-weight:700; font-size:" + (textSize + 2) + "px; color: " + altColor + "; margin: 20px; text-align: center; line-height: 110%;} ";

        // ligne
        html += ".sep { width: 60px; height: 1px ; background: #FFFFFF; border: 0;} ";

        // Teaser subtitle
        html += ".teaser_subtitle { font-family:'Merriweather'; font-weight:400i;font-style: italic;  font-size:" + textSize + "px; color: #9AA4B4; margin: 20px; text-align: center; line-height: 110%;} ";

        // Teaser Block
        html += ".teaser_block { font-family:'Raleway'; font-weight:700; font-size:" + textSize + "px; color:#FFFFFF; margin: 20px; padding: 10px; text-align: center; line-height: 110%; background-color: " + primaryColorAlpha + ";} ";
        // Teaser Block Title
        html += ".teaser_block_title { font-family:'Raleway'; font-weight:700; font-size:" + (textSize + 1) + "px; color:" + altColor + "; margin: 20px;  text-align: center; line-height: 110%;} ";
        html += ".teaser_block > p { font-family:'Raleway'; font-weight:500; font-size:" + textSize + "px; color: #FFFFFF; margin: 20px; line-height: 150%;}";
        // Teaser CTA
        html += ".teaser_subscribe_btn {font-family:'Raleway'; font-weight:400; font-size:" + (textSize + 2) + "px; color: #FFFFFF; margin: auto;  text-align: center; line-height: 110%; border-bottom: 1px solid " + altColor + ";text-decoration: none;} ";
        // Teaser Gradient Link
        html += ".teaser-gradient { margin: 20px; background: -webkit-linear-gradient(90deg, transparent 10%, #061840 90%); -webkit-background-clip: text; background-clip: text; -webkit-text-fill-color: transparent; }";

        // reload button
        html += ".reload_btn { padding: 5px; font-family:'Raleway'; font-weight:700; font-size:" + (textSize + 1) + "px; color: #FFFFFF; margin: auto;  text-align: center; line-height: 110%; background-color: " + primaryColor + "; text-decoration: none;} ";

        // Link bloc
        html += ".link_block { margin-left: 50px; margin-right: 50px; margin-top: 30px; margin-bottom: 30px;}";
        html += ".link_block_title { font-family:'Raleway'; font-weight:700; font-size:" + (textSize + 1) + "px; color:" + primaryColor + "; border: none; " +
                "border-bottom-style: solid; " +
                "border-width: 3px; " +
                "border-color: #00fccc; padding-bottom: 6px; }";
        html += ".link_block_link { font-family:'Merriweather'; font-weight:700; font-size:" + textSize + "px; color:" + primaryColor + "; text-decoration: underline;}";
        html += ".link_block_content {margin-top: 12px; }";

        // LRR
        html += ".lrr_block { text-align: left;  margin-top: 0px; margin-left: 20px; margin-right: 20px; margin-bottom: 40x; } ";
        html += ".lrr_icon { width: 60px; margin-left: 15px; }";
        html += ".lrr_question_header { position: relative; display: block; font-family:'Poppins'; font-weight:900; color: #395aff; font-size:" + (textSize + 2) + "px; line-height: 34px; text-align: left; text-transform: uppercase; padding: 0; z-index: 1; float: left; }";
        html += ".lrr_question_header::before { content: ''; position: absolute; bottom: 5px; left: 0; width: 100%; height: 8px; background: #00fccc; z-index:-1; }";
        html += ".lrr_question_content { line-height: 150%; font-family:'Merriweather'; font-weight:400i;font-style: italic;  font-size:" + textSize + "px; color: #395aff;} ";
        html += ".lrr_iframe { border: none; margin: 0px; width: 100%; height: 1250px; overflow: hidden;}";

        html += ".pave-article { text-align: center; }";

        // Only when there is no header image does the first paragraph's first letter become a
        // floated drop cap 27px larger than body text.
        if (noImage) {
            html += "p:first-child::first-letter { font-family:'Merriweather'; font-weight:400; font-size:" + (textSize + 27) + "px; padding-right:5px; float:left; color:" + primaryColor + "; line-height: 0.7em; margin-top: 0.2em;}";
        }

        // shortcode image
        html += "figure { position: relative; width: 100%; margin: 0; }";
        html += "figure img { display: block; max-width: 100%; margin: auto; height: auto;}";
        html += "figure figcaption { position: absolute; left: 0; right: 0; bottom: 10px; padding: 5px 5px; background-color: rgba(41, 47, 57, 0.8); color: #ffffff ; text-align: center; font-size: 12px; font-family:'Merriweather'; font-weight:400;;}";
        html += ".cameracaption { display: inline-block; vertical-align: middle; margin-bottom: 3px;}";

        html += ".teaser2_text { font-family:'Raleway'; font-weight:400; font-size:17px; color: " + primaryColor + "; margin: 20px; text-align: center; line-height: 150%;} ";

        html += "</style>";

        html += "<script src='twitter.js' charset='utf-8'></script>";
        // App.getConfig(activity) must give a config with a slimCutConfiguration; its script
        // string is inserted into the page unchanged.
        html += App.getConfig(activity).slimCutConfiguration.script;

        // action() passes its argument to the page's app object; the links built by addFailBtn,
        // addTeaser and addViewPay call it with codes such as '#reload_data' and '#go_subscribe'.
        html += "<script type=\"text/javascript\">\n" +
                "    function action(action) {\n" +
                "        app.action(action);\n" +
                "    }\n" +
                "</script>";

        return html;
    }

    /**
     * Returns an empty string unless both ad scripts were parsed. Otherwise it emits a jQuery
     * include, window globals for device id, subscriber state and Didomi consent, then the head
     * and init scripts; if Didomi isn't ready the exception is printed and the text built so far
     * is returned, which is empty when the first lookup fails.
     */
    public String renderDFPJS(Context ctx) {
        String renderedScript = "";

        if (!this.dfpHeadScript.isEmpty() && !this.dfpInitScript.isEmpty()) {
            try {
                // Consent counts as refused when either of these two purposes is disabled in
                // Didomi.
                boolean adsConsentRefused = Didomi.getInstance().getDisabledPurposeIds().contains("create_ads_profile") || Didomi.getInstance().getDisabledPurposeIds().contains("select_personalized_ads");

                renderedScript += "";
                renderedScript += "<script src='https://ajax.googleapis.com/ajax/libs/jquery/1.9.1/jquery.min.js'></script>";
                renderedScript += "<script type=\"text/javascript\">";
                renderedScript += "window.DFPWebViewVersion = 'android-3.11.2';";
                renderedScript += "window.DFPWebViewDeviceUuid = 'android-" + StorageHelper.with(ctx).getUUID() + "';";
                // The flag is 1 only for a logged-in, subscribed user; a null user gives 0.
                renderedScript += "window.DFPWebViewIsSubscriber = " + (App.user != null ? App.user.isSubscribed() ? "1" : "0" : "0") + ";";
                renderedScript += "window.DFPWebViewUserConsent = " + (adsConsentRefused ? "0" : "1") + ";";
                renderedScript += "window.DFPWebViewPurposesDisabled = " + Didomi.getInstance().getDisabledPurposeIds().toString() + ";";
                renderedScript += "window.DFPWebViewVendorsDisabled = " + Didomi.getInstance().getDisabledVendorIds().toString() + ";";
                renderedScript += "</script>\n";
                renderedScript += this.dfpHeadScript + "\n";
                renderedScript += this.dfpInitScript + "\n";
            } catch (DidomiNotReadyException e) {
                e.printStackTrace();
            }
        }

        return renderedScript;
    }

    /**
     * A centred RECHARGER link that sends '#reload_data' through the page's action() function,
     * padded with line breaks above and below.
     */
    public String addFailBtn() {
        String html = "";
        html += "<br>";
        html += "<br>";
        html += "<div style='text-align: center;'>";
        html += "<a onClick=\"action('#reload_data')\">" + "RECHARGER" + "</a>";
        html += "</div>";
        html += "<br>";
        html += "<br>";
        html += "</div>";

        return html;
    }

    public String addTeaser(boolean withViewPay) {
        String banner = "file:///android_res/drawable/banner_article_detail_nm_plus.png";
        // A promotion reported by BillingHelper switches to the promo banner image in the app's
        // drawable resources.
        boolean promo = BillingHelper.INSTANCE.getPromotionAvailable();

        if (promo) {
            banner = "file:///android_res/drawable/banner_article_detail_nm_plus_promo.png";
        }

        String html = "";
        // teaserContent must be non-null here; when it is empty the gradient block is left out and
        // only the paywall options follow.
        if (!teaserContent.isEmpty()) {
            html += "<div class='teaser-gradient'>" + teaserContent +
                    "</div>";
        }
        // Always a message, the subscribe banner ('#go_subscribe') and a login link
        // ('#go_connect'); the viewPay option between them appears only when withViewPay is true.
        html +=
                "<br>" +
                        "<div class='teaser2_text'>VOUS AVEZ LU 10% DE CET ARTICLE<br>POUR LIRE LA SUITE, VEUILLEZ CHOISIR UNE OPTION</div>" +
                        "<div style='margin: 20px;'>" +
                        "<img onClick=\"action('#go_subscribe')\" src='" + banner + "' style='max-width: 100%' />" +
                        "</div>" +
                        (withViewPay ? ("<div class='teaser2_text'>OU</div>" +
                                "<div style='margin: 20px;'>" +
                                "<a onClick=\"action('viewPay')\">" +
                                "<img src='file:///android_asset/bloc_viewpay.png' style='max-width: 100%' />" +
                                "</a>" +
                                "</div>") : "") +
                        "<div class='teaser2_text'>JE SUIS DÉJÀ ABONNÉ," +
                        "<a class='teaser2_text' style='text-decoration: underline;' onClick=\"action('#go_connect')\">" +
                        "ME CONNECTER" +
                        "</a>" +
                        "</div>" +
                        "<br>";

        html += "</div>";
        return html;
    }

    public String addViewPay() {
        // A clickable block whose onclick sends 'viewPay' through action(), the same code as the
        // teaser's optional viewPay option.
        String html = "";
        html += ("<div class=\"container\">\n" +
                "<div onclick=\"action('viewPay');\" class=\"teaser-block viewpay\">\n" +
                "<div class=\"viewpay-image\">\n" +
                "<img id=\"vp-btn\" src=\"http://www.newspaper.example/assets/nm/images/logo/viewpay-min.png?v=2.296\">\n" +
                "</div>\n" +
                "<div class=\"viewpay-text\">" +
                "J'accède <span class=\"nomobile\">gratuitement</span> à cet article en regardant une publicité" +
                "</div>\n" +
                "</div>\n" +
                "</div>");

        return html;
    }
}
