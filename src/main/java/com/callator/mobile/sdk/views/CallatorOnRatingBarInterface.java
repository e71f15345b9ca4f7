package com.callator.mobile.sdk.views;

/**
 * Receives the rating the user chose on a rating bar.
 */
public interface CallatorOnRatingBarInterface {

    void setRating(float rating);
}
