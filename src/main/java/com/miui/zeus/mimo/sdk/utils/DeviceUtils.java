package com.miui.zeus.mimo.sdk.utils;

import java.security.SecureRandom;

public class DeviceUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Random hex followed by the clock's milliseconds in hex; neither part is zero-padded, so the
     * length varies, with the random part taking from 1 to 16 digits.
     */
    public static String randomNonce() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(System.currentTimeMillis());
    }
}
