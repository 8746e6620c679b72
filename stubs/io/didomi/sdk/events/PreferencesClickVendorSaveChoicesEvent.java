// Stand-in for Didomi (consent SDK, not served here): sent to EventListener.preferencesClickVendorSaveChoices.
package io.didomi.sdk.events;

public class PreferencesClickVendorSaveChoicesEvent {
}
