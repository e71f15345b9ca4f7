package com.callator.mobile.model;

/**
 * Progress of the subscriber's registration.
 */
public enum RegistrationState {
    IDLE, IN_PROGRESS, FINISHED_SUCCESS, FINISHED_WITH_ERROR
}
