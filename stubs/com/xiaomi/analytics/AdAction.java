// Stand-in for the analytics service's ad event: an action of a slot, with monitor URLs.
package com.xiaomi.analytics;

import java.util.ArrayList;
import java.util.List;

public class AdAction extends Action {
    public final String slotId;
    public final String action;
    public final List<String> monitors = new ArrayList<String>();

    AdAction(String slotId, String action) {
        this.slotId = slotId;
        this.action = action;
    }

    public AdAction addAdMonitor(List<String> urls) {
        monitors.addAll(urls);
        return this;
    }

    @Override
    public String toString() {
        return action + (slotId == null ? "" : "@" + slotId) + " " + params + (monitors.isEmpty() ? "" : " monitors=" + monitors);
    }
}
