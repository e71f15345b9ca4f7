/*
 * Tracks four kinds of network alert (no service, emergency only, roaming and no mobile data) from
 * state snapshots handed in by MccService. serviceStateChanged and networkConnectionStateChanged
 * open an alert as soon as its state is seen and tell the listener straight away. When the state
 * clears and the ended alert lasted longer than the configured minimum, it is put in a delay queue
 * instead of being reported. scheduleEnqueueDelayedAlerts then takes a timed wake lock and posts a
 * main-looper callback, and enqueueDelayedAlerts checks each due entry against a fresh snapshot
 * before reporting it ended. Last-alert timestamps and events stay readable until cleared, and
 * shutdown ends open alerts directly and releases the wake lock and handler.
 */
package com.bralatro.mcc.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;

public class AlertCollector {
	
	/**
	 * The alert currently open for each kind; null means none is running. Each one is set when its
	 * state is first seen. It is nulled when the alert ends or is discarded, or when the SIM is
	 * missing or telephony is off.
	 */
	private AlertEvent mNoServiceAlertEvent = null;
	private AlertEvent mEmergencyAlertEvent = null;
	private AlertEvent mRoamingAlertEvent = null;
	private AlertEvent mNoDataAlertEvent = null;
	
	/**
	 * Start time of the most recent alert of each kind that ended and passed the minimum-duration
	 * check, or zero after a clear. The timestamp getters return the open alert's start instead
	 * while one exists.
	 */
	private long	mLastNoServiceAlertTimestamp = 0;
	private long	mLastNoDataAlertTimestamp = 0;
	private long	mLastEmergencyonlyAlertTimestamp = 0;	
	private long	mLastRoamingAlertTimestamp = 0;
	
	/**
	 * Set from the AlertEvent copy constructor when an alert of that kind ends and passes the
	 * minimum-duration check; reset only by the matching clear method.
	 */
	private AlertEvent mLastNoServiceAlertEvent = null;
	private AlertEvent mLastNoDataAlertEvent = null;	
	private AlertEvent mLastEmergencyOnlyAlertEvent = null;	
	private AlertEvent mLastRoamingAlertEvent = null;
	
	/**
	 * Owning service, used as the Context for settings, permission checks and system services, and
	 * as the source of the current state snapshot in enqueueDelayedAlerts.
	 */
	private MccService mService = null;
	
	/**
	 * This is a list of alerts waiting to be confirmed after their end time,
	 * to ensure they have not been spurious indications.
	 */
	private ArrayList<AlertEvent> mAlertDelayQueue;
	
	// Special state and handler to handle the delayed handling of alert end events   
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Created lazily on the main looper, so the delayed callback runs on the main thread; shutdown
	 * removes its pending callbacks and nulls it.
	 */
	private Handler mHandler;
	
	/**
	 * Alert kind codes passed to the listener and accepted by hasAlertStarted. They are not the
	 * type numbers given to AlertEvent (2, 3, 4, 8). DROPPED_CALL_ALERT, CALL_ALERT and
	 * PROBLEM_CALL_ALERT are produced by no method here.
	 */
	public static final int NO_ALERT = 0;
	public static final int NO_SERVICE_ALERT = 1;
	public static final int EMERGENCY_ONLY_ALERT = 2;	
	public static final int ROAMING_ALERT = 3;
	public static final int NO_DATA_ALERT = 4;
	public static final int DROPPED_CALL_ALERT = 5;
	public static final int CALL_ALERT = 6;
	public static final int PROBLEM_CALL_ALERT = 7;
	
	/**
	 * Starts with no open alerts and an empty delay queue; no wake lock or handler exists until
	 * the first alert end is scheduled.
	 */
	public AlertCollector(MccService service) {
		this.mService = service;
		this.mAlertDelayQueue = new ArrayList<AlertEvent>();
	}
	
	/**
	 * Receives start notifications at once and end notifications only after the delay; every call
	 * site checks for null, so without a listener alerts are still tracked but nothing is
	 * reported.
	 */
	private AlertCollectorListener  mListener = null;
	
	public void setListener(AlertCollectorListener mListener) {
		this.mListener = mListener;
	}	
	
	/**
	 * Drops open alerts and pending ends without telling the listener. Last-alert timestamps and
	 * events, the wake lock and any posted callback are left as they are.
	 */
	public void reset() {
		mNoServiceAlertEvent = null;
		mEmergencyAlertEvent = null;
		mRoamingAlertEvent = null;
		mNoDataAlertEvent = null;	
		mAlertDelayQueue.clear();
	}
	
