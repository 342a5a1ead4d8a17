/*
 * Builds a new MimoAdServer on every call, pointed at the test endpoint when DebugSwitch reports
 * auto-test mode and at the production endpoint otherwise.
 */
package com.miui.zeus.mimo.sdk.dispatch;

import com.miui.zeus.mimo.sdk.utils.DebugSwitch;
import com.miui.zeus.mimo.sdk.utils.error.AdErrorCode;

import java.util.HashMap;
import java.util.Map;

public class AdServerFactory {
    private static final Map<Integer, AdErrorCode> listeners = new HashMap<>();

    public static MimoAdServer createAdServer() {
        if (DebugSwitch.isAutoTestMode()) {
            return new MimoAdServer("http://test.adserver.example/union/fetchAds");
        }
        return new MimoAdServer("http://api.adserver.example/union/fetchAds");
    }
}
