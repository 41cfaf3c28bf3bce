package com.fendenia.ar.service;

import com.fendenia.ar.darsyar6.R;
import com.fendenia.core.AppContext;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * A failure of a call turned into a message for the user.
 */
public class ServiceError {

    private final String message;

    private ServiceError(String message) {
        this.message = message;
    }

    /**
     * The exception and its causes are searched for an unreachable server or a timeout; anything
     * else gives the general failure message.
     */
    public static ServiceError fromException(Throwable error) {
        int messageRes = R.string.error_unknown;
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException || t instanceof ConnectException) {
                messageRes = R.string.error_server_unreachable;
                break;
            }
            if (t instanceof SocketTimeoutException) {
                messageRes = R.string.error_timeout;
                break;
            }
        }
        return new ServiceError(AppContext.getContext().getString(messageRes));
    }

    public String getMessage() {
        return message;
    }
}
