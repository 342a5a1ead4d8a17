/*
 * One Gson instance shared by the SDK; Gson is thread-safe, so callers can reuse it.
 */
package com.miui.zeus.mimo.sdk.utils;

import com.google.gson.Gson;

public class GsonHolder {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
