/*
 * Builds, signs, sends and parses one JSON API call. A subclass supplies the request through
 * buildRequest and the typed body through parse, and execute runs a fixed pipeline: add a nonce,
 * sign, send through an HttpExecutor, then sort the outcome into a Result. The context and
 * credentials passed to execute are kept on the instance for that call, so buildRequest can read
 * context and sign can read appKey and appToken. An Exception raised during a call comes back as
 * an EXCEPTION Result instead of being thrown.
 */
package com.miui.zeus.mimo.sdk.http;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.utils.DeviceUtils;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.io.IoUtils;
import com.miui.zeus.mimo.sdk.utils.network.SignUtils;

import org.json.JSONObject;

/**
 * 网络请求基类
 *
 * @param <T> 响应体
 */
public abstract class BaseRequest<T extends BaseResponse> {
    protected Context context;
    protected final String url;
    private String appKey;
    private String appToken;
    private JSONObject extraParams;
    protected final long timestamp;

    public BaseRequest(String url) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url can't be null");
        } else {
            this.url = url;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * A null request is returned unchanged and flows on to sign, which logs it and skips it.
     */
    private HttpRequest addNonce(HttpRequest httpRequest) {
        if (httpRequest == null) {
            return null;
        }
        httpRequest.addParam("nonce", this.generateNonce());
        return httpRequest;
    }

    /**
     * Maps the response to one outcome, checked in this order: no body text gives NULL_RESPONSE,
     * parse returning null gives INVALID_RESPONSE, a status other than 0 gives SERVER, and a body
     * without content gives NO_CONTENT; only then is it a success. The SERVER and NO_CONTENT
     * failures still carry the parsed body, so callers can read its message and code.
     */
    private Result<T> parseResponse(HttpResponse response) {

        String responseBody = this.readBody(response);
        if (TextUtils.isEmpty(responseBody)) {
            Logger.warn(this.logTag(), "response null");
            return Result.failure(ErrorType.NULL_RESPONSE);
        } else {
            T bodyContent = this.parse(responseBody);
            if (bodyContent == null) {
                Logger.warn(this.logTag(), "response invalid");
                return Result.failure(ErrorType.INVALID_RESPONSE);
            } else if (!bodyContent.isOk()) {
                Logger.warn(this.logTag(), "response error, message: " + bodyContent.getMessage());
                return Result.failure(bodyContent, ErrorType.SERVER);
            } else if (!bodyContent.hasContent()) {
                Logger.warn(this.logTag(), "response no content");
                return Result.failure(bodyContent, ErrorType.NO_CONTENT);
            } else {
                return Result.success(bodyContent);
            }
        }
    }

    private String generateNonce() {
        return DeviceUtils.randomNonce();
    }

    /**
     * A null response (the executor failed) and a non-200 response (null stream) both yield null
     * here, which parseResponse reports as NULL_RESPONSE. The bytes are decoded with the platform
     * default charset.
     */
    private String readBody(HttpResponse response) {
        if (response != null && response.getStream() != null) {
            byte[] body = IoUtils.readBytes(response.getStream());
            if (body != null) {
                String bodyString = new String(body);
                Logger.debug(this.logTag(), String.format("HttpResponse: %s", bodyString));
                return bodyString;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * appKey is added before the signature is computed, so it and the nonce are part of the signed
     * parameters; sign itself is appended afterwards and is not. With either credential empty, the
     * request goes out unsigned.
     */
    private void sign(HttpRequest httpRequest) {
        if (httpRequest == null) {
            Logger.warn(this.logTag(), "HttpRequest is null, skip sign");
        } else if (!TextUtils.isEmpty(this.appKey) && !TextUtils.isEmpty(this.appToken)) {
            httpRequest.addParam("appKey", this.appKey);
            String sign = SignUtils.sign(httpRequest.getHost(), httpRequest.getPath(), httpRequest.getParams(), this.appToken);
            httpRequest.addParam("sign", sign);
        } else {
            Logger.warn(this.logTag(), "No appKey or appToken, maybe need one");
        }
    }


    protected abstract HttpRequest buildRequest();

    protected abstract T parse(String content);

    protected abstract String getTag();

    /**
     * For example, a tag of "Splash" logs as "Splash@SV".
     */
    protected final String logTag() {
        return this.getTag() + "@SV";
    }

    protected final Result<T> execute(Context context, String appKey, String appToken) {
        return this.execute(context, appKey, appToken, null);
    }

    /**
     * Each call uses a fresh HttpUrlConnectionClient, and extraParams is stored on the instance
     * before sending.
     */
    protected final Result<T> execute(Context context, String appKey, String appToken, JSONObject extraParams) {
        this.extraParams = extraParams;
        HttpUrlConnectionClient executor = new HttpUrlConnectionClient();
        return this.execute(executor, context, appKey, appToken);
    }

    protected final Result<T> execute(HttpExecutor executor, Context context, String appKey, String appToken) {
        try {
            // The fields are set before buildRequest runs, so a subclass can use context and the
            // credentials while building.
            this.context = context;
            this.appKey = appKey;
            this.appToken = appToken;
            HttpRequest httpRequest = this.addNonce(this.buildRequest());

            this.sign(httpRequest);

            Logger.debug(this.logTag(), "HttpRequest: " + httpRequest.toString());
            // startTime is taken just before executor.execute, so onResponse sees the time spent
            // sending and getting the response, before the body is read.
            long startTime = System.currentTimeMillis();
            HttpResponse httpResponse = executor.execute(httpRequest);
            this.onResponse(httpResponse, startTime);
            return this.parseResponse(httpResponse);
        } catch (Exception e) {
            Logger.error(this.logTag(), "request exception", e);
            return Result.failure(ErrorType.EXCEPTION);
        }

    }

    /**
     * Hook for subclasses, empty by default. It also runs for a null or non-200 response, and
     * always before the body is parsed.
     */
    protected void onResponse(HttpResponse httpResponse, long startTime) {
    }
}
