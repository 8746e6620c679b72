// Stand-in for Didomi (consent SDK, not served here): sent to EventListener.showNotice.
package io.didomi.sdk.events;

public class ShowNoticeEvent {
}
