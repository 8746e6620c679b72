package fr.torrolix.beans.config.ads

import fr.torrolix.helpers.JSONHelper

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

/**
 * Whether the nugg.ad audience targeting is on; disabled by default.
 */
class NuggadConfiguration() : Serializable {

    @JvmField
    var enabled = false

    constructor(json: JSONObject) : this() {
        try {
            enabled = JSONHelper.getBoolean(json, "enabled")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
