/*
 * Groups external links into two lists, account links and miscellaneous links, both parsed from
 * arrays. It also looks a link up by its slug across both lists.
 */
package fr.torrolix.beans.config;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Links implements Serializable {
  public List<ExternalLink> account = new LinkedList<>();
  public List<ExternalLink> misc = new LinkedList<>();

  public Links(JSONObject object) {
    try {
      // Either list stays empty when its key is absent. A bad entry stops parsing, so a failure in
      // "my_account" also leaves misc empty.
      if (JSONHelper.controlItem(object, "my_account")) {
        JSONArray array = object.getJSONArray("my_account");
        for (int i = 0; i < array.length(); i++) {
          this.account.add(new ExternalLink(array.getJSONObject(i)));
        }
      }
      if (JSONHelper.controlItem(object, "misc")) {
        JSONArray array = object.getJSONArray("misc");
        for (int i = 0; i < array.length(); i++) {
          this.misc.add(new ExternalLink(array.getJSONObject(i)));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Searches account first and then misc, returning the first link whose slug matches. If the same
   * slug is in both lists, the account link wins. Returns null when no link matches.
   */
  public ExternalLink linkForSlug(String slug) {
    for (ExternalLink link : this.account) {
      if (link.slug.equals(slug)) {
        return link;
      }
    }
    for (ExternalLink link : this.misc) {
      if (link.slug.equals(slug)) {
        return link;
      }
    }
    return null;
  }
}
