/*
 * Shows a subscription offer screen where the user can buy through BillingHelper or log in
 * instead, and it closes itself once either path succeeds. onCreate fills the views and picks
 * promo or standard artwork from BillingHelper.promotionAvailable. It also subscribes to the
 * helper's purchase and error streams, adding both subscriptions to the inherited disposables. A
 * completed purchase is stored, and then the current user's session is restored or account
 * creation is started.
 */
package fr.torrolix.iap

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import fr.torrolix.R
import fr.torrolix.articleDetail.WebViewActivity
import fr.torrolix.beans.App
import fr.torrolix.beans.user.User
import fr.torrolix.elements.NMActivity
import fr.torrolix.helpers.AnalyticsReporter
import fr.torrolix.helpers.BillingHelper
import fr.torrolix.helpers.Helper
import fr.torrolix.helpers.StorageHelper
import fr.torrolix.helpers.bindView
import fr.torrolix.uiElements.span
import fr.torrolix.uiElements.dialogs.NMDialog
import fr.torrolix.user.CreateAccountActivity
import fr.torrolix.user.UserLoginActivity

class OfferIAPActivity : NMActivity() {

    val ivClose: ImageView by bindView(fr.torrolix.varmatin.R.id.ivClose)
    val ivFree: ImageView by bindView(R.id.ivFree)
    val vOffer: View by bindView(R.id.vOffer)
    val tvSubscribe: TextView by bindView(R.id.tvSubscribe)
    val tvLogin: TextView by bindView(R.id.tvLogin)
    val vLine: View by bindView(R.id.vLine)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_iap)
        AnalyticsReporter.reportAction(this, "interface_abonnement", null)

        tvLogin.text = span { bold { +getString(R.string.offer_login) } }.build()
        vLine.background = Helper.nmPlusGradient(this)

        ivClose.setOnClickListener { onBackPressed() }
        vOffer.setOnClickListener {
            WebViewActivity.start(this, App.getConfig(this).cgvUrl, resources.getString(R.string.menu_cgv))
        }

        // Both lines read promotionAvailable only once, at creation, so a later change to the flag
        // does not restyle the button or the image while the screen is open.
        tvSubscribe.setBackgroundResource(if (BillingHelper.promotionAvailable) R.drawable.rounded_corners_promo_36 else R.drawable.rounded_corners_accent_36)
        ivFree.setImageResource(if (BillingHelper.promotionAvailable) R.drawable.offre_speciale else R.drawable.free_month)

        with(disposables) {
            // The purchase is stored before the branch, so it is kept whether or not a user is
            // logged in.
            add(BillingHelper.purchaseSubject.subscribe(
                    { purchase ->
                        StorageHelper.with(this@OfferIAPActivity).storePurchase(purchase)
                        if (App.user != null) {
                            User.restoreSession(this@OfferIAPActivity, object: User.UserRestoreSessionListener {
                                // The success flag is ignored here: the user-state change is
                                // emitted and the screen closes even if restoring the session
                                // failed.
                                override fun onRestored(success: Boolean) {
                                    App.onUserStateChanged.onNext(true)
                                    finish()
                                }
                            })
                        } else {
                            // With no user, sync is marked false and account creation is launched
                            // before this screen finishes, so the new screen replaces this one.
                            StorageHelper.with(this@OfferIAPActivity).storeSync(false)
                            CreateAccountActivity.startCreateAccount(this@OfferIAPActivity)
                            finish()
                        }
                    },
                    {
                        it.printStackTrace()
                    }
            ))
            add(BillingHelper.errorSubject.subscribe(
                    { result ->
                        // 6 is the billing client's generic ERROR response code
                        if (result.responseCode == 6) {
                            // Any other response code is dropped silently. The dialog passes -1 in
                            // place of the negative button's label, and both callbacks do nothing.
                            NMDialog.showDialog(supportFragmentManager,
                                    getString(R.string.billing_error_title),
                                    getString(R.string.error_view_text),
                                    R.string.ok, -1, object: NMDialog.NMDialogListener {
                                override fun onPositive() { }
                                override fun onNegative() { }
                            })
                        }
                    },
                    {
                        it.printStackTrace()
                    }
            ))
        }

        tvSubscribe.setOnClickListener { BillingHelper.subscribe(this) }
        // 42 must match the request code checked in onActivityResult.
        tvLogin.setOnClickListener { UserLoginActivity.startUserLogin(this, 42) }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed login leaves the offer screen open.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the reverse of the animations set in start, so the screen leaves the way it came
        // in.
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out)
    }

    companion object {
        fun start(c: Activity) {
            c.startActivity(Intent(c, OfferIAPActivity::class.java))
            c.overridePendingTransition(R.anim.bottom_in, R.anim.top_out)
        }
    }
}
