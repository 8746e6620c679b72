/*
 * Routes taps on the drawer's text entries by comparing the entry label at the given position with
 * string resources. Log in, FAQ, CGV, CGU, confidentiality preferences and contact each open their
 * own screen or call. Other labels are looked up among the config's misc external links, which
 * open through Helper.openURL after a confirmation dialog. Anything still unmatched goes to the
 * activity's DrawerLoginClickListener. Because routing uses displayed text, renaming a string
 * resource or a config link label changes which branch a row takes.
 */
package fr.torrolix

import android.view.View
import fr.torrolix.articleDetail.WebViewActivity
import fr.torrolix.beans.App
import fr.torrolix.beans.config.ExternalLink
import fr.torrolix.contact.ContactUsActivity
import fr.torrolix.faq.FaqActivity
import fr.torrolix.helpers.AnalyticsReporter
import fr.torrolix.helpers.Helper
import fr.torrolix.uiElements.dialogs.NMDialog
import io.didomi.sdk.Didomi
import io.didomi.sdk.exceptions.DidomiNotReadyException

internal class DrawerMenuClickListener(private val adapter: MainActivity.DrawerMenuAdapter, private val position: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // The position is fixed when the listener is built, so if the menu list changes later,
        // this reads whatever entry now sits at that index.
        val entry = adapter.menu[position]
        if (entry == adapter.activity.resources.getString(R.string.log_in)) {
            adapter.activity.onUserClick()
        } else if (entry == adapter.activity.resources.getString(R.string.menu_faq)) {
            FaqActivity.start(adapter.activity)
        } else if (entry == adapter.activity.resources.getString(R.string.menu_cgv)) {
            // The CGV and CGU rows do nothing at all when the config has no URL for them.
            if (App.getConfig(adapter.activity).cgvUrl != null) {
                WebViewActivity.start(adapter.activity, App.getConfig(adapter.activity).cgvUrl,
                        adapter.activity.resources.getString(R.string.menu_cgv)
                )
            }
        } else if (entry == adapter.activity.resources.getString(R.string.menu_cgu)) {
            if (App.getConfig(adapter.activity).cguUrl != null) {
                WebViewActivity.start(adapter.activity, App.getConfig(adapter.activity).cguUrl,
                        adapter.activity.resources.getString(R.string.menu_cgu)
                )
            }
        } else if (entry == adapter.activity.resources.getString(R.string.menu_confidentiality)) {
            // If the consent SDK is not ready yet, the exception is only printed and the tap has
            // no visible effect.
            try {
                Didomi.getInstance().showPreferences(adapter.activity)
            } catch (e: DidomiNotReadyException) {
                e.printStackTrace()
            }
        } else if (entry == adapter.activity.resources.getString(R.string.menu_contact_us)) {
            ContactUsActivity.start(adapter.activity)
        } else {
            // Any other entry is a configured external link matched by its label
            val misc = App.getConfig(adapter.activity).links.misc
            var link: ExternalLink? = null
            // The first link whose label equals the entry wins; later links with the same label
            // are never reached.
            for (externalLink in misc) {
                if (externalLink.label == adapter.menu[position]) {
                    link = externalLink
                    break
                }
            }
            if (link != null) {
                // A val copy is needed because the captured var link cannot be smart-cast to
                // non-null inside the anonymous listener.
                val finalLink = link
                NMDialog.showDialog(
                        adapter.activity.supportFragmentManager,
                        R.string.menu_external_link_dialog_title,
                        R.string.menu_external_link_dialog_msg,
                        R.string.menu_external_link_dialog_positive,
                        R.string.menu_external_link_dialog_negative,
                        object : NMDialog.NMDialogListener {
                            // Analytics is reported only when the user confirms, before the URL is
                            // opened.
                            override fun onPositive() {
                                AnalyticsReporter.reportAction(adapter.activity, "click_bouton", "menu", finalLink.slug)
                                Helper.openURL(adapter.activity, finalLink.href)
                            }

                            // Cancelling just dismisses the dialog, with no navigation and no
                            // analytics event.
                            override fun onNegative() {}
                        }
                )
            } else {
                // Entries with no in-app screen and no configured link (readers' society, ads,
                // legal pages) open as MainActivity's drawer does it.
                adapter.activity.DrawerLoginClickListener(adapter, position).onClick(view)
            }
        }
    }

}
