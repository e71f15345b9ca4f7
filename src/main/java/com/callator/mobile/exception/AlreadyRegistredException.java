package com.callator.mobile.exception;

/**
 * The subscriber is already registered.
 */
public class AlreadyRegistredException extends Exception {

    public AlreadyRegistredException(String message) {
        super(message);
    }
}
