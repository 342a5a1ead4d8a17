/*
 * Holds the status, the declared content length and the body stream of one response. The client
 * sets the stream only for status 200 and leaves it open, so whoever reads it closes it.
 */
package com.miui.zeus.mimo.sdk.http;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpResponse {
    private int statusCode;
    private InputStream stream;
    private long contentLength;

    public HttpResponse(int statusCode, long contentLength, InputStream stream) {
        this.statusCode = statusCode;
        this.stream = stream;
        this.contentLength = contentLength;
    }

    public InputStream getStream() {
        return this.stream;
    }

    /**
     * Only 200 counts; other 2xx codes such as 204 are not success.
     */
    public boolean isSuccess() {
        return this.statusCode == HttpURLConnection.HTTP_OK;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public long getContentLength() {
        return this.contentLength;
    }

}
