/*
 * Static helpers that read device, system and package information, launch apps and start APK
 * installation. Some values are kept in static fields once found: IMEI, hashed Wi-Fi MAC, user
 * agent and the screen's short and long sides. IMEI and MAC are also written to a KeyValueStore,
 * and each lookup checks the field first, then the store, then the system. Many lookups catch
 * exceptions and fall back to null, an empty string, "UNKNOWN" or a negative sentinel instead of
 * throwing.
 */
package com.miui.zeus.mimo.sdk.utils.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.miui.zeus.mimo.sdk.utils.CacheKeys;
import com.miui.zeus.mimo.sdk.utils.DebugSwitch;
import com.miui.zeus.mimo.sdk.utils.KeyValueStore;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.StringUtils;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

/**
 * 与android系统设备相关的一个工具类
 */
public final class AndroidUtils {

    /**
     * Filled lazily. volatile makes a value written by one thread visible to others. Filling is
     * not locked, so two threads may each query the system once.
     */
    private static volatile String imei, hashedMac;
    private static volatile KeyValueStore cache;
    /**
     * Not volatile and starts empty; getUserAgent treats an empty value as not yet fetched.
     */
    private static String userAgent = "";
    /**
     * 0 means the value has not been measured yet.
     */
    private static volatile int screenMinSize = 0;
    private static volatile int screenMaxSize = 0;

    private AndroidUtils() {
    }

    /**
     * When no application context is available, the given context is returned, which may itself be
     * null.
     */
    public static Context getAppContext(Context context) {
        if (context == null || context.getApplicationContext() == null) {
            return context;
        } else {
            return context.getApplicationContext();
        }
    }

    /**
     * Any failure, including a package that is not installed, gives null instead of an exception.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 从PackageManager获取App或System的VersionCode/VersionName
     */

    public static String getVersionName(Context context, String packageName) {
        PackageInfo packageInfo = getPackageInfo(context, packageName, 0);
        return packageInfo != null ? packageInfo.versionName : null;
    }

    /**
     * Returns -1 when the package is missing, -2 when it is installed but disabled, and otherwise
     * its versionCode. Callers must check for negative values before treating the result as a real
     * version.
     */
    public static int getVersionCode(Context context, String packageName) {
        PackageInfo packInfo = getPackageInfo(context, packageName, 0);
        if (packInfo == null) {
            return -1;
        } else if (!packInfo.applicationInfo.enabled) {
            return -2;
        } else {
            return packInfo.versionCode;
        }
    }

    public static String getAppVersionName(Context context) {
        return getVersionName(context, context.getPackageName());
    }

    /**
     * 获取当前App的VersionCode
     */
    public static int getAppVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    public static String getMiuiVersionName() {
        return SystemProperties.get("ro.miui.ui.version.name", "UNKNOWN");
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Counts a package as installed when a PackageInfo with an application record is found;
     * disabled packages still count.
     */
    public static boolean isPackageInstalled(Context context, String pkg) {
        PackageInfo info = getPackageInfo(context, pkg, 0);
        return info != null && info.applicationInfo != null;
    }

    /**
     * Returns the first result only when both properties are null. If either one is present, the
     * second result is returned.
     */
    public static String getRomType() {
        Logger.debug("AndroidUtils", "ro.miui.ui.version.name = " + SystemProperties.get("ro.miui.ui.version.name"));
        Logger.debug("AndroidUtils", "ro.miui.ui.version.code = " + SystemProperties.get("ro.miui.ui.version.code"));
        if (SystemProperties.get("ro.miui.ui.version.name") == null && SystemProperties.get("ro.miui.ui.version.code") == null) {
            return "android";
        }
        return "xiaomi";
    }

    /*获取增量版本号*/
    public static String getIncrementalVersion() {
        if (TextUtils.isEmpty(Build.VERSION.INCREMENTAL)) {
            return "UNKNOWN";
        } else {
            return Build.VERSION.INCREMENTAL;
        }
    }

    /**
     * Returns false both when the package has no launch intent and when starting it throws. true
     * only means startActivity returned without an exception.
     */
    public static boolean startAppByPackageName(Context context, String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

            if (intent != null) {
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            Logger.error("AndroidUtils", "startAppWithPackageName exception", e);
        }
        return false;
    }

    public static String getLocale() {
        if (Locale.getDefault() != null) {
            return Locale.getDefault().toString();
        }
        return "";
    }

    /**
     * 获取设备IMEI
     */
    public static String getImei(Context context) {
        // Lookup order is the static field, then the store under "imei", then TelephonyManager.
        // Only a non-empty id is stored, so a failed read is tried again on every call.
        if (TextUtils.isEmpty(imei)) {
            KeyValueStore cache = getCache();
            imei = cache.getString("imei", null);
            if (TextUtils.isEmpty(imei)) {
                // 无动态权限的申请
                try {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // getDeviceId can throw a SecurityException without the phone-state
                    // permission. The exception is logged and the method returns null.
                    imei = tm.getDeviceId();
                    if (!TextUtils.isEmpty(imei)) {
                        cache.putString("imei", imei);
                    }
                } catch (Exception e) {
                    Logger.error("AndroidUtils", "Get android id exception", e);
                }
            }
        }
        return imei;
    }

    public static String getHashedImei(Context context) {
        String imei = getImei(context);
        // Only the hash is returned, and the result is null when no IMEI is available.
        return !TextUtils.isEmpty(imei) ? CacheKeys.hash(imei) : null;
    }


    public static void installApk(Context context, String filePath) {
        try {
            Logger.debug("AndroidUtils", "installApkIntently.");
            Intent install = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri;
                // 将File类型的Uri转化为content://类型的Uri
                try {
                    contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(filePath));
                } catch (Exception e) {
                    Logger.error("AndroidUtils", "Unable to get content uri", e);
                    return;
                }
                install.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                install.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(install);
        } catch (Exception ex) {
            Logger.debug("AndroidUtils", "installApkIntently.", ex);
        }
    }

