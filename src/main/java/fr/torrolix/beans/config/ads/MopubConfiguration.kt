package fr.torrolix.beans.config.ads

import fr.torrolix.helpers.JSONHelper

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

/**
 * The MoPub native ad unit that the phone feed fills with ads.
 */
class MopubConfiguration() : Serializable {

    @JvmField
    var adUnitID = ""

    constructor(json: JSONObject) : this() {
        try {
            adUnitID = JSONHelper.getString(json, "ad_unit_id")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
