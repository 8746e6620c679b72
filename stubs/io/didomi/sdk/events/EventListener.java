// Stand-in for the Didomi consent SDK (not served here): receives the consent events;
// override the ones wanted.
package io.didomi.sdk.events;

public abstract class EventListener {
    public void showNotice(ShowNoticeEvent event) {}

    public void hideNotice(HideNoticeEvent event) {}

    public void noticeClickAgree(NoticeClickAgreeEvent event) {}

    public void noticeClickMoreInfo(NoticeClickMoreInfoEvent event) {}

    public void consentChanged(ConsentChangedEvent event) {}

    public void preferencesClickAgreeToAll(PreferencesClickAgreeToAllEvent event) {}

    public void preferencesClickDisagreeToAll(PreferencesClickDisagreeToAllEvent event) {}

    public void preferencesClickPurposeAgree(PreferencesClickPurposeAgreeEvent event) {}

    public void preferencesClickPurposeDisagree(PreferencesClickPurposeDisagreeEvent event) {}

    public void preferencesClickSaveChoices(PreferencesClickSaveChoicesEvent event) {}

    public void preferencesClickViewVendors(PreferencesClickViewVendorsEvent event) {}

    public void preferencesClickVendorAgree(PreferencesClickVendorAgreeEvent event) {}

    public void preferencesClickVendorDisagree(PreferencesClickVendorDisagreeEvent event) {}

    public void preferencesClickVendorSaveChoices(PreferencesClickVendorSaveChoicesEvent event) {}
}
