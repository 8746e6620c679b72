/*
 * Holds the byline name read from "name"; if that read throws, the name stays empty rather than
 * null.
 */
package fr.torrolix.beans.articles;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The byline shown under the article title.
 */
public class Credits implements Serializable {
    public String name = "";

    public Credits(JSONObject object) {
        try {
            this.name = JSONHelper.getString(object, "name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
