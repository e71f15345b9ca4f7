package com.callator.mobile.sdk.model;

import java.util.Objects;

/**
 * A location given by state and city; equal when both ids are.
 */
public class ProfileLocationByCountryCity {

    private final Long stateId;
    private final Long cityId;

    public ProfileLocationByCountryCity(Long stateId, Long cityId) {
        this.stateId = stateId;
        this.cityId = cityId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProfileLocationByCountryCity)) {
            return false;
        }
        ProfileLocationByCountryCity other = (ProfileLocationByCountryCity) o;
        return Objects.equals(stateId, other.stateId) && Objects.equals(cityId, other.cityId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stateId, cityId);
    }
}
