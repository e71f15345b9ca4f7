package com.callator.mobile.exception;

/**
 * The subscriber's account is suspended (server code ER0011E).
 */
public class SuspendedException extends Exception {

    public static final String CODE = "ER0011E";

    public SuspendedException() {
        super(CODE);
    }

    public String getCode() {
        return CODE;
    }
}
