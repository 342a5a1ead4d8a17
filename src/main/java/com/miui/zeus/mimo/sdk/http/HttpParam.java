/*
 * A key/value pair used for both request parameters and headers; null keys or values are rejected
 * at construction, but empty strings are accepted.
 */
package com.miui.zeus.mimo.sdk.http;

import android.util.Pair;

public class HttpParam extends Pair<String, String> {

    public HttpParam(String key, String value) {
        super(key, value);
        if (key == null) {
            throw new IllegalArgumentException("key may not be null");
        } else if (value == null) {
            throw new IllegalArgumentException("value may not be null");
        }
    }

    public String getKey() {
        return this.first;
    }

    public String getValue() {
        return this.second;
    }
}
