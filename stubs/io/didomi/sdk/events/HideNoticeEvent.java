// Stand-in for Didomi (consent SDK, not served here): sent to EventListener.hideNotice.
package io.didomi.sdk.events;

public class HideNoticeEvent {
}
