/*
 * Kinds of ad-request failure, each tied to an AdErrorCode whose numeric code getCode returns.
 */
package com.miui.zeus.mimo.sdk.http;

import com.miui.zeus.mimo.sdk.utils.error.AdErrorCode;

public enum ErrorType {
    NULL_RESPONSE(AdErrorCode.ERROR_3006),
    INVALID_RESPONSE(AdErrorCode.ERROR_3005),
    SERVER(AdErrorCode.ERROR_3007),
    NO_CONTENT(AdErrorCode.ERROR_2001),
    EXCEPTION(AdErrorCode.ERROR_3004);

    private final AdErrorCode errorCode;

    ErrorType(AdErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public int getCode() {
        return errorCode.code;
    }
}
