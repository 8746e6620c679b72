/*
 * When called, sets up the Didomi consent UI on the main activity, shows the consent notice and
 * runs handleSinglespot once. It then registers a Didomi event listener whose only non-empty
 * handlers, agree-to-all and save-choices in the preferences screen, call handleSinglespot again.
 * All other consent events reach empty handlers and do nothing here. setupUI is called before
 * showNotice, so the notice is shown through the UI that was just attached to this activity.
 */
package fr.torrolix

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.HideNoticeEvent
import io.didomi.sdk.events.NoticeClickAgreeEvent
import io.didomi.sdk.events.NoticeClickMoreInfoEvent
import io.didomi.sdk.events.PreferencesClickAgreeToAllEvent
import io.didomi.sdk.events.PreferencesClickDisagreeToAllEvent
import io.didomi.sdk.events.PreferencesClickPurposeAgreeEvent
import io.didomi.sdk.events.PreferencesClickPurposeDisagreeEvent
import io.didomi.sdk.events.PreferencesClickSaveChoicesEvent
import io.didomi.sdk.events.PreferencesClickVendorAgreeEvent
import io.didomi.sdk.events.PreferencesClickVendorDisagreeEvent
import io.didomi.sdk.events.PreferencesClickVendorSaveChoicesEvent
import io.didomi.sdk.events.PreferencesClickViewVendorsEvent
import io.didomi.sdk.events.ShowNoticeEvent
import io.didomi.sdk.functionalinterfaces.DidomiCallable

internal class DidomiSetupCallable(val activity: MainActivity) : DidomiCallable<Exception> {
    override fun call() {
        Didomi.getInstance().setupUI(activity)
        Didomi.getInstance().showNotice(activity)
        // Runs straight after showNotice, so this first pass sees whatever consent is stored at
        // that moment; the listener below covers later choices.
        activity.handleSinglespot()
        // Re-apply the ad setup whenever the user saves or accepts consent choices
        Didomi.getInstance().addEventListener(object : EventListener() {
            override fun noticeClickAgree(event: NoticeClickAgreeEvent) {}
            override fun noticeClickMoreInfo(event: NoticeClickMoreInfoEvent) {}
            override fun preferencesClickPurposeAgree(event: PreferencesClickPurposeAgreeEvent) {}
            override fun preferencesClickPurposeDisagree(event: PreferencesClickPurposeDisagreeEvent) {}
            override fun preferencesClickVendorSaveChoices(event: PreferencesClickVendorSaveChoicesEvent) {}
            override fun preferencesClickViewVendors(event: PreferencesClickViewVendorsEvent) {}
            override fun hideNotice(event: HideNoticeEvent) {}
            // Agreeing from the notice, via the empty noticeClickAgree, or any change reported
            // here does not rerun handleSinglespot; only the two preference handlers below do.
            override fun consentChanged(event: ConsentChangedEvent) {}
            // Agree to all in the preferences screen changes consent for every purpose, so the ad
            // setup is recomputed from the new state.
            override fun preferencesClickAgreeToAll(event: PreferencesClickAgreeToAllEvent) {
                activity.handleSinglespot()
            }

            override fun preferencesClickVendorAgree(event: PreferencesClickVendorAgreeEvent) {}

            override fun preferencesClickVendorDisagree(event: PreferencesClickVendorDisagreeEvent) {}

            override fun showNotice(event: ShowNoticeEvent) {}
            override fun preferencesClickDisagreeToAll(event: PreferencesClickDisagreeToAllEvent) {}
            // Covers the user saving a custom selection of purposes from the preferences screen.
            override fun preferencesClickSaveChoices(event: PreferencesClickSaveChoicesEvent) {
                activity.handleSinglespot()
            }
        })
    }
}
