/*
 * Holds an error code and message that default to -1 and an empty string, or are copied from an
 * AdErrorCode constant; setters let callers override either part.
 */
package com.miui.zeus.mimo.sdk.utils.error;

public class ErrorInfo {
    private int code = -1;
    private String message = "";

    public ErrorInfo() {
    }

    public ErrorInfo(AdErrorCode errorCode) {
        code = errorCode.code;
        message = errorCode.message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
