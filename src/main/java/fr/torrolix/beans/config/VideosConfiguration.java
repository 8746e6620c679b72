/*
 * Parses the video block switch and row from JSON. The no-argument constructor gives disabled at
 * position 0, and a failed read keeps those defaults for the field it failed on and any after it.
 */
package fr.torrolix.beans.config;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the feed shows its video block, and at which row.
 */
public class VideosConfiguration implements Serializable {
  public boolean enabled = false;
  public int position = 0;

  public VideosConfiguration() { }

  public VideosConfiguration(JSONObject object) {
    try {
      this.enabled = JSONHelper.getBoolean(object, "enabled");
      this.position = JSONHelper.getInt(object, "position");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
