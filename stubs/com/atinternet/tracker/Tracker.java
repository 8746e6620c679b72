// Stand-in for the AT Internet SmartTag tracker (not served here): screen views are built as the
// app asks but sendView records and sends nothing.
package com.atinternet.tracker;

import android.content.Context;

import java.util.Map;

public class Tracker {
    public Tracker(Context context) {
    }

    public Screens Screens() {
        return new Screens();
    }

    public static class Screens {
        public Screen add(String name) {
            return new Screen();
        }
    }

    public static class Screen {
        public CustomObjects CustomObjects() {
            return new CustomObjects();
        }

        /** Nothing is recorded or sent. */
        public void sendView() {
        }
    }

    public static class CustomObjects {
        public void add(Map<String, Object> object) {
        }
    }
}
