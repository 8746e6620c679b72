/*
 * Handles taps on drawer external links. A link labelled exactly with the French contact text
 * opens the contact screen in the app. Every other link first shows the shared external-link
 * dialog. Only if the user confirms does it report a click_bouton action with the link slug and
 * then open the href through Helper.openURL.
 */
package fr.torrolix

import android.view.View
import fr.torrolix.beans.config.ExternalLink
import fr.torrolix.contact.ContactUsActivity
import fr.torrolix.helpers.AnalyticsReporter
import fr.torrolix.helpers.Helper
import fr.torrolix.uiElements.dialogs.NMDialog

internal class DrawerMenuLinkClickListener(private val adapter: MainActivity.DrawerMenuAdapter, private val link: ExternalLink) : View.OnClickListener {
    override fun onClick(view: View) {
        // This is an exact, case-sensitive match on the displayed label, so a configured label
        // that differs in any character takes the external-link branch instead.
        if (link.label == "Nous contacter") {
            ContactUsActivity.start(adapter.activity)
        } else {
            // Ask for confirmation before leaving the app for an external link
            NMDialog.showDialog(adapter.activity.supportFragmentManager,
                    R.string.menu_external_link_dialog_title,
                    R.string.menu_external_link_dialog_msg,
                    R.string.menu_external_link_dialog_positive,
                    R.string.menu_external_link_dialog_negative,
                    object : NMDialog.NMDialogListener {
                        override fun onPositive() {
                            AnalyticsReporter.reportAction(adapter.activity, "click_bouton", "menu", link.slug)
                            Helper.openURL(adapter.activity, link.href)
                        }

                        // Declining leaves the user in the app with nothing reported.
                        override fun onNegative() {}
                    })
        }
    }


}
