package fr.torrolix.beans.config;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend that served this config, as it names itself.
 */
public class Service implements Serializable {
  public String name;
  public String url;

  public Service(JSONObject object) {
    try {
      this.name = JSONHelper.getString(object, "name");
      this.url = JSONHelper.getString(object, "url");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