	/**
	 * True only if the requested kind has an open alert that has run at least the configured
	 * minimum, or for any length when the minimum is zero. With a 10000 ms minimum, a no-service
	 * alert open for 4000 ms gives false and one open for 12000 ms gives true. Other kinds, or an
	 * exception from the settings lookup, give false.
	 */
	public synchronized boolean hasAlertStarted(int alertType) {
		try {
			long autoAlertMinimumDuration = MccServiceSettings.getAutoAlertMinimumDuration(mService);
			
			switch (alertType) {
			case NO_SERVICE_ALERT:
				if (this.mNoServiceAlertEvent != null) {
					if ((autoAlertMinimumDuration == 0) || (this.mNoServiceAlertEvent.getRunningDuration() >= autoAlertMinimumDuration)) {
						return true;
					}
				}
				break;
			case EMERGENCY_ONLY_ALERT:
				if (this.mEmergencyAlertEvent != null) {
					if ((autoAlertMinimumDuration == 0) || (this.mEmergencyAlertEvent.getRunningDuration() >= autoAlertMinimumDuration)) {
						return true;
					}
				}
				break;
			case NO_DATA_ALERT:
				if (this.mNoDataAlertEvent != null) {
					if ((autoAlertMinimumDuration == 0) || (this.mNoDataAlertEvent.getRunningDuration() >= autoAlertMinimumDuration)) {
						return true;
					}
				}
				break;
			case ROAMING_ALERT:
				if (this.mRoamingAlertEvent != null) {
					if ((autoAlertMinimumDuration == 0) || (this.mRoamingAlertEvent.getRunningDuration() >= autoAlertMinimumDuration)) {
						return true;
					}
				}
			}
		}catch (Exception ex) {
			// If exception assume alert not running (hence false return)
		}
		
		return false;
	}
	
	// **********************************************************
	// ******************** Network state ***********************
	// **********************************************************
	public synchronized void networkConnectionStateChanged(DataCollection collection) {
		boolean dataNetworkAvailable = collection.getBoolean("mobile_data_available");
		String serviceState = collection.getString("service_state");		
		String callState = collection.getString("call_state");
		
		// Without a SIM only the no-data alert is dropped here, silently; serviceStateChanged
		// clears the other kinds.
		if (!BralatroNetworkTools.isSimPresent(mService)) {
			BralatroTools.log(this.getClass().getName(), "networkConnectionStateChanged: SIM not ready");
			this.mNoDataAlertEvent = null;
			return;
		}
		// A null service state skips all handling, so such a snapshot neither opens nor closes a
		// no-data alert.
		if (serviceState!=null) {
			try {
				// Telephony off or airplane mode silently discards an open no-data alert. If this
				// check throws, processing goes on as if neither applied.
				if (serviceState.equals("telephony_off") ||
						inAirplaneMode()) {
					BralatroTools.log(this.getClass().getName(), "networkConnectionStateChanged: telephony_off");
					this.mNoDataAlertEvent = null;
					return;
				}		
			}catch (Exception ex) {
				// ignore and carry on
			}

			// A no-data alert opens only when data is down and the service state is neither
			// out_of_service nor emergency_only. No no-service or emergency alert may be open, and
			// the call state must be idle, so losing data during a call or without coverage starts
			// nothing.
			if (!dataNetworkAvailable) {
				if (serviceState==null || 
						(!serviceState.equals("out_of_service") &&
						!serviceState.equals("emergency_only"))) {

					if (mNoServiceAlertEvent==null && mEmergencyAlertEvent==null) {
						if (callState!=null && callState.equals("idle")) {

							if (mNoDataAlertEvent==null) {
								// Type 2 is a no data alert event
								mNoDataAlertEvent = new AlertEvent(2,collection);
								if (mListener!=null) {
									mListener.alertEventStarted(mNoDataAlertEvent, NO_DATA_ALERT);
								}
							}
						}
					}
				}
			}
			else {
				// Check if we are ending an existing NoData alert
				if (mNoDataAlertEvent!=null) {				
					// Only when endEvent accepts this snapshot as the end is the alert checked
					// against the minimum duration and then queued or dropped; otherwise it stays
					// open.
					if (this.mNoDataAlertEvent.endEvent(collection)) {

						long autoAlertMinimumDuration = MccServiceSettings.getAutoAlertMinimumDuration(mService);
						
						// The test is strict: with a 10000 ms minimum, an alert lasting exactly
						// 10000 ms is not recorded, while one lasting 10001 ms is recorded and
						// queued. A minimum of zero queues every ended alert.
						if ((autoAlertMinimumDuration==0) || (mNoDataAlertEvent.getDuration()>autoAlertMinimumDuration)) {
							mLastNoDataAlertTimestamp = mNoDataAlertEvent.getStartTime();
							mLastNoDataAlertEvent = new AlertEvent(mNoDataAlertEvent);

							BralatroTools.log(getClass().getName(),"NoDataAlert ended, enqueuing alert in "+MccServiceSettings.ALERT_END_DELAY+" ms");
							// The listener is not told here; enqueueDelayedAlerts reports the
							// queued copy once ALERT_END_DELAY has passed.
							this.mAlertDelayQueue.add(new AlertEvent(mNoDataAlertEvent));
							scheduleEnqueueDelayedAlerts();
						}
						// Cleared whether or not it passed the duration check, so a too-short
						// alert vanishes with no end notification.
						mNoDataAlertEvent = null;
					}
				}
			}
		}
	}
	
