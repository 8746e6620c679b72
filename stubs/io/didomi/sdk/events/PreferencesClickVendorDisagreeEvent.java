// Stand-in for Didomi (consent SDK, not served here): sent to EventListener.preferencesClickVendorDisagree.
package io.didomi.sdk.events;

public class PreferencesClickVendorDisagreeEvent {
    private final String vendorId;

    public PreferencesClickVendorDisagreeEvent(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorId() {
        return vendorId;
    }
}
