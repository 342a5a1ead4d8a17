// Stand-in for the analytics service's tracker: logs each event and keeps it, in order, in EVENTS.
package com.xiaomi.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker {
    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<Event>());

    private final String configKey;

    Tracker(String configKey) {
        this.configKey = configKey;
    }

    public void track(String appId, Action action) {
        track(appId, action, LogEvent.IdType.TYPE_DEFAULT);
    }

    public void track(String appId, Action action, LogEvent.IdType idType) {
        Event event = new Event(configKey, appId, idType, action);
        Log.i("Analytics", event.toString());
        EVENTS.add(event);
    }

    public static class Event {
        public final String configKey;
        public final String appId;
        public final LogEvent.IdType idType;
        public final Action action;

        Event(String configKey, String appId, LogEvent.IdType idType, Action action) {
            this.configKey = configKey;
            this.appId = appId;
            this.idType = idType;
            this.action = action;
        }

        @Override
        public String toString() {
            return configKey + " " + appId + " " + idType + " " + action;
        }
    }
}
