/*
 * Tracker that attaches the ad's monitor URLs to click and view events. reportAction is
 * reportActionAt with no touch position. Building the action, adding monitors and tracking all
 * happen, in that order, inside one task on the shared executor.
 */
package com.miui.zeus.mimo.sdk.report;

import android.content.Context;
import android.support.annotation.Nullable;

import com.miui.zeus.mimo.sdk.dispatch.model.AdInfo;
import com.miui.zeus.mimo.sdk.utils.ExecutorHolder;
import com.miui.zeus.mimo.sdk.utils.analytics.AdActionType;
import com.xiaomi.analytics.AdAction;

import java.util.List;

/**
 * 有广告监测的 Tracker
 *
 */
public class MonitorAdTracker<T extends AdInfo> extends AdTracker {

    public MonitorAdTracker(Context context, String trackerKey) {
        super(context, trackerKey);
    }


    public void reportAction(final AdActionType action, @Nullable final T adInfo) {
        reportActionAt(action, adInfo, null);
    }

    /**
     * Runs on ExecutorHolder.EXECUTOR, so the caller's thread never blocks. A null adInfo is tracked
     * with no extra and no monitor URLs.
     */
    public void reportActionAt(final AdActionType action, @Nullable final T adInfo, @Nullable final TouchPosition position) {
        ExecutorHolder.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // slotId is the inherited field, and it is read when the task runs, not when
                // reportActionAt is called.
                final AdAction adAction = newAdAction(slotId, action, position, adInfo != null ? adInfo.getExtra() : null);
                // add monitor url params
                addMonitors(adAction, action, adInfo, position);
                track(adAction);
            }
        });
    }

    /**
     * Only CLICK and VIEW select a URL list. Any other action type, and a null or empty list,
     * still sends the event but without monitors.
     */
    protected void addMonitors(AdAction adAction, AdActionType action, @Nullable T adInfo, TouchPosition position) {
        if (adInfo != null) {
            List<String> monitorUrlList = null;
            if (action == AdActionType.CLICK) {
                monitorUrlList = adInfo.getClickMonitorUrls();
            } else if (action == AdActionType.VIEW) {
                monitorUrlList = adInfo.getViewMonitorUrls();
            }
            if (monitorUrlList != null && monitorUrlList.size() > 0) {
                adAction.addAdMonitor(monitorUrlList);
            }
        }
    }
}
