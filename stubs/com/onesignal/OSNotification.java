// Stand-in for OneSignal 3.x: a received notification. The stand-in SDK never builds one.
package com.onesignal;

public class OSNotification {
  public OSNotificationPayload payload;
}
