/*
 * Forwards Android system events to a DataMonitorManager by calling one of its callback methods
 * for each event. These events are telephony state, connectivity, battery, screen on/off and GPS
 * start/stop. init creates the three listener objects and registers them. It adds cell-location
 * updates only when coarse location permission is granted, and the GPS listener only when fine
 * location permission is granted. shutdown removes those registrations, and reinit re-registers
 * the phone listener for a narrower set of events; the listener objects are created only in init,
 * so both depend on init having run first. In debug mode the phone listener can swap in configured
 * service-state and cell-location values before forwarding.
 */
package com.bralatro.mcc.api.datamonitor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

public class DataMonitorListeners {

	private Context mContext;
	private DataMonitorManager mDataMonitorManager;

	private DataMonitorPhoneStateMonitor mPhoneStateMonitor;
	private DataMonitorBroadcastReceiver mBroadcastReceiver;
	private DataMonitorGpsStatusListener mGpsStatusListener;

	/**
	 * The manager reference is null-checked by the service-state, cell-location and GPS callbacks.
	 * The call-state and broadcast paths call it directly, inside try blocks that log any
	 * exception.
	 */
	public DataMonitorListeners(Context context, DataMonitorManager handler) {
		mContext = context;
		mDataMonitorManager = handler;
	}

	public void init() {
		try {
			mPhoneStateMonitor = new DataMonitorPhoneStateMonitor();
			mBroadcastReceiver = new DataMonitorBroadcastReceiver();
			mGpsStatusListener = new DataMonitorGpsStatusListener();

			TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);
			// Signal-strength and data-connection flags are ORed into both registration branches
			// below, so they are requested whatever the location permission.
			int signalStrengthFlag = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
			int dataConnectionFlag = PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;

			// Cell location updates need the coarse location permission
			if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// One listen call with the ORed bitmask replaces any earlier subscription of this
				// listener, so all wanted events must be in the same mask.
				tm.listen(mPhoneStateMonitor, PhoneStateListener.LISTEN_CELL_LOCATION |
						PhoneStateListener.LISTEN_CALL_STATE |
						PhoneStateListener.LISTEN_SERVICE_STATE |
						signalStrengthFlag |
						dataConnectionFlag);
			} else {
				tm.listen(mPhoneStateMonitor, PhoneStateListener.LISTEN_CALL_STATE |
						PhoneStateListener.LISTEN_SERVICE_STATE |
						signalStrengthFlag |
						dataConnectionFlag);
			}

			// The same receiver is registered under four filters; onReceive tells them apart by
			// the intent action.
			mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
			mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

