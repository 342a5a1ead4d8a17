/*
 * Callback pair for one ad request: onSuccess gets the parsed ads, onError gets failure details.
 */
package com.miui.zeus.mimo.sdk.dispatch;

import com.miui.zeus.mimo.sdk.dispatch.model.AdInfo;
import com.miui.zeus.mimo.sdk.utils.error.ErrorInfo;

import java.util.List;

public interface AdRequestListener {
    public void onSuccess(List<AdInfo> adInfos);

    public void onError(ErrorInfo error);
}
