/*
 * Represents one subscription parsed from JSON: a name, a label and its NewsPaper editions, built
 * one per element of the "editions" array. Defaults are set before parsing, so after a
 * JSONException the list may be partly filled but is never null.
 */
package fr.torrolix.beans.user;

import fr.torrolix.beans.newspaper.NewsPaper;
import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subscription implements Serializable {
    public String name;
    public String label;
    public List<NewsPaper> editions;

    public Subscription() {
        this.name = "";
        this.label = "";
        this.editions = new LinkedList<>();
    }

    public Subscription(JSONObject data) {
        this.name = "";
        this.label = "";
        this.editions = new LinkedList<>();

        try {
            this.name = JSONHelper.getString(data, "name");
            this.label = JSONHelper.getString(data, "label");

            // When controlItem rejects the key, editions stays empty instead of failing.
            if (JSONHelper.controlItem(data, "editions")) {
                JSONArray editions = data.getJSONArray("editions");

                for (int i = 0; i < editions.length(); i++) {
                    this.editions.add(new NewsPaper(editions.getJSONObject(i)));
                }
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
