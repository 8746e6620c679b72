package fr.torrolix.beans.config.ads

import fr.torrolix.beans.articles.Article
import fr.torrolix.helpers.JSONHelper

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

/**
 * Represents the configuration for the Teads advertising component.
 * This class holds the necessary data to display Teads ads.
 *
 * @property enabled Indicates whether the Teads component is enabled.
 * @property pid The PID for regular Teads ads.
 * @property customPid The PID for custom Teads ads.
 * @property tagId The tag ID for the Teads component.
 */
class TeadsConfiguration : Serializable {

    @JvmField
    var enabled = false
    @JvmField
    var pid = 0
    var customPid = 0
    @JvmField
    var tagId: String? = null

    /**
     * Defaults leave Teads disabled with both PIDs at 0 and no tag ID.
     */
    constructor()

    /**
     * Create a new TeadsConfiguration object from a JSONObject.
     *
     * @param json The JSONObject containing the configuration data.
     */
    constructor(json: JSONObject?) : this() {
        // A JSONException partway through keeps the fields already read; the rest stay at their
        // defaults.
        try {
            enabled = JSONHelper.getBoolean(json, "enabled")
            pid = JSONHelper.getInt(json, "android")
            customPid = JSONHelper.getInt(json, "android_special")
            tagId = JSONHelper.getString(json, "tag_id")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Determines the PID for an article.
     *
     * If the article is related to real estate, the custom PID is returned.
     * Otherwise, the regular PID is returned.
     *
     * @param article The article for which the PID is determined.
     * @return The PID for the article.
     */
    fun getPidForArticle(article: Article): Int {
        // A customPid of 0 means none is set, so the regular pid is used even for "immobilier"
        // articles.
        if (customPid != 0 && article.thematics.map { it.slug }.contains("immobilier")) {
            return customPid
        }

        return pid
    }
}
