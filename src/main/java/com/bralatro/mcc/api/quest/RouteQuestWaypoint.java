/*
 * Holds one waypoint of a route quest: its id, position, radius in metres, and the progress of a
 * speedtest run there. RouteQuest creates these from JSON, changes them through setStatus and
 * setJsonSpeedtestResults, and reads them back through getLocation and toJsonObject.
 */
package com.bralatro.mcc.api.quest;

import android.location.Location;
import android.location.LocationManager;

import java.io.Serializable;

import org.json.JSONObject;

public class RouteQuestWaypoint implements Serializable {

    private static final long serialVersionUID = -705139018512374516L;

    public int mWaypointId;
    public double mLatitude, mLongitude;
    public int mRadius;
    /**
     * One of the STATUS_ constants below. Any value other than STATUS_INCOMPLETE counts as
     * completed.
     */
    private int mStatus = STATUS_INCOMPLETE;
    private String mSpeedtestUid = null;
    private String mJsonSpeedtestResults = null;

    public static final int STATUS_INCOMPLETE = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_BUSY = 2;
    public static final int STATUS_TESTING = 3;
    public static final int STATUS_ERROR = 4;

    public RouteQuestWaypoint(int id, double latitude, double longitude, int radius) {
        mWaypointId = id;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mStatus = STATUS_INCOMPLETE;
        mSpeedtestUid = null;
    }

    /**
     * Copies every field, including status, speedtest uid and stored results, so a copied quest
     * keeps each waypoint's progress.
     */
    public RouteQuestWaypoint(RouteQuestWaypoint copyFrom) {
        mWaypointId = copyFrom.getId();
        mLatitude = copyFrom.getLatitude();
        mLongitude = copyFrom.getLongitude();
        mRadius = copyFrom.getRadius();
        mStatus = copyFrom.getStatus();
        mSpeedtestUid = copyFrom.getSpeedtestUid();
        mJsonSpeedtestResults = copyFrom.getJsonSpeedtestResults();
    }

    /**
     * The uid is replaced even when null, so a call without a uid clears the one stored before.
     */
    public void setStatus(int status, String speedtestUid) {
        mStatus = status;
        mSpeedtestUid = speedtestUid;
    }

    public void setJsonSpeedtestResults(String json) {
        mJsonSpeedtestResults = json;
    }

    public String getJsonSpeedtestResults() {
        return mJsonSpeedtestResults;
    }

    /**
     * STATUS_BUSY, STATUS_TESTING and STATUS_ERROR also count as completed.
     */
    public boolean hasBeenCompleted() {
        return mStatus != STATUS_INCOMPLETE;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getSpeedtestUid() {
        return mSpeedtestUid;
    }

    public Location getLocation() {
        Location result = null;

        try {
            result = new Location(LocationManager.GPS_PROVIDER);
            result.setLatitude(mLatitude);
            result.setLongitude(mLongitude);
            // The radius is stored as accuracy; RouteQuest.checkWaypoints reads it back as the
            // match distance.
            result.setAccuracy(mRadius);
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getRadius() {
        return mRadius;
    }

    public int getId() {
        return mWaypointId;
    }

    public JSONObject toJsonObject() {
        JSONObject jObject = new JSONObject();

        try {
            jObject.put("waypointid", mWaypointId);
            // "speedtest_uid" is written only for STATUS_SUCCESS with a non-null uid. A status
            // value outside the constants adds no "status" key, leaving only "waypointid".
            switch (mStatus) {
                case STATUS_ERROR:
                    jObject.put("status", "error");
                    break;
                case STATUS_TESTING:
                    jObject.put("status", "testing");
                    break;
                case STATUS_BUSY:
                    jObject.put("status", "busy");
                    break;
                case STATUS_SUCCESS:
                    jObject.put("status", "success");
                    if (mSpeedtestUid != null) {
                        jObject.put("speedtest_uid", mSpeedtestUid);
                    }
                    break;
                case STATUS_INCOMPLETE:
                    jObject.put("status", "incomplete");
                    break;
            }
        } catch (Exception ex) {
        }

        return jObject;
    }
}
