package fr.torrolix.beans.config.ads

import fr.torrolix.helpers.JSONHelper

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

/**
 * ViewPay rewarded video: when enabled, the paywall offers to unlock an article by watching an ad.
 */
class ViewPayConfiguration() : Serializable {

    @JvmField
    var enabled = false
    @JvmField
    var id = ""

    constructor(json: JSONObject) : this() {
        try {
            enabled = JSONHelper.getBoolean(json, "enabled")
            id = JSONHelper.getString(json, "id")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
