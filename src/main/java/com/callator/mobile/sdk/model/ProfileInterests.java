package com.callator.mobile.sdk.model;

import java.util.List;

/**
 * The ids of the interests the subscriber chose; equal when they hold the same ids in the same order.
 */
public class ProfileInterests {

    private final List<Long> interests;

    public ProfileInterests(List<Long> interests) {
        this.interests = interests;
    }

    public List<Long> getInterests() {
        return interests;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileInterests && interests.equals(((ProfileInterests) o).interests);
    }

    @Override
    public int hashCode() {
        return interests.hashCode();
    }
}
