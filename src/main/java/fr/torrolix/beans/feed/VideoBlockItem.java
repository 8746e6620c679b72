/*
 * Feed entry for a block of videos, read from a JSON object: id and provider strings plus one
 * VideoMediaItem for each object in the optional "list" array. A JSONException is printed and
 * stops reading, so fields and videos set before it stay as they are.
 */
package fr.torrolix.beans.feed;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoBlockItem extends FeedItem implements Serializable {
    public String provider;
    public int position = 0;
    public List<VideoMediaItem> videos = new LinkedList<>();

    public VideoBlockItem() { }
    public VideoBlockItem(JSONObject json) {
        try {
            this.internalID = JSONHelper.getString(json, "id");
            this.provider = JSONHelper.getString(json, "provider");

            if(JSONHelper.controlItem(json, "list")) {
                JSONArray array = json.getJSONArray("list");
                for (int i = 0; i < array.length(); i ++)
                    this.videos.add(new VideoMediaItem(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
