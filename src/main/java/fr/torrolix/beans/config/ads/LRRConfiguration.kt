package fr.torrolix.beans.config.ads

import android.content.Context
import android.util.Log

import fr.torrolix.beans.App
import fr.torrolix.helpers.Client
import fr.torrolix.helpers.JSONHelper
import fr.torrolix.helpers.UrlHelper

import java.io.IOException
import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

/**
 * Represents the configuration for the LRR component.
 *
 * This class holds the necessary data to display the content within a WebView.
 */
class LRRConfiguration() : Serializable {

    var icon = ""
    var detailsUrl = ""

    /**
     * Create a new LRRConfiguration object from a JSONObject.
     *
     * @param json The JSONObject containing the configuration data.
     */
    constructor(json: JSONObject) : this() {
        try {
            icon = JSONHelper.getString(json, "icon")
            detailsUrl = JSONHelper.getString(json , "details_webview")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Loads the content for the LRR component.
     *
     * @param context The context in which the content is loaded.
     * @param onLoaded The callback function to be invoked after the content is loaded.
     */
    fun loadContent(context: Context, onLoaded: () -> Unit){

        // With no details URL the callback still runs, so callers always continue.
        if(detailsUrl.isEmpty()){
            onLoaded()
            return
        }

        // The callback runs on both success and failure, so loading never blocks on this request.
        UrlHelper.with(context).handleURLGetRequest(detailsUrl, object : Client.ClientCallback {
            override fun onSuccess(json: String?) {
                if (json != null) {
                    // A null body keeps any previously stored content instead of clearing it.
                    App.lrrWebViewContent = json
                }
                onLoaded()
            }

            override fun onFailure(
                code: Int, message: String?, e: IOException?
            ) {
                // A failed request only logs and keeps whatever content was stored before.
                Log.d("LRR", "Fail $code $message $e")
                onLoaded()
            }
        })
    }

}
