/*
 * Outcome of a task: either success with data, or failure with a message and, when built from a
 * Throwable, that error too. The private constructor leaves the three factories as the only way to
 * build one.
 */
package com.fendenia.ar.task;

import com.fendenia.ar.service.ServiceError;

public class Result<T> {

    public static <T> Result<T> success(T data) {

        Result<T> result = new Result<T>();
        result.data = data;
        result.success = true;
        return result;
    }

    public static <T> Result<T> failure(Throwable error) {

        Result<T> result = new Result<T>();
        result.success = false;
        // The message comes from ServiceError.fromException; failure(String) leaves error null, so
        // onError may receive a null Throwable.
        result.message = ServiceError.fromException(error).getMessage();
        result.error = error;
        return result;
    }

    public static <T> Result<T> failure(String message) {

        Result<T> result = new Result<T>();
        result.success = false;
        result.message = message;
        return result;
    }

    private boolean success;
    private String message;
    private Throwable error;
    private T data;

    private Result() {
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {

        return message;
    }

    public Throwable getError() {
        return error;
    }

    public T getData() {
        return data;
    }

}
