// Stand-in for Didomi (consent SDK, not served here): sent to EventListener.preferencesClickPurposeDisagree.
package io.didomi.sdk.events;

public class PreferencesClickPurposeDisagreeEvent {
    private final String purposeId;

    public PreferencesClickPurposeDisagreeEvent(String purposeId) {
        this.purposeId = purposeId;
    }

    public String getPurposeId() {
        return purposeId;
    }
}
