package com.miui.zeus.mimo.sdk.landing;

import android.content.Context;

/**
 * Opens an ad landing page or launches a target app.
 */
public interface UrlOpener {
    /**
     * open url
     *
     * @param url Landing Page url
     * @param packageName package name of the target app to launch
     * @return true if an activity was started
     */
    boolean open(Context context, String url, String packageName);
}
