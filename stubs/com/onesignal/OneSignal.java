// Stand-in for the OneSignal 3.x SDK (not served here): no push service is rebuilt. init()
// registers nothing, no notification is ever delivered or opened, and tags are only logged.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public final class OneSignal {
  private static final String TAG = "OneSignal";

  public interface NotificationOpenedHandler {
    void notificationOpened(OSNotificationOpenResult result);
  }

  public static Builder startInit(Context context) {
    return new Builder();
  }

  public static void sendTag(String key, String value) {
    Log.d(TAG, "tag " + key + "=" + value + " (not sent)");
  }

  public static final class Builder {
    public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
      return this;
    }

    public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
      return this;
    }

    public void init() {
      Log.d(TAG, "init: no push service in this build");
    }
  }
}
