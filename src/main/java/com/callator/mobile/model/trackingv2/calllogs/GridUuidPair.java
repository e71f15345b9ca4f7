/*
 * Converts a location fix's latitude and longitude into two grid UUID strings, kept under the
 * serialized names gridUuid1 and gridUuid2 so they can be written out with the record.
 */
package com.callator.mobile.model.trackingv2.calllogs;

import com.google.gson.annotations.SerializedName;
import com.callator.mobile.features.calllog.LocationFix;
import com.callator.mobile.utils.LocationUtils;

/**
 * <p>Holds latitude and longitude grid UUIDs.
 */
class GridUuidPair {

    @SerializedName("gridUuid1")
    private String latGridUuid = null;

    @SerializedName("gridUuid2")
    private String lonGridUuid = null;

    /**
     * Create a new GridUuidPair and filling these ids.
     */
    public GridUuidPair(final LocationFix locationFix) {

        super();

        // A null fix leaves both fields null, so neither grid value is set.
        if (locationFix != null) {
            // Each coordinate is formatted with %s, giving its plain string form, before
            // LocationUtils maps it.
            latGridUuid = LocationUtils.getLatitudeParam(String.format("%s", locationFix.getLatitude()));
            lonGridUuid = LocationUtils.getLongitudeParam(String.format("%s", locationFix.getLongitude()));
        }
    }
}
