package com.miui.zeus.mimo.sdk.invoke;

import com.miui.zeus.mimo.sdk.ad.model.AdRequest;

/**
 * 广告触发
 */

public interface AdInvoker {

    /**
     * 实时广告触发
     */
    public void startRequest(AdRequest request);
}
