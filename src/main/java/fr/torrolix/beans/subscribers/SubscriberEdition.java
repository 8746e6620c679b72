/*
 * Models one personalised edition with its article list and two timestamps, and reports whether it
 * is ready and how close it is to being ready. Its neighbours are found by position in
 * App.user.subscriberEditions, using the slug-based equals. getProgress measures from the previous
 * edition's date, or from 05:00 today when there is no previous edition. Read state comes from
 * each Article, checked against the given Context.
 */
package fr.torrolix.beans.subscribers;

import android.content.Context;

import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriberEdition implements Serializable {
    public String slug;
    public String label;
    public Date nextDate;
    public Date date;

    public List<Article> articles;

    public SubscriberEdition(JSONObject data) {
        // articles is created before the try, so it is never null even when parsing fails.
        articles = new LinkedList<Article>();

        try {
            this.slug = JSONHelper.getString(data, "slug");
            this.label = JSONHelper.getString(data, "label");
            // The JSON values are multiplied by 1000 because Date takes milliseconds since the
            // epoch; the long multiplication keeps large values from overflowing an int.
            this.nextDate = new Date(1000 * JSONHelper.getLong(data, "next_ts"));
            this.date = new Date(1000 * JSONHelper.getLong(data, "ts"));

            if (JSONHelper.controlItem(data, "articles")) {
                JSONArray articles = data.getJSONArray("articles");

                for (int i = 0; i < articles.length(); i++) {
                    this.articles.add(new Article(articles.getJSONObject(i)));
                }
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ready once the current time reaches date, inclusive.
     */
    public boolean isReady() {
        return (System.currentTimeMillis() >= this.date.getTime());
    }

    /**
     * Returns 100 when ready, 0 when the previous edition is not ready or it is before 05:00.
     * Otherwise it returns the elapsed share of the interval. With a previous date of 05:00, this
     * date at 09:00 and now 07:00: maxTime is 14,400,000 ms, elapsed is 7,200,000 ms, giving 50.
     */
    public float getProgress() {
        if (isReady()) {
            return 100;
        }

        Date currentDate = new Date();
        SubscriberEdition previousEdition = getPrevious();
        Date previousDate;
        float maxTime;

        if (previousEdition != null) {
            // Edition précédente non disponible, on ne peut pas calculer correctement le % de progression
            if (!previousEdition.isReady()) {
                return 0;
            }

            previousDate = previousEdition.date;
        }
        else {
            // On définit un edition '0' qui se lancerait à 5h00
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);
            cal.set(Calendar.HOUR_OF_DAY, 5);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            previousDate = cal.getTime();
            // Avant 5h00 l'édition '0' n'est pas encore lancée
            if (previousDate.after(currentDate)) {
                return 0;
            }
        }

        // maxTime is a float, so the division below is done in floating point instead of
        // truncating to a whole percentage.
        maxTime = this.date.getTime() - previousDate.getTime();

        return (System.currentTimeMillis() - previousDate.getTime()) / maxTime * 100;
    }

    /**
     * Stays true for an empty article list; every article is checked, with no early exit.
     */
    public boolean allRead(Context context) {
        boolean allRead = true;

        for (Article article: this.articles) {
            if (!article.isRead(context)) {
                allRead = false;
            }
        }

        return allRead;
    }

    /**
     * Counts articles whose isRead returns true for this context; an empty list gives 0.
     */
    public int countRead(Context context) {
        int count = 0;

        for (Article article: this.articles) {
            if (article.isRead(context)) {
                count++;
            }
        }

        return count;
    }

    /**
     * indexOf relies on equals comparing slugs. The first edition, an edition not found (-1) and
     * any call with no logged-in user all get null.
     */
    public SubscriberEdition getPrevious() {
        if (App.user != null) {
            int current = App.user.subscriberEditions.indexOf(this);
            return (current > 0) ? App.user.subscriberEditions.get(current-1) : null;
        }

        return null;
    }

    /**
     * Returns null for the last edition in the list, or when no user is logged in.
     */
    public SubscriberEdition getNext() {
        if (App.user != null) {
            int current = App.user.subscriberEditions.indexOf(this);
            return (current < (App.user.subscriberEditions.size() - 1)) ? App.user.subscriberEditions.get(current+1) : null;
        }

        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SubscriberEdition) {
            // Equality uses the slug only.
            return ((SubscriberEdition) obj).slug.equals(this.slug);
        }

        return false;
    }
}
