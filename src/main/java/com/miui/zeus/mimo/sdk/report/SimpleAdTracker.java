package com.miui.zeus.mimo.sdk.report;

import android.content.Context;

import com.miui.zeus.mimo.sdk.utils.ExecutorHolder;
import com.miui.zeus.mimo.sdk.utils.analytics.AdActionType;
import com.xiaomi.analytics.AdAction;

/**
 * 广告统计管理器
 */
public class SimpleAdTracker extends AdTracker {

    public SimpleAdTracker(Context context, String trackerKey) {
        super(context, trackerKey);
    }

    /**
     * Tracks asynchronously on ExecutorHolder.EXECUTOR. ext may be null or empty, and then no "ex"
     * param is sent.
     */
    public void trackAction(final AdActionType action, final String ext) {
        ExecutorHolder.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final AdAction adAction = newAdAction(slotId, action, null, ext);
                track(adAction);
            }
        });
    }

}
