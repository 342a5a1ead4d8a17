package com.miui.zeus.mimo.sdk.action;

import android.content.Context;
import android.content.SharedPreferences;

import com.miui.zeus.mimo.sdk.utils.CacheKeys;

/**
 * Counts the tries of each ad's deep link, kept across restarts.
 */
public class DeepLinkChecker {
    private static final int MAX_TRIES = 3;
    private final SharedPreferences preferences;

    public DeepLinkChecker(Context context) {
        preferences = context.getSharedPreferences("mimo_deeplink", Context.MODE_PRIVATE);
    }

    /**
     * Counts one more try; true once the tries pass the limit.
     */
    public synchronized boolean check(long adId, String packageName, String deepLink) {
        // Hashing gives a fixed 32-character key whatever the link holds. A change in id, package
        // or link starts a new count.
        String key = CacheKeys.hash(adId + "|" + packageName + "|" + deepLink);
        int tries = preferences.getInt(key, 0) + 1;
        preferences.edit().putInt(key, tries).apply();
        // With a limit of 3, calls one to three return false, and the fourth and every later call
        // return true.
        return tries > MAX_TRIES;
    }
}
