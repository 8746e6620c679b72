/*
 * Shows a web page full screen under a title bar with a close button. Callers use start, which
 * puts the url and title into the intent extras and slides the screen in from the bottom; the lazy
 * properties read those extras back on first use in onCreate. Closing, by button or back, runs the
 * reverse slide.
 */
package fr.torrolix.articleDetail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import fr.torrolix.R
import fr.torrolix.elements.NMActivity
import fr.torrolix.helpers.bindView

class WebViewActivity : NMActivity() {
    companion object {
        fun start(c:Activity, url:String, title:String) {
            val intent = Intent(c, WebViewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            c.startActivity(intent)
            c.overridePendingTransition(R.anim.bottom_in, R.anim.top_out)
        }
    }
    /**
     * The double-bang calls throw if the activity was started without extras or without this key,
     * so launch it only through start.
     */
    val url:String by lazy { intent.extras!!.getString("url")!! }
    val pageTitle:String by lazy { intent.extras!!.getString("title")!! }
    val wv: WebView by bindView(R.id.wv)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_view)

        val tv = findViewById<TextView>(R.id.tvTitle)
        tv.text = pageTitle

        findViewById<ImageView>(R.id.ivClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })

        wv.loadUrl(url)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out)
    }
}
