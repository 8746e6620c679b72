/*
 * Builds a thematic or tag from its server JSON, reading each field through JSONHelper in one
 * pass. A failed read ends parsing, and the fields after it keep their defaults.
 */
package fr.torrolix.beans;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A thematic or a tag: its slug is the feed filter value, its name the label shown.
 */
public class Item implements Serializable {
    public String slug;
    public String name;
    public String imageUrl;
    public List<String> tags = new LinkedList<>();
    public boolean onlyWeb = false;
    public String jpaKey;

    public Item(JSONObject object) {
        try {
            this.slug = JSONHelper.getString(object, "slug");
            this.name = JSONHelper.getString(object, "name");
            this.imageUrl = JSONHelper.getString(object, "image_url");
            // tags is filled only when JSONHelper.controlItem accepts the key; otherwise the list
            // stays empty.
            if (JSONHelper.controlItem(object, "tags")) {
                JSONArray array = object.getJSONArray("tags");
                for (int i = 0; i < array.length(); i++) {
                    this.tags.add(array.getString(i));
                }
            }
            this.onlyWeb = JSONHelper.getBoolean(object, "only_web");
            this.jpaKey = JSONHelper.getString(object, "jpa_key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
