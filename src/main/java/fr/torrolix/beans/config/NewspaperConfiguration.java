/*
 * Holds the newspaper settings and builds cover image URLs by filling the date and the edition
 * into a template string.
 */
package fr.torrolix.beans.config;

import fr.torrolix.beans.newspaper.NewsPaper;
import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NewspaperConfiguration implements Serializable {

  /**
   * Formats dates as year-month-day for the {date} placeholder in coverImageTemplate.
   */
  public static final SimpleDateFormat ServerSDF =
          new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
  /**
   * Formats a date as the day number followed by the full month name in French.
   */
  public static final SimpleDateFormat DisplayDateSDF = new SimpleDateFormat("dd MMMM", Locale.FRANCE);

  /**
   * Kept at 5 only when the constructor fails before it reads "nb_past_days".
   */
  public int nbPastDays = 5;
  public String coverImageTemplate = "";
  public String defaultEdition = "";

  public NewspaperConfiguration() { }

  public NewspaperConfiguration(JSONObject object) {
    try {
      this.nbPastDays = JSONHelper.getInt(object, "nb_past_days");
      this.coverImageTemplate = JSONHelper.getString(object, "cover_img_path_pattern");
      this.defaultEdition = JSONHelper.getString(object, "default_edition");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * A null day means today, and a null newsPaper means defaultEdition is used. String.replace
   * substitutes every occurrence of each placeholder. Example: the template "{edition}/{date}.jpg"
   * with edition "X" gives "X/" followed by the formatted date and ".jpg". A template without
   * placeholders is returned unchanged.
   */
  public String coverUrl(Date day, NewsPaper newsPaper) {
    Date date = day;
    if (date == null) {
      date = new Date();
    }
    return coverImageTemplate
            .replace("{date}", ServerSDF.format(date))
            .replace("{edition}", newsPaper != null ? newsPaper.edition : defaultEdition);
  }
}
