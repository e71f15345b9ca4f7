package com.callator.mobile.sdk.exception;

/**
 * The advertising id of the device is not available.
 */
public class AdvertisingIdException extends Exception {

    public AdvertisingIdException(String message) {
        super(message);
    }
}
