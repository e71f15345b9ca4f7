package com.callator.mobile.sdk;

/**
 * Status of the SDK as seen by the host application.
 */
public interface Status {

    AccountStatus getAccountStatus();

    boolean isEndOfCallTriggerEnabled();
}
