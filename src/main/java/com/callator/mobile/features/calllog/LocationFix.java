package com.callator.mobile.features.calllog;

/**
 * A location fix taken for a call log record.
 */
public class LocationFix {

    private final double latitude;
    private final double longitude;

    public LocationFix(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
