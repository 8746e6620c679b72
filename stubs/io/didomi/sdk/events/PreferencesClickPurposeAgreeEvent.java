// Stand-in for Didomi (consent SDK, not served here): sent to EventListener.preferencesClickPurposeAgree.
package io.didomi.sdk.events;

public class PreferencesClickPurposeAgreeEvent {
    private final String purposeId;

    public PreferencesClickPurposeAgreeEvent(String purposeId) {
        this.purposeId = purposeId;
    }

    public String getPurposeId() {
        return purposeId;
    }
}
