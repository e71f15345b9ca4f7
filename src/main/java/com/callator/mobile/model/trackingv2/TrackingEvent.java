package com.callator.mobile.model.trackingv2;

/**
 * An event of the tracking v2 service; serialized with its fields into the payload's events.
 */
public abstract class TrackingEvent {

    /** @return the form the server files this event under (a segment of the upload URL). */
    public abstract String getFormType();
}
