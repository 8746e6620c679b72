/*
 * Holds one external link parsed from JSON: a slug that identifies it, a label and an href.
 */
package fr.torrolix.beans.config;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalLink implements Serializable {
  public String slug;
  public String label;
  public String href;

  /**
   * A failing read leaves that field and the later ones null, so linkForSlug may see a null slug.
   */
  public ExternalLink(JSONObject object) {
    try {
      this.slug = JSONHelper.getString(object, "slug");
      this.label = JSONHelper.getString(object, "label");
      this.href = JSONHelper.getString(object, "href");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
