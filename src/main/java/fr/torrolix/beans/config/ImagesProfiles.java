/*
 * Holds two image profile names: one for the main article image and one for images inside the
 * article body.
 */
package fr.torrolix.beans.config;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagesProfiles implements Serializable {
  public String articleMain;
  public String articleContent;

  public ImagesProfiles(JSONObject object) {
    try {
      // The content profile is read first, so a failure there leaves articleMain null as well.
      this.articleContent = JSONHelper.getString(object, "article_details_image");
      this.articleMain = JSONHelper.getString(object, "article_image");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
