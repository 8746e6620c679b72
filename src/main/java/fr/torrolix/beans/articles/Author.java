/*
 * Reads an author's id and name from JSON; a read that throws stops parsing, so the field it
 * failed on and any later one keep their defaults, id 0 and an empty name.
 */
package fr.torrolix.beans.articles;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Author implements Serializable {
    public int id;
    public String name = "";

    public Author(JSONObject object) {
        try {
            this.id = JSONHelper.getInt(object, "id");
            this.name = JSONHelper.getString(object, "name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
