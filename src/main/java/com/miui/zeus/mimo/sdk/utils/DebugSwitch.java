package com.miui.zeus.mimo.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.miui.zeus.mimo.sdk.utils.device.SystemProperties;

import java.util.UUID;

/**
 * Process-wide SDK state: the application context and app id given at init, and the debug flags.
 */
public class DebugSwitch {
    /**
     * One per process, new on each start.
     */
    private static final String TRACE_ID = UUID.randomUUID().toString();
    private static volatile Context context;
    /**
     * Empty until init.
     */
    private static volatile String appId = "";

    public static void init(Context appContext, String id) {
        context = appContext;
        appId = StringUtils.normalize(id);
    }

    public static Context getContext() {
        // Null until init.
        return context;
    }

    public static String getAppId() {
        return appId;
    }

    /**
     * On for a debuggable app.
     */
    public static boolean isDebugOn() {
        // False before init.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Set with the system property debug.mimo.autotest, which points requests at the test server.
     */
    public static boolean isAutoTestMode() {
        return "true".equals(SystemProperties.get("debug.mimo.autotest"));
    }

    public static String getTraceId() {
        return TRACE_ID;
    }
}
