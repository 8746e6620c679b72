// Stand-in for OneSignal 3.x: what an opened-notification handler receives. The stand-in SDK
// never builds one.
package com.onesignal;

public class OSNotificationOpenResult {
  public OSNotification notification;
}
