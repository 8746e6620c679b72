// Stand-in for OneSignal 3.x: a notification's content (only the custom data). The stand-in SDK
// never builds one.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
  public JSONObject additionalData;
}
