/*
 * Keeps downloaded resources in a DiskLruCache under hashed keys, and tracks one open editor per
 * raw key between edit and commit, so a download can be written and then committed or discarded. A
 * key goes through edit, then commit, and afterwards get returns the stored path.
 */
package com.miui.zeus.mimo.sdk.resource;

import com.miui.zeus.mimo.sdk.utils.CacheKeys;
import com.miui.zeus.mimo.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class DiskResourceStore implements ResourceStore {
    private DiskLruCache diskCache;
    private String cacheDir;
    private ConcurrentHashMap<String, DiskLruCache.Editor> editors = new ConcurrentHashMap<>();

    private DiskResourceStore() {
    }

    /**
     * The constructor is private, so a store exists only through open; an IOException while
     * opening gives null instead of a half-built store.
     */
    public static DiskResourceStore open(String place, long max) {
        DiskResourceStore store = null;

        try {
            store = new DiskResourceStore();
            store.cacheDir = place;
            store.diskCache = DiskLruCache.open(new File(place), 1, 1, max);
        } catch (IOException e) {
            Logger.error("ResourceDiskLruCache", "Failed to open DiskLruCache", e);
            return null;
        }

        return store;
    }

    private String hashKey(String key) {
        return CacheKeys.hash(key);
    }

    @Override
    public String edit(String key) {
        try {
            if (this.diskCache == null) {
                return null;
            }

            // The cache sees the hashed key while the editors map uses the raw key, so commit must
            // be called with the same raw key that was given to edit.
            DiskLruCache.Editor e = this.diskCache.edit(this.hashKey(key));
            if (e != null) {
                // putIfAbsent lets only one edit per key be open at a time; an edit for a key
                // already in the map returns null.
                DiskLruCache.Editor old = this.editors.putIfAbsent(key, e);
                if (old == null) {
                    // The value at index 0 is handed back, and callers use it as the file path to
                    // write to.
                    return e.getString(0);
                }
            }
        } catch (IOException e) {
            Logger.error("ResourceDiskLruCache", "Failed to get edit filename", e);
        }

        return null;
    }

    @Override
    public boolean commit(String key, boolean success) {
        // The editor is removed before committing, so a later edit for the key can open again even
        // when commit or abort throws.
        DiskLruCache.Editor edit = this.editors.get(key);
        this.editors.remove(key);
        if (edit != null) {
            try {
                if (success) {
                    edit.commit();
                } else {
                    edit.abort();
                }

                if (this.diskCache != null) {
                    this.diskCache.flush();
                    return true;
                }

                return false;
            } catch (IOException | IllegalStateException e) {
                Logger.error("ResourceDiskLruCache", "Fail to commit file cache", e);
                return false;
            }
        } else {
            // A key with no open editor has nothing to finish and counts as done.
            return true;
        }
    }

    @Override
    public String get(String key) {
        String filepath = null;

        try {
            if (this.diskCache == null) {
                return null;
            }

            // Reads index 0 of the committed entry's snapshot, the stored path. A missing entry or
            // an IOException yields null, and the snapshot is closed before the flush.
            DiskLruCache.Snapshot snapshot = this.diskCache.get(this.hashKey(key));
            if (snapshot != null) {
                filepath = snapshot.getString(0);
                snapshot.close();
                this.diskCache.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return filepath;
    }
}
