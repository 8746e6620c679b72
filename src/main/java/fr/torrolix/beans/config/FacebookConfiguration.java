/*
 * Holds the Facebook settings: an enabled flag and an application id.
 */
package fr.torrolix.beans.config;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConfiguration implements Serializable {
  /**
   * Defaults to true, unlike ARConfig and FileRobotConfiguration. The default instance in Config
   * therefore counts as enabled with a null id.
   */
  public boolean enabled = true;
  public String id;

  public FacebookConfiguration() { }

  public FacebookConfiguration(JSONObject object) {
    try {
      this.enabled = JSONHelper.getBoolean(object, "enabled");
      this.id = JSONHelper.getString(object, "application_id");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
