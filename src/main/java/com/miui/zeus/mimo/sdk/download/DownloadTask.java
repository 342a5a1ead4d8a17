/*
 * Holds one APK download's URL, target path and state; DownloadManager creates it, and its worker
 * thread updates it.
 */
package com.miui.zeus.mimo.sdk.download;

import android.content.Context;

import com.miui.zeus.mimo.sdk.utils.device.AndroidUtils;

/**
 * One APK download; status takes android.app.DownloadManager's STATUS_* values.
 */
public class DownloadTask {
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;

    /**
     * Volatile because the executor thread writes these while other threads read them.
     */
    public volatile boolean downloading;
    public volatile int status;
    public String savePath;
    final String url;
    private final Context context;

    DownloadTask(Context context, String url, String savePath) {
        this.context = context;
        this.url = url;
        this.savePath = savePath;
    }

    /**
     * Passes savePath to AndroidUtils.installApk; the file is complete only once status is
     * STATUS_SUCCESSFUL.
     */
    public void install() {
        AndroidUtils.installApk(context, savePath);
    }
}
