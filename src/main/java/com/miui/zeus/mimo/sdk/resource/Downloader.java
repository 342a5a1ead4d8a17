package com.miui.zeus.mimo.sdk.resource;

/**
 * Fetches a URL into a file and tells its one listener how that ended.
 */
public abstract class Downloader {
    /**
     * One listener at a time. Setting a new one replaces the old.
     */
    private DownloadListener listener;

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public abstract void download(String url, String filepath, boolean onlyInWifi);

    protected void notifySuccess(String url) {
        // With no listener set, the result is dropped.
        if (listener != null) {
            listener.onSuccess(url);
        }
    }

    protected void notifyFailure(String url, int retries) {
        if (listener != null) {
            listener.onFailure(url, retries);
        }
    }
}
