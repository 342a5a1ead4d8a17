package com.miui.zeus.mimo.sdk.utils;

public class Constants {
    /**
     * Milliseconds; callers use three units as their timeout.
     */
    public static final int HTTP_TIMEOUT_UNIT = 5000;
    /**
     * Milliseconds. Three units give 30,000 ms per APK download.
     */
    public static final int DOWNLOAD_TIMEOUT_UNIT = 10000;
}
