/*
 * Holds one question and its answer, built from JSON, from a Parcel or as empty strings. It can
 * render itself as a small HTML page styled with the app's theme colors. Parceling writes question
 * then response, and reading expects that same order.
 */
package fr.torrolix.beans.faq

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import androidx.core.content.ContextCompat

import fr.torrolix.R
import fr.torrolix.helpers.Helper

import java.io.Serializable

import org.json.JSONObject

data class Question(var question: String,
                    var response: String) : Serializable, Parcelable {

    /**
     * Reads the two strings in the order writeToParcel wrote them. A null string fails the !!
     * check.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!) {
    }

    constructor() : this("", "")

    constructor(json: JSONObject) : this(
            json.getString("question"),
            json.getString("response"))

    /**
     * Builds the page by concatenation: the viewport meta tag and font links, then a style block
     * using resource colors, then a margin rule chosen by Helper.isTablet, then the body. The
     * question and response text is inserted verbatim, so any markup in it is rendered.
     */
    fun asHtml(c: Context): String {
        val colorPrimary = ContextCompat.getColor(c, R.color.colorPrimary)
        val colorAccent = ContextCompat.getColor(c, R.color.colorAccent)
        val infosColor = ContextCompat.getColor(c, R.color.article_infos_color)
        val descColor = ContextCompat.getColor(c, R.color.article_desc_color)
        var content = ""

        // Drop the alpha channel to get an HTML #RRGGBB color
        val htmlPrimaryColor = String.format("#%06X", 0xFFFFFF and colorPrimary)
        // For example, an opaque color 0xFF112233 masks to 0x112233 and formats as #112233. The
        // %06X format pads smaller values with leading zeros.
        val htmlAccentColor = String.format("#%06X", 0xFFFFFF and colorAccent)
        val htmlInfosColor = String.format("#%06X", 0xFFFFFF and infosColor)
        val htmlDescColor = String.format("#%06X", 0xFFFFFF and descColor)

        // The font links come before the <style>, which is closed only after the body margin rule.
        // Every CSS rule must be appended between the two.
        content += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, shrink-to-fit=no\">"

        content += "<link href=\"https://fonts.googleapis.com/css?family=Raleway:300,400,500,600,700\" rel=\"stylesheet\">"
        content += "<link href=\"https://fonts.googleapis.com/css?family=Merriweather:400,400i,700\" rel=\"stylesheet\">"
        content += "<style>"

        content += "hr { width: 80px; height: 1px ; background: " + htmlAccentColor + "; border: 0;} "
        content += "p { font-family:'Merriweather'; font-weight:400; font: 16px; color: " + htmlPrimaryColor + "; margin: 20px; line-height: 150%;} "
        content += "span { line-height: 150%;} "
        content += "a { font-family:'Merriweather'; font-weight:400; font: 16px; color: " + htmlInfosColor + "; line-height: 150%;} "
        content += ".question { font-family:'Merriweather'; font-weight:600; font: 22px; color:" + htmlPrimaryColor + "; line-height: 150%;} "

        // Tablets get side margins on body and html. Other devices get no margin and no padding.
        if (Helper.isTablet(c)) {
            content += "body,html{margin-left: 60; margin-right: 60;padding:0;} "
        } else {
            content += "body,html{margin:0;padding:0} "
        }

        content += "</style>"
        content += "<body>"
        // The question uses the .question rule for a bolder, larger font. The response falls back
        // to the plain p rule.
        content += "<p class='question'>$question</p>"
        content += "<p>$response</p>"
        content += "</body>"

        return content
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(question)
        parcel.writeString(response)
    }

    /**
     * Returns 0 because the parcel holds only two strings and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Rebuilds a Question through the Parcel constructor. newArray returns null slots for the
     * platform to fill.
     */
    companion object CREATOR : Parcelable.Creator<Question> {
        override fun createFromParcel(parcel: Parcel): Question {
            return Question(parcel)
        }

        override fun newArray(size: Int): Array<Question?> {
            return arrayOfNulls(size)
        }
    }
}
