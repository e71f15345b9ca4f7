/*
 * Holds a serializable snapshot of one recorded route: its name, times, point count, state, type
 * bits, indoor floor data, draft flag, an optional override location and its own list of copied
 * points. It can be built from a live Route, with state reset to 0, or from another RecordedRoute,
 * copying each point. The override location is kept as two plain doubles and rebuilt as an android
 * Location only when asked for.
 */
package com.bralatro.mcc.api.routetracker;

import android.location.Location;
import android.location.LocationManager;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class RecordedRoute implements Serializable {

	private static final long serialVersionUID = -8324488543478173280L;
	
	private String mName; 
	private long mStartDate;
	private long mEndDate;
	private long mPoints;
	private String mRouteUid;
	private int mState;
	private int mType;
	private boolean mHasBasement;
	private int mFloors;
	/**
	 * Neither constructor sets this, so it stays false until setIsDraft is called.
	 */
	private boolean mIsDraft = false;
	
	// -999.0 marks an unset override location
	private double mOverrideLocationLat = -999.0;
	private double mOverrideLocationLon = -999.0;
	
	private Vector<RecordedRoutePoint> mRecordedPoints;

	public RecordedRoute(RecordedRoute recorded) {
		mRouteUid = recorded.getRouteUid();
		mName = recorded.getName();
		mStartDate = recorded.getStartTime();
		// The source only gives start and duration, so the end is rebuilt from them: start 1000
		// with duration 500 gives end 1500, and getDuration on the copy returns 500 again.
		mEndDate = mStartDate + recorded.getDuration();
		mPoints = recorded.getNumPoints();
		mState = recorded.getState();
		mType = recorded.getType();
		mHasBasement = recorded.hasBasement();
		mFloors = recorded.getNumFloors();
		Location loc = recorded.getOverrideLocation();
		if (loc != null) {
			mOverrideLocationLat = loc.getLatitude();
			mOverrideLocationLon = loc.getLongitude();
		}
		// Each point goes through the RecordedRoutePoint copy constructor, so the new route holds
		// its own point objects, not those of the source.
		mRecordedPoints = new Vector<RecordedRoutePoint>();
		Enumeration<RecordedRoutePoint> pointsIter = recorded.points();
		while (pointsIter.hasMoreElements()) {
			RecordedRoutePoint point = pointsIter.nextElement();
			mRecordedPoints.addElement(new RecordedRoutePoint(point));
		}
	}

	public RecordedRoute(Route r) {
		mRouteUid = r.getUid();
		mName = r.getName();
		mStartDate = r.getStartTime();
		mEndDate = r.getEndTime();
		mPoints = r.getNumPoints();
		// Every route converted from a Route starts in state 0, whatever the Route held.
		mState = 0;
		mType = r.getRouteType();
		mHasBasement = r.hasBasement();
		mFloors = r.getNumFloors();
		Location loc = r.getOverrideLocation();
		if (loc != null) {
			mOverrideLocationLat = loc.getLatitude();
			mOverrideLocationLon = loc.getLongitude();
		}
		mRecordedPoints = new Vector<RecordedRoutePoint>();
		Enumeration<RoutePoint> pointsIter = r.points();
		while (pointsIter.hasMoreElements()) {
			RoutePoint point = pointsIter.nextElement();
			mRecordedPoints.addElement(new RecordedRoutePoint(point));
		}
	}
	
	public String getName() {
		return mName;
	}
	
	public long getNumPoints() {
		return mPoints;
	}
	
	public long getStartTime() {
		return mStartDate;		
	}
	
	public long getDuration() {
		// Derived on each call from the stored start and end, in whatever unit the route supplied
		// for them.
		return (mEndDate-mStartDate);
	}
	
	public String getRouteUid() {
		return mRouteUid;
	}

	public int getState() {
		return mState;		
	}
	
	public void setState(int state) {
		mState = state;
	}
	
	public int getType() {
		return mType;
	}

	public Enumeration<RecordedRoutePoint> points() {
		// Enumerates the stored vector itself, not a copy.
		return mRecordedPoints.elements();
	}
	
	public boolean isDraft() {
		return mIsDraft;
	}
	
	public void setIsDraft(boolean isDraft) {
		mIsDraft = isDraft;
	}
	
	/**
	 * For indoor routes, this is the number of floors above ground 
	 * level that the route covered.
	 * @return Integer representing the number of floors.
	 */
	public int getNumFloors() {
		return mFloors;
	}

	public void setNumFloors(int numFloors) {
		mFloors = numFloors;
	}

	/**
	 * For indoor routes, this method indicates whether the route 
	 * covered any subterranean regions, such as a basement, or 
	 * parking garage.
	 */
	public boolean hasBasement() {
		return mHasBasement;
	}
	
	public void setHasBasement(boolean hasBasement) {
		mHasBasement =  hasBasement;
	}
	
	/**
	 * No range check; passing -999.0 for either coordinate makes getOverrideLocation return null
	 * again.
	 */
	public void setOverrideLocation(double lat, double lon) {
		mOverrideLocationLat = lat;
		mOverrideLocationLon = lon;	
	}
	
	public Location getOverrideLocation() {
		// Both coordinates must differ from the -999.0 marker. A new Location is built on each
		// call, tagged as GPS, stamped with the current time, with accuracy 1 and zero altitude,
		// speed and bearing.
		if (mOverrideLocationLat != -999.0 && mOverrideLocationLon != -999.0) {
			// we define a location from the override location coords
			Location loc = new Location(LocationManager.GPS_PROVIDER);
			loc.setTime(System.currentTimeMillis());
			loc.setAccuracy(1);
			loc.setAltitude(0);
			loc.setSpeed(0);
			loc.setLatitude(mOverrideLocationLat);
			loc.setLongitude(mOverrideLocationLon);
			loc.setBearing(0);
			return loc;
		} else {
			return null;
		}
	}
}
