// Stand-in for Didomi (consent SDK, not served here): sent to EventListener.preferencesClickAgreeToAll.
package io.didomi.sdk.events;

public class PreferencesClickAgreeToAllEvent {
}
