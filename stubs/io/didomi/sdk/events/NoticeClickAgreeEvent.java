// Stand-in for Didomi (consent SDK, not served here): sent to EventListener.noticeClickAgree.
package io.didomi.sdk.events;

public class NoticeClickAgreeEvent {
}
