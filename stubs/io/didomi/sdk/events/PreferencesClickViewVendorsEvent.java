// Stand-in for Didomi (consent SDK, not served here): sent to EventListener.preferencesClickViewVendors.
package io.didomi.sdk.events;

public class PreferencesClickViewVendorsEvent {
}
