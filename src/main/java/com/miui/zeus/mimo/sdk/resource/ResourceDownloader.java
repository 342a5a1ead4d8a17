/*
 * Downloads a URL to a given file path on a pool of four threads and reports each result through
 * the Downloader callbacks notifySuccess and notifyFailure. A URL already in flight, a Wi-Fi-only
 * request without Wi-Fi, or an empty path is dropped at once with no callback. pendingUrls marks
 * each URL from the moment it is queued until its task finishes, which turns repeated calls for
 * the same URL into no-ops.
 */
package com.miui.zeus.mimo.sdk.resource;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.http.HttpRequest;
import com.miui.zeus.mimo.sdk.http.HttpResponse;
import com.miui.zeus.mimo.sdk.http.HttpUrlConnectionClient;
import com.miui.zeus.mimo.sdk.utils.Constants;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.io.IoUtils;
import com.miui.zeus.mimo.sdk.utils.network.NetworkUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResourceDownloader extends Downloader {
    protected static final int DOWNLOAD_TIMEOUT = Constants.DOWNLOAD_TIMEOUT_UNIT * 3;
    /**
     * At most four downloads run at once; further tasks wait in the pool's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4);
    private Context context;

    // key的作用仅作为正在下载的标记
    /**
     * Touched from the caller thread and from pool threads, so it is synchronized.
     */
    private Set<String> pendingUrls;

    public ResourceDownloader(Context context) {
        pendingUrls = Collections.synchronizedSet(new HashSet<String>());
        // Only the application context is kept, and it is used for the Wi-Fi check.
        this.context = context.getApplicationContext();
    }

    @Override
    public void download(String url, String filepath, boolean onlyInWifi) {
        // None of the three early returns reports anything, so a caller waiting for a callback
        // gets none in these cases.
        if (pendingUrls.contains(url)) {
            return;
        }
        if (onlyInWifi && !NetworkUtils.isWifiConnected(context)) {
            return;
        }

        if (TextUtils.isEmpty(filepath)) {
            return;
        }

        // The URL is marked before the task is queued, so a second call that arrives while the
        // task waits is dropped by the check above.
        pendingUrls.add(url);
        executor.execute(new DownloadTask(url, filepath));
    }

    private class DownloadTask implements Runnable {
        private String url;
        private String filePath;

        public DownloadTask(String url, String filepath) {
            this.url = url;
            this.filePath = filepath;
        }

        @Override
        public void run() {
            HttpUrlConnectionClient httpExecutor = new HttpUrlConnectionClient();
            // If create returns null, execute fails inside its own try and returns null, which
            // leads to the failure branch below.
            HttpResponse httpResponse = httpExecutor.execute(HttpRequest.create(url), DOWNLOAD_TIMEOUT);

            if (httpResponse != null && httpResponse.isSuccess()) {
                InputStream is = httpResponse.getStream();

                if (is != null) {
                    FileOutputStream fos = null;
                    try {
                        // On API 26 and later, Files.copy streams the body into the file and
                        // replaces any existing one; older versions write through a
                        // FileOutputStream, which also truncates an existing file.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Files.copy(is, Paths.get(filePath),
                                    StandardCopyOption.REPLACE_EXISTING);
                        } else {
                            byte[] buffer = new byte[8192];
                            fos = new FileOutputStream(filePath);

                            int readBytes;
                            while ((readBytes = is.read(buffer, 0, 1024)) != -1) {
                                fos.write(buffer, 0, readBytes);
                            }
                        }
                    } catch (IOException e) {
                        Logger.error("HttpURLConnectionDownloader", "Failed to download and save file", e);
                        // The failure is reported before finally runs, so the URL is still marked
                        // pending when the listener hears of it; -1 goes in the retries slot.
                        notifyFailure(url, -1);
                        return;
                    } finally {
                        IoUtils.closeQuietly(fos);
                        IoUtils.closeQuietly(is);
                        // finally closes the stream the HTTP client left open and clears the
                        // marker, whether the copy succeeded or failed.
                        if (pendingUrls != null && !pendingUrls.isEmpty()) {
                            pendingUrls.remove(url);
                        }
                    }

                } else {
                    // No stream means no file: a failure, and the marker is cleared.
                    pendingUrls.remove(url);
                    notifyFailure(url, -1);
                    return;
                }

                // Reached only after finally, so on success the marker is already gone when
                // listeners are called.
                notifySuccess(url);
            } else {
                if (httpResponse == null) {
                    Logger.error("HttpURLConnectionDownloader", "response is null");
                } else {
                    Logger.error("HttpURLConnectionDownloader", httpResponse.toString());
                }
                // A null response or a non-200 status clears the marker and reports failure with
                // -1.
                if (pendingUrls != null && !pendingUrls.isEmpty()) {
                    pendingUrls.remove(url);
                }
                notifyFailure(url, -1);
            }

        }

    }
}
