package com.callator.mobile.sdk.activity.profile;

import java.util.ArrayList;
import java.util.List;

/**
 * The error messages of a profile form's validation; valid when there are none.
 */
public class ValidationMessages {

    private final List<String> errorMessages = new ArrayList<String>();

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public boolean isValid() {
        return errorMessages.isEmpty();
    }
}
