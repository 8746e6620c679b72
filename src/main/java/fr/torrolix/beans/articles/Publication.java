/*
 * Collects the integer destinations of a publication from its "destination" array. A missing array
 * leaves the list empty, and an entry that is not an integer stops parsing, keeping only the
 * entries read before it.
 */
package fr.torrolix.beans.articles;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the article is published; destination 2 or 3 marks it for subscribers (Article.restricted).
 */
public class Publication implements Serializable {
    public List<Integer> destination = new LinkedList<>();

    public Publication(JSONObject object) {
        try {
            JSONArray array = object.getJSONArray("destination");
            for (int i = 0; i < array.length(); i++) {
                this.destination.add(array.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
