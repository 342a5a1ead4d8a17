/*
 * Collects device facts for the request context. buildInfo packs the OS API level, a comma-joined
 * ABI list and fixed ad SDK version fields into JSON. getDeviceToken fetches a token through a
 * content provider call. Both swallow failures, so callers get a partial object or an empty string
 * rather than an exception.
 */
package com.miui.zeus.mimo.sdk.utils.context;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.miui.zeus.mimo.sdk.utils.DebugSwitch;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.device.AbiUtils;

import java.util.List;

import org.json.JSONObject;

public class DeviceInfo {

    /**
     * 设备信息
     *
     * @param context 应用上下文
     * @return JSON对象
     */
    public static JSONObject buildInfo(Context context) {
        JSONObject deviceObj = new JSONObject();
        // Any Throwable is dropped, so the object keeps only the keys put before the failure; a
        // null abis value removes the "abis" key under org.json put semantics.
        try {
            // OS版本
            deviceObj.put("ov", Build.VERSION.SDK_INT);
            // CPU架构
            String abis = getAbis(context);
            deviceObj.put("abis", abis);
            // 广告版本号
            deviceObj.put("advc", 503);
            deviceObj.put("advn", "5.0.3");
        } catch (Throwable e) {
        }

        if (DebugSwitch.isDebugOn()) {
            Logger.debug("MAS", "ds: " + deviceObj.toString());
        }

        return deviceObj;
    }

    /**
     * Asks the analytics provider for the device validation token; returns an empty string on any failure.
     */
    public static String getDeviceToken(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String token = "";
        ContentProviderClient client = null;
        try {
            client = contentResolver.acquireContentProviderClient(Uri.parse("content://com.miui.analytics.server.AnalyticsProvider"));
            // acquireContentProviderClient returns null when no such provider exists; this call
            // then throws NullPointerException, which is caught below and leaves the token empty.
            Bundle result = client.call("getDeviceValidationToken", "", new Bundle());
            String tokenJson = result.getString("device_token_json");
            JSONObject tokenJObj = new JSONObject(tokenJson);
            token = tokenJObj.getString("token");
        } catch (Exception e) {
        } finally {
            // Release only what was acquired, since the client holds the provider connection until
            // released.
            if (client != null) {
                client.release();
            }
        }

        return token;
    }

    private static String getAbis(Context context) {
        List<String> abiList = AbiUtils.getAbiList(context);
        String abis = null;
        // Joins in list order, e.g. [arm64-v8a, armeabi-v7a] gives "arm64-v8a,armeabi-v7a"; a null
        // or empty list leaves the result null.
        if (abiList != null && abiList.size() > 0) {
            boolean first = true;
            for (String abi : abiList) {
                if (first) {
                    first = false;
                    abis = abi;
                } else {
                    abis = abis + "," + abi;
                }
            }
        }
        return abis;
    }
}
