/*
 * Downloads an ad's APK on the shared executor into files/downloads/<package>.apk. download
 * creates the task and reports the start on the caller's thread; fetch then streams the HTTP body
 * into the file on a worker thread, where progress, success and failure are reported.
 */
package com.miui.zeus.mimo.sdk.download;

import android.content.Context;

import com.miui.zeus.mimo.sdk.dispatch.model.AdInfo;
import com.miui.zeus.mimo.sdk.http.HttpRequest;
import com.miui.zeus.mimo.sdk.http.HttpResponse;
import com.miui.zeus.mimo.sdk.http.HttpUrlConnectionClient;
import com.miui.zeus.mimo.sdk.utils.Constants;
import com.miui.zeus.mimo.sdk.utils.ExecutorHolder;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.io.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Fetches an ad's APK into the app's files/downloads folder, off the main thread.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public DownloadTask download(Context context, AdInfo adInfo, final DownloadListener listener) {
        // Only app ads are downloaded, and an app ad always names its package.
        File dir = new File(context.getFilesDir(), "downloads");
        final DownloadTask task = new DownloadTask(context, adInfo.getApkUrl(),
                new File(dir, adInfo.getPackageName() + ".apk").getAbsolutePath());
        // Set before onDownloadStarted, so the listener sees a running task.
        task.downloading = true;
        task.status = DownloadTask.STATUS_RUNNING;
        listener.onDownloadStarted(task);
        ExecutorHolder.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = fetch(task, listener);
                // Status and flag change before the final callback, so a listener reading the task
                // there sees the outcome.
                task.status = success ? DownloadTask.STATUS_SUCCESSFUL : DownloadTask.STATUS_FAILED;
                task.downloading = false;
                if (success) {
                    listener.onDownloadSucceeded(task, task.savePath);
                } else {
                    listener.onDownloadFailed(task);
                }
            }
        });
        return task;
    }

    private boolean fetch(DownloadTask task, DownloadListener listener) {
        HttpRequest request = HttpRequest.create(task.url);
        HttpResponse response = request == null ? null
                : new HttpUrlConnectionClient().execute(request, Constants.DOWNLOAD_TIMEOUT_UNIT * 3);
        // A URL that HttpRequest.create rejects, no response, an unsuccessful status or a missing
        // body all count as failure, before any file is created.
        if (response == null || !response.isSuccess() || response.getStream() == null) {
            Logger.error(TAG, "download failed: " + task.url);
            return false;
        }
        InputStream in = response.getStream();
        FileOutputStream out = null;
        File file = new File(task.savePath);
        try {
            // The result of mkdirs is not checked; if the folder can't be made, FileOutputStream
            // throws and the catch reports failure.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long total = response.getContentLength();
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // Progress is reported only when the length is known: 4,096 of 8,192 bytes gives
                // 50. The product is taken as a long, so a large file doesn't overflow before the
                // division.
                if (total > 0) {
                    listener.onDownloadProgress(task, (int) (done * 100 / total));
                }
            }
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "download failed: " + task.url, e);
            // The partial file is deleted so that no truncated APK is left at savePath.
            file.delete();
            return false;
        } finally {
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
        }
    }
}
