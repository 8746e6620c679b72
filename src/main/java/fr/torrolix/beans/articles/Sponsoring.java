/*
 * Holds one sponsoring entry read from a JSON object: enabled, start and end are integers and
 * brand and position are strings.
 */
package fr.torrolix.beans.articles;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Sponsoring implements Serializable {
  public int enabled;
  public int start;
  public int end;
  public String brand;
  public String position;

  public Sponsoring() {}

  /**
   * All five reads share one try block, so a JSONException stops at the failing key and leaves the
   * later fields at their Java defaults (0 or null).
   */
  public Sponsoring(JSONObject object) {
    try {
      this.enabled = JSONHelper.getInt(object, "enabled");
      this.start = JSONHelper.getInt(object, "start");
      this.end = JSONHelper.getInt(object, "end");
      this.brand = JSONHelper.getString(object, "brand");
      // The position field is read from the "index" key, not from a "position" key.
      this.position = JSONHelper.getString(object, "index");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
