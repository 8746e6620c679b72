package fr.torrolix.beans.config.ads

import fr.torrolix.helpers.JSONHelper

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

/**
 * The SlimCut script that Article.style appends to every article page; empty unless enabled.
 */
class SlimCutConfiguration() : Serializable {

    @JvmField
    var enabled = false
    @JvmField
    var script = ""

    constructor(json: JSONObject) : this() {
        try {
            enabled = JSONHelper.getBoolean(json, "enabled")
            if (enabled) {
                script = JSONHelper.getString(json, "script")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
