/*
 * Holds a list of integer positions read from the nested path display_rules.positions.
 */
package fr.torrolix.beans.config;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayRules implements Serializable {
  public List<Integer> positions = new LinkedList<>();

  public DisplayRules() { }

  /**
   * The list stays empty when either "display_rules" or its "positions" key is absent. A
   * non-integer entry stops the loop and keeps the positions read before it.
   */
  public DisplayRules(JSONObject object) {
    try {
      if (JSONHelper.controlItem(object, "display_rules") &&
              JSONHelper.controlItem(object.getJSONObject("display_rules"), "positions")) {
        // "display_rules" is fetched a second time here after the presence check.
        JSONArray array = object.getJSONObject("display_rules").getJSONArray("positions");
        for (int i = 0; i < array.length(); i++) {
          this.positions.add(array.getInt(i));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
