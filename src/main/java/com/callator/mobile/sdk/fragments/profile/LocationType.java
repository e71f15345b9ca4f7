package com.callator.mobile.sdk.fragments.profile;

/**
 * How the subscriber gives a location.
 */
public enum LocationType {
    BY_COUNTRY_CITY,
    BY_POST_CODE
}
