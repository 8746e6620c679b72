// Stand-in for Didomi (consent SDK, not served here): sent to EventListener.preferencesClickSaveChoices.
package io.didomi.sdk.events;

public class PreferencesClickSaveChoicesEvent {
}
