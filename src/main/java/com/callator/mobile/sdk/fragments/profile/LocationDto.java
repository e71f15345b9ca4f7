package com.callator.mobile.sdk.fragments.profile;

import com.callator.mobile.sdk.model.ProfileLocation;

/**
 * The location entered in the form: a postcode, or a state and city.
 */
public class LocationDto {

    private final String postCode;
    private final Long stateId;
    private final Long cityId;

    private LocationDto(String postCode, Long stateId, Long cityId) {
        this.postCode = postCode;
        this.stateId = stateId;
        this.cityId = cityId;
    }

    public static LocationDto locationByPostCode(String postCode) {
        return new LocationDto(postCode, null, null);
    }

    public static LocationDto locationByCountryCity(Long stateId, Long cityId) {
        return new LocationDto(null, stateId, cityId);
    }

    public String getPostCode() {
        return postCode;
    }

    public ProfileLocation toProfileLocation() {
        return new ProfileLocation(postCode, stateId, cityId);
    }
}
