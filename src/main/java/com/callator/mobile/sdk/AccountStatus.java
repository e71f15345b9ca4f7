package com.callator.mobile.sdk;

/**
 * Status of the subscriber's account as the server last reported it.
 */
public enum AccountStatus {
    NOT_REGISTERED, ACTIVE, DISABLED, TERMINATED
}
