package com.callator.mobile.sdk.model;

/**
 * The subscriber's profile as the server keeps it (location, interests, status).
 */
public class SubscriberProfile {
}
