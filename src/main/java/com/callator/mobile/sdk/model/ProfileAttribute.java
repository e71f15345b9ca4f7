package com.callator.mobile.sdk.model;

/**
 * A demographic attribute of the subscriber's profile.
 */
public class ProfileAttribute extends NamedObject {

    public ProfileAttribute(Long id, String name) {
        super(id, name);
    }
}
