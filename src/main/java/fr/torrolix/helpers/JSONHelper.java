/*
 * Reads values from org.json objects and substitutes a default when the key is missing or holds
 * JSON null. Every getter first checks controlItem. A value that is present but has the wrong type
 * still throws JSONException from the underlying org.json getter. Without an explicit default, the
 * result is "" for strings, -1 for doubles and longs, 0 for ints and colours, and false for
 * booleans.
 */
package fr.torrolix.helpers;

import android.graphics.Color;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

	/**
	 * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB". Any parse failure gives 0,
	 * which cannot be told apart from a missing key or a transparent black value.
	 */
	public static int getColor(JSONObject json, String key) throws JSONException {
		int result = 0;
		if (controlItem(json, key)) {
			try {
				result = Color.parseColor(getString(json, key));
			}catch(Exception e){
				// unparsable color: fall back to 0
			}
		}
		return result;
	}

	public static String getString(JSONObject json, String key) throws JSONException {
		String result = "";
		if (controlItem(json, key)) result = json.getString(key);
		return result;
	}

	public static double getDouble(JSONObject json, String key) throws JSONException {
		double result = -1.0;
		if (controlItem(json, key)) result = json.getDouble(key);
		return result;
	}

	public static long getLong(JSONObject json, String key) throws JSONException {
		long result = -1;
		if (controlItem(json, key)) result = json.getLong(key);
		return result;
	}

	public static int getInt(JSONObject json, String key) throws JSONException {
		int result = 0;
		if (controlItem(json, key)) result = json.getInt(key);
		return result;
	}

	/**
	 * A null default becomes "", so this overload never returns null.
	 */
	public static String getString(JSONObject json, String key, String defaultValue) throws JSONException {
		String result = (defaultValue != null)?defaultValue:"";
		if (controlItem(json, key)) result = json.getString(key);
		return result;
	}

	public static double getDouble(JSONObject json, String key, double defaultValue) throws JSONException {
		double result = defaultValue;
		if (controlItem(json, key)) result = json.getDouble(key);
		return result;
	}

	public static int getInt(JSONObject json, String key, int defaultValue) throws JSONException {
		int result = defaultValue;
		if (controlItem(json, key)) result = json.getInt(key);
		return result;
	}

	public static boolean getBoolean(JSONObject json, String key) throws JSONException {
		boolean result = false;
		if (controlItem(json, key)) result = json.getBoolean(key);
		return result;
	}

	/**
	 * Returns null when the key is missing, null or an empty string. Malformed text throws
	 * ParseException from Helper.SDF.
	 */
	public static Date getDate(JSONObject json, String key) throws JSONException, ParseException {
		String date = getString(json, key);

		if(date.length() > 0)
			return Helper.SDF.parse(date);

		return null;
	}

	/**
	 * Skips JSON null entries, so the list can be shorter than the array. optString turns other
	 * values into text: ["a", null, 3] gives ["a", "3"].
	 */
	public static List<String> getStringList(JSONArray jsonArray) throws JSONException {
		List<String> result = new LinkedList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            if (!jsonArray.isNull(i))
                result.add(jsonArray.optString(i, ""));
        }
		return result;
	}

	/**
	 * Only true when the key exists and is not JSON null: {"a":null} gives false for "a".
	 */
	public static boolean controlItem(JSONObject json, String key) {
		return json.has(key) && !json.isNull(key);
	}

}
