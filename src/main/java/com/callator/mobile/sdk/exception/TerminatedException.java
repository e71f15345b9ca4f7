package com.callator.mobile.sdk.exception;

/**
 * The subscriber's account is terminated (server code ER0009F).
 */
public class TerminatedException extends Exception {

    public static final String CODE = "ER0009F";

    public TerminatedException() {
        super(CODE);
    }

    public String getCode() {
        return CODE;
    }
}
