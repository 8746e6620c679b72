/*
 * Shows a contact form where the user enters names, email, phone and a message and picks a service
 * from a bottom sheet, then posts it. The submit button runs validate, which clears old errors,
 * checks every field and calls sendContact only when all checks pass. sendContact depends on that
 * check for its non-null assertions. A loading dialog covers the request and is dismissed in both
 * the success and the failure callbacks.
 */
package fr.torrolix.contact

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import fr.torrolix.R
import fr.torrolix.beans.config.ContactService
import fr.torrolix.elements.NMActivity
import fr.torrolix.helpers.Helper
import fr.torrolix.helpers.bindView
import fr.torrolix.uiElements.NMEditText
import fr.torrolix.uiElements.dialogs.NMDialog
import fr.torrolix.uiElements.dialogs.NMLoadingDialog

class ContactUsActivity : NMActivity() {

    val ivClose: ImageView by bindView(fr.torrolix.varmatin.R.id.ivClose)
    val tvServices: TextView by bindView(R.id.tvServices)
    val etLastName: NMEditText by bindView(R.id.etLastName)
    val etFirstName: NMEditText by bindView(R.id.etFirstName)
    val etEmail: NMEditText by bindView(R.id.etEmail)
    val etTel: NMEditText by bindView(R.id.etTel)
    val tvMessageError: TextView by bindView(R.id.tvMessageError)
    val etMessage: AppCompatEditText by bindView(R.id.etMessage)
    val tvSubmit: TextView by bindView(R.id.tvSubmit)
    val tvTel: TextView by bindView(R.id.tvTel)
    val tvEmail: TextView by bindView(R.id.tvEmail)

    /**
     * Setting this also updates the service label; null puts back the default prompt text.
     */
    var selectedService: ContactService? = null
        set(value) {
            field = value

            tvServices.setText(value?.title ?: getString(R.string.contact_us_services))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        ivClose.setOnClickListener { onBackPressed() }

        tvSubmit.setOnClickListener { validate() }
        tvServices.setOnClickListener {
            // The sheet's callback assigns selectedService, so the setter refreshes the label as
            // soon as the user picks a service.
            val sheet = ContactServicesSheet({ service: ContactService -> selectedService = service })
            sheet.show(supportFragmentManager, ContactServicesSheet::class.java.canonicalName)
        }
        tvTel.text = "01 23 45 67 89"
        tvEmail.text = "newsroom@contact.example"

        // The displayed number is trimmed before it is handed to the dialer.
        tvTel.setOnClickListener { Helper.dialPhoneNumber(this, tvTel.text.trim().toString()) }
        tvEmail.setOnClickListener { Helper.composeEmail(this, arrayOf(tvEmail.text.toString())) }
    }

    /**
     * Clears every error first so fixed fields lose stale messages, then runs every check without
     * stopping early, so all failing fields are flagged at once.
     */
    fun validate() {
        etLastName.hideError()
        etFirstName.hideError()
        etEmail.hideError()
        etTel.hideError()
        hideMessageError()

        var allValid = true
        if (!nameValid(etLastName)) {
            etLastName.showError(R.string.create_account_names_error)
            allValid = false
        }
        if (!nameValid(etFirstName)) {
            etFirstName.showError(R.string.create_account_names_error)
            allValid = false
        }
        if (!Helper.checkEmail(etEmail.getText())) {
            etEmail.showError(R.string.user_login_email_error)
            allValid = false
        }
        // Only the character count is checked: ten characters such as "0123456789" pass, nine
        // fail, and the format is not checked.
        if (etTel.getText().length < 10) {
            etTel.showError(R.string.contact_us_tel_error)
            allValid = false
        }
        // An empty message gets an inline error under the field and a tinted background, not an
        // error on the input itself.
        if (etMessage.text?.length == 0) {
            showMessageError()
            allValid = false
        }
        if (selectedService == null) {
            // A missing service has no field to mark, so it is reported in a dialog instead.
            NMDialog.showDialog(supportFragmentManager, -1, R.string.contact_us_service_error, R.string.ok, -1, null)
            allValid = false
        }

        if (allValid) {
            sendContact()
        }
    }

    /**
     * Must only run after validate passes, since it asserts that selectedService and the message
     * are non-null.
     */
    fun sendContact() {
        hideKeyboard()

        val dialog = NMLoadingDialog.getInstance()
        dialog.show(supportFragmentManager, null)

        ContactService.postContact(
                this,
                selectedService!!.value,
                etLastName.getText(),
                etFirstName.getText(),
                etEmail.getText(),
                etTel.getText(),
                etMessage.text!!.toString(),
                {
                    // The loading dialog is dismissed before the result dialog is shown, and
                    // tapping OK on the success dialog closes the screen.
                    dialog.dismiss()
                    NMDialog.showDialog(
                            supportFragmentManager,
                            R.string.contact_us_send_success_title,
                            R.string.contact_us_send_success_message,
                            R.string.ok,
                            -1,
                            object : NMDialog.NMDialogListener {
                                override fun onPositive() {
                                    onBackPressed()
                                }

                                override fun onNegative() {

                                }

                            })
                },
                {
                    // On failure the form keeps what the user typed, so they can resend without
                    // entering it again.
                    dialog.dismiss()
                    NMDialog.showDialog(
                            supportFragmentManager,
                            -1,
                            R.string.contact_us_send_error,
                            R.string.ok,
                            -1,
                            null)
                }
        )
    }

    /**
     * The name must be longer than two characters: "Al" fails and "Ali" passes.
     */
    fun nameValid(et: NMEditText): Boolean {
        return et.getText().length > 2
    }

    fun hideMessageError() {
        // The white filter replaces the error tint that showMessageError applies, and the text
        // fades out over 300 ms.
        etMessage.background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        tvMessageError.animate().alpha(0f).setDuration(300).start()
    }

    fun showMessageError() {
        tvMessageError.setText(R.string.contact_us_message_error)
        tvMessageError.animate().alpha(1f).setDuration(300).start()
        etMessage.background.setColorFilter(ContextCompat.getColor(this, R.color.error_color), PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * This plays the reverse of the slide animations used in start, so the screen leaves the way
     * it came in.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out)
    }

    companion object {
        /**
         * Starts the screen from the calling activity and slides it up from the bottom.
         */
        fun start(c: Activity) {
            c.startActivity(Intent(c, ContactUsActivity::class.java))
            c.overridePendingTransition(R.anim.bottom_in, R.anim.top_out)
        }
    }
}
