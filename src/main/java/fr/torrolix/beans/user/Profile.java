/*
 * Holds a user's name details parsed from JSON and builds a display name from them. Fields start
 * as empty strings, so a failed parse leaves blank values rather than null.
 */
package fr.torrolix.beans.user;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Serializable {
    public String title;
    public String name;
    public String givenName;
    public String company;

    public Profile() {
        title = "";
        name = "";
        givenName = "";
        company = "";
    }

    public Profile(JSONObject data) {
        title = "";
        name = "";
        givenName = "";
        company = "";

        try {
            title = JSONHelper.getString(data, "title");
            name = JSONHelper.getString(data, "name");
            // The JSON key is the lowercase "givenname", unlike the field name.
            givenName = JSONHelper.getString(data, "givenname");
            company = JSONHelper.getString(data, "company");
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns "name givenName" only when both are non-empty; if either is empty the result is "",
     * not the single part.
     */
    public String fullName() {
        return (!this.name.isEmpty() && !this.givenName.isEmpty()) ? String.format("%s %s", name, givenName) : "";
    }
}
