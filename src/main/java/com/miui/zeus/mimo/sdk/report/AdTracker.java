/*
 * Base for ad event trackers. It builds an AdAction that carries the event name, app and network
 * details, optional touch coordinates and an extra string. It then sends that action through the
 * analytics library under the tracker key given at construction. Subclasses call newAdAction and
 * then track. The stored context is the application context, while Analytics.getInstance receives
 * the context as it was passed in.
 */
package com.miui.zeus.mimo.sdk.report;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.utils.analytics.AdActionType;
import com.miui.zeus.mimo.sdk.utils.device.AndroidUtils;
import com.miui.zeus.mimo.sdk.utils.network.NetworkUtils;
import com.xiaomi.analytics.Action;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.AdAction;
import com.xiaomi.analytics.Analytics;

/**
 * 广告统计管理器
 */
public class AdTracker {
    protected Context context;
    protected Analytics analytics;
    protected String trackerKey;
    /**
     * Never assigned here, so newAdAction gets a null slotId from these trackers unless a
     * subclass sets it.
     */
    protected String slotId;


    public AdTracker(Context context, String trackerKey) {
        this.context = context.getApplicationContext();
        analytics = Analytics.getInstance(context);
        this.trackerKey = trackerKey;
    }


    /**
     * The slot-scoped overload is used only when slotId is non-empty. Params are added in this
     * order: common params, then the six touch values when a position is given, then "e", then
     * "ex" when ext is non-empty. "e" holds the enum constant's name, e.g. "CLICK", and not its
     * numeric code.
     */
    protected AdAction newAdAction(@Nullable String slotId, @NonNull AdActionType action, @Nullable TouchPosition touchPosition, String ext) {
        AdAction adAction;
        if (TextUtils.isEmpty(slotId)) {
            adAction = Actions.newAdAction(action.name());
        } else {
            adAction = Actions.newAdAction(slotId, action.name());
        }
        addCommonParams(adAction);
        if (touchPosition != null) {
            adAction.addParam("downX", touchPosition.downX);
            adAction.addParam("downY", touchPosition.downY);
            adAction.addParam("upX", touchPosition.upX);
            adAction.addParam("upY", touchPosition.upY);
            adAction.addParam("width", touchPosition.width);
            adAction.addParam("height", touchPosition.height);
        }
        adAction.addParam("e", action.name());
        if (!TextUtils.isEmpty(ext)) {
            adAction.addParam("ex", ext);
        }
        return adAction;
    }

    protected void addCommonParams(Action action) {

        String pkg = context.getPackageName();
        // "avc" can be -1 or -2 when the package lookup fails or the app is disabled, as returned
        // by AndroidUtils.getVersionCode, and "avn" can be null. "ts" is the wall-clock time in
        // milliseconds when the action is built.
        action.addParam("n", NetworkUtils.getNetworkType(context))
                .addParam("pn", pkg)
                .addParam("avc", AndroidUtils.getAppVersionCode(context))
                .addParam("avn", AndroidUtils.getAppVersionName(context))
                .addParam("ts", System.currentTimeMillis());
    }

    public void track(AdAction action) {
        // Every action is sent under the same event name; the tracker key only selects which
        // analytics tracker receives it.
        analytics.getTracker(trackerKey).track("sdk.union.mimo", action);
    }

}
