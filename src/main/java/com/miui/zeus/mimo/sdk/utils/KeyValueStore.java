package com.miui.zeus.mimo.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in the app's SharedPreferences of the given name.
 */
public class KeyValueStore {
    private final SharedPreferences preferences;

    /**
     * Needs DebugSwitch.init first: until then the context is null and this throws a
     * NullPointerException.
     */
    public KeyValueStore(String name) {
        preferences = DebugSwitch.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a later getString
        // in the same process already sees the value.
        preferences.edit().putString(key, value).apply();
    }
}
