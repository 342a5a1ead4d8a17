/*
 * A thin wrapper over android.util.Log that puts MimoSdk- in front of every tag, so RewardVideoAd
 * logs as MimoSdk-RewardVideoAd. It does no level filtering of its own.
 */
package com.miui.zeus.mimo.sdk.utils;

import android.util.Log;

public class Logger {
    private static final String PREFIX = "MimoSdk-";

    public static void debug(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d(PREFIX + tag, msg, t);
    }

    public static void info(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(PREFIX + tag, msg, t);
    }
}
