/*
 * Static reporter of diagnostic events along the ad request flow. A static initializer binds one
 * Analytics instance to DebugSwitch's context and debug flag when the class first loads.
 * buildAction assembles the event code, slot id, URL, latency, result code, ad id and message,
 * then adds the common params. trackAction checks the global enable flag and its inputs, then
 * sends on the shared executor under a fixed event name. The id type it sends depends on GUID
 * support.
 */
package com.miui.zeus.mimo.sdk.utils.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.dispatch.model.AdInfo;
import com.miui.zeus.mimo.sdk.utils.DebugSwitch;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.ExecutorHolder;
import com.miui.zeus.mimo.sdk.utils.GuidSupport;
import com.miui.zeus.mimo.sdk.utils.network.NetworkUtils;
import com.miui.zeus.mimo.sdk.utils.task.SafeRunnable;
import com.xiaomi.analytics.Action;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.LogEvent;

public final class DiagnosisTracker {

    private static Analytics analytics;

    /**
     * Process-wide switch. When it is false, trackAction silently drops actions from both
     * diagnosis entry points.
     */
    private static boolean trackEnabled = true;

    static {
        analytics = Analytics.getInstance(DebugSwitch.getContext());
        analytics.setDebugOn(DebugSwitch.isDebugOn());
    }

    // 点刷诊断日志
    // act code，   广告位ID,   url,        延时,   结果码,    adId， 错误描述
    private static Action buildAction(String upId, String url, long beforeAdLoadingTime,
                                      Context context, String code, String resultCode,
                                      String adId, String msg) {
        // Latency is elapsed wall-clock time: a start of 1000 ms read at 1250 ms gives a "lat" of
        // 250. A start of 0 gives the full current epoch time.
        long latency = System.currentTimeMillis() - beforeAdLoadingTime;
        Action action = Actions.newCustomAction();
        action.addParam("e", code).addParam("upId", upId).addParam("url", url).addParam("lat", latency)
                .addParam("r", resultCode).addParam("adId", adId).addParam("msg", msg);
        addCommonParams(context, action);
        return action;
    }

    public static void addCommonParams(Context context, Action action) {
        // "ver" is a fixed string and does not follow the host app's version. "n" uses the network
        // name, unlike AdTracker, which sends the network type.
        action.addParam("pn", context.getPackageName())
                .addParam("ver", "5.0.3")
                .addParam("n", NetworkUtils.getNetworkName(context))
                .addParam("traceId", DebugSwitch.getTraceId())
                .addParam("biz", "mimo");
    }

    /**
     * 上报统计信息，用于点刷接口过程中各个环节的诊断
     */
    public static void trackAdDiagnosis(String upId, AdInfo adInfo, String code, String resultCode,
                                        long beforeAdLoadingTime, String msg) {
        // adInfo must not be null. Its id is converted with String.valueOf before it is sent
        // as adId.
        Context context = DebugSwitch.getContext();
        Action action = buildAction(upId, adInfo.getUrl(), beforeAdLoadingTime, context, code, resultCode,
                String.valueOf(adInfo.getAdId()), msg);
        trackAction("systemadsolution_sdkdiagnosislog", action);
    }

    public static void trackAction(final String key, final Action action) {
        // The flag is checked on the caller's thread before the task is scheduled, so turning it
        // off later does not cancel tasks already queued.
        if (!trackEnabled) {
            return;
        }
        if (action == null || TextUtils.isEmpty(key)) {
            Logger.error("DiagnosisTracker", "Empty config key or null action");
            return;
        }
        ExecutorHolder.EXECUTOR.execute(new SafeRunnable("DiagnosisTracker", "doTrack") {
            @Override
            protected void execute() {
                // The id type is worked out when the task runs, not when it is scheduled.
                analytics.getTracker(key).track("com.miui.systemAdSolution", action, getIdType());
            }
        });
    }

    /**
     * For Sdk diagnosis use.
     */
    public static void trackSdkDiagnosis(String upId, String event, String resultCode, long startTime, String msg) {
        // Here startTime is a timestamp, not a duration, because buildAction subtracts it from the
        // current time. url and adId are sent empty.
        trackAction("systemadsolution_sdkdiagnosislog", buildAction(upId, "",
                startTime, DebugSwitch.getContext(), event, resultCode, "", msg));
    }

    public static void setTrackEnabled(boolean trackEnabled) {
        DiagnosisTracker.trackEnabled = trackEnabled;
    }

    /**
     * GUID ids are used only when GuidSupport reports support; otherwise the library's default id
     * type is used.
     */
    private static LogEvent.IdType getIdType() {
        if (!GuidSupport.isSupported()) {
            return LogEvent.IdType.TYPE_DEFAULT;
        } else {
            return LogEvent.IdType.TYPE_GUID;
        }
    }
}
