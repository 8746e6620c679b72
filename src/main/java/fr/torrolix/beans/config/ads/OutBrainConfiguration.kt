package fr.torrolix.beans.config.ads

import android.content.Context
import android.text.TextUtils

import fr.torrolix.beans.App
import fr.torrolix.beans.articles.Article
import fr.torrolix.helpers.JSONHelper

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

/**
 * Outbrain recommendations, shown as its web widget at the end of an article page.
 */
class OutBrainConfiguration() : Serializable {

    @JvmField
    var enabled = false
    @JvmField
    var partnerKey = ""
    @JvmField
    var widgetId = ""
    private var bundleUrl = ""

    constructor(json: JSONObject) : this() {
        try {
            enabled = JSONHelper.getBoolean(json, "enabled")
            partnerKey = JSONHelper.getString(json, "partner_key")
            widgetId = JSONHelper.getString(json, "widget_id")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Outbrain knows an app by its store URL, built once per launch from the package name.
     */
    fun start(context: Context) {
        bundleUrl = "https://play.google.com/store/apps/details?id=" + context.packageName
    }

    /**
     * The widget for this article, empty when disabled. The advertising id read just before the
     * page is built (App.adId) identifies the reader.
     */
    fun generate(context: Context, article: Article): String {
        if (!enabled) return ""
        return "<div class='OUTBRAIN' data-src='" + TextUtils.htmlEncode(article.url) + "'" +
                " data-widget-id='" + TextUtils.htmlEncode(widgetId) + "'" +
                " data-ob-installation-key='" + TextUtils.htmlEncode(partnerKey) + "'" +
                " data-ob-bundle-url='" + TextUtils.htmlEncode(bundleUrl) + "'" +
                " data-ob-user-id='" + TextUtils.htmlEncode(App.adId ?: "null") + "'></div>" +
                "<script async src='https://widgets.outbrain.com/outbrain.js'></script>"
    }
}
