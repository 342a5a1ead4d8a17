package com.miui.zeus.mimo.sdk.http;

/**
 * Sends a request and returns the response; HttpUrlConnectionClient returns null on failure.
 */
public interface HttpExecutor {
    HttpResponse execute(HttpRequest request);
}
