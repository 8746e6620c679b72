/*
 * Holds the FileRobot settings: an enabled flag and the CDN base URL read from "cdn_base_url".
 */
package fr.torrolix.beans.config;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FileRobotConfiguration implements Serializable {

  /**
   * Disabled with an empty URL unless the JSON has a "filerobot" key.
   */
  public boolean enabled = false;
  public String baseUrl = "";

  public FileRobotConfiguration() { }

  public FileRobotConfiguration(JSONObject object) {
    try {
      this.enabled = JSONHelper.getBoolean(object, "enabled");
      this.baseUrl = JSONHelper.getString(object, "cdn_base_url");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
