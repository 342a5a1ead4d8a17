package com.miui.zeus.mimo.sdk.dispatch.model;

import com.miui.zeus.mimo.sdk.http.BaseResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad server's answer: the envelope, then "adInfos" (the ads) and "config".
 */
public class AdResponse extends BaseResponse {
    // No initialisers: BaseResponse's constructor sets these through parseExtra first.
    private JSONArray adArray;
    private JSONObject config;

    private AdResponse(String jsonString) throws JSONException {
        super(jsonString);
    }

    public static AdResponse parse(String content) throws JSONException {
        return new AdResponse(content);
    }

    @Override
    protected void parseExtra(JSONObject jsonObject) {
        // opt* returns null for a missing key instead of throwing, so either field may be null.
        adArray = jsonObject.optJSONArray("adInfos");
        config = jsonObject.optJSONObject("config");
    }

    @Override
    public boolean hasContent() {
        // An empty "adInfos" array counts as no content, the same as a missing one.
        return adArray != null && adArray.length() > 0;
    }

    public JSONArray getAdArray() {
        return adArray;
    }

    public JSONObject getConfig() {
        return config;
    }
}
