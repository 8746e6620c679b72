package fr.torrolix.beans.articles;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import fr.torrolix.beans.App;
import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One block of an article body, as the server sends it in "blocks"; render gives its HTML for the
 * article page, styled by the classes of Article.style.
 */
public class ArticleBlock implements Serializable {

    public enum ArticleBlockType {
        TEXT,
        HEADING,
        QUOTE,
        IMAGE,
        GALLERY,
        VIDEO,
        EMBED,
        LINK,
        LRR;

        /**
         * An unknown type is shown as text, so new server blocks still display their content.
         */
        static ArticleBlockType fromString(String s) {
            try {
                return valueOf(s.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return TEXT;
            }
        }
    }

    public ArticleBlockType type = ArticleBlockType.TEXT;
    public String content = "";
    public String title = "";
    public String url = "";
    public String provider = "";
    public String description = "";
    public List<ImageMedia> images = new LinkedList<>();
    private final Article article;

    public ArticleBlock(Article article, JSONObject object) {
        this.article = article;
        try {
            this.type = ArticleBlockType.fromString(JSONHelper.getString(object, "type"));
            this.content = JSONHelper.getString(object, "content");
            this.title = JSONHelper.getString(object, "title");
            this.url = JSONHelper.getString(object, "url");
            this.provider = JSONHelper.getString(object, "provider");
            this.description = JSONHelper.getString(object, "description");
            if (JSONHelper.controlItem(object, "images")) {
                JSONArray array = object.getJSONArray("images");
                for (int i = 0; i < array.length(); i++) {
                    this.images.add(new ImageMedia(array.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text and embed blocks are the server's HTML as it is; the others are built here.
     */
    public String render(Activity activity) {
        switch (type) {
            case HEADING:
                return "<h2 class='nm_ap_heading'>" + content + "</h2>";
            case QUOTE:
                return "<blockquote><p>" + content + "</p></blockquote>";
            case IMAGE:
                return images.isEmpty() ? "" : figure(activity, images.get(0));
            case GALLERY:
                // The first photo stands for the gallery, which opens from the header button.
                return images.isEmpty() ? "" : figure(activity, images.get(0))
                        + "<div class='nm_article_photo_legend'>" + images.size() + " photos</div>";
            case VIDEO:
                String src = url;
                if (provider.equals("dailymotion")) {
                    src = "https://www.dailymotion.com/embed/video/" + getDailyMotionID();
                } else if (provider.equals("youtube")) {
                    src = "https://www.youtube.com/embed/" + getYoutubeID();
                }
                return "<p><iframe src='" + TextUtils.htmlEncode(src) + "' height='240' frameborder='0' allowfullscreen></iframe></p>";
            case LINK:
                return "<div class='link_block'><span class='link_block_title'>" + TextUtils.htmlEncode(title) + "</span>"
                        + "<div class='link_block_content'><a class='link_block_link' href='" + TextUtils.htmlEncode(url) + "'>"
                        + content + "</a></div></div>";
            case LRR:
                return "<div class='lrr_block'><img class='lrr_icon' src='" + TextUtils.htmlEncode(App.getConfig(activity).lrrConfiguration.getIcon()) + "'/><br>"
                        + "<span class='lrr_question_header'>" + TextUtils.htmlEncode(title) + "</span><br><br>"
                        + "<p class='lrr_question_content'>" + content + "</p></div>";
            default:
                return content;
        }
    }

    private String figure(Activity activity, ImageMedia image) {
        String caption = image.getFormatedCaption();
        String html = "<figure><img src='" + TextUtils.htmlEncode(image.getContentImageURL(activity)) + "' alt='" + TextUtils.htmlEncode(article.title) + "'/>";
        if (caption != null) {
            html += "<figcaption>" + TextUtils.htmlEncode(caption)
                    + (image.author.isEmpty() ? "" : " - " + TextUtils.htmlEncode(image.author)) + "</figcaption>";
        }
        return html + "</figure>";
    }

    /**
     * The id is the last path segment of the video URL, without the title slug that may follow
     * it: "https://www.dailymotion.com/video/x7tgad0_title" gives "x7tgad0".
     */
    public String getDailyMotionID() {
        String segment = Uri.parse(url).getLastPathSegment();
        return segment == null ? null : segment.split("_")[0];
    }

    /**
     * Reads "v" of a watch URL, else the last path segment (youtu.be/ID, youtube.com/embed/ID).
     */
    public String getYoutubeID() {
        Uri uri = Uri.parse(url);
        String v = uri.getQueryParameter("v");
        return v != null ? v : uri.getLastPathSegment();
    }
}
