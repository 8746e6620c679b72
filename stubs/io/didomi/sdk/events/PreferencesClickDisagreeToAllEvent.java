// Stand-in for Didomi (consent SDK, not served here): sent to EventListener.preferencesClickDisagreeToAll.
package io.didomi.sdk.events;

public class PreferencesClickDisagreeToAllEvent {
}
