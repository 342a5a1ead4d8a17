package com.miui.zeus.mimo.sdk.http;

/**
 * Sends a request and returns the response, or null on failure in the implementation shown.
 */
public interface HttpExecutor {
    HttpResponse execute(HttpRequest request);
}
