/*
 * Receives a task's data on success, or its error and message.
 */
package com.fendenia.ar.task;

public interface ResultCallback<T> {

    void onSuccess(T result);

    void onError(Throwable e, String message);
}
