package fr.torrolix.beans.articles;

import android.content.Context;
import android.text.Html;

import fr.torrolix.beans.App;
import fr.torrolix.beans.config.Config;
import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image of an article, known by its path; the full URL is built from the config at display
 * time, so a config change moves every image to the new host or size.
 */
public class ImageMedia implements Serializable {
    public String path;
    public String caption;
    public String author;

    /**
     * Throws when "path" is missing: an image without a path cannot be shown.
     */
    public ImageMedia(JSONObject object) throws JSONException {
        this.path = object.getString("path");
        this.caption = JSONHelper.getString(object, "caption");
        this.author = JSONHelper.getString(object, "author");
    }

    /**
     * The URL in the feed and header size (images profile "article_image").
     */
    public String getImageURL(Context c) {
        return url(c, true);
    }

    /**
     * The URL in the size used inside the article body (images profile "article_details_image").
     */
    String getContentImageURL(Context c) {
        return url(c, false);
    }

    /**
     * With Filerobot on, the CDN serves the path; otherwise the path is spread over the configured
     * base URLs by its hash, so one image always comes from the same host, e.g. base
     * "http://host/images/", profile "feed", path "a/b.jpg" gives "http://host/images/feed/a/b.jpg".
     */
    private String url(Context c, boolean main) {
        Config config = App.getConfig(c);
        if (config.fileRobotConfiguration.enabled) {
            return config.fileRobotConfiguration.baseUrl + path;
        }
        if (config.imageUrls.isEmpty()) {
            return path;
        }
        String base = config.imageUrls.get(Math.abs(path.hashCode() % config.imageUrls.size()));
        if (config.imagesProfiles == null) {
            return base + path;
        }
        return base + (main ? config.imagesProfiles.articleMain : config.imagesProfiles.articleContent) + "/" + path;
    }

    /**
     * The caption as plain text (the server may send markup), or null when there is none.
     */
    public String getFormatedCaption() {
        return caption.isEmpty() ? null : Html.fromHtml(caption).toString().trim();
    }
}
