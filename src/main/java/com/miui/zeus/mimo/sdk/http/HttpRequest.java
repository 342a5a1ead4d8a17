/*
 * Holds a URL, an HTTP method, parameters and headers. The host and path are split out of the URL
 * once, for signing. buildUrl turns GET parameters into a query string, while a POST leaves them
 * for the client to send as a body. Parameters and headers keep insertion order, and duplicates
 * are kept.
 */
package com.miui.zeus.mimo.sdk.http;

import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.network.QueryUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HttpRequest {
    public enum Method {POST, GET}

    private String url;
    private String host;
    private String path;
    private Method method;
    private List<HttpParam> params;
    private List<HttpParam> headers;

    private HttpRequest(String url) {
        this.method = Method.GET;
        this.params = new ArrayList<>();
        this.headers = new ArrayList<>();

        this.url = url;
        int startSkipLength = "://".length();
        int startIndex = this.url.indexOf("://");
        if (startIndex >= 0) {
            String urlPath = this.url.substring(startIndex + startSkipLength, this.url.length());
            int queryIndex = urlPath.contains("?") ? urlPath.indexOf("?") : urlPath.length();
            // A URL without a slash after the host has an empty path.
            int firstPathIndex = urlPath.indexOf("/");
            if (firstPathIndex < 0) {
                firstPathIndex = queryIndex;
            }
            this.host = urlPath.substring(0, firstPathIndex);
            this.path = urlPath.substring(firstPathIndex, queryIndex);
        }

    }

    /**
     * Any exception from parsing, such as a null url throwing at indexOf, is logged and turned
     * into a null return, so callers must check for null.
     */
    public static HttpRequest create(String url) {
        try {
            return new HttpRequest(url);
        } catch (Exception e) {
            Logger.error("HttpRequest", "Exception when building http request for " + url, e);
            return null;
        }
    }


    public String getHost() {
        return this.host;
    }

    public String getPath() {
        return this.path;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void addHeader(String key, String value) {
        this.headers.add(new HttpParam(key, value));
    }

    public void addParam(String key, String value) {
        this.params.add(new HttpParam(key, value));
    }

    public Method getMethod() {
        return this.method;
    }

    /**
     * Returns the live list, so changes made through it reach the request.
     */
    public List<HttpParam> getParams() {
        return this.params;
    }

    public List<HttpParam> getHeaders() {
        return this.headers;
    }

    /**
     * A URL with no "?" always gets one, even with no parameters: "u" becomes "u?". A URL ending
     * in "?" gets the parameters appended directly.
     */
    public String buildUrl() {
        if (this.method == Method.GET) {
            String params = QueryUtils.buildQuery(this.params);
            String uri = this.url;
            // Params follow an existing query after "&", so "u?a=1" plus b=2 gives "u?a=1&b=2".
            if (!this.url.contains("?")) {
                uri = uri + "?";
            } else if (!this.url.endsWith("?") && params.length() > 0) {
                uri = uri + "&";
            }

            uri = uri + params;
            return uri;
        } else {
            // For POST the URL is returned as given, and writeBody sends the parameters instead.
            return this.url;
        }
    }


    /**
     * Meant for logging: pairs are joined as raw key=value text without encoding, whatever the
     * method, and no "&" is put after an existing query.
     */
    public String toString() {
        try {
            String params = "";
            boolean isFirst = true;
            Iterator<HttpParam> iterator = this.params.iterator();

            while (iterator.hasNext()) {
                HttpParam param = iterator.next();
                if (isFirst) {
                    isFirst = false;
                } else {
                    params += "&";
                }

                params += param.getKey() + "=" + param.getValue();
            }

            String uri = this.url;
            if (!this.url.contains("?")) {
                uri = uri + "?";
            }

            uri = uri + params;
            return uri;
        } catch (Exception e) {
            return this.url;
        }
    }
}
