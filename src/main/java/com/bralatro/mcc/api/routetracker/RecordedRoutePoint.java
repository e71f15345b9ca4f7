package com.bralatro.mcc.api.routetracker;

import android.location.LocationManager;

import java.io.Serializable;

/**
 * Serializable snapshot of one sample on a route: time, signal, location and optional speed test
 * results.
 */
public class RecordedRoutePoint implements Serializable {

	private static final long serialVersionUID = -7881912043597896329L;
	
	private long mTime = 0;
	private double mLat = 0;
	private double mLon = 0;
	private boolean mIsGpsLocation = false;
	private long mLocationTime = 0;
	private int mLocationAccuracy = 0;
	private int mSignal = 0;
	private int mSignalLevel = 0;
	private String mServiceState = null;
	private String mTrigger = null;
	private int mTriggerMask = 0;
	private int mTechnology = 0;
	private boolean mWifiConnected = false;
	private int mSpeedtestDownload = 0;
	private int mSpeedtestUpload = 0;
	private int mSpeedtestPing = 0;
	private String mTag = null;
	
	public RecordedRoutePoint(RecordedRoutePoint point) {
		mTime = point.getTime();
		mSignal = point.getSignal();
		mSignalLevel = point.getSignalLevel();
		mServiceState = point.getServiceState();
		mTriggerMask = point.getTriggerMask();
		// The trigger text is rebuilt from the mask, not copied, so it follows the current
		// RouteTrackerSetup mapping.
		mTrigger = RouteTrackerSetup.triggerToString(mTriggerMask);
		mLocationTime = point.getLocationTime();
		mLat = point.getLatitude();
		mLon = point.getLongitude();
		mLocationAccuracy = point.getAccuracy();
		mIsGpsLocation = point.getIsGpsLocation();
		mTechnology = point.getTechnology();
		mWifiConnected = point.getWifiConnected();
		mSpeedtestDownload = point.getSpeedtestDownload();
		mSpeedtestUpload = point.getSpeedtestUpload();
		mSpeedtestPing = point.getSpeedtestPing();
		mTag = point.getTag();
	}
	
	public RecordedRoutePoint(RoutePoint routePoint) {
		mTime = routePoint.getTime();
		mSignal = routePoint.getSignal();
		mSignalLevel = routePoint.getSignalLevel();
		mServiceState = routePoint.getServiceState();
		mTriggerMask = routePoint.getTrigger();
		mTrigger = RouteTrackerSetup.triggerToString(mTriggerMask);
		
		RouteLocation location = routePoint.getRouteLocation();
		// Without a location, latitude and longitude stay 0, which hasLocation treats as no
		// location.
		if (location != null) {
			mLocationTime = location.getTime();
			mLat = location.getLatitude();
			mLon = location.getLongitude();
			// Accuracy is truncated to whole metres, for example 12.9 becomes 12.
			mLocationAccuracy = (int)location.getAccuracy();
			mIsGpsLocation = location.getSource().equals(LocationManager.GPS_PROVIDER);
		}
		mTechnology = routePoint.getTechnologyType();
		mWifiConnected = routePoint.getWifiConnected();
		
		// speed test results are only recorded for the speed test trigger
		if (routePoint.getTrigger() == RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK) {
			RouteSpeedTest speedTest = routePoint.getSpeedtestResults();
			// Download keeps the maximum speed while upload keeps the average; fractions are
			// truncated.
			mSpeedtestDownload = (int)speedTest.getDownloadMaxSpeed();
			mSpeedtestUpload = (int)speedTest.getUploadAvgSpeed();
			mSpeedtestPing = (int)speedTest.getPingSpeed();
		}
		mTag = routePoint.getTag();
	}

	/**
	 * Determines if this point has a 'good' location based on the location 
	 * accuracy. If the location has a reported accuracy of at most 100 
	 * metres, we will assume that it is good.
	 *
	 * @return true if the point has a location with an accuracy of at most 100 metres
	 */
	public boolean hasGoodLocation() {
		// An accuracy of 0, which is also the default when no location was copied, passes the 100
		// metre limit.
		return hasLocation() && (mLocationAccuracy <= 100); 
	}
	
	/**
	 * Determines if this point has a location or not
	 * @return true if this point has an associated location
	 */
	public boolean hasLocation() {
		// A point lying exactly on the equator or the prime meridian is also reported as having no
		// location.
		return (mLat != 0) && (mLon != 0);
	}
	
	/**
	 * Determines whether this recorded point was acquired from a GPS location
	 * source.
	 * @return true if gps location
	 */
	public boolean isGpsLocation() {
		return mIsGpsLocation;
	}
	
	/**
	 * Gets the location timestamp for this point.
	 * @return location timestamp as a long value
	 */
	public long getLocationTime() {
		return mLocationTime;
	}
	
	public long getTime() {
		return mTime;
	}
	
	public double getLatitude() {
		return mLat;
	}
	
	public double getLongitude() {
		return mLon;
	}
	
	public int getSignal() {
		return mSignal;
	}
	
	public int getSignalLevel() {
		return mSignalLevel;
	}
	
	public String getServiceState() {
		return mServiceState;
	}
	
	public int getTriggerMask() {
		return mTriggerMask;
	}
	
	public String getTrigger() {
		return mTrigger;
	}
	
	public int getSpeedtestDownload() {
		return mSpeedtestDownload;
	}
	
	public int getSpeedtestUpload() {
		return mSpeedtestUpload;
	}
	
	public int getSpeedtestPing() {
		return mSpeedtestPing;
	}
	
	public int getTechnology() {
		return mTechnology;
	}
	
	public boolean getWifiConnected() {
		return mWifiConnected;
	}

	public String getTag() {
		return mTag;
	}
	
	public int getAccuracy() {
		return mLocationAccuracy;
	}
	
	public boolean getIsGpsLocation() {
		return mIsGpsLocation;
	}
}