	// *******************************************************************
	// ************************** Service state **************************
	// *******************************************************************
	public synchronized void serviceStateChanged(DataCollection collection) {
		
		String serviceState = collection.getString("service_state");
		boolean roamingState = collection.getBoolean("service_is_roaming");

		// Without a SIM every open alert except no-data is dropped, and pending ends are
		// discarded, so queued alerts are never reported.
		if (!BralatroNetworkTools.isSimPresent(mService)) {
			BralatroTools.log(this.getClass().getName(), "serviceStateChanged: SIM not ready");
			this.mRoamingAlertEvent = null;
			this.mNoServiceAlertEvent = null;
			this.mEmergencyAlertEvent = null;
			this.mAlertDelayQueue.clear();
			return;
		}
		if (serviceState!=null) {
			try {
				// Same clearing as without a SIM: open no-service, emergency and roaming alerts
				// and the whole delay queue go, with no listener call.
				if (serviceState.equals("telephony_off") ||
						this.inAirplaneMode()) {
					BralatroTools.log(this.getClass().getName(), "serviceStateChanged: telephony_off");
					this.mRoamingAlertEvent = null;
					this.mNoServiceAlertEvent = null;
					this.mEmergencyAlertEvent = null;
					this.mAlertDelayQueue.clear();
					return;
				}	
			}catch (Exception ex) {
				// ignore and carry on
			}

			// Read once and used by every end check below.
			long autoAlertMinimumDuration = MccServiceSettings.getAutoAlertMinimumDuration(mService);
			
			// First check for non-alert events. These are short or changing events
					
			if (serviceState.equals("out_of_service") ||
				serviceState.equals("emergency_only")) {
				
				// If a roaming or no data alert has only just started, assume it
				// was a faulty indication and clear it
				
				if (mRoamingAlertEvent!=null && mRoamingAlertEvent.getRunningDuration()<MccServiceSettings.ALERT_SERVICE_CHANGE_THRESHOLD) {
					// Created bad roaming alert event
					BralatroTools.log(getClass().getName(),"Clearing recent RoamingAlertEvent");
					// A roaming alert younger than ALERT_SERVICE_CHANGE_THRESHOLD when coverage
					// drops is treated as a false reading and dropped, never reported as
					// started-and-ended.
					mRoamingAlertEvent = null;	
				}
				// Likewise a fresh no-data alert is dropped, since losing coverage accounts for
				// the missing data; an older one stays open.
				if (mNoDataAlertEvent!=null && mNoDataAlertEvent.getRunningDuration()<MccServiceSettings.ALERT_SERVICE_CHANGE_THRESHOLD) {
					// Created bad no data alert event
					BralatroTools.log(getClass().getName(),"Clearing recent NoDataAlertEvent");
					mNoDataAlertEvent = null;	
				}
			}

			// Now handle actual alert events. We start new ones immediately but delay closing them
			// to be sure they are not intermittent
			 
			if (serviceState.equals("out_of_service")) {			
				// out_of_service opens a no-service alert if none is open and ends any
				// emergency-only alert, as the two states exclude each other; an open roaming
				// alert is left running.
				if (mNoServiceAlertEvent==null) {
					// Type 3 is a no service alert event
					mNoServiceAlertEvent = new AlertEvent(3,collection);
					if (mListener!=null) {
						mListener.alertEventStarted(mNoServiceAlertEvent, NO_SERVICE_ALERT);
					}
				}
				// The && stops endEvent from being called on null; an emergency alert whose
				// endEvent returns false stays open.
				if (mEmergencyAlertEvent!=null  && mEmergencyAlertEvent.endEvent(collection)) {					
					if ((autoAlertMinimumDuration==0) || (mEmergencyAlertEvent.getDuration()>autoAlertMinimumDuration)) {
						mLastEmergencyonlyAlertTimestamp = mEmergencyAlertEvent.getStartTime();
						mLastEmergencyOnlyAlertEvent = new AlertEvent(mEmergencyAlertEvent);

						BralatroTools.log(getClass().getName(),"EmergencyOnlyAlert ended, enqueuing alert in "+MccServiceSettings.ALERT_END_DELAY+" ms");
						this.mAlertDelayQueue.add(new AlertEvent(mEmergencyAlertEvent));
						scheduleEnqueueDelayedAlerts();
					}
					mEmergencyAlertEvent = null;
				}
				
			}

			else if (serviceState.equals("emergency_only")) {			
				// Mirror of the out_of_service branch: emergency_only opens an emergency alert and
				// ends any open no-service alert.
				if (mEmergencyAlertEvent==null) {
					// Type 4 is an emergency only alert event
					mEmergencyAlertEvent = new AlertEvent(4,collection);
					if (mListener!=null) {
						mListener.alertEventStarted(mEmergencyAlertEvent, EMERGENCY_ONLY_ALERT);
					}
				}
				if (mNoServiceAlertEvent!=null && mNoServiceAlertEvent.endEvent(collection)) {
					if ((autoAlertMinimumDuration==0) || (mNoServiceAlertEvent.getDuration()>autoAlertMinimumDuration)) {	
						mLastNoServiceAlertTimestamp = mNoServiceAlertEvent.getStartTime();
						mLastNoServiceAlertEvent = new AlertEvent(mNoServiceAlertEvent);

						BralatroTools.log(getClass().getName(),"NoServiceAlert ended, enqueuing alert in "+MccServiceSettings.ALERT_END_DELAY+" ms");
						this.mAlertDelayQueue.add(new AlertEvent(mNoServiceAlertEvent));
						scheduleEnqueueDelayedAlerts();
					}
					mNoServiceAlertEvent = null;
				}
				
			}
			else if (serviceState.equals("in_service")) {
				// In service, the roaming flag opens a roaming alert and its loss ends it through
				// the same duration check and delay queue. Service states other than the three
				// handled here change no alert.
				if (roamingState) {
					// Check if we need to start a new roaming alert
					if (this.mRoamingAlertEvent==null) {
						// Type 8 is a roaming alert event
						this.mRoamingAlertEvent = new AlertEvent(8,collection);
						if (mListener!=null) {
							mListener.alertEventStarted(mRoamingAlertEvent, ROAMING_ALERT);
						}
					}
				}
				else {
					// Check if we are ending an existing roaming alert
					if (mRoamingAlertEvent!=null) {				
						if (this.mRoamingAlertEvent.endEvent(collection)) {
							if ((autoAlertMinimumDuration==0) || (mRoamingAlertEvent.getDuration()>autoAlertMinimumDuration)) {
								mLastRoamingAlertTimestamp = this.mRoamingAlertEvent.getStartTime();
								mLastRoamingAlertEvent = new AlertEvent(mRoamingAlertEvent);

								BralatroTools.log(getClass().getName(),"RoamingAlert ended, enqueuing alert in "+MccServiceSettings.ALERT_END_DELAY+" ms");
								this.mAlertDelayQueue.add(new AlertEvent(mRoamingAlertEvent));
								scheduleEnqueueDelayedAlerts();
							}
							mRoamingAlertEvent = null;
						}
					}
				}			
				// In addition the fact that we are in service means we cannot be in an emergency 
				// only / out of service state - so if there are any current alerts for these make sure they
				// are ended
				
				if (mEmergencyAlertEvent!=null  && mEmergencyAlertEvent.endEvent(collection)) {					
					if ((autoAlertMinimumDuration==0) || (mEmergencyAlertEvent.getDuration()>autoAlertMinimumDuration)) {
						mLastEmergencyonlyAlertTimestamp = mEmergencyAlertEvent.getStartTime();
						mLastEmergencyOnlyAlertEvent = new AlertEvent(mEmergencyAlertEvent);

						BralatroTools.log(getClass().getName(),"EmergencyOnlyAlert ended, enqueuing alert in "+MccServiceSettings.ALERT_END_DELAY+" ms");
						this.mAlertDelayQueue.add(new AlertEvent(mEmergencyAlertEvent));
						scheduleEnqueueDelayedAlerts();
					}
					mEmergencyAlertEvent = null;
				}
				// A no-service alert is also ended here because the phone can go straight from
				// out_of_service to in_service without passing through emergency_only.
				if (mNoServiceAlertEvent!=null && mNoServiceAlertEvent.endEvent(collection)) {
					if ((autoAlertMinimumDuration==0) || (mNoServiceAlertEvent.getDuration()>autoAlertMinimumDuration)) {			
						mLastNoServiceAlertTimestamp = mNoServiceAlertEvent.getStartTime();
						mLastNoServiceAlertEvent = new AlertEvent(mNoServiceAlertEvent);
						
						BralatroTools.log(getClass().getName(),"NoServiceAlertEvent ended, enqueuing alert in "+MccServiceSettings.ALERT_END_DELAY+" ms");
						this.mAlertDelayQueue.add(new AlertEvent(mNoServiceAlertEvent));
						scheduleEnqueueDelayedAlerts();
					}
					mNoServiceAlertEvent = null;
				}
			}
		}
	}
	
