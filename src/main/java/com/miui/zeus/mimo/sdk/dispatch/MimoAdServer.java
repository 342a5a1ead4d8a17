/*
 * Performs one ad fetch as a BaseRequest. fetchAds stores the context, request and start time,
 * then sendRequest calls the inherited execute. The overridden buildRequest, onResponse and parse
 * build the POST body, log HTTP failures and turn the reply into an AdResponse. These hooks read
 * the fields that fetchAds assigns, so one instance should not be shared between concurrent
 * requests. Outcomes are reported to DiagnosisTracker under the request's tagId in the REQUEST
 * category.
 */
package com.miui.zeus.mimo.sdk.dispatch;

import android.content.Context;

import com.miui.zeus.mimo.sdk.http.BaseRequest;
import com.miui.zeus.mimo.sdk.http.HttpRequest;
import com.miui.zeus.mimo.sdk.http.HttpResponse;
import com.miui.zeus.mimo.sdk.http.Result;
import com.miui.zeus.mimo.sdk.dispatch.model.AdRequest;
import com.miui.zeus.mimo.sdk.dispatch.model.AdResponse;
import com.miui.zeus.mimo.sdk.utils.DebugSwitch;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.analytics.DiagnosisTracker;
import com.miui.zeus.mimo.sdk.utils.clientinfo.ClientInfo;
import com.miui.zeus.mimo.sdk.utils.context.ContextBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MimoAdServer extends BaseRequest<AdResponse> {
    private AdRequest request;
    private long startTime;

    MimoAdServer(String url) {
        super(url);
    }

    /**
     * Builds a one-element array naming the slot to fill and how many ads to return; an exception
     * leaves the array empty.
     */
    private JSONArray buildImpRequests() {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject imp = new JSONObject();
            imp.put("tagId", request.tagId);
            imp.put("adsCount", request.adsCount);
            jsonArray.put(imp);
        } catch (Exception e) {
            Logger.error("MimoAdServer", "buildImpRequest exception:", e);
        }
        return jsonArray;
    }

    /**
     * Adds the os field to ClientInfo's device data; a JSONException propagates to the catch in
     * buildRequest.
     */
    private JSONObject buildDeviceInfo() throws JSONException {
        JSONObject deviceInfo = ClientInfo.getDeviceInfo(this.context);
        deviceInfo.put("os", "android");
        return deviceInfo;
    }

    /**
     * A failed put leaves the version object empty rather than failing the request.
     */
    private JSONObject buildSdkInfo() {
        JSONObject sdkInfo = new JSONObject();
        try {
            sdkInfo.put("version", "5.0.3");
        } catch (JSONException e) {
            Logger.error("MimoAdServer", "buildSdkInfo", e);
        }
        return sdkInfo;
    }

    /**
     * On an OK reply that has a config, the config's diagnosis flag switches DiagnosisTracker on
     * or off, and a missing flag counts as on. A parse exception is tracked as request_exception
     * and null is returned.
     */
    protected AdResponse parseHttpResponse(String content) {
        try {
            AdResponse adResponse = AdResponse.parse(content);
            if (adResponse.isOk() && adResponse.getConfig() != null) {
                DiagnosisTracker.setTrackEnabled(adResponse.getConfig().optBoolean("diagnosis", true));
            }
            return adResponse;
        } catch (Exception e) {
            Logger.error("MimoAdServer", "parseHttpResponse Exception:" + e);
            DiagnosisTracker.trackSdkDiagnosis(this.request.tagId, "REQUEST", "request_exception", this.startTime, e.getMessage());
        }
        return null;
    }

    protected Result<AdResponse> sendRequest() {
        return execute(this.context, "fake_app_key", "fake_app_token");
    }

    /**
     * Records one diagnosis per non-null result: request_success on success; otherwise
     * request_error, carrying the body's nonzero code when there is one, or else the name of the
     * result's error. A null result is returned without tracking.
     */
    public Result<AdResponse> fetchAds(Context context, AdRequest request) {
        this.context = context;
        this.request = request;
        startTime = System.currentTimeMillis();
        Result<AdResponse> result = sendRequest();
        if (result != null) {
            String diagnosisResult;
            if (result.isSuccess()) {
                diagnosisResult = "request_success";
                DiagnosisTracker.trackSdkDiagnosis(request.tagId, "REQUEST", diagnosisResult, startTime, "");
            } else if (result.getData() != null && result.getData().getCode() != 0) {
                diagnosisResult = "request_error";
                DiagnosisTracker.trackSdkDiagnosis(request.tagId, "REQUEST", diagnosisResult, startTime, result.getData().getCode() + "");
            } else {
                diagnosisResult = "request_error";
                DiagnosisTracker.trackSdkDiagnosis(request.tagId, "REQUEST", diagnosisResult, startTime, result.getError().name());
            }
        }
        return result;
    }

    @Override
    protected void onResponse(HttpResponse response, long time) {
        super.onResponse(response, time);
        // Only a non-null, unsuccessful response is tracked, as http_error with its status code.
        if (response != null && !response.isSuccess()) {
            Logger.error("MimoAdServer", "http response is null");
            DiagnosisTracker.trackSdkDiagnosis(this.request.tagId, "REQUEST", "http_error", time, "responseCodeError : " + response.getStatusCode());
        }
    }

    @Override
    protected HttpRequest buildRequest() {
        // The local request shadows the field, so this.request below still means the AdRequest.
        HttpRequest request = HttpRequest.create(this.url);
        request.setMethod(HttpRequest.Method.POST);
        // If any step throws, the exception is logged and the request is still returned with
        // whatever params were added before the failure, possibly none.
        try {
            JSONObject clientInfo = new JSONObject();
            clientInfo.put("deviceInfo", buildDeviceInfo());
            clientInfo.put("userInfo", ClientInfo.getUserInfo(this.context));
            clientInfo.put("appInfo", ClientInfo.getAppInfo(this.context));
            clientInfo.put("impRequests", buildImpRequests());
            clientInfo.put("adSdkInfo", buildSdkInfo());
            clientInfo.put("context", ContextBuilder.build(this.context));
            // The whole client JSON goes as one form field, beside upId and v, which
            // String.valueOf renders as "2.1".
            request.addParam("clientInfo", clientInfo.toString());
            request.addParam("upId", this.request.tagId);
            request.addParam("v", String.valueOf(2.1));
            request.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // Client info, which carries device and user data, is logged only with debug on.
            if (DebugSwitch.isDebugOn()) {
                Logger.debug("MimoAdServer", "client info : " + clientInfo.toString());
                Logger.debug("MimoAdServer", "request is : " + request.toString());
            }
        } catch (Exception e) {
            Logger.error("MimoAdServer", "buildHttpRequest exception:", e);
        }
        return request;
    }

    @Override
    protected AdResponse parse(String content) {
        // Delegates to parseHttpResponse, so parse failures yield null rather than an exception.
        return parseHttpResponse(content);
    }

    @Override
    protected String getTag() {
        return "MimoAdServer";
    }
}
