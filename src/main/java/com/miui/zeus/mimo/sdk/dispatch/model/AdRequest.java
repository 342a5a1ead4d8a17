/*
 * A slot's ad request: its tag id, the number of ads wanted and the callback for the result.
 */
package com.miui.zeus.mimo.sdk.dispatch.model;

import com.miui.zeus.mimo.sdk.dispatch.AdRequestListener;

public class AdRequest {
    public String tagId;
    public int adsCount;
    public AdRequestListener listener;
}
