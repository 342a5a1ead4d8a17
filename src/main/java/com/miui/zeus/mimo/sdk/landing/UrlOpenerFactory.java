/*
 * Each call to create returns a new LandingPageUrlOpener.
 */
package com.miui.zeus.mimo.sdk.landing;

public class UrlOpenerFactory {

    /**
     * 获得默认的Opener
     */
    public static UrlOpener create() {
        return new LandingPageUrlOpener();
    }
}
