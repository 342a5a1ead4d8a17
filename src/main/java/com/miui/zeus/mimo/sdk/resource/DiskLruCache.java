package com.miui.zeus.mimo.sdk.resource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A size-bounded file cache in one folder. Value i of entry "key" is the file "key.i"; an edit
 * writes "key.i.tmp", which commit renames. A file's modification time records its last use, so
 * the order of use outlives a reopen, and past maxSize the least recently used entries go.
 */
public final class DiskLruCache {
    private final File directory;
    private final int valueCount;
    private final long maxSize;
    // Access order: the eldest entry is the least recently used.
    private final LinkedHashMap<String, Long> sizes = new LinkedHashMap<String, Long>(16, 0.75f, true);
    private final Map<String, Editor> editors = new HashMap<String, Editor>();
    private long size;

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        // Zero or negative sizes are rejected before anything is touched on disk.
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        // An existing folder is reused. Only a folder that is missing and cannot be made fails.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        File[] files = directory.listFiles();
        List<File> clean = new ArrayList<File>();
        for (File file : files == null ? new File[0] : files) {
            // A .tmp file is an edit never completed, so it is removed on open.
            if (file.getName().endsWith(".tmp")) {
                file.delete();
            } else if (file.getName().endsWith(".0")) {
                clean.add(file);
            }
        }
        // Sorted oldest first, so adding in this order makes the least recently used file the
        // eldest in the map.
        Collections.sort(clean, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : clean) {
            String name = file.getName();
            // Strips the ".0" suffix: "abc.0" becomes "abc".
            cache.add(name.substring(0, name.length() - 2));
        }
        // A cache reopened with a smaller limit is cut down at once.
        cache.trimToSize();
        return cache;
    }

    private File file(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private void add(String key) {
        long entrySize = 0;
        for (int i = 0; i < valueCount; i++) {
            // A missing value file has length 0.
            entrySize += file(key, i).length();
        }
        Long old = sizes.put(key, entrySize);
        // A replaced entry changes the total by the difference. For example, old 300 and new 500
        // adds 200.
        size += entrySize - (old == null ? 0 : old);
    }

    private void trimToSize() {
        // Eviction can remove the entry just committed if that entry alone exceeds maxSize.
        while (size > maxSize && !sizes.isEmpty()) {
            String eldest = sizes.keySet().iterator().next();
            size -= sizes.remove(eldest);
            for (int i = 0; i < valueCount; i++) {
                file(eldest, i).delete();
            }
        }
    }

    /**
     * Null while another edit of this key is open.
     */
    public synchronized Editor edit(String key) throws IOException {
        // Only one open edit per key is allowed.
        if (editors.containsKey(key)) {
            return null;
        }
        Editor editor = new Editor(key);
        editors.put(key, editor);
        return editor;
    }

    /**
     * Null when the key has no committed entry.
     */
    public synchronized Snapshot get(String key) throws IOException {
        // get, not containsKey: only a get moves the entry to the most recently used end
        if (sizes.get(key) == null) {
            return null;
        }
        // The touch time is written to the files, so the order of use survives a reopen.
        long now = System.currentTimeMillis();
        for (int i = 0; i < valueCount; i++) {
            file(key, i).setLastModified(now);
        }
        return new Snapshot(key);
    }

    /**
     * Every change is written as it is made, so there is nothing left to write.
     */
    public synchronized void flush() throws IOException {
    }

    private synchronized void complete(Editor editor, boolean success) {
        // A second commit or abort of the same editor throws.
        if (editors.get(editor.key) != editor) {
            throw new IllegalStateException("edit of " + editor.key + " already completed");
        }
        editors.remove(editor.key);
        for (int i = 0; i < valueCount; i++) {
            File dirty = new File(editor.getString(i));
            // On success, an index with no written file keeps its previous value.
            if (success && dirty.exists()) {
                File clean = file(editor.key, i);
                // Deleted first, because File.renameTo may not replace an existing file.
                clean.delete();
                dirty.renameTo(clean);
            } else {
                dirty.delete();
            }
        }
        // Counted only if value 0 exists, the same rule open uses.
        if (success && file(editor.key, 0).exists()) {
            add(editor.key);
            trimToSize();
        }
    }

    public final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        /**
         * The path that the new value is written to.
         */
        public String getString(int index) {
            // Values are written here, and commit moves them to "key.index".
            return new File(directory, key + "." + index + ".tmp").getAbsolutePath();
        }

        public void commit() throws IOException {
            complete(this, true);
        }

        public void abort() throws IOException {
            complete(this, false);
        }
    }

    public final class Snapshot {
        private final String key;

        private Snapshot(String key) {
            this.key = key;
        }

        /**
         * The path of the stored value.
         */
        public String getString(int index) {
            return file(key, index).getAbsolutePath();
        }

        public void close() {
        }
    }
}
