/*
 * Store contract: edit reserves a write path for a key, commit keeps or discards it, and get
 * returns the stored path.
 */
package com.miui.zeus.mimo.sdk.resource;

public interface ResourceStore {
    String edit(String key);
    boolean commit(String key, boolean success);
    String get(String key);
}
