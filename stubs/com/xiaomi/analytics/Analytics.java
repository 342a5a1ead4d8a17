// Stand-in for the device's analytics service (not served by any registry): it hands out
// Trackers that log and keep what they are given.
package com.xiaomi.analytics;

import android.content.Context;
import android.util.Log;

public class Analytics {
    private static Analytics instance;
    private boolean debugOn;

    private Analytics() {
    }

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void setDebugOn(boolean debugOn) {
        this.debugOn = debugOn;
        Log.i("Analytics", "debug " + debugOn);
    }

    public Tracker getTracker(String configKey) {
        return new Tracker(configKey);
    }
}
