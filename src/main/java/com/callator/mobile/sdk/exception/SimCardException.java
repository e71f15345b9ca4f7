package com.callator.mobile.sdk.exception;

/**
 * The SIM card data needed for a request is not available.
 */
public class SimCardException extends Exception {

    public SimCardException(String message) {
        super(message);
    }
}
