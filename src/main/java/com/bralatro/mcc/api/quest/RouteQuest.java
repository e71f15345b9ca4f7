/*
 * Models a route quest with two end points: A, taken from the parent Quest's latitude, longitude
 * and radius, and B, held here with its own radius. Both are loaded from the JSON fields
 * latitude2, longitude2, radius2 and an optional waypoints array. setStartPoint picks which end
 * the user started from and sets the end to the other. getStartPoint, getEndPoint and
 * nearestRoutePoint return built Location objects that carry the matching radius in an extras
 * Bundle under "radius". Waypoints live in a map keyed by id; checkWaypoints matches a position
 * against them, and the status and speedtest setters update the matched entry before
 * getWaypointResults turns them into JSON.
 */
package com.bralatro.mcc.api.quest;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.bralatro.mcc.api.routetracker.RecordedRoute;
import com.bralatro.mcc.api.tools.BralatroLogger;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteQuest extends Quest implements Serializable {

    private static final long serialVersionUID = 8267518779353301902L;

    /**
     * Returned by checkWaypoints when no waypoint contains the position.
     */
    public static final int NO_WAYPOINT = -1;

    // The second end point of the route
    private double mLatitudeB;
    private double mLongitudeB;
    private int mRadiusB;

    // The route to be followed from the start to the end
    private double mStartLatitude;
    private double mStartLongitude;
    private double mEndLatitude;
    private double mEndLongitude;
    private RecordedRoute mRoute = null;

    /**
     * Stays null unless the JSON has a "waypoints" array or the copy constructor builds it, so
     * callers must allow for null.
     */
    private HashMap<Integer, RouteQuestWaypoint> mWaypoints = null;

    public RouteQuest(RouteQuest copyOf) {
        super(copyOf);

        // Any exception stops copying at that step and leaves the remaining fields at their
        // defaults. If the source has no waypoint map, keySet throws and this copy keeps an empty
        // map.
        try {
            mLatitudeB = copyOf.getLatitudeB();
            mLongitudeB = copyOf.getLongitudeB();
            mRadiusB = copyOf.getRadiusB();
            mStartLatitude = copyOf.getStartPoint().getLatitude();
            mStartLongitude = copyOf.getStartPoint().getLongitude();
            mEndLatitude = copyOf.getEndPoint().getLatitude();
            mEndLongitude = copyOf.getEndPoint().getLongitude();
            // Only the reference is assigned, so both quests share one RecordedRoute. Waypoints
            // are copied one by one below.
            mRoute = copyOf.getCompletedRoute();

            mWaypoints = new HashMap<Integer, RouteQuestWaypoint>();
            HashMap<Integer, RouteQuestWaypoint> copyWaypoints = copyOf.getWaypoints();
            for (Integer key : copyWaypoints.keySet()) {
                mWaypoints.put(key, new RouteQuestWaypoint(copyWaypoints.get(key)));
            }
        } catch (Exception ex) {
        }
    }

    public RouteQuest(JSONObject jQuest) {
        super(jQuest);

        // A missing key leaves its field at its default. A malformed waypoint ends the loop,
        // keeping the waypoints parsed before it.
        try {
            if (jQuest.has("latitude2")) {
                mLatitudeB = jQuest.getDouble("latitude2");
            }

            if (jQuest.has("longitude2")) {
                mLongitudeB = jQuest.getDouble("longitude2");
            }

            if (jQuest.has("radius2")) {
                mRadiusB = jQuest.getInt("radius2");
            }

            if (jQuest.has("waypoints")) {
                JSONArray jWaypoints = jQuest.getJSONArray("waypoints");
                mWaypoints = new HashMap<Integer, RouteQuestWaypoint>();
                for (int i = 0; i < jWaypoints.length(); i++) {
                    JSONObject waypoint = jWaypoints.getJSONObject(i);
                    double latitude = waypoint.getDouble("latitude");
                    double longitude = waypoint.getDouble("longitude");
                    int radius = waypoint.getInt("radius");
                    // The array index is the fallback id. A repeated "waypointid" replaces the
                    // earlier entry in the map.
                    int id = i;
                    if (waypoint.has("waypointid")) {
                        id = waypoint.getInt("waypointid");
                    }
                    mWaypoints.put(id, new RouteQuestWaypoint(id, latitude, longitude, radius));
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean isAvailable(double latitude, double longitude, int accuracy) {
        float[] results1 = new float[1];
        Location.distanceBetween(latitude, longitude, getLatitude(), getLongitude(), results1);
        float distance1 = results1[0];

        float[] results2 = new float[1];
        Location.distanceBetween(latitude, longitude, mLatitudeB, mLongitudeB, results2);
        float distance2 = results2[0];

        // A positive accuracy replaces both stored radii. For example, with accuracy 0 the test
        // uses A's radius and radiusB; with accuracy 30 it uses 30 for both ends.
        int compareRadius1 = (accuracy > 0 ) ? accuracy : getRadius();
        int compareRadius2 = (accuracy <= 0) ? mRadiusB  : accuracy ;

        // Available when the position is within the compared radius of either end, A being checked
        // first.
        return (distance1 != Float.NaN && distance1 <= compareRadius1) ? true :
                (distance2 != Float.NaN && distance2 <= compareRadius2) ? true :
                        false ;
    }

    public void setCompletedRoute(RecordedRoute route) {
        mRoute = route;
    }

    public RecordedRoute getCompletedRoute() {
        return mRoute;
    }

    public double getLatitudeB() {
        return mLatitudeB;
    }

    public double getLongitudeB() {
        return mLongitudeB;
    }

    public int getRadiusB() {
        return mRadiusB;
    }

    public Location getLocationB() {
        Location result = null;

        try {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(mLatitudeB);
            loc.setLongitude(mLongitudeB);
            loc.setAccuracy((float) 1.0);
            loc.setTime(System.currentTimeMillis());
            loc.setAltitude(0.0);
            loc.setBearing((float) 0.0);
            loc.setSpeed((float) 0.0);
            result = loc;
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }

    public void setStartPoint(double latitude, double longitude) {
        mStartLatitude = latitude;
        mStartLongitude = longitude;
        // Each coordinate is compared on its own with A's. A start of exactly A's latitude and
        // longitude makes the end B. A start at B, whose coordinates differ from A's, makes the
        // end A.
        mEndLatitude = (mStartLatitude == getLatitude()) ? getLatitudeB() : getLatitude();
        mEndLongitude = (mStartLongitude == getLongitude()) ? getLongitudeB() : getLongitude();
    }

    public Location getStartPoint() {
        Location l = null;

        try {
            l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(mStartLatitude);
            l.setLongitude(mStartLongitude);
            l.setAccuracy((float) 1.0);
            l.setTime(System.currentTimeMillis());
            l.setAltitude(0.0);
            l.setBearing((float) 0.0);
            l.setSpeed((float) 0.0);

            Bundle b = new Bundle();
            // A's radius is used only when the start matches both of A's coordinates exactly; any
            // other start gets radiusB.
            b.putInt("radius", (mStartLatitude == getLatitude() && mStartLongitude == getLongitude()) ? getRadius() : getRadiusB());
            l.setExtras(b);
        } catch (Exception ex) {
            BralatroLogger.getInstance().logException(getClass().getName(), ex);
            l = null;
        }

        return l;
    }

    /**
     * Unlike setStartPoint, this does not change the start.
     */
    public void setEndPoint(double latitude, double longitude) {
        mEndLatitude = latitude;
        mEndLongitude = longitude;
    }

    public Location getEndPoint() {
        Location l = null;

        try {
            l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(mEndLatitude);
            l.setLongitude(mEndLongitude);
            l.setAccuracy((float) 1.0);
            l.setTime(System.currentTimeMillis());
            l.setAltitude(0.0);
            l.setBearing((float) 0.0);
            l.setSpeed((float) 0.0);

            Bundle b = new Bundle();
            // The same exact-match rule as getStartPoint picks between A's radius and radiusB.
            b.putInt("radius", (mEndLatitude == getLatitude() && mEndLongitude == getLongitude()) ? getRadius() : getRadiusB());
            l.setExtras(b);
        } catch (Exception ex) {
            BralatroLogger.getInstance().logException(getClass().getName(), ex);
            l = null;
        }

        return l;
    }

    public Location nearestRoutePoint(Location nearTo) {
        Location nearest = new Location(LocationManager.GPS_PROVIDER);

        float[] results1 = new float[1];
        Location.distanceBetween(nearTo.getLatitude(), nearTo.getLongitude(), getLatitude(), getLongitude(), results1);
        float distance1 = results1[0];

        float[] results2 = new float[1];
        Location.distanceBetween(nearTo.getLatitude(), nearTo.getLongitude(), getLatitudeB(), getLongitudeB(), results2);
        float distance2 = results2[0];

        Bundle b = new Bundle();

        // A tie goes to A. The chosen end's radius travels in the extras under "radius".
        if (distance1 <= distance2) {
            nearest.setLatitude(getLatitude());
            nearest.setLongitude(getLongitude());
            b.putInt("radius", getRadius());
        } else {
            nearest.setLatitude(getLatitudeB());
            nearest.setLongitude(getLongitudeB());
            b.putInt("radius", getRadiusB());
        }

        nearest.setAccuracy((float) 1.0);
        nearest.setTime(System.currentTimeMillis());
        nearest.setAltitude(0.0);
        nearest.setBearing((float) 0.0);
        nearest.setSpeed((float) 0.0);

        nearest.setExtras(b);

        return nearest;
    }

    @Override
    public String toString() {
        return super.toString() + " LATB:" + mLatitudeB + " LONB: " + mLongitudeB + " RADIUSB:" + mRadiusB;
    }

    public HashMap<Integer, RouteQuestWaypoint> getWaypoints() {
        return mWaypoints;
    }

    public RouteQuestWaypoint getWaypoint(int id) {
        RouteQuestWaypoint result = null;

        try {
            // With a null map the exception is caught and null is returned, as it is for an
            // unknown id.
            result = mWaypoints.get(id);
        } catch (Exception ex) {
        }

        return result;
    }

    public void setWaypointStatus(int id, int status) {
        setWaypointStatus(id, status, null);
    }

    public void setWaypointStatus(int id, int status, String speedtestUid) {
        try {
            // An unknown id or a null map is silently ignored.
            mWaypoints.get(id).setStatus(status, speedtestUid);
        } catch (Exception ex) {
        }
    }

    public void setWaypointJsonSpeedtestResults(int id, String json) {
        try {
            mWaypoints.get(id).setJsonSpeedtestResults(json);
        } catch (Exception ex) {
        }
    }

    public String getWaypointJsonSpeedtestResults(int id) {
        String result = null;

        try {
            result = mWaypoints.get(id).getJsonSpeedtestResults();
        } catch (Exception ex) {
        }

        return result;
    }

    public int checkWaypoints(double latitude, double longitude) {
        int waypointFound = NO_WAYPOINT;

        try {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(latitude);
            l.setLongitude(longitude);
            waypointFound = checkWaypoints(l);
        } catch (Exception ex) {
        }

        return waypointFound;
    }

    public int checkWaypoints(Location location) {
        int waypointFound = NO_WAYPOINT;

        try {
            // Iteration follows HashMap order, which is not id order, so when waypoint circles
            // overlap the returned key is whichever comes first. The match is strict: a distance
            // equal to the radius does not count.
            if (mWaypoints != null && mWaypoints.size() > 0) {
                for (Integer key : mWaypoints.keySet()) {
                    Location l = mWaypoints.get(key).getLocation();
                    // The waypoint's Location carries its radius as its accuracy, so this compares
                    // distance in metres with the radius.
                    if (l.distanceTo(location) < l.getAccuracy()) {
                        waypointFound = key;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        }

        return waypointFound;
    }

    public JSONArray getWaypointResults() {
        JSONArray jArray = new JSONArray();

        try {
            // A null map gives an empty array.
            for (Integer key : mWaypoints.keySet()) {
                jArray.put(mWaypoints.get(key).toJsonObject());
            }
        } catch (Exception ex) {
        }

        return jArray;
    }
}
