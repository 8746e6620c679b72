/*
 * One video of a video block, read from JSON, with its cover taken from thumbnail_large_url.
 * Fields start as empty strings; a JSONException is printed and leaves the remaining fields
 * unread.
 */
package fr.torrolix.beans.feed;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoMediaItem implements Serializable {
    public String id = "";
    public String title = "";
    public String cover = "";

    public VideoMediaItem() {

    }

    public VideoMediaItem(JSONObject json) {
        try {
            this.id = JSONHelper.getString(json, "id");
            this.title = JSONHelper.getString(json, "title");
            this.cover = JSONHelper.getString(json, "thumbnail_large_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
