/*
 * Event kinds reported by the ad trackers, grouped in numeric ranges. General events come first,
 * video and picture playback use the 100s, app download and install use the 200s, and app launch
 * by package, deep link or web page uses the 300s. Reward is 400. The trackers send the constant's
 * name and not its code, so renaming a constant changes what gets reported.
 */
package com.miui.zeus.mimo.sdk.utils.analytics;

/**
 * 广告统计定义
 */
public enum AdActionType {
    UNKNOWN(-1),
    VIEW(1),
    CLICK(2),
    CLOSE(3),
    IMPRESS(4),
    OTHER(5),
    TYPE_DOWNLOAD_SOURCE_MIMO_SDK_NATIVE(73),

    /**
     * video
     */
    VIDEO_CREATE_VIEW(100),
    VIDEO_START(101),
    VIDEO_Q1(102),
    VIDEO_Q2(103),
    VIDEO_Q3(104),
    VIDEO_FINISH(105),
    VIDEO_SHOW_TIME(106),
    VIDEO_FAIL(107),
    VIDEO_TIMER(108),
    VIDEO_PAUSE(109),
    VIDEO_SWITCH_FULL_SCREEN(110),
    PIC_START(111),
    PIC_FINISH(112),
    VIDEO_RESUME(113),

    /**
     * 下载类型
     */
    APP_DOWNLOAD_SUCCESS(200),
    APP_DOWNLOAD_FAIL(201),
    APP_START_DOWNLOAD(202),
    APP_DOWNLOAD_CANCEL(203),
    APP_INSTALL_START(204),
    APP_INSTALL_SUCCESS(205),
    APP_INSTALL_FAIL(206),
    APP_DOWNLOAD_START(207),

    /**
     * 打开类型
     */
    APP_LAUNCH_START_PACKAGENAME(300),
    APP_LAUNCH_SUCCESS_PACKAGENAME(301),
    APP_LAUNCH_FAIL_PACKAGENAME(302),
    APP_LAUNCH_START_DEEPLINK(303),
    APP_LAUNCH_SUCCESS_DEEPLINK(304),
    APP_LAUNCH_FAIL_DEEPLINK(305),
    APP_H5_LAUNCH_START(306),
    APP_H5_LAUNCH_SUCCESS(307),
    APP_H5_LAUNCH_FAIL(308),

    /**
     * 激励视频
     */
    REWARD_SUCCESS(400),
    ;

    /**
     * Stored but not read.
     */
    private int code;

    AdActionType(int code) {
        this.code = code;
    }
}
