/*
 * Describes one city from the remote configuration: its slug, name, image URL, menu flag and tag
 * list.
 */
package fr.torrolix.beans.config;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class City implements Serializable {
  public String slug;
  public String name;
  public String imageUrl;
  public boolean menu = false;
  /**
   * Stays empty when the JSON has no "tags" key.
   */
  public List<String> tags = new LinkedList<>();

  public City(JSONObject object) {
    try {
      this.name = JSONHelper.getString(object, "name");
      this.slug = JSONHelper.getString(object, "slug");
      this.imageUrl = JSONHelper.getString(object, "image_url");
      this.menu = JSONHelper.getBoolean(object, "menu");
      // If a tag entry is not a string, the tags read before it are kept and the rest are dropped.
      if (JSONHelper.controlItem(object, "tags")) {
        JSONArray array = object.getJSONArray("tags");
        for (int i = 0; i < array.length(); i++) {
          this.tags.add(array.getString(i));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Two cities are equal when their slugs match, whatever their names or tags are, so list lookups
   * such as contains or indexOf compare only the slug.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof City)) {
      return false;
    }

    return this.slug.equals(((City)obj).slug);
  }
}
