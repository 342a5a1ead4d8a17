/*
 * Wraps Build.SUPPORTED_ABIS as a fixed-size list, keeping the platform's preferred-first order.
 */
package com.miui.zeus.mimo.sdk.utils.device;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

public class AbiUtils {

    /**
     * The device's ABIs, preferred first.
     */
    public static List<String> getAbiList(Context context) {
        return Arrays.asList(Build.SUPPORTED_ABIS);
    }
}
