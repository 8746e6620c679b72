/*
 * Models a contact service as a title and value pair, built empty or from a JSON object, and sends
 * contact form submissions. postContact packs the form fields into a form body and posts it to the
 * contact endpoint through UrlHelper, mapping its outcome to the caller's success or error
 * callback.
 */
package fr.torrolix.beans.config

import android.content.Context

import fr.torrolix.helpers.UrlHelper

import java.io.IOException
import java.io.Serializable

import okhttp3.FormBody

import org.json.JSONObject

data class ContactService(var title:String, var value:String) : Serializable {
    constructor() : this("", "")

    /**
     * getString throws a JSONException if either key is missing.
     */
    constructor(json: JSONObject) : this() {
        title = json.getString("title")
        value = json.getString("value")
    }

    companion object {
        fun postContact(
            c:Context,
            service: String,
            lastName: String,
            firstName: String,
            email: String,
            phone: String,
            message: String,
            onSuccess:() -> Unit,
            onError:() -> Unit
        ) {
            val formBody = FormBody.Builder()
                .add("service", service)
                .add("lastname", lastName)
                .add("firstname", firstName)
                .add("mail", email)
                .add("telephone", phone)
                .add("message", message)
                .add("title", "samplepaper")
                .build()

            UrlHelper.with(c)
                .handlePostRequest("contact", formBody, object: UrlHelper.UrlHelperListener {
                    override fun onSuccess(json: JSONObject) = onSuccess.invoke()
                    // The failure code, message and exception are dropped, so callers only learn
                    // that the post failed.
                    override fun onFailure(code: Int, message: String?, e: IOException?) = onError.invoke()
                })
        }
    }
}
