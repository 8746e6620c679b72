package fr.torrolix.beans.config.ads

import fr.torrolix.helpers.JSONHelper

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

/**
 * Selvalor remarketing: a medium rectangle placed under the article body.
 */
class SelvalorConfiguration() : Serializable {

    @JvmField
    var enabled = false
    @JvmField
    var placementId = 0

    constructor(json: JSONObject) : this() {
        try {
            enabled = JSONHelper.getBoolean(json, "enabled")
            placementId = JSONHelper.getInt(json, "placement_id")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The placement's HTML for the article page, empty when disabled. Same ad engine URL as
     * LigAdView, e.g. placement 42 loads "https://d.selvalor.com/?ids=42&s=1".
     */
    fun generate(): String {
        if (!enabled) return ""
        return "<div class='pave-article'><iframe src='https://d.selvalor.com/?ids=$placementId&s=1'" +
                " width='300' height='250' frameborder='0' scrolling='no'></iframe></div>"
    }
}