			LocationManager locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			// The GPS listener is added only with fine location permission; shutdown checks the
			// same permission before removing it.
			if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				locManager.addGpsStatusListener(mGpsStatusListener);
			}
		} catch (Exception e) {
			// Registration steps run in sequence inside one try, so an exception stops the
			// remaining ones: if a receiver registration throws, the GPS listener is never added.
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}

	public void shutdown() {
		try {
			// LISTEN_NONE stops every phone-state callback for this listener.
			BralatroNetworkTools.getTelephonyManager(mContext).listen(mPhoneStateMonitor,
					PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
		// Each teardown step has its own try so one failure does not skip the rest; this one
		// discards its exception without logging.
		try {
			mContext.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}

		try {
			if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				LocationManager locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
				locManager.removeGpsStatusListener(mGpsStatusListener);
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}

	/**
	 * Clears the phone subscription, then re-subscribes without the signal-strength and
	 * data-connection flags, so those events stay unsubscribed until init runs again.
	 */
	public void reinit() {
		try {
			TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);
			tm.listen(mPhoneStateMonitor, PhoneStateListener.LISTEN_NONE);
			if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				tm.listen(mPhoneStateMonitor, PhoneStateListener.LISTEN_CELL_LOCATION
						| PhoneStateListener.LISTEN_CALL_STATE
						| PhoneStateListener.LISTEN_SERVICE_STATE);
			} else {
				tm.listen(mPhoneStateMonitor, PhoneStateListener.LISTEN_CALL_STATE
						| PhoneStateListener.LISTEN_SERVICE_STATE);
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}

	/**
	 * Only service state, cell location and call state are overridden; the other subscribed events
	 * fall through to PhoneStateListener's empty defaults.
	 */
	private class DataMonitorPhoneStateMonitor extends PhoneStateListener {
		@Override
		public void onServiceStateChanged(ServiceState state) {
			try {
				if (MccServiceSettings.DEBUG_MODE_ENABLED) {
					if (MccServiceSettings.OVERRIDE_SERVICE_STATE != null) {
						// Copying the real state keeps its other fields and replaces only the
						// state code; an unrecognised override string forwards the copy unchanged.
						ServiceState override = new ServiceState(state);
						if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("out_of_service")) {
							override.setState(ServiceState.STATE_OUT_OF_SERVICE);
						} else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("emergency_only")) {
							override.setState(ServiceState.STATE_EMERGENCY_ONLY);
						} else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("in_service")) {
							override.setState(ServiceState.STATE_IN_SERVICE);
						} else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("telephony_off")) {
							override.setState(ServiceState.STATE_POWER_OFF);
						}
						if (mDataMonitorManager != null) {
							mDataMonitorManager.callbackServiceStateChanged(override);
						}
					} else {
						if (mDataMonitorManager != null) {
							mDataMonitorManager.callbackServiceStateChanged(state);
						}
					}
				} else {
					if (mDataMonitorManager != null) {
						mDataMonitorManager.callbackServiceStateChanged(state);
					}
				}
			} catch (Exception ex) {
				BralatroTools.logException(this.getClass().getName(), ex);
			}
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			try {
				if (MccServiceSettings.DEBUG_MODE_ENABLED) {
					// Both override values must be positive: with a CID of 0 the real location is
					// forwarded even in debug mode.
					if (MccServiceSettings.OVERRIDE_CID > 0 && MccServiceSettings.OVERRIDE_LAC > 0) {
						GsmCellLocation override = new GsmCellLocation();
						override.setLacAndCid(MccServiceSettings.OVERRIDE_LAC, MccServiceSettings.OVERRIDE_CID);
						if (mDataMonitorManager != null) {
							mDataMonitorManager.callbackCellLocationChanged(override);
						}
					} else {
						if (mDataMonitorManager != null) {
							mDataMonitorManager.callbackCellLocationChanged(location);
						}
					}
				} else {
					if (mDataMonitorManager != null) {
						mDataMonitorManager.callbackCellLocationChanged(location);
					}
				}

			} catch (Exception ex) {
				BralatroTools.logException(this.getClass().getName(), ex);
			}
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			try {
				// The incoming number is passed through as received.
				mDataMonitorManager.callbackCallStateChanged(state, incomingNumber);
			} catch (Exception ex) {
				BralatroTools.logException(this.getClass().getName(), ex);
			}
		}

	}

	private class DataMonitorBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					mDataMonitorManager.callbackDataConnectivityChanged();
				} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
					// Missing "status" or "level" extras arrive as -1, which the manager receives
					// unchanged.
					int status = intent.getIntExtra("status", -1);
					int level = intent.getIntExtra("level", -1);
					mDataMonitorManager.callbackBatteryChanged(status, level);
				} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
					// Screen on and off map to one callback with a true or false flag.
					mDataMonitorManager.callbackScreenOn(true);
				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					mDataMonitorManager.callbackScreenOn(false);
				}
			} catch (Exception e) {
				BralatroTools.logException(this.getClass().getName(), e);
			}
		}
	}

	private class DataMonitorGpsStatusListener implements GpsStatus.Listener {

		@Override
		public void onGpsStatusChanged(int event) {
			// Only the started and stopped events reach the manager; other GPS events such as a
			// first fix or satellite status are ignored.
			switch (event) {
				case GpsStatus.GPS_EVENT_STARTED:
					BralatroTools.log(this.getClass().getName(), "onGpsStatusChanged: GPS_STARTED");
					if (mDataMonitorManager != null) {
						mDataMonitorManager.callbackGpsOn(true);
					}
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					BralatroTools.log(this.getClass().getName(), "onGpsStatusChanged: GPS_STOPPED");
					if (mDataMonitorManager != null) {
						mDataMonitorManager.callbackGpsOn(false);
					}
					break;
				default:
					break;
			}
		}

	}

}
