/*
 * Copies an Android Location, together with the GPS and network-location enabled flags, into a
 * serializable value and renders it as a flat <location> XML fragment. The constructor does all
 * the copying once. Afterwards only the getters and toXmlString read the fields, and no method
 * changes them.
 */
package com.bralatro.mcc.api.routetracker;

import android.location.Location;
import android.location.LocationManager;

import java.io.Serializable;

public class RouteLocation implements Serializable {
    private static final long serialVersionUID = 4930691729812472886L;

    public static final String LOCATION_SOURCE_GPS = "gps";
    public static final String LOCATION_SOURCE_NETWORK = "network";

    /**
     * Only two labels are ever stored: gps when the provider name matches GPS_PROVIDER ignoring
     * case, and network for every other provider name.
     */
    private String mSource = LOCATION_SOURCE_GPS;
    private double mLat = 0;
    private double mLon = 0;
    private long mTime = 0;
    /**
     * Accuracy, bearing and altitude are truncated toward zero by the cast to long, so an accuracy
     * of 12.7 m is kept as 12.
     */
    private long mAccuracy = 0;
    /**
     * Speed, bearing and altitude stay 0 when the Location reports no value for them, so a stored
     * 0 may mean either no reading or a real zero.
     */
    private double mSpeed = 0;
    private long mBearing = 0;
    private long mAltitude = 0;

    private boolean mGpsEnabled = false;
    private boolean mNetworkEnabled = false;
    // constructor
    public RouteLocation(Location location, boolean isGpsEnabled, boolean isNetworkEnabled) {
        // source
        if (location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
            this.mSource = LOCATION_SOURCE_GPS;
        } else {
            this.mSource = LOCATION_SOURCE_NETWORK;
        }
        // lat
        this.mLat = location.getLatitude();
        // lng
        this.mLon = location.getLongitude();
        // time
        this.mTime = location.getTime();
        // accuracy
        this.mAccuracy = (long) location.getAccuracy();
        // speed
        mSpeed = location.hasSpeed() ? location.getSpeed() : 0;
        // bearing
        mBearing = location.hasBearing() ? (long) location.getBearing() : 0;
        // altitude
        mAltitude = location.hasAltitude() ? (long) location.getAltitude() : 0;

        mGpsEnabled = isGpsEnabled;
        mNetworkEnabled = isNetworkEnabled;
    }

    // get commands
    public long getTime () { return mTime; }
    public double getLatitude () { return mLat; }
    public double getLongitude() { return mLon; }
    public String getSource() { return this.mSource; }
    public long getAccuracy() { return this.mAccuracy; }

    // to xml
    public String toXmlString () {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<location>");
        buffer.append("<source>"+this.mSource+"</source>");
        buffer.append("<lat>"+mLat+"</lat>");
        buffer.append("<lon>"+mLon+"</lon>");
        buffer.append("<time>"+mTime+"</time>");
        buffer.append("<accuracy>"+mAccuracy+"</accuracy>");
        // Bearing, speed and altitude are written only for gps-sourced points, and network points
        // leave out all three elements.
        if (this.mSource.equals(LOCATION_SOURCE_GPS)) {
            buffer.append("<bearing>"+mBearing+"</bearing>");
            buffer.append("<speed>"+mSpeed+"</speed>");
            buffer.append("<altitude>"+mAltitude+"</altitude>");
        }

        buffer.append("<gps_enabled>" + mGpsEnabled + "</gps_enabled>");
        buffer.append("<network_enabled>" + mNetworkEnabled + "</network_enabled>");

        buffer.append("</location>");
        return buffer.toString();
    }
}
