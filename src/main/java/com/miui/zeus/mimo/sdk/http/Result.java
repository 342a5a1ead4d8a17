/*
 * Carries data, an error, or both when a failed call still produced a parsed body; callers test
 * isSuccess before relying on getData.
 */
package com.miui.zeus.mimo.sdk.http;

public class Result<T> {
    private final T data;
    private final ErrorType error;

    private Result(ErrorType error) {
        this.data = null;
        this.error = error;
    }

    private Result(T data) {
        this.data = data;
        this.error = null;
    }

    private Result(T data, ErrorType error) {
        this.data = data;
        this.error = error;
    }

    public static <T> Result<T> failure(ErrorType error) {
        return new Result<T>(error);
    }

    public static <T> Result<T> success(T data) {
        return new Result<T>(data);
    }

    public static <T> Result<T> failure(T data, ErrorType error) {
        return new Result<T>(data, error);
    }

    public T getData() {
        return this.data;
    }

    public ErrorType getError() {
        return this.error;
    }

    /**
     * Both conditions matter: success(null) is not a success, and neither is failure(data, error),
     * even though it has data.
     */
    public boolean isSuccess() {
        return this.data != null && this.error == null;
    }
}
