/*
 * Records one measurement session as an ordered list of RoutePoint samples, together with handset
 * and user details, and turns it into a single drivetest XML document. The constructor builds the
 * uid from a device id plus the current time. start() resets the timers and sets the time limit,
 * and the first addPoint or addSpeedTestPoint call then fixes the start time. pauseRoute and
 * resumeRoute add up the paused time, which the elapsed and remaining calculations take into
 * account. addPoint also tracks how long the signal reading has stayed the same and clears
 * readings that count as camped. The methods that add points, remove points or set the location
 * override are synchronized on the route.
 */
package com.bralatro.mcc.api.routetracker;

import android.content.Context;
import android.location.Location;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class Route implements Serializable  {

	private static final long serialVersionUID = -1071509027264738095L;
	private String mUid;
	private String mName;
	private long mStartTime;
	private long mEndTime;
	/**
	 * Taken in start() from the default time zone's offset at that moment and written out as
	 * time_offset.
	 */
	private long mTimeOffset; // milliseconds
	/**
	 * Wall-clock time at which pauseRoute was called; 0 means the route is not paused.
	 */
	private long mPauseTime;
	/**
	 * Sum of all finished pauses, added to by resumeRoute.
	 */
	private long mTotalTimePaused;
	/**
	 * Stays -1 until start() or setMaxDuration supplies a limit.
	 */
	private long mMaxDuration = -1; // milliseconds
	private RouteUser mUser;
	private RouteHandset mHandset;
	
	public final static int ROUTE_QUEUED = 0;
	public final static int ROUTE_SENT = 1;
	
	private int mState = ROUTE_QUEUED;	// hasn't been transfered off of the device
	/**
	 * In addPoint, a reading that stays the same for longer than this while the screen is off is
	 * treated as camped and cleared.
	 */
	public final static int SIGNAL_CAMPING_THRESHOLD = 60 * 1000; // camping threshold in milliseconds
	
	private Vector<RoutePoint> mPoints;
	
	private int mRouteType = 1;
	private int mNumFloors = 0;
	private boolean mHasBasement = false;
	private String mCurrentTag = "default";
	
	/**
	 * -1 means no reading; only values below -1 count as real dBm readings for the camping check.
	 */
	private int mCurrentSignal = -1;
	private int mCurrentSignalLevel = -1;
	/**
	 * Time at which mCurrentSignal last changed; 0 until the first change.
	 */
	private long mSignalChangeTimestamp = 0;
	
	/**
	 * -999 in both coordinates means no override; the override applies only when both differ from
	 * -999.
	 */
	private double mOverrideLocationLat = -999;
	private double mOverrideLocationLon = -999;
	
	public Route(Context context, String description, int routeType) {
		mPoints = new Vector<RoutePoint>();
		
		// When getImei returns null, the installation id from MccServiceSettings is used instead.
		String imei = BralatroTools.getImei(context);
		String idToUse = "";
		
		if (imei == null) {
			idToUse = MccServiceSettings.getUniqueInstallationId(context);
		} else {
			idToUse = imei;
		}
		
		// For example, an id of "abc" and a time of 12345 give the uid "abc-12345".
		mUid = idToUse + "-" + BralatroTools.currentTimeMillis();
		// Escaped here so that toXmlString can put the name straight into an attribute.
		mName = makeXmlSafe(description);
		
		mRouteType = routeType;
		
		mUser = new RouteUser(context);
		mHandset = new RouteHandset();
	}
	
	public String getName() {
		return mName;
	}
	
	public String getUid() {
		return mUid;
	}
	
	public int getNumPoints() {
		return mPoints.size();
	}
	
	/**
	 * An index out of range gives null instead of an exception.
	 */
	public RoutePoint getPoint(int index) {
		try {
			return mPoints.get(index);
		} catch (Exception e) {
			
			return null;
		}
	}
	
	public Enumeration<RoutePoint> points() {
		return mPoints.elements();
	}
	
	public int getRouteType() {
		return mRouteType;
	}
	
	/**
	 * The start time is left at 0 here; the next added point sets it, so elapsed and remaining
	 * time read 0 until then.
	 */
	public void start(long maxDurationInMillis) {
		mStartTime = 0;
		mEndTime = 0;
		mTotalTimePaused = 0;
		mPauseTime = 0;
		mMaxDuration = maxDurationInMillis;
		mTimeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}
	
	/**
	 * Caps the end time at the limit plus the paused time. For example, start 1000, limit 60000
	 * and 5000 paused give an end time of at most 66000.
	 */
	public void stop() {
		mEndTime = BralatroTools.currentTimeMillis();
		
		if (mEndTime - mStartTime > mMaxDuration + mTotalTimePaused) {
			mEndTime = mStartTime + mMaxDuration + mTotalTimePaused;
		}
	}
	
	/**
	 * Prefix match is case-sensitive. Any exception, such as a point with a null tag, ends the
	 * scan, and the points already removed stay removed.
	 */
	public synchronized void removePointsWithTagStarting(String tagText) {
		try {
			int i = 0;
			
			while (i < mPoints.size()) {
				String tag = mPoints.elementAt(i).getTag();
				
				if (tag.startsWith(tagText)) {
					// The post-decrement, followed by i++, keeps i on the same slot, so the
					// element that shifts into it is checked next.
					mPoints.removeElementAt(i--);	
				}
				
				i++;
			}
		} catch (Exception e) {
			
		}
	}
	
	public void setTag(String tag) {
		mCurrentTag = makeXmlSafe(tag);
	}
	
	public String getTag() {
		return mCurrentTag;
	}
	
	/**
	 * Unlike removePointsWithTagStarting, this matches without regard to case, using US-locale
	 * lowercasing on both sides.
	 */
	public boolean hasPointWithTagStarting(String tagText) {
		try {
			tagText = tagText.toLowerCase(Locale.US);
			
			for (RoutePoint point : mPoints) {
				String tag = point.getTag();
				
				tag = tag.toLowerCase(Locale.US);
				
				if (tag.startsWith(tagText)) {
					return true;
				}
			}
		} catch (Exception e) {
			
		}
		
		return false;
	}
	
	public long getStartTime() {
		return mStartTime;
	}
	
	public long getEndTime() {
		return mEndTime;
	}
	
	public long getMaxDuration() {
		return mMaxDuration;
	}
	
	public void setMaxDuration(long maxDurationInMillis) {
		mMaxDuration = maxDurationInMillis;
	}
	
	/**
	 * Returns 0 once stop() has set an end time. While paused, the pause moment replaces "now", so
	 * the value stays fixed. Example: limit 600000, start 1000, paused at 101000, 20000 already
	 * paused gives 600000 - 100000 + 20000 = 520000.
	 */
	public long getTimeRemaining() {
		long timeRemaining = 0;
		
		if (mEndTime <= 0) {
			if (mPauseTime > 0) {
				timeRemaining = (mMaxDuration - (mPauseTime - mStartTime) + mTotalTimePaused);
			} else {
				timeRemaining = (mMaxDuration - (BralatroTools.currentTimeMillis() - mStartTime) + mTotalTimePaused);
			}
		}
		
		return timeRemaining;
	}
	
	public void setState(int state) {
		mState = state;
	}
	
	public int getState() {
		return mState;
	}
	
	/**
	 * Stays 0 until stop() has set an end time later than the start.
	 */
	public long getDuration() {
		long timeDiff = 0;
		
		if (mEndTime > mStartTime) {
			timeDiff = mEndTime - mStartTime;
		}
		
		return timeDiff;
	}
	
	/**
	 * Paused time is left out; while paused, the result stays fixed at the pause moment.
	 */
	public long getElapsedDuration() {
		long timeElapsed = 0;
		
		if (mStartTime > 0) {
			if (mPauseTime > 0) {
				timeElapsed = mPauseTime - mStartTime - mTotalTimePaused;
			} else {
				timeElapsed = BralatroTools.currentTimeMillis() - mStartTime - mTotalTimePaused;
			}
		}
		
		return timeElapsed;
	}
	
	/**
	 * Same formula as getTimeRemaining, but it depends on the start time being set rather than on
	 * the end time, so it keeps counting down after stop().
	 */
	public long getRemainingTime() {
		long remainingTime = 0;
		
		if (mStartTime > 0) {
			if (mPauseTime > 0) {
				remainingTime = (mMaxDuration + mTotalTimePaused) - (mPauseTime - mStartTime);
			} else {
				remainingTime = (mMaxDuration + mTotalTimePaused) - (BralatroTools.currentTimeMillis() - mStartTime);
			}
		}
		
		return remainingTime;
	}
	
	/**
	 * The new point takes the current tag and, when set, the location override. Points are
	 * appended in call order.
	 */
	public synchronized RoutePoint addPoint(Context context, DataCollection collection, int interimTagVisible, boolean setSignal) {
		long time = BralatroTools.currentTimeMillis();
		
		if (mStartTime == 0) {
			mStartTime = time;
		}
		
		RoutePoint point = new RoutePoint(mCurrentTag, interimTagVisible, collection, time);
		point.refresh(context, collection);
		
		if (mOverrideLocationLat != -999 && mOverrideLocationLon != -999) {
			point.setLocationOverride(mOverrideLocationLat, mOverrideLocationLon);
		}
		
		BralatroTools.log(getClass().getName(), "Adding Point Time: " + point.getTime() + " Tag:" + point.getTag());
		
		// Update signal strength information if we need to
		if (setSignal) {
			// -1 is passed as the fallback for each key, and -1 matches the no-reading value of
			// mCurrentSignal.
			int signalStrength = collection.getInt("signal_strength", -1);
			int signalStrengthLevel = collection.getInt("signal_strength_level", -1);
			
			// Any change, to or from -1 as well, restarts the camping clock.
			if (signalStrength != mCurrentSignal) {
				mCurrentSignal = signalStrength;
				mCurrentSignalLevel = signalStrengthLevel;
				mSignalChangeTimestamp = time;
				
				BralatroTools.log(getClass().getName(), "Signal changed @ " + mSignalChangeTimestamp + " (" + mCurrentSignal + " dBm)");
			} else if (mSignalChangeTimestamp > 0 && mCurrentSignal < -1) {
				long signalLife = time - mSignalChangeTimestamp;
				
				// Example: -85 dBm unchanged since time 0 and a point at 61000 gives 61000 >
				// 60000, so the reading is camped if the screen is off.
				if (signalLife > SIGNAL_CAMPING_THRESHOLD) {
					if (!point.isScreenOn()) {
						BralatroTools.log(getClass().getName(), "Signal (" + mCurrentSignal + " dBm) expired @ " + time);
						
						point.setSignalStrength(-1, -1);
						
						// Clear the signal of earlier points with the same signal value, back to the last different signal value
						int i = mPoints.size() - 1;
						
						while (i >= 0) {
							RoutePoint bRoutePoint = mPoints.elementAt(i);
							
							if (bRoutePoint.getSignal() >= -1) {
								// If we encounter a previous camping point, stop de-marking points
								break;
							} else if (bRoutePoint.getSignal() == mCurrentSignal && !bRoutePoint.isScreenOn()) {
								bRoutePoint.setSignalStrength(-1, -1);
							} else {
								if (i + 1 <= mPoints.size() - 1) {
									mPoints.elementAt(i + 1).setSignalStrength(mCurrentSignal, mCurrentSignalLevel);
								}
								
								break;
							}
							
							i--;
						}
					}
				}
			}
			
		}
		
		// Appended only after the backward walk, so the walk sees earlier points only.
		mPoints.addElement(point);
		
		return point;
	}
	
	/**
	 * No signal tracking and no location override take place here; the point keeps the speed-test
	 * figures.
	 */
	public synchronized RoutePoint addSpeedTestPoint(Context context, DataCollection dc, long downloadKilobits, long downloadTimeMilli, long uploadKilobits, long uploadTimeMilli,
			String rxpacketloss, long rxpacketlossMilli, long pinglatency, long ftpUploadKilobits, long ftpUploadTime, String latencyLocation, long httpDownloadLatencyMilli,
			long httpDownloadKilobits, int interimTagVisible) {
		long time = BralatroTools.currentTimeMillis();
		
		if (mStartTime == 0) {
			mStartTime = time;
		}
		
		RoutePoint point = new RoutePoint(mCurrentTag, interimTagVisible, dc, time);
		point.refresh(context, dc);
		
		String metrils = latencyLocation;
		String technology = rxpacketloss;
		
		// When the point reports Wi-Fi, both the technology and metrils values become "WIFI",
		// replacing what the caller passed in rxpacketloss and latencyLocation.
		if (point.getWifiConnected()) {
			// Override the technology and get metrils to use WIFI
			technology = "WIFI";
			metrils = "WIFI";
		}
		
		point.setSpeedTestStats(downloadKilobits, downloadTimeMilli, uploadKilobits, uploadTimeMilli, technology, rxpacketlossMilli, pinglatency, ftpUploadKilobits, ftpUploadTime, metrils,
				httpDownloadLatencyMilli, httpDownloadKilobits);
		
		mPoints.addElement(point);
		
		return point;
	}
	
	public String toXmlString(Context context) {
		String ourLang = Locale.getDefault().getLanguage();
		
		if (ourLang != null && ourLang.length() < 2) {
			ourLang = "en";
		}
		
		StringBuffer xml = new StringBuffer();
		
		xml.append("<drivetest ");
		
		xml.append("uid=" + "\"" + mUid + "\"" + " ");
		xml.append("name=" + "\"" + mName + "\"" + " ");
		xml.append("start_time=" + "\"" + mStartTime + "\"" + " ");
		xml.append("end_time=" + "\"" + mEndTime + "\"" + " ");
		xml.append("time_offset=" + "\"" + mTimeOffset + "\"" + " ");
		xml.append("app_operator=" + "\"" + MccServiceSettings.getAppOperator() + "\"" + " ");
		xml.append("app_version=" + "\"" + MccServiceSettings.getAppVersion(context) + "\"" + " ");
		
		String routeType = "";
		
		// Only the single values 1, 2, 4 … 2048 map to ROUTE_TYPE_VALUES indices 0 to 11 (8 gives
		// index 3). Any other value, a combination of bits included, leaves the type empty.
		switch (mRouteType) {
		case 1:
			routeType = RouteTrackerSetup.ROUTE_TYPE_VALUES[0];
			break;
		case 2:
			routeType = RouteTrackerSetup.ROUTE_TYPE_VALUES[1];
			break;
		case 4:
			routeType = RouteTrackerSetup.ROUTE_TYPE_VALUES[2];
			break;
		case 8:
			routeType = RouteTrackerSetup.ROUTE_TYPE_VALUES[3];
			break;
		case 16:
			routeType = RouteTrackerSetup.ROUTE_TYPE_VALUES[4];
			break;
		case 32:
			routeType = RouteTrackerSetup.ROUTE_TYPE_VALUES[5];
			break;
		case 64:
			routeType = RouteTrackerSetup.ROUTE_TYPE_VALUES[6];
			break;
		case 128:
			routeType = RouteTrackerSetup.ROUTE_TYPE_VALUES[7];
			break;
		case 256:
			routeType = RouteTrackerSetup.ROUTE_TYPE_VALUES[8];
			break;
		case 512:
			routeType = RouteTrackerSetup.ROUTE_TYPE_VALUES[9];
			break;
		case 1024:
			routeType = RouteTrackerSetup.ROUTE_TYPE_VALUES[10];
			break;
		case 2048:
			routeType = RouteTrackerSetup.ROUTE_TYPE_VALUES[11];
			break;
		}
		
		xml.append("type=" + "\"" + routeType + "\"" + ">");
		
		// Order of the output: handset, user, then each point in the order it was added.
		xml.append(mHandset.toXmlString());
		xml.append(mUser.toXmlString());
		
		xml.append("<points>");
		
		Enumeration<RoutePoint> e = mPoints.elements();
		
		while (e.hasMoreElements()) {
			xml.append(e.nextElement().toXmlString());
		}
		
		xml.append("</points>");
		xml.append("</drivetest>");
		
		return xml.toString();
	}
	
	/**
	 * "&" is replaced first so that the entities made by later replacements are not escaped again;
	 * "<" becomes "&lt;", not "&amp;lt;". Null gives null.
	 */
	public static String makeXmlSafe(String text) {
		if (text == null) {
			return null;
		} else {
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
		}
	}
	
	/**
	 * A second pause keeps the first pause time, so the paused span is counted from the first
	 * call.
	 */
	public void pauseRoute() {
		if (mPauseTime == 0) {
			mPauseTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Example: paused at 10000 and resumed at 25000 adds 15000 to the total. A resume without a
	 * pause does nothing.
	 */
	public void resumeRoute() {
		if (mPauseTime > 0) {
			mTotalTimePaused += (System.currentTimeMillis() - mPauseTime);
			mPauseTime = 0;
		}
	}
	
	public int getNumFloors() {
		return mNumFloors;
	}
	
	public boolean hasBasement() {
		return mHasBasement;
	}
	
	public void setHasBasement(boolean hasBasement) {
		mHasBasement = hasBasement;
	}
	
	public void setNumFloors(int numFloors) {
		mNumFloors = numFloors;
	}
	
	/**
	 * Sets the override on every point already stored and keeps it for points that addPoint adds
	 * later.
	 */
	public synchronized void setOverrideLocation(double latitude, double longitude) {
		mOverrideLocationLat = latitude;
		mOverrideLocationLon = longitude;
		
		for (int i = 0; i < mPoints.size(); i++) {
			RoutePoint point = mPoints.elementAt(i);
			point.setLocationOverride(mOverrideLocationLat, mOverrideLocationLon);
		}
	}
	
	/**
	 * Returns null without an override; otherwise builds a Location with provider "gps", 1.0
	 * accuracy, the current time, and zero altitude, speed and bearing.
	 */
	public Location getOverrideLocation() {
		Location loc = null;
		
		if (mOverrideLocationLat != -999 && mOverrideLocationLon != -999) {
			loc = new Location("gps");
			loc.setTime(System.currentTimeMillis());
			loc.setAccuracy(1.0f);
			loc.setAltitude(0);
			loc.setSpeed(0);
			loc.setLatitude(mOverrideLocationLat);
			loc.setLongitude(mOverrideLocationLon);
			loc.setBearing(0);
		}
		
		return loc;
	}
	
}
