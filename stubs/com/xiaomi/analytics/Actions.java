// Stand-in for the analytics service's action factory.
package com.xiaomi.analytics;

public class Actions {

    public static AdAction newAdAction(String action) {
        return new AdAction(null, action);
    }

    public static AdAction newAdAction(String slotId, String action) {
        return new AdAction(slotId, action);
    }

    public static Action newCustomAction() {
        return new Action();
    }
}
