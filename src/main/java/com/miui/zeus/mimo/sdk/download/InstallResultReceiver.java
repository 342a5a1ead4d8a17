package com.miui.zeus.mimo.sdk.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Hears the app market's com.xiaomi.market.DOWNLOAD_INSTALL_RESULT broadcast for one package
 * (extras "packageName" and "errorCode", 0 for installed) and hands the result to its listener.
 */
public class InstallResultReceiver extends BroadcastReceiver {
    private final String packageName;
    private volatile DownloadListener listener;

    public InstallResultReceiver(String packageName) {
        this.packageName = packageName;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void release() {
        // After release, broadcasts are ignored.
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once, so a release between the check and the call cannot leave a null listener.
        DownloadListener l = listener;
        if (l == null || !TextUtils.equals(packageName, intent.getStringExtra("packageName"))) {
            return;
        }
        // A missing errorCode reads as -1, which counts as failure.
        if (intent.getIntExtra("errorCode", -1) == 0) {
            // A broadcast carries no task or path.
            l.onDownloadSucceeded(null, null);
        } else {
            l.onDownloadFailed(null);
        }
    }
}
