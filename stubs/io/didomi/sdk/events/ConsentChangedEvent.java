// Stand-in for Didomi (consent SDK, not served here): sent to EventListener.consentChanged.
package io.didomi.sdk.events;

public class ConsentChangedEvent {
}
