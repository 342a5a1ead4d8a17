package com.miui.zeus.mimo.sdk.dispatch.model;

import android.text.TextUtils;

import java.util.List;

/**
 * One ad, filled by Gson from the server's JSON; the field names are its keys.
 */
public class AdInfo {
    /**
     * Gson fills these private fields directly by name. Renaming one leaves it unset for every ad.
     */
    private long id;
    private String videoUrl;
    private String h5Url;
    private String deeplink;
    private String downloadUrl;
    private String apkUrl;
    private String packageName;
    private String linkType;
    private String passBack;
    private String extra;
    private List<String> clickMonitorUrls;
    private List<String> viewMonitorUrls;
    private boolean launchAfterInstall;
    private long refreshInterval;
    private int carouselLimit;

    public long getAdId() {
        return id;
    }

    /**
     * The video.
     */
    public String getUrl() {
        // The video URL, which the reward ad caches and plays.
        return videoUrl;
    }

    public String getH5Url() {
        return h5Url;
    }

    public String getDeepLink() {
        return deeplink;
    }

    /**
     * The app market's link.
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * The APK itself, fetched when there is no other way to get the app.
     */
    public String getApkUrl() {
        return apkUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getPassBack() {
        return passBack;
    }

    public String getExtra() {
        return extra;
    }

    public List<String> getClickMonitorUrls() {
        return clickMonitorUrls;
    }

    public List<String> getViewMonitorUrls() {
        return viewMonitorUrls;
    }

    public boolean shouldLaunchAfterInstall() {
        return launchAfterInstall;
    }

    /**
     * An ad for an app names its package.
     */
    public boolean isAppAd() {
        // Both null and "" count as not an app ad.
        return !TextUtils.isEmpty(packageName);
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public void setCarouselLimit(int carouselLimit) {
        this.carouselLimit = carouselLimit;
    }
}
