package com.callator.mobile.exception;

/**
 * A value could not be encoded for sending to the server.
 */
public class EncodeException extends Exception {

    public EncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
