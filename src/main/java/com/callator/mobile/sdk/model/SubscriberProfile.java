package com.callator.mobile.sdk.model;

/**
 * The subscriber's profile as the server keeps it (location, interests, status).
 */
public class SubscriberProfile {

    private ProfileLocation location = new ProfileLocation();
    private ProfileInterests interests = new ProfileInterests(new java.util.ArrayList<Long>());
    private ProfileStatus profileStatus = new ProfileStatus();

    public ProfileLocation getLocation() {
        return location;
    }

    public void setLocation(ProfileLocation location) {
        this.location = location;
    }

    public ProfileInterests getInterests() {
        return interests;
    }

    public void setInterests(ProfileInterests interests) {
        this.interests = interests;
    }

    public ProfileStatus getProfileStatus() {
        return profileStatus;
    }
}
