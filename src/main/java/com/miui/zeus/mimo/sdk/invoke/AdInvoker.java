package com.miui.zeus.mimo.sdk.invoke;

import com.miui.zeus.mimo.sdk.dispatch.model.AdRequest;

/**
 * 广告触发
 */

public interface AdInvoker {

    /**
     * 实时广告触发
     */
    public void startRequest(AdRequest request);
}
