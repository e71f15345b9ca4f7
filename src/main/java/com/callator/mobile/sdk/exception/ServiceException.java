package com.callator.mobile.sdk.exception;

import com.callator.mobile.exception.ServerException;

/**
 * Public SDK wrapper of a server error; the code is the server's error code.
 */
public class ServiceException extends Exception {

    private final String code;

    public ServiceException(Exception cause) {
        super(cause.getMessage(), cause);
        code = cause instanceof ServerException ? ((ServerException) cause).getCode() : null;
    }

    public String getCode() {
        return code;
    }
}
