package com.miui.zeus.mimo.sdk.utils.device;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Reads android.os.SystemProperties, which the public SDK hides.
 */
public class SystemProperties {

    /**
     * Null when the property is unset or cannot be read.
     */
    public static String get(String key) {
        try {
            // Looked up by reflection on every call; any failure, including a missing class or
            // method, ends in null.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return TextUtils.isEmpty(value) ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    public static String get(String key, String defaultValue) {
        // An empty value counts as unset, so it too yields the default.
        String value = get(key);
        return value == null ? defaultValue : value;
    }
}
