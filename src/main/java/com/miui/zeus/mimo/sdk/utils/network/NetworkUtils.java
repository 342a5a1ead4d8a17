/*
 * Classifies the current connection from ConnectivityManager's active NetworkInfo. Each public
 * method queries afresh through getActiveNetwork, whose failures collapse into null and so into
 * "no network". getType maps the info onto a NetworkType. getNetworkType exposes that as its int
 * code and getNetworkName as its label, which feeds ClientInfo's connectionType.
 */
package com.miui.zeus.mimo.sdk.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.miui.zeus.mimo.sdk.utils.Logger;

public class NetworkUtils {

    /**
     * Exceptions, for example from a missing service, are logged and become null, just like having
     * no active network.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.error("NetworkUtils", "getActiveNetworkInfo", e);
            return null;
        }
    }

    public static boolean isNetworkAccessible(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkType getType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.NETWORK_WIFI;
        }
        // A connection that is neither Wi-Fi nor mobile, such as ethernet, counts as unknown.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.NETWORK_UNKNOWN;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkType.NETWORK_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.NETWORK_5G;
            // Every other mobile subtype lands here, including UMTS, HSPA and unrecognised
            // subtypes; UMTS, for example, yields NETWORK_3G with code 4.
            default:
                return NetworkType.NETWORK_3G;
        }
    }

    public static int getNetworkType(Context context) {
        return getType(context).getValue();
    }

    public static String getNetworkName(Context context) {
        return getType(context).getName();
    }

    public static boolean isNetworkType(Context context, int type) {
        return getNetworkType(context) == type;
    }

    public static boolean isWifiConnected(Context context) {
        // Compares int codes, so this is true only when the active network is connected Wi-Fi.
        return isNetworkType(context, NetworkType.NETWORK_WIFI.getValue());
    }
}
