package com.callator.mobile.sdk.activity.profile;

import com.callator.mobile.sdk.model.ProfileInterests;

/**
 * The interests chosen in the form and the messages of their validation.
 */
public class InterestsValidationResult {

    private final ValidationMessages messages;
    private final ProfileInterests interests;

    public InterestsValidationResult(ValidationMessages messages, ProfileInterests interests) {
        this.messages = messages;
        this.interests = interests;
    }

    public ValidationMessages getMessages() {
        return messages;
    }

    public ProfileInterests getInterests() {
        return interests;
    }
}
