package com.callator.mobile.sdk.model;

/**
 * Whether the profile's location and interests were given by the subscriber (real) or are defaults.
 */
public class ProfileStatus {

    private boolean locationReal;
    private boolean interestsReal;

    public boolean isLocationReal() {
        return locationReal;
    }

    public boolean isInterestsReal() {
        return interestsReal;
    }
}
