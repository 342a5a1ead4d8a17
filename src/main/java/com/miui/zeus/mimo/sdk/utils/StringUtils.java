/*
 * Null-safe string helpers: a non-empty check, and null turned into an empty string.
 */
package com.miui.zeus.mimo.sdk.utils;

public class StringUtils {

    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }

    public static String normalize(String value) {
        return value == null ? "" : value;
    }
}
