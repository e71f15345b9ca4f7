package com.callator.mobile.sdk.model;

/**
 * The subscriber's location: a postcode, or a state and city.
 */
public class ProfileLocation {

    private String postCode;
    private Long stateId;
    private Long cityId;

    public ProfileLocation() {
    }

    public ProfileLocation(String postCode, Long stateId, Long cityId) {
        this.postCode = postCode;
        this.stateId = stateId;
        this.cityId = cityId;
    }

    public String getPostCode() {
        return postCode;
    }

    public Long getStateId() {
        return stateId;
    }

    public Long getCityId() {
        return cityId;
    }

    public ProfileLocationByPostCode getLocationByPostCode() {
        return new ProfileLocationByPostCode(postCode);
    }

    public ProfileLocationByCountryCity getLocationByCountryCity() {
        return new ProfileLocationByCountryCity(stateId, cityId);
    }
}
