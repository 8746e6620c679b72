/*
 * Parses a badge's text and colours from JSON, defaulting to a transparent background and white
 * text; the no-argument constructor gives an empty badge with those defaults.
 */
package fr.torrolix.beans.articles;

import android.graphics.Color;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The label over a feed card; an empty text hides it.
 */
public class Badge implements Serializable {
    public String text = "";
    public int color = Color.TRANSPARENT;
    public int textColor = Color.WHITE;

    public Badge() { }

    public Badge(JSONObject object) {
        try {
            this.text = JSONHelper.getString(object, "text");
            this.color = JSONHelper.getColor(object, "color");
            // Checked first so a missing text_color keeps white.
            if (JSONHelper.controlItem(object, "text_color")) {
                this.textColor = JSONHelper.getColor(object, "text_color");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
