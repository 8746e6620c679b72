/*
 * Builds a plain list dialog from the loaded config each time the dialog is created, so the
 * services offered match the config current at that moment.
 */
package fr.torrolix.contact

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import fr.torrolix.R
import fr.torrolix.beans.App
import fr.torrolix.beans.config.ContactService

/**
 * Lists the config's contact services; the one tapped goes to onSelected and the dialog closes.
 */
class ContactServicesSheet(private val onSelected: (ContactService) -> Unit) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val services = App.getConfig(requireContext()).contactServices
        // Titles are mapped in the order of services, so the index the click reports points
        // straight back at the tapped service.
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.contact_us_services)
                .setItems(services.map { it.title }.toTypedArray()) { _, which -> onSelected(services[which]) }
                .create()
    }
}
