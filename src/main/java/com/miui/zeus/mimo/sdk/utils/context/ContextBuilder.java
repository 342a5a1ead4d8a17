/*
 * Builds the request-context JSON with a "ds" device-info entry and a "token" device-token entry;
 * if a put fails, the error is logged and the object is returned with whatever keys were already
 * added.
 */
package com.miui.zeus.mimo.sdk.utils.context;

import android.content.Context;

import com.miui.zeus.mimo.sdk.utils.Logger;

import org.json.JSONObject;

public class ContextBuilder {

    public static JSONObject build(Context context) {
        JSONObject extObj = new JSONObject();

        try {
            extObj.put("ds", DeviceInfo.buildInfo(context));
            extObj.put("token", DeviceInfo.getDeviceToken(context));
        } catch (Exception e) {
            Logger.error("ContextBuilder", "build e : ", e);
        }

        return extObj;
    }
}
