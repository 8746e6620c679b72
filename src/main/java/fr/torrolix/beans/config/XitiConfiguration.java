package fr.torrolix.beans.config;

import android.content.Context;

import com.atinternet.tracker.Tracker;

import fr.torrolix.beans.App;
import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AT Internet (Xiti) audience measurement; without JSON it stays disabled and App.tracker null.
 */
public class XitiConfiguration implements Serializable {
  public boolean enabled = false;

  public XitiConfiguration() { }

  public XitiConfiguration(JSONObject object) {
    try {
      this.enabled = JSONHelper.getBoolean(object, "enabled");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Creates the tracker that AnalyticsReporter sends screen views to; the site and collect domain
   * come from the tracker's own configuration shipped with the app.
   */
  public void start(Context c) {
    if (enabled) {
      App.tracker = new Tracker(c.getApplicationContext());
    }
  }
}
