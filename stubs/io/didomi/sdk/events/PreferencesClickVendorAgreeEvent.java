// Stand-in for Didomi (consent SDK, not served here): sent to EventListener.preferencesClickVendorAgree.
package io.didomi.sdk.events;

public class PreferencesClickVendorAgreeEvent {
    private final String vendorId;

    public PreferencesClickVendorAgreeEvent(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorId() {
        return vendorId;
    }
}
