package com.miui.zeus.mimo.sdk.utils;

import com.miui.zeus.mimo.sdk.utils.device.AndroidUtils;

/**
 * GUID ids need the system analytics service.
 */
public class GuidSupport {

    public static boolean isSupported() {
        // Needs DebugSwitch.init first, or the context is null.
        return AndroidUtils.isPackageInstalled(DebugSwitch.getContext(), "com.miui.analytics");
    }
}
