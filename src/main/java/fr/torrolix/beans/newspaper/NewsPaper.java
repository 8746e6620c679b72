/*
 * Holds one newspaper edition parsed from a JSON object. Its dates stay as raw strings and are
 * parsed on demand with the shared server date format. getSubscription links an edition back to
 * its owning Subscription by searching the logged-in user in App.user, so it finds a match only
 * once that user is set. Equality rests on the edition string alone.
 */
package fr.torrolix.beans.newspaper;

import fr.torrolix.beans.App;
import fr.torrolix.beans.config.NewspaperConfiguration;
import fr.torrolix.beans.user.Subscription;
import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsPaper implements Serializable {
    public String edition;
    public String start;
    public String end;
    public String display;
    public boolean active;
    public List<String> dates;

    public NewsPaper() {
        edition = "";
        start = "";
        end = "";
        display = "";
        dates = new LinkedList<>();
        active = false;
    }

    public NewsPaper(JSONObject data) {
        // Fields get defaults before parsing, so a JSONException part-way keeps the values already
        // read and leaves the rest empty rather than null.
        edition = "";
        start = "";
        end = "";
        display = "";
        dates = new LinkedList<>();
        active = false;

        try {
            edition = JSONHelper.getString(data, "edition");
            start = JSONHelper.getString(data, "start");
            end = JSONHelper.getString(data, "end");
            display = JSONHelper.getString(data, "display");

            if (JSONHelper.controlItem(data, "dates")) {
                JSONArray dates = data.getJSONArray("dates");

                for (int j = 0; j < dates.length(); j++) {
                    this.dates.add(dates.getString(j));
                }
            }

            // Only the exact value 1 counts as active: the fallback 0 gives false, and so does a
            // value such as 2.
            active = (JSONHelper.getInt(data, "active", 0) == 1);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Strings that fail to parse are skipped after printing the stack trace, so the result can be
     * shorter than dates; three strings with one malformed give two Date values.
     */
    public List<Date> getDates() {
        List<Date> parsed = new LinkedList<>();

        for (String date: this.dates) {
            try {
                parsed.add(NewspaperConfiguration.ServerSDF.parse(date));
            }
            catch (ParseException ex) {
                ex.printStackTrace();
            }
        }

        return parsed;
    }

    /**
     * The loops never stop early, so when several subscriptions list the same edition the last one
     * wins; null means no subscription matched.
     */
    public Subscription getSubscription() {
        Subscription found = null;

        for (Subscription subscription: App.user.subscriptions) {
            for (NewsPaper newsPaper: subscription.editions) {
                if (newsPaper.edition.equals(edition)) {
                    found = subscription;
                }
            }
        }

        return found;
    }

    /*
        **************************************************
            UTILS
        **************************************************
     */

    @Override
    public boolean equals(Object obj) {
        // Two papers are equal when their edition strings match, so List.contains or indexOf finds
        // a paper among separately parsed copies.
        if (obj instanceof NewsPaper) {
            return this.edition.equals(((NewsPaper) obj).edition);
        }

        return false;
    }
}
