/*
 * Joins HTTP params into a form-encoded query string with URLEncoder, putting '&' only between
 * pairs, so an empty list gives an empty string.
 */
package com.miui.zeus.mimo.sdk.utils.network;

import com.miui.zeus.mimo.sdk.http.HttpParam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class QueryUtils {

    /**
     * URL-encoded "k=v&k=v" in the params' order.
     */
    public static String buildQuery(List<HttpParam> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (HttpParam param : params) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Key and value are encoded separately, so "a b" and "x&y" become "a+b=x%26y".
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8, so this checked exception is only rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
