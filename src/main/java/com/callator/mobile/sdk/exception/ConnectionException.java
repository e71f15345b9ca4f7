package com.callator.mobile.sdk.exception;

/**
 * The server could not be reached or answered with an error status; the message holds the
 * status code or a description.
 */
public class ConnectionException extends Exception {

    private static final String AUTH_FAILURE = "401";

    public ConnectionException(String message) {
        super(message);
    }

    /**
     * @return true if the server refused the credentials (HTTP 401).
     */
    public boolean isAuthFailure() {
        return AUTH_FAILURE.equals(getMessage());
    }
}