	// *******************************************************************
	// ****************** Location updates for alerts ********************
	// *******************************************************************
	
	public synchronized void locationUpdated(Location loc) {
		// Updates the start location of each open alert; queued alerts are not touched. An
		// exception is swallowed, so one failing update silently skips the ones after it.
		try {
		if (mNoServiceAlertEvent!=null) {
			mNoServiceAlertEvent.updateStartLocation(loc);
		}
		if (mNoDataAlertEvent!=null) {
			mNoDataAlertEvent.updateStartLocation(loc);
		}		
		if (mEmergencyAlertEvent!=null) {
			mEmergencyAlertEvent.updateStartLocation(loc);
		}
		if (mRoamingAlertEvent!=null) {
			mRoamingAlertEvent.updateStartLocation(loc);
		}
		}catch (Exception ex){}
	}	
	
	// ****************************************************************
	// ***************** Other helper functions ***********************
	// ****************************************************************
	
	@TargetApi(17)
	public boolean inAirplaneMode() {
		// Reads Settings.System before API 17 and Settings.Global from 17 on, where the airplane
		// setting lives; a missing value counts as off and any error gives false.
		try {
			if(Build.VERSION.SDK_INT < 17) {
				return Settings.System.getInt(mService.getContentResolver(), 
	                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;		      
			} else { 
			    return  Settings.Global.getInt(mService.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
			}			
		}catch (Exception ex) {
			// If something fails assume no airplane mode
			return false;
		}

	}

	
	// **********************************************************
	// *** Methods to access properties of the current alerts ***  
	// **********************************************************
	
	public long getLastNoServiceAlertTimestamp() {
		// While an alert of this kind is open, its start time is returned; otherwise the start of
		// the last recorded ended alert, or zero if there is none or after a clear.
		return mNoServiceAlertEvent!=null ? mNoServiceAlertEvent.getStartTime() : mLastNoServiceAlertTimestamp;
	}

	/**
	 * Set only when an alert ends and passes the duration check; unlike the timestamp getter it
	 * never reflects the open alert.
	 */
	public AlertEvent getLastNoServiceAlertEvent() {
		return mLastNoServiceAlertEvent;
	}	
	
	/**
	 * Clears timestamp and event, but while an alert is open the timestamp getter still returns
	 * that alert's start.
	 */
	public void clearLastNoServiceAlertTimestamp() {
		mLastNoServiceAlertTimestamp = 0;
		mLastNoServiceAlertEvent = null;
	}
	
	/**
	 * Same rule as the no-service getter: open alert first, then last recorded end.
	 */
	public long getLastNoDataAlertTimestamp() {
		return mNoDataAlertEvent!=null ? mNoDataAlertEvent.getStartTime() : mLastNoDataAlertTimestamp;
	}		

	public AlertEvent getLastNoDataAlertEvent() {
		return mLastNoDataAlertEvent;
	}	
	
	public void clearLastNoDataAlertTimestamp() {
		mLastNoDataAlertTimestamp = 0;
		mLastNoDataAlertEvent = null;
	}	
	
	/**
	 * Same rule as the no-service getter, for emergency-only alerts.
	 */
	public long getLastEmergencyOnlyAlertTimestamp() {
		return mEmergencyAlertEvent!=null ? mEmergencyAlertEvent.getStartTime() : mLastEmergencyonlyAlertTimestamp;
	}	

	public AlertEvent getLastEmergencyOnlyAlertEvent() {
		return mLastEmergencyOnlyAlertEvent;
	}	
	
	public void clearLastEmergencyOnlyAlertTimestamp() {
		mLastEmergencyonlyAlertTimestamp = 0;
		mLastEmergencyOnlyAlertEvent = null;
	}
	
	/**
	 * Same rule as the no-service getter, for roaming alerts.
	 */
	public long getLastRoamingAlertTimestamp() {
		return mRoamingAlertEvent!=null ? mRoamingAlertEvent.getStartTime() :mLastRoamingAlertTimestamp;
	}	

	public AlertEvent getLastRoamingAlertEvent() {
		return mLastRoamingAlertEvent;
	}	
	
	public void clearLastRoamingAlertTimestamp() {
		mLastRoamingAlertTimestamp = 0;
		mLastRoamingAlertEvent = null;
	}

	/**
	 * @deprecated There are no longer dropped call alert events
	 */
	@Deprecated
	public void clearLastDroppedCallAlertTimestamp() {
	}
	
	/**
	 * @deprecated There are no longer dropped call alert events
	 */
	@Deprecated
	public long getLastDroppedCallAlertTimestamp() {
		return 0;
	}			
	
	/**
	 * @deprecated There are no longer problem call alert events
	 */
	@Deprecated
	public void clearLastProblemCallAlertTimestamp() {
	}
	
	/**
	 * @deprecated There are no longer problem call alert events
	 */
	@Deprecated
	public long getLastProblemCallAlertTimestamp() {
		return 0;
	}	
	
	/**
	 * @deprecated There are no longer call alert events
	 */
	@Deprecated
	public void clearLastCallAlertTimestamp() {
	}	
	
	/**
	 * @deprecated There are no longer call alert events
	 */
	@Deprecated
	public long getLastCallAlertTimestamp() {
		return 0;
	}		
	
	/**
	 * Ends every open alert with the given snapshot and tells the listener at once, passing true
	 * as the last argument where delayed ends pass false. An alert not above the minimum duration,
	 * or not finished, stays in its field with no notice. Pending queue entries are not reported
	 * or cleared. Any exception silently stops the remaining steps.
	 */
	public void shutdown(DataCollection collection) {
		try {
			long autoAlertMinimumDuration = MccServiceSettings.getAutoAlertMinimumDuration(mService);
			
			if (this.mRoamingAlertEvent!=null) {
				// The result of endEvent is ignored here; hasFinished decides below whether the
				// alert counts as ended.
				this.mRoamingAlertEvent.endEvent(collection);
				if ((autoAlertMinimumDuration==0) || (mRoamingAlertEvent.getDuration()>autoAlertMinimumDuration)) {
					if (mRoamingAlertEvent!=null && mRoamingAlertEvent.hasFinished()) {
						if (mListener!=null) {
							mListener.alertEventEnded(mRoamingAlertEvent, ROAMING_ALERT, true);
						}
						this.mRoamingAlertEvent = null;
					}
				}
			}
			if (this.mNoServiceAlertEvent!=null) {
				this.mNoServiceAlertEvent.endEvent(collection);
				if ((autoAlertMinimumDuration==0) || (mNoServiceAlertEvent.getDuration()>autoAlertMinimumDuration)) {
					if (mNoServiceAlertEvent!=null && mNoServiceAlertEvent.hasFinished()) {
						if (mListener!=null) {
							mListener.alertEventEnded(mNoServiceAlertEvent, NO_SERVICE_ALERT, true);
						}
						this.mNoServiceAlertEvent = null;
					}
				}
			}
			if (this.mNoDataAlertEvent!=null) {
				this.mNoDataAlertEvent.endEvent(collection);
				if ((autoAlertMinimumDuration==0) || (mNoDataAlertEvent.getDuration()>autoAlertMinimumDuration)) {
					if (mNoDataAlertEvent!=null && mNoDataAlertEvent.hasFinished()) {
						if (mListener!=null) {
							mListener.alertEventEnded(mNoDataAlertEvent, NO_DATA_ALERT, true);
						}
						this.mNoDataAlertEvent = null;
					}
				}
			}
			if (this.mEmergencyAlertEvent!=null) {
				this.mEmergencyAlertEvent.endEvent(collection);
				if ((autoAlertMinimumDuration==0) || (mEmergencyAlertEvent.getDuration()>autoAlertMinimumDuration)) {
					if (mEmergencyAlertEvent!=null && mEmergencyAlertEvent.hasFinished()) {
						if (mListener!=null) {
							mListener.alertEventEnded(mEmergencyAlertEvent, EMERGENCY_ONLY_ALERT, true);
						}
						this.mEmergencyAlertEvent = null;
					}
				}
			}
			// Release is tried only with the WAKE_LOCK permission, the same check used when the
			// lock is taken.
			if (BralatroTools.checkSelfPermission(mService,"android.permission.WAKE_LOCK")==PackageManager.PERMISSION_GRANTED) {
				if (this.mWakeLock!=null && this.mWakeLock.isHeld()) {
					this.mWakeLock.release();
					this.mWakeLock = null;
				}
			}
			// Removing the shared callback means queued ends are not delivered after shutdown.
			if (this.mHandler!=null) {
				this.mHandler.removeCallbacks(this.mEnqueueDelayedAlertsRunnable);
				this.mHandler = null;
			}
		}
		catch (Exception ex) {
			// ignore errors
		}
	}
	
	// *******************************************************************
	// *********** Methods to handle delayed end of alerts ****************
	// The purpose of these methods are to ensure that any spurious and 
	// intermittent errors  are not treated as true errors  
	// *******************************************************************		
	
	private Runnable mEnqueueDelayedAlertsRunnable = new Runnable() {
		// A single shared instance, so removeCallbacks in shutdown cancels every run that was
		// posted.
		@Override
		public void run() {
			enqueueDelayedAlerts();
		}		
	};
	
	/**
	 * Every queued alert end calls this, so several ends post several callbacks. Each run handles
	 * only entries whose delay has passed, leaving later ones for their own callback. The previous
	 * wake lock is released before a new one is taken. If anything throws, the queue is processed
	 * at once, which reports only entries already past the delay.
	 */
	private synchronized void scheduleEnqueueDelayedAlerts() {
		try {
			// Obtain the delay to be applied
			long delay = MccServiceSettings.ALERT_END_DELAY;

			// If we have permissions, grab a wakelock so we can wait  	 
			if (BralatroTools.checkSelfPermission(mService,"android.permission.WAKE_LOCK")==PackageManager.PERMISSION_GRANTED) {
				if (this.mWakeLock!=null && this.mWakeLock.isHeld()) {
					this.mWakeLock.release();
				}
				PowerManager pm = (PowerManager)mService.getSystemService(Context.POWER_SERVICE);
				// Taken with a timeout so the lock frees itself even if the callback never runs.
				this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BralatroAlertCollector");            
				this.mWakeLock.acquire(delay+500);	// delay plus 500 ms buffer
			}

			// Now schedule a callback to process any pending alert ends
			// We add another 250 ms to the delay we are using to give us some 
			// leeway in processing our updates when they are received 
			if (this.mHandler==null) {
				this.mHandler = new Handler(Looper.getMainLooper());
			}
			// With ALERT_END_DELAY of D ms, the callback fires at D+250 ms while the wake lock
			// lasts D+500 ms, so the device stays awake until the callback has run.
			mHandler.postDelayed(mEnqueueDelayedAlertsRunnable, MccServiceSettings.ALERT_END_DELAY + 250);	            		
		}catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
			enqueueDelayedAlerts();
			// just go ahead and handle them now 
		}	
	}
	
	/**
	 * Checks all alert events which are waiting to be ended and reports them
	 * ended if they have not been resumed.
	 */
	private synchronized void enqueueDelayedAlerts() {
		// Entries that ended less than ALERT_END_DELAY ago are kept for a later run. Every older
		// entry is reported ended to the listener and removed whatever the current state is. The
		// state only decides whether endEvent(current, true) is applied to it first.
		try {
			boolean mobileDataAvailable = false; 
			String serviceState = "";
			boolean roaming = false;

			DataCollection current = null;
			
			// Check all alerts in the queue waiting to end
			for (int i=0;i<this.mAlertDelayQueue.size();i++) {
				AlertEvent event = this.mAlertDelayQueue.get(i);
				// With a delay of D, an entry that ended 1.5D ago gives clear true. One that ended
				// 2.5D ago, say after the callback ran late, gives clear false and is reported
				// without rechecking.
				long timeSinceEnd = BralatroTools.currentTimeMillis() - event.getEndTime();
				if (timeSinceEnd >= MccServiceSettings.ALERT_END_DELAY) {
					boolean clear = (timeSinceEnd < 2*MccServiceSettings.ALERT_END_DELAY);
					// The snapshot is taken at most once per run, and only when some entry is due;
					// if none is due, the service is not queried.
					if (current==null) {
						// Obtain a current state snapshot only if we need it
						current = this.mService.getCurrentStateSnapshot();
						mobileDataAvailable = current.getBoolean("mobile_data_available"); 
						serviceState = current.getString("service_state");
						roaming = current.getBoolean("service_is_roaming");
					}
					boolean mobEventDataAvailable = event.getEndDataCollection().getBoolean("mobile_data_available");
					boolean roamEventDataAvailable = event.getEndDataCollection().getBoolean("service_is_roaming");
					
					// Event types: 2 no data, 3 no service, 4 emergency only, 8 roaming
					if (event.getType()==2) {
						// Re-ended against the current snapshot only when data availability now
						// equals its value at the alert's end, meaning the state held through the
						// delay.
						if (clear && mobEventDataAvailable==mobileDataAvailable) {
							event.endEvent(current, true);
						}
						if (mListener!=null) {
							// The listener gets a new AlertEvent built from the queued entry; the
							// entry itself is removed below.
							mListener.alertEventEnded(new AlertEvent(event), AlertCollector.NO_DATA_ALERT, false);	
						}
					}
					else if (event.getType()==3) {
						// Re-ended when the phone is in service or emergency only, that is, not
						// back out of service. A null service state in the snapshot makes equals
						// throw, and the handler then ends the run with the remaining entries left
						// queued.
						if (clear && (serviceState.equals("in_service") || serviceState.equals("emergency_only"))) {
							event.endEvent(current, true);
						}
						if (mListener!=null) {
							mListener.alertEventEnded(new AlertEvent(event), AlertCollector.NO_SERVICE_ALERT, false);	
						}
					}
					else if (event.getType()==4) {
						// Re-ended when the state is in_service or out_of_service, that is, no
						// longer emergency only.
						if (clear && (serviceState.equals("in_service") || serviceState.equals("out_of_service"))) {
							event.endEvent(current, true);
						}
						if (mListener!=null) {
							mListener.alertEventEnded(new AlertEvent(event), AlertCollector.EMERGENCY_ONLY_ALERT, false);	
						}
					}
					else if (event.getType()==8) {
						// Compares the roaming flag recorded at the alert's end with the current
						// one.
						if (clear && roamEventDataAvailable==roaming) {
							event.endEvent(current, true);
						}
						if (mListener!=null) {
							mListener.alertEventEnded(new AlertEvent(event), AlertCollector.ROAMING_ALERT, false);	
						}
					}
						
					// Remove from the queue and step the index back so the next entry is not skipped
					mAlertDelayQueue.remove(i--);
				}
			}
		}catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
	}
	
	/**
	 * Needs fine or coarse location (either one is enough), plus network state and wake lock; any
	 * missing one gives false.
	 */
	public static boolean hasRequiredPermissions(Context context) {
		if ((BralatroTools.checkSelfPermission(context,"android.permission.ACCESS_FINE_LOCATION")!=PackageManager.PERMISSION_GRANTED) &&
			(BralatroTools.checkSelfPermission(context,"android.permission.ACCESS_COARSE_LOCATION")!=PackageManager.PERMISSION_GRANTED)) {
			return false;
		}
		if (BralatroTools.checkSelfPermission(context,"android.permission.ACCESS_NETWORK_STATE")!=PackageManager.PERMISSION_GRANTED) {
			return false;

		}
		if (BralatroTools.checkSelfPermission(context,"android.permission.WAKE_LOCK")!=PackageManager.PERMISSION_GRANTED) {
			return false;

		}				
		return true;
	}	

}
