/*
 * Holds the OneSignal settings: the enabled flag, the application id, the API key and the project
 * number.
 */
package fr.torrolix.beans.config;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalConfiguration implements Serializable {
  public boolean enabled = true;
  public String id;
  public String apiKey;
  /**
   * The same text is passed as the third argument to getString below, so this value is used both
   * for default instances and when the JSON gives no "google_project_number" value.
   */
  public String projectNumber = "YOUR_GOOGLE_PROJECT_NUMBER";

  public OneSignalConfiguration() { }

  public OneSignalConfiguration(JSONObject object) {
    try {
      // If any read throws, the later fields keep their previous values, including the placeholder
      // project number.
      this.enabled = JSONHelper.getBoolean(object, "enabled");
      this.id = JSONHelper.getString(object, "application_id");
      this.apiKey = JSONHelper.getString(object, "application_api_key");
      this.projectNumber = JSONHelper.getString(object, "google_project_number", "YOUR_GOOGLE_PROJECT_NUMBER");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
