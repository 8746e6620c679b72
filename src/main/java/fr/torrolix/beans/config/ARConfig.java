/*
 * Holds the augmented-reality plugin settings: whether it is enabled and its title.
 */
package fr.torrolix.beans.config;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ARConfig implements Serializable {
  public boolean enabled = false;
  public String title = "";

  public ARConfig() {}

  /**
   * If the "enabled" read throws, title keeps its "" initializer.
   */
  public ARConfig(JSONObject object) {
    try {
      this.enabled = JSONHelper.getBoolean(object, "enabled");
      this.title = JSONHelper.getString(object, "title");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
