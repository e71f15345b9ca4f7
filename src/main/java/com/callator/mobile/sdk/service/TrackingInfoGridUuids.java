package com.callator.mobile.sdk.service;

/**
 * Encoded latitude and longitude of the last known location.
 */
public class TrackingInfoGridUuids {
    public String lat;
    public String lon;

    public TrackingInfoGridUuids(String lat, String lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
