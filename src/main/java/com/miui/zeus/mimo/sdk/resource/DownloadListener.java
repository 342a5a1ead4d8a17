/*
 * The outcome of one URL's download as Downloader reports it, with a retry count on failure.
 */
package com.miui.zeus.mimo.sdk.resource;

public interface DownloadListener {
    void onSuccess(String url);

    void onFailure(String url, int retries);
}
