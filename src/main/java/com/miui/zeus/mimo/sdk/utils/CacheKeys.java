/*
 * Turns any string into a fixed-length key, such as the preference keys DeepLinkChecker builds.
 */
package com.miui.zeus.mimo.sdk.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class CacheKeys {

    /**
     * MD5 of the UTF-8 bytes as lower-case hex.
     */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x pads to two digits and prints a negative byte as unsigned: -1 gives ff and
                // 10 gives 0a, so a 16-byte digest always yields 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are required on every Java platform, so this path is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }
}
