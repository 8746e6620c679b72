/*
 * Holds one placement rule: the first position and the number of items between occurrences.
 */
package fr.torrolix.beans.config;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayRule implements Serializable {
  /**
   * Defaults of 0 and 1 apply to instances made with the no-argument constructor.
   */
  public int firstPosition = 0;
  public int nbItemsBetween = 1;

  public DisplayRule() { }

  /**
   * If "first_position" fails, nbItemsBetween stays at 1.
   */
  public DisplayRule(JSONObject object) {
    try {
      this.firstPosition = JSONHelper.getInt(object, "first_position");
      this.nbItemsBetween = JSONHelper.getInt(object, "nb_items_between");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