    public static String getSystemLanguage() {
        // The system property is preferred. When it is empty, the default locale's language code
        // is used, e.g. "en".
        String language = SystemProperties.get("persist.sys.language", "");
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().getLanguage();
        }
        return language;
    }

    /**
     * 获取WIFI_ID
     */
    public static String getHashedMacAddress(Context context) {
        // Same three-level lookup as getImei, but the cached and stored value is the hash, so the
        // raw address is never written to the store.
        if (TextUtils.isEmpty(hashedMac)) {
            KeyValueStore cache = getCache();
            hashedMac = cache.getString("wlan_mac", null);
            if (TextUtils.isEmpty(hashedMac)) {
                String macAddress = getMacAddress(context);
                if (!TextUtils.isEmpty(macAddress)) {
                    hashedMac = CacheKeys.hash(macAddress);
                    cache.putString("wlan_mac", hashedMac);
                }
            }
        }
        Logger.info("AndroidUtils", "hashedMac: " + hashedMac);
        return hashedMac;
    }

    /**
     * Double-checked creation of the shared store used by getImei and getHashedMacAddress.
     */
    private static KeyValueStore getCache() {
        if (cache == null) {
            synchronized (AndroidUtils.class) {
                if (cache == null) {
                    cache = new KeyValueStore("_m_rec");
                }
            }
        }
        return cache;
    }

    /**
     * An empty result is not treated as cached, so a failed fetch is tried again on the next call.
     */
    public static String getUserAgent() {
        if (StringUtils.isNotEmpty(userAgent)) {
            return userAgent;
        }
        // Prepares a Looper on a thread that has none before WebView APIs are used; the Looper is
        // not quit afterwards.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                userAgent = WebSettings.getDefaultUserAgent(DebugSwitch.getContext());
            } else {
                WebView webView = new WebView(DebugSwitch.getContext());
                WebSettings webSettings = webView.getSettings();
                userAgent = webSettings.getUserAgentString();
            }
        } catch (Exception e) {
            Logger.debug("AndroidUtils", "getWebUA error:" + e.getMessage());
        }
        return userAgent;
    }

    public static String getAndroidId(Context context) {
        try {
            // Returns the hash of ANDROID_ID, or an empty string if reading or hashing throws.
            return CacheKeys.hash(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Order of sources: the system region property, then the country of the first entry of the
     * system LocaleList (N and above, read by reflection), then the default Locale's country. If
     * reflection throws, the Locale fallback is skipped, so the result can be empty.
     */
    public static String getRegion() {
        String region = SystemProperties.get("ro.miui.region", "");
        try {
            if (TextUtils.isEmpty(region)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Object localeList = Class.forName("android.os.LocaleList").getMethod("getDefault").invoke(null);

                    Object localeListSize = localeList.getClass().getMethod("size").invoke(localeList);

                    // An empty list skips straight to the default-Locale fallback below.
                    if (localeListSize instanceof Integer && (int) localeListSize > 0) {
                        Object locale = localeList.getClass().getMethod("get", int.class).invoke(localeList, 0);

                        Object countryObject = locale.getClass().getMethod("getCountry").invoke(locale);

                        if (countryObject instanceof String) {
                            region = (String) countryObject;
                        }
                    }
                }

                if (TextUtils.isEmpty(region)) {
                    // For ROMs versions before AndroidN.
                    Locale locale = Locale.getDefault();
                    region = locale.getCountry();
                }
            }
        } catch (Exception e) {
            Logger.error("AndroidUtils", "getRegion e : ", e);
        }
        return region;
    }

    // 获取 OS 版本
    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    // 获取设备密度
    public static float getDeviceDensity(Context context) {
        // -1.0f signals that the display metrics could not be read.
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return dm.density;
        } catch (Exception e) {
            Logger.error("AndroidUtils", "getDeviceDensity exception", e);
        }
        return -1.0f;
    }

    public static String getCarrierName() {
        return SystemProperties.get("ro.carrier.name", "");
    }

    /**
     * 获取应用屏幕的最短宽度，避免横竖屏切换导致的size改变
     */
    public static int getScreenMinSize(Context context) {
        // Measured once and cached. The smaller side is taken so rotation does not change the
        // result: 1080x2340 and 2340x1080 both give 1080. KitKat and later use real metrics, which
        // cover the full display; older versions use the app's display metrics.
        if (screenMinSize == 0) {
            int min;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getRealMetrics(dm);
                min = Math.min(dm.heightPixels, dm.widthPixels);
            } else {
                min = Math.min(context.getResources().getDisplayMetrics().widthPixels,
                        context.getResources().getDisplayMetrics().heightPixels);
            }
            screenMinSize = min;
        }
        return screenMinSize;
    }

    public static String getDeviceModel() {
        return SystemProperties.get("ro.product.mod_device", "");
    }

    /**
     * 获取应用屏幕的最长宽度，避免横竖屏切换导致的size改变
     */
    public static int getScreenMaxSize(Context context) {
        // Works like getScreenMinSize but keeps the larger side, so the same example gives 2340.
        if (screenMaxSize == 0) {
            int max;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getRealMetrics(dm);
                max = Math.max(dm.heightPixels, dm.widthPixels);
            } else {
                max = Math.max(context.getResources().getDisplayMetrics().widthPixels,
                        context.getResources().getDisplayMetrics().heightPixels);
            }
            screenMaxSize = max;
        }
        return screenMaxSize;
    }

    public static String getCustomizedRegion() {
        return SystemProperties.get("ro.miui.customized.region", "");
    }

    /**
     * Below M, the address comes from WifiManager; from M onward, it is read from the wlan0
     * interface. Any failure is logged and gives null.
     */
    private static String getMacAddress(Context context) {
        String mac = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                mac = manager.getConnectionInfo().getMacAddress();
            } else {
                mac = getWlanMacAddress();
            }
        } catch (Exception e) {
            Logger.error("AndroidUtils", "Get the mac exception", e);
        }
        return mac;
    }

    private static String getWlanMacAddress() {
        String macAddress = null;
        try {
            Enumeration<NetworkInterface> networkInterfaceEnum = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaceEnum == null) {
                return null;
            }

            while (networkInterfaceEnum.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaceEnum.nextElement();
                // Only the interface named wlan0 is used; all other interfaces are skipped.
                if (networkInterface != null && TextUtils.equals("wlan0", networkInterface.getName())) {
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes != null && macBytes.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (byte b : macBytes) {
                            // Each byte becomes two uppercase hex digits followed by a colon. For
                            // example, bytes 0x0A and 0x1B give "0A:1B:", and the trailing colon
                            // is then removed to give "0A:1B".
                            sb.append(String.format("%02X:", b));
                        }

                        int length = sb.length();
                        if (length > 0) {
                            sb.deleteCharAt(length - 1);
                        }

                        macAddress = sb.toString();
                        return macAddress;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("AndroidUtils", "Get the mac address on android M failed.", e);
        }
        return macAddress;
    }

}
