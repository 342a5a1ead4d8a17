/*
 * Connection classes, each with an int code used by NetworkUtils.getNetworkType and a lower-case
 * label used by getNetworkName.
 */
package com.miui.zeus.mimo.sdk.utils.network;

public enum NetworkType {
    NETWORK_NONE(0, "none"),
    NETWORK_UNKNOWN(1, "unknown"),
    NETWORK_WIFI(2, "wifi"),
    NETWORK_2G(3, "2g"),
    NETWORK_3G(4, "3g"),
    NETWORK_4G(5, "4g"),
    NETWORK_5G(6, "5g");

    private final int value;
    private final String name;

    NetworkType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the label, such as "wifi", rather than the constant name that Enum.name() gives.
     */
    public String getName() {
        return name;
    }
}
