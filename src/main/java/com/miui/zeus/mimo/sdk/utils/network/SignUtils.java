/*
 * Builds a request signature by ordering the params by key and joining them with the host, path
 * and app token into one string, which CacheKeys.hash digests.
 */
package com.miui.zeus.mimo.sdk.utils.network;

import com.miui.zeus.mimo.sdk.http.HttpParam;
import com.miui.zeus.mimo.sdk.utils.CacheKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SignUtils {

    /**
     * Digest of host, path, the params sorted by key and the app token.
     */
    public static String sign(String host, String path, List<HttpParam> params, String appToken) {
        // Sorts a copy, leaving the caller's list order intact; keys compare case-sensitively, so
        // uppercase sorts first.
        List<HttpParam> sorted = new ArrayList<HttpParam>(params);
        Collections.sort(sorted, new Comparator<HttpParam>() {
            @Override
            public int compare(HttpParam a, HttpParam b) {
                return a.getKey().compareTo(b.getKey());
            }
        });
        // For host "h", path "/p", params b=2 and a=1, and token "t", the hashed input is
        // "h/p?a=1&b=2&t".
        return CacheKeys.hash(host + path + "?" + QueryUtils.buildQuery(sorted) + "&" + appToken);
    }
}
