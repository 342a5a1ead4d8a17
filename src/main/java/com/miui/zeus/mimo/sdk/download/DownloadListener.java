/*
 * Events of one APK download; InstallResultReceiver also calls the success and failure methods,
 * with null task and path.
 */
package com.miui.zeus.mimo.sdk.download;

public interface DownloadListener {
    void onDownloadStarted(DownloadTask task);

    void onDownloadFailed(DownloadTask task);

    void onDownloadProgress(DownloadTask task, int percent);

    void onDownloadSucceeded(DownloadTask task, String path);

    void onDownloadCancelled(DownloadTask task);
}
