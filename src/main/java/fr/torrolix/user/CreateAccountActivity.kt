/*
 * Runs the account creation screen: submitting the form checks the names, email and password on
 * the device, and only if every check passes sends the account request behind a loading dialog. A
 * successful reply fades the form out and shows a success panel, whose button emits on
 * App.onUserStateChanged and closes the screen. A failed reply shows an error dialog with the
 * returned message. The login screen can be opened from here, and a RESULT_OK reply to request 42
 * closes this screen as well.
 */
package fr.torrolix.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.transition.Fade
import androidx.transition.TransitionManager

import fr.torrolix.R
import fr.torrolix.beans.App
import fr.torrolix.beans.user.User
import fr.torrolix.elements.NMActivity
import fr.torrolix.helpers.bindView
import fr.torrolix.helpers.Helper
import fr.torrolix.helpers.StorageHelper
import fr.torrolix.uiElements.NMEditText
import fr.torrolix.uiElements.dialogs.NMDialog
import fr.torrolix.uiElements.dialogs.NMLoadingDialog

import java.util.regex.Pattern

class CreateAccountActivity : NMActivity() {
    companion object {
        /**
         * The same tag shows the dialog in createAccount and finds a restored one in onCreate, so
         * both uses must stay in step.
         */
        private const val LOADING_TAG = "createAccountLoading"

        fun startCreateAccount(c: Activity) {
            c.startActivity(Intent(c, CreateAccountActivity::class.java))
            // The enter and exit animations are applied to the calling activity right after it
            // starts this screen.
            c.overridePendingTransition(R.anim.bottom_in, R.anim.top_out)
        }
    }

    val root by bindView<CoordinatorLayout>(R.id.root)
    val contentForm by bindView<FrameLayout>(R.id.createAccountForm)
    val contentSuccess by bindView<FrameLayout>(R.id.createAccountSuccess)
    val toolbar by bindView<Toolbar>(R.id.toolbar)
    val ivBack by bindView<ImageView>(R.id.iv_toolbar_back)
    val tvTitle by bindView<TextView>(R.id.tv_toolbar_title)

    val etLastName by bindView<NMEditText>(R.id.etLastName)
    val etFirstName by bindView<NMEditText>(R.id.etFirstName)
    val etEmail by bindView<NMEditText>(R.id.etEmail)
    val etPassword by bindView<NMEditText>(R.id.etPassword)
    val etPasswordConfirm by bindView<NMEditText>(R.id.etPasswordConfirm)

    val tvSubmit by bindView<TextView>(R.id.tvSubmit)
    val tvSuccess by bindView<TextView>(R.id.tvSuccess)

    val tvLogin by bindView<TextView>(R.id.tvLogin)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_create_account)
        // A loading dialog restored after a rotation belongs to the request of the destroyed
        // screen, whose callbacks cannot reach it.
        (supportFragmentManager.findFragmentByTag(LOADING_TAG) as? NMLoadingDialog)?.dismiss()

        tvTitle.setText(R.string.account)
        // When StorageHelper says an account must be created, the arrow is hidden and gets no
        // listener. Otherwise it calls super.onBackPressed, which skips the empty override below,
        // so the toolbar arrow still leaves the screen.
        ivBack.visibility = if(StorageHelper.with(this).shouldCreateAccount()) View.INVISIBLE else View.VISIBLE
        if(!StorageHelper.with(this).shouldCreateAccount())
            ivBack.setOnClickListener { super.onBackPressed() }

        setSupportActionBar(toolbar)

        tvSubmit.setOnClickListener {
            validate()
        }

        tvLogin.setOnClickListener {
            // The request code 42 must match the check in onActivityResult.
            UserLoginActivity.startUserLogin(this, 42)
        }

        tvSuccess.setOnClickListener {
            App.onUserStateChanged.onNext(true)
            finish()
        }
    }

    fun createAccount() {
        hideKeyboard()

        // The loading dialog is dismissed in both callbacks, so it never outlives the request. It
        // may be dismissed while the screen is stopped; once the screen is destroyed it is gone.
        var dialog = NMLoadingDialog.getInstance()
        dialog.show(supportFragmentManager, LOADING_TAG)
        User.createAccount(this, etEmail.text, etPassword.text, etLastName.text, etFirstName.text, object: User.UserLoginListener {
            override fun onSuccess() {
                // The isAdded check skips dismissing a dialog that is no longer attached to a
                // fragment manager.
                if (dialog.isAdded) dialog.dismissAllowingStateLoss()
                // A 200 ms fade over the root animates the swap from the form to the success
                // panel.
                TransitionManager.beginDelayedTransition(root, Fade().apply { duration = 200 })
                contentForm.visibility = View.GONE
                contentSuccess.visibility = View.VISIBLE
            }

            override fun onFailure(msg: String) {
                if (dialog.isAdded) dialog.dismissAllowingStateLoss()
                NMDialog.showDialog(supportFragmentManager,
                        R.string.user_login_error_title,
                        msg,
                        R.string.ok,
                        -1,
                        R.drawable.ic_dialog_erreur,
                        null)
            }

        })
    }

    /**
     * Old errors are cleared first, and every check runs even after one fails, so all faulty
     * fields are marked in a single pass.
     */
    fun validate() {
        etLastName.hideError()
        etFirstName.hideError()
        etEmail.hideError()
        etPassword.hideError()
        etPasswordConfirm.hideError()

        var valid = true

        if(!nameValid(etLastName)) {
            etLastName.showError(R.string.create_account_names_error)
            valid = false
        }
        if(!nameValid(etFirstName)) {
            etFirstName.showError(R.string.create_account_names_error)
            valid = false
        }
        if(!Helper.checkEmail(etEmail.text)) {
            etEmail.showError(R.string.user_login_email_error)
            valid = false
        }
        if(!passwordValid()) {
            etPassword.showError(R.string.create_account_password_error)
            valid = false
        }
        // This flags the confirmation field when either field is empty or the two differ. For
        // example, "abcDE!" against "abcDE?" marks only this field.
        if (etPassword.text.isEmpty() || etPasswordConfirm.text.isEmpty() || etPassword.text != etPasswordConfirm.text) {
            etPasswordConfirm.showError(R.string.create_account_password_confirm_error)
            valid = false
        }

        if (valid) {
            createAccount()
        }
    }

    fun nameValid(et: NMEditText) : Boolean {
        // A name needs at least three characters, so "Al" is rejected and "Ana" passes. Spaces
        // count toward the length.
        return et.text.length > 2
    }

    fun passwordValid() : Boolean {
        // The password needs at least one lowercase letter, one symbol from the bracketed set and
        // one uppercase letter, with six or more characters in all. Digits are not required:
        // "abcDE!" passes, while "Abcdef" fails because it has no symbol.
        val pattern = Pattern.compile("^(?=.*[a-z])(?=.*[$@$#!%*?&])(?=.*[A-Z]).{6,}$")
        return pattern.matcher(etPassword.text).matches()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This screen closes only when the login screen it started reports success.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK)
            finish()
    }

    ////////////////////////////////////////////////////////// BACK
    // The system back button is disabled on this screen
    override fun onBackPressed() {
    }
}
