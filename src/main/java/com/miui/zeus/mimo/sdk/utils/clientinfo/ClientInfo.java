/*
 * Builds three JSON objects for an ad request: the device, the user's locale and connection, and
 * the host app. Each call creates a new object from AndroidUtils, NetworkUtils and DebugSwitch
 * lookups, and nothing is cached. The methods share no state, so they can run in any order. A
 * JSONException from put reaches the caller.
 */
package com.miui.zeus.mimo.sdk.utils.clientinfo;

import android.content.Context;
import android.os.Build;

import com.miui.zeus.mimo.sdk.utils.DebugSwitch;
import com.miui.zeus.mimo.sdk.utils.device.AndroidUtils;
import com.miui.zeus.mimo.sdk.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device, user and app parts of an ad request's clientInfo.
 */
public class ClientInfo {

    public static JSONObject getDeviceInfo(Context context) throws JSONException {
        JSONObject device = new JSONObject();
        device.put("make", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("modDevice", AndroidUtils.getDeviceModel());
        device.put("osVersion", AndroidUtils.getOsVersion(context));
        device.put("incremental", AndroidUtils.getIncrementalVersion());
        device.put("romType", AndroidUtils.getRomType());
        device.put("miuiVersion", AndroidUtils.getMiuiVersionName());
        device.put("screenWidth", AndroidUtils.getScreenMinSize(context));
        device.put("screenHeight", AndroidUtils.getScreenMaxSize(context));
        device.put("screenDensity", AndroidUtils.getDeviceDensity(context));
        device.put("ua", AndroidUtils.getUserAgent());
        // The imei and mac values come from the hashed-value helpers, while androidId is put
        // exactly as AndroidUtils returns it.
        device.put("imei", AndroidUtils.getHashedImei(context));
        device.put("androidId", AndroidUtils.getAndroidId(context));
        device.put("mac", AndroidUtils.getHashedMacAddress(context));
        return device;
    }

    public static JSONObject getUserInfo(Context context) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("locale", AndroidUtils.getLocale());
        user.put("language", AndroidUtils.getSystemLanguage());
        user.put("country", AndroidUtils.getRegion());
        user.put("customizedRegion", AndroidUtils.getCustomizedRegion());
        user.put("carrier", AndroidUtils.getCarrierName());
        // connectionType is the NetworkType label, such as "wifi", "4g", or "none" when nothing is
        // connected.
        user.put("connectionType", NetworkUtils.getNetworkName(context));
        return user;
    }

    public static JSONObject getAppInfo(Context context) throws JSONException {
        JSONObject app = new JSONObject();
        // appId comes from DebugSwitch, not the context; packageName is the host app's own
        // package.
        app.put("appId", DebugSwitch.getAppId());
        app.put("packageName", context.getPackageName());
        app.put("version", AndroidUtils.getAppVersionName(context));
        app.put("versionCode", AndroidUtils.getAppVersionCode(context));
        return app;
    }
}
