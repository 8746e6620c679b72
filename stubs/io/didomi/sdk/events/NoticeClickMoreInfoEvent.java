// Stand-in for Didomi (consent SDK, not served here): sent to EventListener.noticeClickMoreInfo.
package io.didomi.sdk.events;

public class NoticeClickMoreInfoEvent {
}
