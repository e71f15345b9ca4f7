package com.callator.mobile.sdk.model;

import java.util.Objects;

/**
 * A location given by postcode; equal when the postcodes are.
 */
public class ProfileLocationByPostCode {

    private final String postCode;

    public ProfileLocationByPostCode(String postCode) {
        this.postCode = postCode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileLocationByPostCode
                && Objects.equals(postCode, ((ProfileLocationByPostCode) o).postCode);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(postCode);
    }
}
