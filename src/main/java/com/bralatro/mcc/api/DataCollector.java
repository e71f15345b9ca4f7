/*
 * Keeps one mutable DataCollection describing the handset: device and app identity, SIM and
 * network operators, serving and neighbouring cells, signal readings, service state, Wi-Fi and
 * mobile data connectivity, location fixes, battery and screen state. Platform events enter
 * through the synchronized callback methods. These update that shared map, call the private
 * refresh helpers that re-read system services, and then notify the optional listener, alert
 * collector, call collector and MiniTracker. Collectors receive copies of the map, while
 * getCurrentState returns the live object. A few mobile-data override fields are set by the call
 * and cell paths and read back by the connectivity refresh.
 */
package com.bralatro.mcc.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Telephony;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.batterymonitor.BatteryMonitor;
import com.bralatro.mcc.api.batterymonitor.DailyBatteryUsage;
import com.bralatro.mcc.api.minitracker.MiniTracker;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.types.NeighbouringCell;
import com.bralatro.mcc.api.types.NeighbouringCellList;
import com.bralatro.mcc.api.types.WifiScan;
import com.bralatro.mcc.api.types.WifiScanList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All four collaborators (listener, alert collector, call collector, MiniTracker) are optional and
 * every notification checks them for null, so the setters may be called at any time after
 * construction and events before that are simply not forwarded.
 */
public class DataCollector {
	
	/**
	 * Static, so it is shared by every instance. The signal strength callback sets it to true when
	 * the dBm reading is out of range but a bar count above zero can be read by reflection. It
	 * resets it to false whenever a reading falls inside -150..-30 dBm.
	 */
	public static boolean deviceHasSamsungSignalStrengthBug = false;
	
	/**
	 * The single key/value map that every callback and refresh writes into in place. Keys removed
	 * here vanish for every holder of the reference returned by getCurrentState, so consumers that
	 * need a stable view must take getCurrentStateSnapshot or copy it as the callbacks do.
	 */
	private DataCollection mCurrentState = null;
	
	private DataCollectorListener mListener = null;
	
	private AlertCollector mAlertCollector = null;
	private CallCollector mCallCollector = null;
	
	/**
	 * Current state of possible direction of data activity.
	 */	
	@SuppressWarnings("deprecation")
	public int mDataActivityDirection = android.telephony.TelephonyManager.DATA_ACTIVITY_NONE;
	
	/**
	 * Last accepted fix per provider, kept as copies so later changes to the platform's Location
	 * objects do not leak in. A new fix replaces one only when compareLocations returns 1. Both
	 * are cleared by clearLocation and shutdown, which makes the next fix always accepted.
	 */
	private Location mCurrentGpsLocation = null;
	private Location mCurrentNetworkLocation = null;
	
	/**
	 * Starts at -1, which matches none of the TelephonyManager call states, so the first call
	 * callback always counts as a state change but matches none of the transition branches in
	 * callbackCallStateChanged.
	 */
	private int mCurrentCallState = -1;
	/**
	 * A start time of 0 means no answered or placed call is in progress. The end time is written
	 * once, at the OFFHOOK to IDLE transition, and only when a start time exists and no end has
	 * been recorded yet.
	 */
	private long mCurrentCallStartTime = 0;
	private long mCurrentCallEndTime = 0;
	/**
	 * Lower-cased radio log line from which the last disconnect cause was taken.
	 * getLastLoggedCallDisconnectCause stops when it meets this line again, so the same disconnect
	 * is not reported for a later call.
	 */
	private String mLastCallFailureLogString = "";
	private boolean mCurrentCallIsOutgoing = false;
	
	/**
	 * The -1 sentinels guarantee that the first battery broadcast differs from the stored values,
	 * so it is always logged and passed to the listener as a change.
	 */
	private int mCurrentBatteryLevel = -1;
	private int mCurrentBatteryState = -1;
	private int mCurrentBatteryPlugged = -1;
	
	private Context mContext = null;
	
	public final static String UMTS = "umts";
	public final static String GSM = "gsm";
	public final static String LTE = "lte";
	public final static String UNKNOWN = "unknown";
	
	private int mFirstRxQual = Integer.MIN_VALUE;
	private int mFirstEcio = Integer.MIN_VALUE;
	/**
	 * Three-state latch for the Ec/No derived from the bit error rate. MIN_VALUE means nothing
	 * seen yet. Any other value is the first reading, which is held back. MAX_VALUE means a
	 * different reading has since been seen, after which every reading is published.
	 */
	private int mFirstEcno = Integer.MIN_VALUE;
	
	/**
	 * Stays null when battery monitoring is disabled at construction. When enabled it is restored
	 * from the private file "battery_data_monitor" and written back to that file after every
	 * battery broadcast.
	 */
	private BatteryMonitor mBatteryMonitor = null;
	
	/**
	 * Created only in the constructor and only when one of the tracking settings was active at
	 * that time, so changing those settings later does not add or remove it from this instance.
	 */
	private MiniTracker mMiniTracker = null;
	
	/**
	 * Order matters here. The MiniTracker and the battery monitor must exist before the first
	 * refreshes and the screen-state seed run, because those steps may forward data to them. The
	 * map is filled with fixed device and app fields first, so later snapshots always carry them.
	 */
	public DataCollector(Context context) {
		mContext = context;
		
		BralatroTools.log(getClass().getName(), "Starting data collector ...");
		
		// check if the minitracker should be enabled
		if (MccServiceSettings.getCallServiceTrackingEnabled(context) || 
			MccServiceSettings.getDroppedCallServiceTrackingEnabled(context) ||
			MccServiceSettings.getDownloadMinimumSampleDuration(context) > 0 ||
			MccServiceSettings.getUploadMinimumSampleDuration(context) > 0) {
			BralatroTools.log(getClass().getName(), "Enabling MiniTracker ...");
			mMiniTracker = new MiniTracker(context, this);
		}
		
		// create new empty data collection for current state
		mCurrentState = new DataCollection();
		
		// set device vars
		mCurrentState.putString("build_manufacturer", android.os.Build.MANUFACTURER);
		mCurrentState.putString("build_model", android.os.Build.MODEL);
		mCurrentState.putString("os_version", android.os.Build.VERSION.RELEASE);
		
        // set app version and platform vars
		mCurrentState.putString("app_version", BralatroTools.getBaseAppVersion(mContext) + "-" + MccServiceSettings.getOperatorCode());
		// app_version joins the base app version and the operator code with a hyphen. For example,
		// a base version of 3.2 and an operator code of ab give "3.2-ab". refresh() rewrites it in
		// the same way.
		mCurrentState.putString("app_platform", "android");
		mCurrentState.putInt("app_operator", MccServiceSettings.getAppOperator());
		
		// battery monitoring enabled?
		if (MccServiceSettings.getBatteryMonitorEnabled()) {
			// set battery monitor (persist)
			try {
				// Any failure while checking, measuring, reading or casting the persisted object
				// falls through to the catch, which starts a fresh BatteryMonitor. A corrupt or
				// incompatible file therefore resets the history instead of stopping construction.
				if (FileTools.privateFileExists(mContext, "battery_data_monitor")) {
					BralatroTools.log(getClass().getName(), "Battery Monitor File size: " + FileTools.privateFileSize(mContext, "battery_data_monitor"));
					mBatteryMonitor = (BatteryMonitor)FileTools.loadObjectFromPrivateFile(mContext, "battery_data_monitor");
				} else {
					mBatteryMonitor = new BatteryMonitor();
				}
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
				mBatteryMonitor = new BatteryMonitor();
			}			
		}
		
		// refresh current state info once setup (every refresh runs, in order)
		boolean changeOccurred = refreshLocationProviderState() | refreshNetworkConnectivityState() | refreshTelephonyState();

		// refreshLocationProviderState returns true only when it published a new location. The
		// other two return true whenever they ran without an exception, so changeOccurred is true
		// on almost every construction.
		if (changeOccurred) {
			if (mListener != null) {
				mListener.dataCollectorChanged();
			}
		}
		
		// get power manager to check if screen is on / off and set the bool var
		PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		// Seeds "screen_on" before any screen broadcast arrives. This has to come after
		// mBatteryMonitor is assigned, so that the monitor receives the initial screen state as
		// well.
		if (powerManager.isScreenOn()) {
			callbackScreenStateChanged(true);
		} else {
			callbackScreenStateChanged(false);
		}
		
	}
	
	public void setAlertCollector(AlertCollector alertCollector) {
		mAlertCollector = alertCollector;
	}
	
	public void setCallCollector(CallCollector callCollector) {
		mCallCollector = callCollector;
	}
	
	/**
	 * A listener receives dataCollectorChanged immediately on registration, so it can render the
	 * state collected so far without waiting for the next event. Passing null detaches the current
	 * listener.
	 */
	public void setListener(DataCollectorListener listener) {
		mListener = listener;
		if (mListener != null) {
			mListener.dataCollectorChanged();
		}
	}
	
	/**
	 * Infers call direction from the previous and new TelephonyManager call states. IDLE to
	 * OFFHOOK is an outgoing call, RINGING to OFFHOOK an answered incoming call, OFFHOOK to IDLE
	 * the end of a call, and IDLE to RINGING an incoming call ringing. RINGING to IDLE, an
	 * unanswered call, matches no branch, so no end time is set and the start time stays 0.
	 * Exceptions are logged and swallowed, leaving the collector running.
	 */
	@SuppressWarnings("deprecation")
	public synchronized void callbackCallStateChanged(int newState, String incomingNumber) {
		try {
			long eventTime = BralatroTools.currentTimeMillis();
			String cause = null;
			
			if (newState == TelephonyManager.CALL_STATE_OFFHOOK || newState == TelephonyManager.CALL_STATE_RINGING) {
				String serviceState = mCurrentState.getString("service_state");
				// Returning here also skips updating mCurrentCallState. A phantom OFFHOOK seen
				// while out of service is never recorded, and the next real transition is judged
				// against the previous state.
				if (serviceState != null && (serviceState.equalsIgnoreCase("out_of_service") || serviceState.equalsIgnoreCase("telephony_off"))) {
					// handset is out of service, so an off-hook/ringing state here does not
					// mean that there is a real call
					BralatroTools.log(getClass().getName(), "onCallStateChanged: Handset out of service, ignoring call state change");
					return;
				}
			}
			
			if (newState == TelephonyManager.CALL_STATE_OFFHOOK && mCurrentCallState == TelephonyManager.CALL_STATE_IDLE) {
				// Outgoing call ...
				mCurrentCallStartTime = eventTime;
				mCurrentCallEndTime = 0;
				mCurrentCallIsOutgoing = true;
				
				// callbackOutgoingNumberChanged may already have stored the dialled number before
				// OFFHOOK arrives. The "-1" placeholder is written only when no number is present,
				// so a real number is never overwritten.
				if (mCurrentState.get("outgoing_number") == null) {
					
					if (mCallCollector != null) {
						mCallCollector.setInternalOutgoingNumber("-1");
					}
					
					mCurrentState.putString("outgoing_number", "-1");
					mCurrentState.remove("incoming_number");
				}
				
			} else if (newState == TelephonyManager.CALL_STATE_OFFHOOK && mCurrentCallState == TelephonyManager.CALL_STATE_RINGING) {
				// Incoming call ...
				mCurrentCallStartTime = eventTime;
				mCurrentCallEndTime = 0;
				mCurrentCallIsOutgoing = false;
				
			} else if (newState == TelephonyManager.CALL_STATE_IDLE && mCurrentCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
				// Any call finished ...
				if (mCurrentCallEndTime == 0 && mCurrentCallStartTime > 0) {
					mCurrentCallEndTime = eventTime;
					
					// try to get the cause of failure using the last logged call disconnect event
					if (Build.VERSION.SDK_INT < 11) {
						// this permission is only available on pre-HC devices
						if (mContext.getPackageManager().checkPermission("android.permission.READ_LOGS", mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
							// On newer devices, or without READ_LOGS, cause stays null and the
							// call collector receives null as the failure cause.
							cause = getLastLoggedCallDisconnectCause();
						}
					}
				}
				
			} else if (newState == TelephonyManager.CALL_STATE_RINGING && mCurrentCallState == TelephonyManager.CALL_STATE_IDLE) {
				// Incoming call ringing ...
				
				mCurrentCallIsOutgoing = false;
				mCurrentCallEndTime = 0;
				mCurrentCallStartTime = 0;
				
				// A null number is normalised to "-1" before anything else. The call collector's
				// internal number receives it whatever the privacy setting, while the stored state
				// and the log line receive "-1" unless dialled-number collection is enabled.
				if (incomingNumber == null) {
					incomingNumber = "-1";
				}
				
				if (mCallCollector != null) {
					mCallCollector.setInternalIncomingNumber(incomingNumber);
				}
				
				// check privacy mode
				if (MccServiceSettings.getCollectDialledNumbers(mContext)) {
					mCurrentState.putString("incoming_number", incomingNumber);
					mCurrentState.remove("outgoing_number");
				} else {
					// dialled numbers are not collected, so use the
					// standard invalid '-1' number instead
					mCurrentState.putString("incoming_number", "-1");
					mCurrentState.remove("outgoing_number");
					incomingNumber = "-1";
				}
			}
		
			// Will be true if the state has changed
			boolean updatedState = false;
				
			// updatedState limits dataCollectorCallStateChanged to real transitions, while
			// dataCollectorChanged below is fired on every callback that gets past the
			// out-of-service check.
			if (mCurrentCallState != newState) {
				
				// Set the state
				mCurrentCallState = newState;
				
				// Call the listener
				updatedState = true;

				mCurrentState.putString("call_state", DataCollectorStrings.getCallStateString(newState));
				
				
			}
		
			BralatroTools.log(getClass().getName(), "onCallStateChanged: " + DataCollectorStrings.getCallStateString(newState) + " incomingNumber=" + incomingNumber);
			
			// If the cell location type is GSM, mobile data is reported as unavailable
			// while the call state is not IDLE, keeping the previous data availability
			
			String networkType = mCurrentState.getString("cell_location_type");
			// On GSM cells, while a call is ringing or active, the override captures the current
			// mobile_data_available value and forces the reported state to "disconnected" with
			// subtype "Unknown". The override is read by refreshNetworkConnectivityState, so it
			// shows up on the next connectivity refresh, not here.
			if (networkType != null && networkType.equalsIgnoreCase("gsm")) {
				if (newState == TelephonyManager.CALL_STATE_IDLE) {
					mMobileDataStateOverride = false;
				} else {
					mMobileDataStateOverride = true;
					mMobileDataOverrideAvailability = mCurrentState.getBoolean("mobile_data_available");
					mMobileDataOverrideState = "disconnected";
					mMobileDataOverrideSubtype = "Unknown";
				}
			} else {
				mMobileDataStateOverride = false;
			}
			
			// The telephony fields are refreshed before the MiniTracker point and the call
			// collector copy, so both see current operator, SIM and roaming values.
			refreshTelephonyState();
			
			// The point is taken before start or stop, so the transition itself is sampled. During
			// OFFHOOK or RINGING, start(5000) asks the tracker for a sample every 5000 ms until
			// IDLE stops it.
			if (mMiniTracker != null) {
				mMiniTracker.takePoint(false);
				if (newState == TelephonyManager.CALL_STATE_OFFHOOK || newState == TelephonyManager.CALL_STATE_RINGING) {
					// start the minitracker to take a sample every 5 seconds during the call
					mMiniTracker.start(5000);
				} else if (newState == TelephonyManager.CALL_STATE_IDLE) {
					// stop the minitracker as the call is complete
					mMiniTracker.stop();
				}
			}
			
			// refreshLocation runs first so the copy carries the newest fix. Passing a copy means
			// later changes to mCurrentState cannot alter what the call collector has stored.
			if (mCallCollector != null) {
				refreshLocation();
				DataCollection state = new DataCollection(mCurrentState);
				mCallCollector.callStateChanged(newState, state, cause);
			}

			if (mListener != null) {
				mListener.dataCollectorChanged();
				
				if (updatedState) {				
					mListener.dataCollectorCallStateChanged(newState);
				}
				
			}
			
			// The numbers are removed only after the collectors and the listener have handled the
			// IDLE state, so the call-ended event still carries the call's number.
			if (newState == TelephonyManager.CALL_STATE_IDLE) {
				mCurrentState.remove("incoming_number");
				mCurrentState.remove("outgoing_number");
			}
			
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	/**
	 * Stores the dialled number reported for an outgoing call. The call collector's internal
	 * number receives the raw value, or "-1" for null, while the map and outgoingNumberChanged
	 * receive "-1" unless dialled-number collection is enabled. Storing the number here before
	 * OFFHOOK stops callbackCallStateChanged from replacing it with its placeholder.
	 */
	public synchronized void callbackOutgoingNumberChanged(String outgoingNumber) {
		try {
			
			BralatroTools.log(getClass().getName(), "callbackOutgoingNumberChanged: outgoingNumber=" + outgoingNumber);
			if (outgoingNumber == null) {
				outgoingNumber = "-1";
			}
			
			if (mCallCollector != null) {
				mCallCollector.setInternalOutgoingNumber(outgoingNumber);
			}
			
			// check privacy mode
			if (MccServiceSettings.getCollectDialledNumbers(mContext)) {
				mCurrentState.putString("outgoing_number", outgoingNumber);
				mCurrentState.remove("incoming_number");
			} else {
				// dialled numbers are not collected, so use the
				// standard invalid '-1' number instead
				mCurrentState.putString("outgoing_number", "-1");
				mCurrentState.remove("incoming_number");
				outgoingNumber = "-1";
			}
			
			if (mCallCollector != null) {
				mCallCollector.outgoingNumberChanged(outgoingNumber);
			}
			
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		
	}
	/**
	 * Builds the new serving cell from a GsmCellLocation and compares CID, LAC, MCC, MNC and
	 * technology with the values stored before the update. Any difference marks a cell change,
	 * which stamps cell_location_time, may queue a cell-change event and notifies the collectors.
	 * Other location classes, or null, leave the map untouched but still reach the comparison with
	 * a technology of "unknown".
	 */
	public synchronized void callbackCellLocationChanged(CellLocation cellLocation) {
		
		try {
		
			long currentTime = BralatroTools.currentTimeMillis();
			
			TelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
			int networkType = BralatroNetworkTools.getNetworkType(mContext, telephonyManager);
			
			// store the log output in an ArrayList
			ArrayList<String> log = new ArrayList<String>();
			
			// store the last known cell and LAC locations for comparison,
			// so they can be compared between clearing the current
			// location set and the new location being added. this will
			// then check properly if they have changed or not ...
			int lastCid = mCurrentState.getCid();
			int lastLac = mCurrentState.getLac();
            
            int networkMcc = mCurrentState.getNetworkMcc();
            int networkMnc = mCurrentState.getNetworkMnc();
			
			// store the last cell location type
			String lastLocationType = mCurrentState.getString("cell_location_type", "unknown");
			
			// handle devices that report LTE and GSM broadcasts as the same, but should be treated differently
			if (lastLocationType.equals("lte")) {
				// LTE entries are stored with no LAC (newLac is set to 0 in the LTE branch), so
				// the previous LAC is zeroed too. Two LTE readings with the same CID therefore do
				// not count as a change just because the reported LAC differs.
				lastLac = 0;
			}
			
			// create some vars to contain the possible new values
			int newCid = lastCid;
			int newLac = lastLac;
			int newMcc = networkMcc;
			int newMnc = networkMnc;
			// Stays "unknown" unless a valid GSM location is accepted, so an invalid or non-GSM
			// update following a known cell type is detected as a change of technology.
			String newNetworkType = "unknown";
		
			// only accept GSM locations
			if (cellLocation instanceof GsmCellLocation) {
			
				// Get the cell and location codes
				GsmCellLocation location = (GsmCellLocation)cellLocation;
				int cid = location.getCid();
                
                // get the MCC and MNC
                String simOperatorId = mCurrentState.getString("sim_operator_id");
                // The operator ids are split into a 3-digit MCC and the rest as MNC. For example,
                // "310260" gives 310 and 260. A null id or one shorter than three characters
                // throws, and the value stays 0.
                int simMcc = 0;
                int simMnc = 0;
                try {
                	simMcc = Integer.parseInt(simOperatorId.substring(0,3));
                	simMnc = Integer.parseInt(simOperatorId.substring(3));	
                } catch (Exception e) { /* ignore this */ }
                
                int mcc = 0;
                int mnc = 0;
                String networkOperatorId = mCurrentState.getString("network_operator_id");
                try {
                	mcc = Integer.parseInt(networkOperatorId.substring(0,3));
                	mnc = Integer.parseInt(networkOperatorId.substring(3));
                } catch (Exception e) { /* ignore this */ }
                
				// is this a valid cell?
				boolean validCell = (cid > 0 && cid != 65535 && cid != Integer.MAX_VALUE);
				
				if (validCell) {
					// Check to see if
					// * This has been selected to only provide operator cells and it is an operator
                    //   cell OR
                    // * This is roaming internationally
					if (MccServiceSettings.getCollectOnlyOperatorCellsEnabled()) {
						
						if (!MccMncLookupTable.isOperatorCell(simMcc, simMnc, mcc, mnc) &&
                        		!MccMncLookupTable.isInternationallyRoaming(simMcc, simMnc, mcc, mnc)) {
							validCell = false;
						}
					}
				}
				
				// For rejected cells the new values stay equal to the previous ones, so only the
				// technology falling back to "unknown" can make this update count as a change.
				if (!validCell) {
					
					log.add("onCellLocationChanged: invalid cell (CID=" + location.getCid() + " LAC=" + location.getLac() + "), ignoring");
					
				} else {
					
					// Set the new network operator values
					newMcc = mcc;
					newMnc = mnc;
					
					// Now, remove all of the other parameters, as they are now invalid
					// and then set the cell location type to "unknown" to throw
					// away any current value that was there, if any
					mCurrentState.remove("cell_location_type");
					mCurrentState.remove("cell_location_gsm_cid");
					mCurrentState.remove("cell_location_gsm_lac");
					mCurrentState.remove("cell_location_gsm_rnc");
					mCurrentState.remove("cell_location_gsm_psc");
                    mCurrentState.remove("cell_location_gsm_mcc");
                    mCurrentState.remove("cell_location_gsm_mnc");
                    mCurrentState.remove("cell_location_gsm_tac");
                    mCurrentState.remove("cell_location_gsm_pci");
					mCurrentState.putString("cell_location_type", "unknown");
                    
                    // Set the MCC and MNC to the current network value
                    mCurrentState.putInt("cell_location_gsm_mcc", mcc);
                    mCurrentState.putInt("cell_location_gsm_mnc", mnc);
					
					// set the new network tech (the current data connection type)
					// if this is showing the location for LTE then we need to change
					// the cell_location_type to LTE to prevent confusion around 
					// network technologies
					if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
						
						// set the LTE TAC and CID
						mCurrentState.putInt("cell_location_gsm_cid", cid);	
						// On LTE the full, unmasked CID is stored, and the value GsmCellLocation
						// reports as LAC is stored as the TAC key rather than the LAC key.
						mCurrentState.putInt("cell_location_gsm_tac", location.getLac());
						
						// set the location type to LTE
						mCurrentState.putString("cell_location_type", LTE);
						
						// set the network type
						newNetworkType = LTE;
						
						// LTE cells are compared by CID only
						newCid = cid;
						// Keeping newLac at 0 matches the zeroed lastLac above, so LTE-to-LTE
						// comparisons depend on the CID alone.
						newLac = 0;
						
						// Set the Physical Cell ID - API Level 18 and above
						if (Build.VERSION.SDK_INT >= 18 &&
							BralatroTools.checkSelfPermission(mContext, "android.permission.ACCESS_COARSE_LOCATION") 
	                            == PackageManager.PERMISSION_GRANTED) {
							
							// get the cell info from the telephony manager
							List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
							if (cellInfoList != null) {
								// find the first registered cell and add its physical CID if it is an LTE cell
								for (CellInfo cellInfo : cellInfoList) {
									// Only the first registered entry is examined. The loop breaks
									// there even when that cell is not LTE, in which case no PCI
									// is written.
									if (cellInfo.isRegistered()) {
										if (cellInfo instanceof CellInfoLte) {
											CellIdentityLte identity = ((CellInfoLte) cellInfo).getCellIdentity();
											if (identity != null) {
												int rawPhysicalCellId = identity.getPci();
												// A PCI is stored only when it is at least 0 and not
												// Integer.MAX_VALUE. Otherwise the key stays removed
												// from the clearing step above.
												if (rawPhysicalCellId >= 0 && rawPhysicalCellId != Integer.MAX_VALUE) {
													mCurrentState.putInt("cell_location_gsm_pci",rawPhysicalCellId);
												}
											}
										}
										break;
									}
								}
							}
							
						}
					} else {
						
						// set the RNC and CID
						mCurrentState.putInt("cell_location_gsm_cid", cid & 0xffff);
						// The 32-bit CID is split into its low 16 bits as the CID and its high 16
						// bits as the RNC. For example, 0x0012ABCD is stored as CID 43981 (0xABCD)
						// and RNC 18 (0x12).
						mCurrentState.putInt("cell_location_gsm_rnc", (cid & 0xffff0000) >> 16);
						
						// set the LAC
						mCurrentState.putInt("cell_location_gsm_lac", location.getLac());
						
						// Set the new network type (data connection type)
						switch (networkType) {
						case TelephonyManager.NETWORK_TYPE_UNKNOWN: {
							// With no data network type to go on, a CID above 65535 (some high
							// bits set) is labelled UMTS and anything smaller GSM. For example,
							// 70000 gives UMTS and 30000 gives GSM.
							if (cid > 65535) {
								newNetworkType = UMTS;
							} else {
								newNetworkType = GSM;
							}
							break;
						}
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE: {
							newNetworkType = GSM;
							break;
						}
						case TelephonyManager.NETWORK_TYPE_UMTS: // UMTS
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
						// Only GPRS and EDGE map to GSM. Every other type, including the listed 3G
						// types, falls through to UMTS.
						default: {
							newNetworkType = UMTS;
							break;
						}
						}
						mCurrentState.putString("cell_location_type", newNetworkType);
						
						// Set the cell and location codes (to the new values just retrieved)
						newCid = cid & 0xffff;
						newLac = location.getLac();
						
						// If this is UMTS, get the PSC through reflection as this was introduced
						// in API Level 9 (Gingerbread 2.3). Returns Integer.MAX_VALUE if it fails
						// so just check for this value and react accordingly
						if (newNetworkType == UMTS) {
							int psc = BralatroTools.callMethodThroughReflection(location, "getPsc", 0, 512);
							if (psc != Integer.MAX_VALUE) {
								mCurrentState.putInt("cell_location_gsm_psc", psc);
							}						
						}
					}
					// Log lines are collected in a list and printed only when the cell has
					// changed, so repeated reports of the same cell produce no output.
					log.add("onCellLocationChanged: GSM CID=" + newCid + " (" + cid + ") LAC=" + newLac + " TECH=" + newNetworkType + " MCC=" + mcc + " MNC=" + mnc);
					
					// remove all neighbouring cell info
					mCurrentState.remove("cell_neighbours");
					
					// Fetch neighbouring cell info if provided by the device
					boolean cellInfoLoopHold = false;
					try {
						
						// Set the Neighbouring Cell Information - API Level 18 and above
						if (Build.VERSION.SDK_INT >= 18 &&
							BralatroTools.checkSelfPermission(mContext, "android.permission.ACCESS_COARSE_LOCATION") 
		                        == PackageManager.PERMISSION_GRANTED) {
							
							// get the maximum number of cells to a list
							final int maxNeighbours = 10;
							
							// get the cell info from the telephony manager
							List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();				
							if (cellInfoList != null && !cellInfoList.isEmpty()) {

								NeighbouringCellList neighbouringCells = null;
								
								// loop through each cell info item and add all not registered items to a neighbouring cell list
								int cellInsertionCount = 0;
								
								for (CellInfo cellInfo : cellInfoList) {
									
									// Registered entries, the serving cell, are skipped, so the
									// list holds neighbours only. If every entry is registered the
									// loop still ends with cellInfoLoopHold true but no
									// "cell_neighbours" key.
									if (!cellInfo.isRegistered()) {
										if (neighbouringCells == null) {
											neighbouringCells = new NeighbouringCellList();
										}
										neighbouringCells.add(new NeighbouringCell(cellInfo));
										cellInsertionCount++; // increase the insertion count
									}
									
									// break out of the loop once we have reached the max
									// (done like this so it includes the unregistered cells
									// and not the registered cell inside this count)
									if (cellInsertionCount > maxNeighbours) {
										// The count is checked after each entry and the loop stops
										// once it exceeds maxNeighbours, which keeps long cell
										// lists from enlarging the state.
										break;
									}
								}
								
								// set the neighbouring cell list as the cell_neighbours
								if (neighbouringCells != null) {
									mCurrentState.putObject("cell_neighbours", neighbouringCells);
								}
								cellInfoLoopHold = true;
							}
						}
						
					} catch (Exception e) {
						
						// catch exceptions for handling the retrieval of the cell info and generating 
						// the NeighbouringCellList if found
						BralatroTools.logException(getClass().getName(), e);
						
						// remove any traces of the 'cell_neighbours' key in the current state
						mCurrentState.remove("cell_neighbours");
						
						// set boolean to false if an exception is caught
						cellInfoLoopHold = false;
					}
					
					if (!cellInfoLoopHold) {
						// Perform the old 'getNeighbouringCellInfo' if the new method is not supported
						// or failed
						if (BralatroTools.checkSelfPermission(mContext, "android.permission.ACCESS_COARSE_LOCATION") 
		                        == PackageManager.PERMISSION_GRANTED) {
							
							// Each neighbour is also written to the log list with its index, CID,
							// LAC, type, PSC and RSSI. These lines appear only if the cell
							// changed.
							List<NeighboringCellInfo> neighborCells = telephonyManager.getNeighboringCellInfo();
							
							if (neighborCells != null && !neighborCells.isEmpty()) {
								NeighbouringCellList neighbourList = new NeighbouringCellList();
								int neighbourCount = 0;
								for (NeighboringCellInfo cell : neighborCells) {
									neighbourList.add(new NeighbouringCell(cell));
									String extraLog = "cid=" + cell.getCid() + " lac=" + cell.getLac() + " networkType=" + DataCollectorStrings.getNetworkTypeString(cell.getNetworkType()) + " psc=" + cell.getPsc() + " rssi="+ cell.getRssi();						
									log.add("onCellLocationChanged: neighboringCell #" + neighbourCount + " (" + extraLog + ")");	
									neighbourCount++;
								}
								
								// set the neighbourList as the cell_neighbours in the current state
								mCurrentState.putObject("cell_neighbours", neighbourList);
							} else {
								log.add("onCellLocationChanged: no neighboringCell information available");
							}
						}
					}
				}
			}
			
			// check to see if the CID, LAC or Cell Type has changed
			Boolean cellChanged = false;
			
			// check for changes
			if (	(newCid != lastCid) ||
					(newLac != lastLac) ||
					!newNetworkType.equals(lastLocationType) ||
                    (newMcc != networkMcc) ||
                    (newMnc != networkMnc)) {
				// Any single difference is enough. For example, moving between two UMTS cells that
				// share a LAC but differ in CID, or the same CID reported under a new MCC/MNC,
				// both count as a change.
				cellChanged = true;
			}
			
			if (cellChanged) {
				
				// Written only on change, so it records when the current serving cell was first
				// seen, not when it was last reported.
				mCurrentState.putLong("cell_location_time", currentTime);
				
				// Print the log
				BralatroTools.log(getClass().getName(), log);
				
				// log in the event log if set in the settings
				try {
					
					// check if the user wants to collect cell changes
					if (MccServiceSettings.getCollectCellChanges(mContext)) {
						// The snapshot also picks up the registration id. Queue failures are
						// swallowed, so the override handling and the notifications below still
						// run.
						DataCollection event = getCurrentStateSnapshot();
						event.setEventType(9, 23);
						EventQueue test = EventQueue.getInstance(mContext);
						test.add(mContext, event);
						test.saveQueue(mContext);
					}
					
				} catch (Exception e) {
					// ignore failures when queueing the cell change event
				}
			}
			
			// Refreshing after the cell update keeps network_operator_id and the roaming flags in
			// step with the MCC/MNC just written.
			refreshTelephonyState();
			
			// check states and fix if needs be
			if (mMobileDataStateOverride && !newNetworkType.equals("gsm")) {
				// Three cases for the mobile-data override. It is cleared when the cell is no
				// longer GSM. It is applied when the cell became GSM during an active call, which
				// callbackCallStateChanged may not have seen. It is cleared when the phone is
				// idle. Each case refreshes connectivity at once, so mobile_data_* reflect the new
				// rule immediately.
				mMobileDataStateOverride = false;
				refreshNetworkConnectivityState();
			} else if (!mMobileDataStateOverride && newNetworkType.equals("gsm") && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				mMobileDataStateOverride = true;
				mMobileDataOverrideAvailability = mCurrentState.getBoolean("mobile_data_available");
				mMobileDataOverrideState = "disconnected";
				mMobileDataOverrideSubtype = "Unknown";
				refreshNetworkConnectivityState();
			} else if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE && mMobileDataStateOverride) {
				mMobileDataStateOverride = false;
				refreshNetworkConnectivityState();
			}
			
			// dataCollectorChanged fires for every update, changed or not, while the cell-specific
			// notifications below are limited to real changes.
			if (mListener != null) {
				// update UI for all changes in cell location
				mListener.dataCollectorChanged();
			}
			
			// only update collectors and take events if the cell has changed
			if (cellChanged) {
				
				// update listener for cell change
				if (mListener != null) { mListener.dataCollectorCellChanged(); }
				
				// update call collector for cell change
				if (mCallCollector != null) { mCallCollector.cellChanged(mCurrentState); }
				
				// take a MiniTracker point if enabled
				if (mMiniTracker != null) { mMiniTracker.takePoint(false); }
			}
			
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	/**
	 * Order matters. Re-reading the cell location first runs the full cell-change logic and may
	 * set or clear the mobile-data override before connectivity is read. Java monitors are
	 * reentrant, so calling the synchronized cell callback from here does not block.
	 * connectionStateChanged only shows that the refresh ran with ACCESS_NETWORK_STATE granted; it
	 * is not a comparison with earlier values.
	 */
	public synchronized void callbackDataConnectionStateChanged(int state, int networkType) {
		try {
			// update the cell location, and make sure that the cell location type
			// is the same as the current data connection network type
			refreshCellLocation();
			
			refreshTelephonyState();
			
			boolean connectionStateChanged = refreshNetworkConnectivityState();
			
			if (connectionStateChanged) {
				
				// get latest point on MiniTracker
				if (mMiniTracker != null) {
					mMiniTracker.takePoint(false);
				}
				
				// if alert collector is enabled
				if (mAlertCollector != null) {	
					// refresh location to ensure that we have the latest location in the event
					refreshLocation();
					
					// fire the network connection state changed event
					DataCollection state1 = new DataCollection(mCurrentState);
					mAlertCollector.networkConnectionStateChanged(state1);
				}
			}

			BralatroTools.log(getClass().getName(), "onDataConnectionStateChanged: " + DataCollectorStrings.getDataConnectionStateString(state) + " networkType:" + DataCollectorStrings.getNetworkTypeString(networkType));
			
			// fire listener event
			if (mListener != null) {
				mListener.dataCollectorChanged();
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	/**
	 * The previous service state is read before it is overwritten, so stateChanged compares
	 * against the final value chosen here. That value may be an emergency-only state inferred by
	 * reflection, or a debug override. Collectors and the listener are notified only when that
	 * value differs, while the operator name and id are refreshed every time.
	 */
	public synchronized void callbackServiceStateChanged(ServiceState serviceState) {
		try {

			// Get the existing service state
			String existingState = mCurrentState.getString("service_state");
		
			// Get the new service state
			String newState = DataCollectorStrings.getServiceStateString(serviceState.getState());
			
			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				if (MccServiceSettings.OVERRIDE_SERVICE_STATE != null) {
					newState = MccServiceSettings.OVERRIDE_SERVICE_STATE;
				}
			}
			
			mCurrentState.putString("service_state", newState);
			
			// Output log string
            String logString = "onServiceStateChanged: " + newState + " operator=" + serviceState.getOperatorAlphaLong() + " operatorId=" + serviceState.getOperatorNumeric() + " isRoaming=" + serviceState.getRoaming();
			
			// an out of service state may still allow emergency calls only
			try
			{
				if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE)
				{
					// The reflected call is wrapped separately, so a missing method only logs an
					// error and leaves the plain out-of-service value in place.
					boolean emergency = BralatroTools.callBooleanMethodThroughReflection(serviceState, "isEmergencyOnly");
					logString += " emergOnly=" + emergency;
					
					if (emergency)
					{
						newState = DataCollectorStrings.getServiceStateString(ServiceState.STATE_EMERGENCY_ONLY);
						if (MccServiceSettings.DEBUG_MODE_ENABLED) {
							if (MccServiceSettings.OVERRIDE_SERVICE_STATE != null) {
								newState = MccServiceSettings.OVERRIDE_SERVICE_STATE;
							}
						}
						mCurrentState.putString("service_state", newState);
					}	
				}
			}
			catch (Exception e)
			{
				BralatroTools.logError(getClass().getName(), "Unable to call: ServiceState.isEmergencyOnly()");
			}
			
			boolean stateChanged = false;
			if (existingState == null || !existingState.equals(newState)) {
				stateChanged = true;
				BralatroTools.log(getClass().getName(), logString);
			}

			// Set the operator name
			String operatorName = serviceState.getOperatorAlphaLong();
			// A null or blank long operator name falls back to the short name. The key is removed
			// only when the short name is null as well.
			if (operatorName == null || operatorName.trim().length() == 0) {
				operatorName = serviceState.getOperatorAlphaShort();
			}
			if (operatorName == null) {
				mCurrentState.remove("service_operator_name");
			} else {
				mCurrentState.putString("service_operator_name", operatorName);
			}
            
            // set the service operator id (mcc and mnc)
			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				if (MccServiceSettings.OVERRIDE_MCC > 0 && MccServiceSettings.OVERRIDE_MNC > 0) {
					// In debug mode the id is built by joining the decimal MCC and MNC. For
					// example, 310 and 260 give "310260".
					mCurrentState.putString("service_operator_id", "" + MccServiceSettings.OVERRIDE_MCC + MccServiceSettings.OVERRIDE_MNC);
				} else {
					mCurrentState.putString("service_operator_id", serviceState.getOperatorNumeric());
				}
			} else {
				mCurrentState.putString("service_operator_id", serviceState.getOperatorNumeric());
			}
			
			refreshTelephonyState();
			
			// Both collectors get their own copy after refreshLocation, so each event carries the
			// newest fix, and neither can alter the other's data.
			if (stateChanged) {
				// Changed ...
				
				if (mMiniTracker != null) {
					// get latest point on MiniTracker
					mMiniTracker.takePoint(false);
				}
				
				if (mAlertCollector != null) {
					// refresh the location to ensure that we have the most up-to-date location in the event
					refreshLocation();
					
					// send an event to the alert collector that the service state has changed
					
					mAlertCollector.serviceStateChanged(new DataCollection(mCurrentState));
				}
				
				if (mCallCollector != null) {
					// refresh the location to ensure that we have the most up-to-date location in the event
					refreshLocation();
					
					// send an event to the call collector that the service state has changed
					mCallCollector.serviceStateChanged(new DataCollection(mCurrentState));
				}

				if (mListener != null) {
					mListener.dataCollectorChanged();
					
					if (existingState == null || !existingState.equals(newState)) {
						mListener.dataCollectorServiceStateChanged();
					}
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	/**
	 * Only GSM-family readings update the map. Per-technology keys are removed first, so values
	 * from an earlier network type never survive. The dBm candidate starts from the converted GSM
	 * level. A reflected getDbm replaces it when the conversion gives -1 or -113, and on LTE a
	 * reflected RSRP replaces it. A debug override may apply, and an out-of-range value falls back
	 * to bars. Only a final value within -150..-30 dBm is stored.
	 */
	public synchronized void callbackSignalStrengthsChanged(SignalStrength signalStrength) {
		
		try {
			
			mCurrentState.remove("signal_gsm_bit_error_rate");
			mCurrentState.remove("signal_lte_cqi");
			mCurrentState.remove("signal_lte_rsrp");
			mCurrentState.remove("signal_lte_rsrq");
			mCurrentState.remove("signal_lte_rssnr");
			mCurrentState.remove("signal_gsm_ecno");
			boolean changeFired = false;
			if (signalStrength.isGsm()) {
				
				int gsmSignalStrength = signalStrength.getGsmSignalStrength();
				mCurrentState.putInt("signal_strength_level", gsmSignalStrength);
				
				// get the current signal strength from current state
				// so that onSignalStrengthChanged is only fired
				// if it actually changes
				int existingSignalStrength = mCurrentState.getInt("signal_strength");
				
				// set the new calculated signal strength
				int newSignalStrength = BralatroTools.gsmSignalStrengthToDbm(gsmSignalStrength);

				// the converted value is not a real reading, so try to fetch
				// the dBm value through reflection instead
                if (newSignalStrength == -1 || newSignalStrength == -113) {
                	int value = BralatroTools.callMethodThroughReflection(signalStrength, "getDbm", -200, -30);
                	if (value != Integer.MAX_VALUE) {
                		newSignalStrength = value;
                		
                	}	
                }
            	
            	// get gsm Ec/No
            	int gsmEcio = BralatroTools.callMethodsThroughReflection(signalStrength, new String[] {"getGsmEcno"}, -1000, 1000);
            	
            	// get lte info
        		int lteRsrp = BralatroTools.callMethodsThroughReflection(signalStrength, new String[] {"getLteRsrp", "getLteDbm", "getHtcLteRsrp", "getDbm"}, -150, -30);
        		int lteRssnr = BralatroTools.callMethodsThroughReflection(signalStrength, new String[] {"getLteRssnr", "getLteSnr"}, -1000, 1000);
        		int lteRsrq = BralatroTools.callMethodsThroughReflection(signalStrength, new String[] {"getLteRsrq"}, -1000, 1000);
        		int lteCqi = BralatroTools.callMethodsThroughReflection(signalStrength, new String[] {"getLteCqi"}, -1000, 1000);
        		
        		// get the data network type
				TelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
				int networkType = BralatroNetworkTools.getNetworkType(mContext, telephonyManager);
				
				if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
					// LTE info
					if (lteRsrp != Integer.MAX_VALUE) {
						newSignalStrength = lteRsrp;
					}
					if (lteRssnr != Integer.MAX_VALUE) {
						mCurrentState.putInt("signal_lte_rssnr", lteRssnr);
					}
					if (lteRsrq != Integer.MAX_VALUE) {
						mCurrentState.putInt("signal_lte_rsrq", lteRsrq);
					}
					if (lteCqi != Integer.MAX_VALUE) {
						mCurrentState.putInt("signal_lte_cqi", lteCqi);
					}
				} else {
					// set the gsmEcno
					if (gsmEcio != Integer.MAX_VALUE) {
						mCurrentState.putInt("signal_gsm_ecno", gsmEcio);
					}
				}
				
				// debug override of the signal strength
				if (MccServiceSettings.DEBUG_MODE_ENABLED) {
					if (MccServiceSettings.OVERRIDE_SIGNAL_STRENGTH < 0) {
						newSignalStrength = MccServiceSettings.OVERRIDE_SIGNAL_STRENGTH;
					}
				}
				
				// Readings outside -150..-30 are taken to be a bar count rather than dBm. The
				// reflected bar count, bounded to 0..4, is then converted to dBm.
				if (newSignalStrength >= -150 &&
						newSignalStrength <= -30) {
					// assume this is correct and generated
					deviceHasSamsungSignalStrengthBug = false;
				} else {
					// This is a Samsung bug, where some devices return the bars instead of
					// dbm for the signal strength - we should convert the bars into a calculated
					// signal strength and reset the signal_strength_bars variable to the correct
					// ranged bars value
					int signalStrengthBars = BralatroTools.callMethodThroughReflection(signalStrength, "getGsmSignalBar", 0, 4);
					if (signalStrengthBars != Integer.MAX_VALUE) {
						// A zero bar count is stored and converted but does not set the bug flag,
						// because zero bars cannot be told apart from a real lack of signal.
						if (signalStrengthBars > 0) {
							// only set the device to having Samsung bugs if 
							// we are some bars with no dbm
							deviceHasSamsungSignalStrengthBug = true;
						}
						
						mCurrentState.putInt("signal_strength_bars", signalStrengthBars);				
						newSignalStrength = BralatroTools.gsmSignalBarsToDbm(signalStrengthBars, 4);
					}
				}
				
				// After all fallbacks an out-of-range value clears the strength and its derived
				// keys. It counts as a change only if a non-zero strength was stored before.
				if (newSignalStrength > -30 ||
					newSignalStrength < -150) {
					BralatroTools.log(getClass().getName(), "onSignalStrengthsChanged: invalid (" + signalStrength.toString() + ")");
					if (existingSignalStrength != 0) {
						changeFired = true;
					}
					mCurrentState.remove("signal_strength");
					mCurrentState.remove("signal_gsm_bit_error_rate");
					mCurrentState.remove("signal_gsm_ecno");
				} else {
					// set signal strength
					mCurrentState.putInt("signal_strength", newSignalStrength);

					
					// the bit error rate is only stored for 2G networks, otherwise it is used as the Ec/No when not already set
					int gsmBitErrorRate = signalStrength.getGsmBitErrorRate();
					// 99 and negative values are skipped as unknown. On 2G types the value is
					// stored as a bit error rate, and on other non-LTE types it is used as an
					// Ec/No only when reflection supplied none.
					if (gsmBitErrorRate >= 0 && gsmBitErrorRate != 99) {
						switch (networkType) {
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_GSM: {
							// 2G network - store the gsm BER
							mCurrentState.putInt("signal_gsm_bit_error_rate", gsmBitErrorRate);
							break;
						}
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
						default: {
							// other networks - the BER here is the Ec/No so convert it
							if (networkType != TelephonyManager.NETWORK_TYPE_LTE && !mCurrentState.containsKey("signal_gsm_ecno")) {
								
								// Values 8..48 are mapped to dB with ceil(ber * 0.5 - 24). For
								// example, 20 gives -14, 8 gives -20 and 48 gives 0. Values
								// outside that range pass through unchanged.
								if (gsmBitErrorRate >= 8 && gsmBitErrorRate <= 48) {
									gsmBitErrorRate = (int)Math.ceil((gsmBitErrorRate * 0.5F) - 24);
								}
								// A constant first reading is never published. For example, the
								// readings -14, -14, -12 hold back -14, publish nothing for the
								// repeat, then publish -12 and switch the latch to MAX_VALUE, so
								// every later reading is stored.
								if (mFirstEcno == Integer.MAX_VALUE) {
									// the value has been seen to change before, so record it
									mCurrentState.putInt("signal_gsm_ecno", gsmBitErrorRate);
									
								} else if (mFirstEcno == Integer.MIN_VALUE) {
									mFirstEcno = gsmBitErrorRate;
								} else if (gsmBitErrorRate != mFirstEcno) {
									// the value has changed, so from now on it is used
									mFirstEcno = Integer.MAX_VALUE;
									mCurrentState.putInt("signal_gsm_ecno", gsmBitErrorRate);
								}
								
							}
							break;
						}
						}
					}
					
					// Change detection uses the final stored dBm, so a new raw level that converts
					// to the same dBm fires only the general dataCollectorChanged.
					if (existingSignalStrength != newSignalStrength) {
						changeFired = true;
						BralatroTools.log(getClass().getName(), "onSignalStrengthsChanged: " + mCurrentState.getInt("signal_strength") + " dBm (" + signalStrength.toString() + ")");
					}				 
					
				}
			}
			
			if (mListener != null) {
				mListener.dataCollectorChanged();
			}
			
			if (changeFired) {
				if (mListener != null) {
					mListener.dataCollectorSignalStrengthChanged();
				}
				
				if (mMiniTracker != null) {
					// get latest point on MiniTracker
					mMiniTracker.takePoint(false);
				}
			}

		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	/**
	 * A fix from the "network" provider is judged against the stored network fix, and any other
	 * provider's fix against the stored GPS fix. Only an accepted fix rewrites the map and
	 * notifies. In debug mode the incoming Location object is changed in place before the
	 * comparison.
	 */
	public synchronized void callbackLocationChanged(Location location) {
		
		try {
			boolean locationSet = false;
			boolean accept = false;
			
			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				if (MccServiceSettings.OVERRIDE_INVALIDATE_LOCATIONS) {
					mCurrentState.clearLocation();
					// Invalidation returns before any comparison, so no collector or listener is
					// told about the fix, and the cached per-provider fixes are kept.
					return;
				}
				if ((MccServiceSettings.OVERRIDE_LAT != 0 && MccServiceSettings.OVERRIDE_LON != 0)) {
					location.setLatitude(MccServiceSettings.OVERRIDE_LAT);
					location.setLongitude(MccServiceSettings.OVERRIDE_LON);
				}
				if (MccServiceSettings.OVERRIDE_ACCURACY != 0) {
					location.setAccuracy((float)MccServiceSettings.OVERRIDE_ACCURACY);
				}
				if (MccServiceSettings.OVERRIDE_AGE != 0) {
					location.setTime(BralatroTools.currentTimeMillis() - MccServiceSettings.OVERRIDE_AGE);
				}
			}
			
			if (location.getProvider().equalsIgnoreCase("network")) {
				
				accept = compareLocations(mCurrentNetworkLocation, location) == 1;
				if (accept) {
					mCurrentNetworkLocation = new Location(location);
				}
				
			} else {
				accept = compareLocations(mCurrentGpsLocation, location) == 1;
				if (accept) {
					mCurrentGpsLocation = new Location(location);
				}
			}
			
			if (accept) {
				// Both cached fixes are written back on every accepted update, the network one
				// last. locationUpdated receives only the incoming fix.
				if (mCurrentGpsLocation != null) {
					mCurrentState.setLocation(mCurrentGpsLocation, true);
					locationSet = true;
				}
				
				if (mCurrentNetworkLocation != null) {
					mCurrentState.setLocation(mCurrentNetworkLocation, true);
					locationSet = true;
				}

				if (locationSet) {
					locationUpdated(location);
				}
				
			}

		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	public synchronized void callbackLocationProviderStateChanged(String provider, boolean enabled) {
		
		try {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
			
				// Only the GPS and network providers are tracked. Changes to other providers are
				// ignored and do not notify the listener.
				mCurrentState.putBoolean("gps_hardware_enabled", enabled);
				if (mListener != null) { 
					mListener.dataCollectorChanged();
				}
				
			} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
				mCurrentState.putBoolean("network_location_enabled", enabled);
				if (mListener != null) { 
					mListener.dataCollectorChanged();
				}
			}

		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	/**
	 * Maps the broadcast to display strings plus a combined json_battery_status value. Charging or
	 * full is split by power source, with wireless grouped under the usb label, and any other
	 * status becomes "discharging". The battery monitor is updated and persisted on every
	 * broadcast. The listener hears only about real changes in status, level or plug type.
	 */
	public synchronized void callbackBatteryStateChanged(int batteryStatus, int batteryLevel, int batteryPlugged) {
		try {
			// store battery info in current state object, ready for updating if changed
			mCurrentState.putInt("battery_level", batteryLevel);
			mCurrentState.putString("battery_status",(DataCollectorStrings.getBatteryStateString(batteryStatus)));
			mCurrentState.putString("battery_plugged", DataCollectorStrings.getBatteryACStatusString(batteryPlugged));
	 		
			// Set the JSON battery status field
			if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
				// ok - so we are charging, lets work out 
				// if it is onto AC, USB or other
				if (batteryPlugged == BatteryManager.BATTERY_PLUGGED_AC) {
					// AC power
					mCurrentState.putString("json_battery_status", "charging_ac");
				} else if (batteryPlugged == BatteryManager.BATTERY_PLUGGED_USB ||
						   batteryPlugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
					mCurrentState.putString("json_battery_status", "charging_usb");
				} else {
					// Charging but from an unknown source (maybe)
					mCurrentState.putString("json_battery_status", "charging");
				}
			} else if (batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
				// ok - we have reported a full charge lets work out 
				// if it is onto AC, USB or other
				if (batteryPlugged == BatteryManager.BATTERY_PLUGGED_AC) {
					// AC power
					mCurrentState.putString("json_battery_status", "full_ac");
				} else if (batteryPlugged == BatteryManager.BATTERY_PLUGGED_USB ||
						   batteryPlugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
					mCurrentState.putString("json_battery_status", "full_usb");
				} else {
					// It is full but it could have come from an unknown source
					mCurrentState.putString("json_battery_status", "full");
				}
			} else {
				// any other info becomes discharging
				mCurrentState.putString("json_battery_status", "discharging");
			}
			
			if (MccServiceSettings.getBatteryMonitorEnabled()) {		
				// pass current broadcast info into the battery monitor
				mBatteryMonitor.updateBatteryInfo(batteryStatus, batteryLevel, batteryPlugged, 1000, "something");
				
				// store the BatteryMonitor object in a file on the phones internal memory (will replace current if it exists)
				try {
					// The file is rewritten on every broadcast, and write failures are only
					// logged, so the in-memory monitor keeps counting even if persistence fails.
					FileTools.saveObjectToPrivateFile(mContext, "battery_data_monitor", mBatteryMonitor, false);
				} catch (FileNotFoundException e) {
					BralatroTools.logException(getClass().getName(), e);
				} catch (IOException e) {
					BralatroTools.logException(getClass().getName(), e);
				}
			}
			
			boolean stateChanged = false;
			// The three cached values are updated only on a difference. For example, 80% charging
			// followed by another 80% charging broadcast notifies nothing.
			if (batteryStatus != mCurrentBatteryState ||
				batteryLevel != mCurrentBatteryLevel ||
				batteryPlugged != mCurrentBatteryPlugged) {
				
				// Notify changed
				mCurrentBatteryState = batteryStatus;
				mCurrentBatteryLevel = batteryLevel;
				mCurrentBatteryPlugged = batteryPlugged;
				
				// state changed
				stateChanged = true;
				BralatroTools.log(getClass().getName(), "Battery State Changed: " + batteryLevel + "%" + " status=" + batteryStatus + " plugged=" + batteryPlugged);
			
			}
			
			if (mListener != null) {
				if (stateChanged) {
					mListener.dataCollectorBatteryStateChanged();
					mListener.dataCollectorChanged();
				}
			}
			
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	public synchronized void callBackNetworkConnectivityChanged() {
		try {
			
			// call refresh telephony state to ensure we get the most up-to-date mobile data connection state,
			// especially for the one checked in refreshNetworkConnectivityState, just before the data connection has
			// been activated properly and the mobile data connection state set to connected
			refreshTelephonyState();
			
			// Telephony is refreshed first so the connectivity refresh reads the current mobile
			// data state. Because the refresh reports whether it ran rather than whether anything
			// differed, the alert collector receives an event on almost every call.
			boolean changeOccurred = refreshNetworkConnectivityState();
			
			if (changeOccurred) {
				
				if (mListener != null) {
					mListener.dataCollectorChanged();
				}
				
				// if alert collector is enabled
				if (mAlertCollector != null) {	
					// refresh location to ensure that we have the latest location in the event
					refreshLocation();
					
					// fire the network connection state changed event
					DataCollection state = new DataCollection(mCurrentState);
					mAlertCollector.networkConnectionStateChanged(state);
				}

			}

		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	/**
	 * Not synchronized and not forwarded to the listener. It only records the flag and feeds the
	 * battery monitor when one exists.
	 */
	public void callbackScreenStateChanged(boolean screenOn) {
		try {
			mCurrentState.putBoolean("screen_on", screenOn);
			
			// if battery monitoring is enabled and BatteryMonitor object exists
			if (MccServiceSettings.getBatteryMonitorEnabled() && mBatteryMonitor != null) {
				mBatteryMonitor.updateScreenState(screenOn);
			}
			
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	public Location getLocation() {
		return mCurrentState.getBestLocation();
	}
	
	public Location getLocation(String source) {
		// Any source other than "network", in any letter case, returns the GPS fix.
		return source.equalsIgnoreCase("network") ?
				mCurrentState.getNetworkLocation() : mCurrentState.getGpsLocation();
	}
	
	/**
	 * With both caches null, compareLocations(null, fix) returns 1, so the next fix from either
	 * provider is always accepted.
	 */
	public void clearLocation() {

		// Clear the other locations.
		mCurrentGpsLocation = null;
		mCurrentNetworkLocation = null;
		
		// Clear the locations from our CurrentState.
		mCurrentState.clearLocation();
	}
	
	/**
	 * Refresh the wifi, mobile data, APN and wifi calling state of the device.
	 * 
	 * @return True if refresh was executed, False if not.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(19)
	private boolean refreshNetworkConnectivityState() {
		// Returns true whenever ACCESS_NETWORK_STATE is granted and no exception escapes, not only
		// when values differ. Wi-Fi is handled first, then mobile data with the call-time override
		// applied, then the preferred APN, then Wi-Fi calling.
		boolean executed = false;
		try {
			
			WifiScan connectedWifiScan = null;

			// check that we have network access
			if (BralatroTools.checkSelfPermission(mContext, "android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
				
				boolean wifiStatePermission = false;
				if (BralatroTools.checkSelfPermission(mContext, "android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
					wifiStatePermission = true;
				} 
				
				// Get connectivity manager
				ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

				// Get the state details
				NetworkInfo mobile_state = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi_state = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
								
				// refresh network connectivity state
				if (wifi_state != null) {
					
					// set the wifi state in the current state
					mCurrentState.putBoolean("wifi_data_available", BralatroNetworkTools.isWifiEnabled(mContext));
					mCurrentState.putString("wifi_data_state", DataCollectorStrings.getNetworkInfoStateString(wifi_state.getState()));
					
					// Without ACCESS_WIFI_STATE only connected or disconnected is reported and no
					// hotspots are gathered. With the permission but Wi-Fi off the state becomes
					// "disabled".
					if (!wifiStatePermission) {
						
						if (wifi_state.isConnected()) {
							mCurrentState.putString("json_wifi_state", "connected");
						} else {
							mCurrentState.putString("json_wifi_state", "disconnected");
						}
						
					} else if (BralatroNetworkTools.isWifiEnabled(mContext)) {
						// even if we aren't currently connected, we should still log all the wifi locations for us to use later
						
						if (wifi_state.isConnected()) {
							mCurrentState.putString("json_wifi_state", "connected");
						} else {
							mCurrentState.putString("json_wifi_state", "disconnected");
						}
						
						// attempt to store wifi information if any exception does not occur
						try {
							
							// remove the current wifi hotspots from current state
							// keys used: json_wifi_hotspots
							mCurrentState.remove("json_wifi_hotspots");
							
							// store wifi information if set in settings
							if (MccServiceSettings.getCollectWifiHotspots(mContext)) {
								
								// check wifi state permissions to ensure that we are allowed to fetch
								// wifi info
								if (wifiStatePermission) {
									
									WifiScanList currentScanList = new WifiScanList();
									
									WifiManager manager2 = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
									List<ScanResult> results = manager2.getScanResults();
									WifiInfo wifiinfo = manager2.getConnectionInfo();
									
									// now need to ensure other wifi scan results aren't associated with
									// the current connection
									String bssid = null;
									String ssid = null;
									if (wifiinfo != null) {
										bssid = wifiinfo.getBSSID();
										ssid = wifiinfo.getSSID();
										try {
											// The connection's SSID may be wrapped in double
											// quotes while scan results are not. For example,
											// "\"HomeNet\"" is reduced to HomeNet so the
											// comparison below can match.
											if (ssid != null && ssid.startsWith("\"")) {
												ssid = ssid.substring(1);
											}
											if (ssid != null && ssid.endsWith("\"")) {
												ssid = ssid.substring(0, ssid.length()-1);
											}
										} catch (Exception e) {
											// ignore exceptions, the quotes are only removed for matching
										}
									}
									
									// loop through scan results and set the current wifi scan
									// parameter if nearby bssid's match the scan ssid
									if (results != null) {
										for (ScanResult scanResult : results) {
											// When the connection's BSSID or SSID is unknown,
											// every result is added as not connected.
											if (bssid == null || ssid == null) {
												// just add the scan results directly to the current scan list
												currentScanList.addWifiScan(new WifiScan(scanResult, false));
											} else {
												// check connectivity for the bssid and ssid
												if (scanResult.BSSID.equalsIgnoreCase(bssid) && ssid.equalsIgnoreCase(scanResult.SSID)) {
													
													// we are currently connected to this wifi scan result
													connectedWifiScan = new WifiScan(scanResult, true);
												} else {
													currentScanList.addWifiScan(new WifiScan(scanResult, false));
												}
											}
										}
										
										// add the connected scan result, if any, to the scan list
										if (connectedWifiScan != null) {
											currentScanList.addWifiScan(connectedWifiScan);
										}
										
										// if we have anything added in the scan list, then proceed
										if (currentScanList.size() > 0) {
											// enforce limiting (to reduce data sent to server)
											currentScanList.prune(5);
											mCurrentState.putObject("json_wifi_hotspots", currentScanList);
										}
									}
								}
							}
						} catch (Exception e) {
							BralatroTools.logException(getClass().getName(), e);
						}
					} else {
						mCurrentState.putString("json_wifi_state", "disabled");
					}
					
				} else {
					// The wifi_data_* fields are not updated so we don't really know
					// what the last state was...
					mCurrentState.putString("json_wifi_state", "unavailable");
				}
				
				// refresh mobile network connectivity state
				
				String state;
				boolean available = false;
				boolean hasMobileData = false;
				int type = 0;
				
				// With no mobile NetworkInfo and no override, only the JSON state is set to
				// "unavailable". The other mobile_data_* keys keep their previous values.
				if (!mMobileDataStateOverride && mobile_state == null) {
					
					state = "unavailable";
					
					mCurrentState.putString("json_mobile_data_state", state);

				} else {
					
					available = mobile_state.isAvailable();
					state = DataCollectorStrings.getNetworkInfoStateString(mobile_state.getState());
					
					type = mobile_state.getSubtype();
					// When the NetworkInfo subtype is unknown or IWLAN, the TelephonyManager
					// network type is used for the subtype string instead.
					if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN || type == TelephonyManager.NETWORK_TYPE_IWLAN) {
						// the subtype does not give the mobile network type, so
						// fetch it using the TelephonyManager instead

						TelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
						type = BralatroNetworkTools.getNetworkType(mContext, telephonyManager);

					}
					
					String subtypeString = DataCollectorStrings.getNetworkTypeString(type);
					
					// Otherwise, check for the override
					if (mMobileDataStateOverride) {
						available = mMobileDataOverrideAvailability;
						state = mMobileDataOverrideState;
						subtypeString = mMobileDataOverrideSubtype;
					}
					
					hasMobileData = available;
					
					mCurrentState.putBoolean("mobile_data_available",available);
					mCurrentState.putString("mobile_data_state", state);
					mCurrentState.putString("mobile_data_subtype", subtypeString);
					
					// Calculate the JSON mobile data state field
					if (hasMobileData) {
						if (state.equals("connected")) {
							mCurrentState.putString("json_mobile_data_state", "connected");
						} else {
							mCurrentState.putString("json_mobile_data_state", "disconnected_available");
						}
					} else {
						mCurrentState.putString("json_mobile_data_state", "disconnected");
					}
				}
				
				try {
					// read out the current APN info provided by the device
				    try { 
				    	
						// Below API 17 the current preferred APN row supplies apn, mcc, mnc and
						// name, and a null cursor clears all four keys. From API 19 only the apn
						// column is read. On API 17 and 18 no query runs and earlier values
						// remain. A SecurityException from either query is swallowed.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
							Uri APN_URI = Uri.parse("content://telephony/carriers/preferapn");
							Cursor c = mContext.getContentResolver().query( APN_URI, new String[] { "apn", "mcc", "mnc", "name" },  "current=1", null, null);
	
							if (c != null) {
								try {
									if (c.moveToFirst()) {
										mCurrentState.putString("mobile_data_apn", c.getString(0));
										mCurrentState.putString("mobile_data_apn_mcc", c.getString(1));
										mCurrentState.putString("mobile_data_apn_mnc", c.getString(2));
										mCurrentState.putString("mobile_data_apn_name", c.getString(3));
									}
								} catch (Exception e) {
									BralatroTools.logException(getClass().getName(), e);
								} finally {
									c.close();
								}
							} else {
								mCurrentState.remove("mobile_data_apn");
								mCurrentState.remove("mobile_data_apn_name");
								mCurrentState.remove("mobile_data_apn_mcc");
								mCurrentState.remove("mobile_data_apn_mnc");
							}
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							Uri preferApnUri = Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "preferapn");
							Cursor c = mContext.getContentResolver().query(preferApnUri, new String[] { "apn" }, null, null, null);
							if(c != null && c.moveToFirst()) {
							    mCurrentState.putString("mobile_data_apn", c.getString(0));
							}
							if (c != null) {
								c.close();
							}
						}
					} catch (SecurityException se) {
				    	// don't care if this throws a security exception
				    }
				} catch (Exception e) {
					BralatroTools.logException(getClass().getName(), e);
				}
				
				// fetch the wifi calling status
				boolean wifiCallingActive = BralatroNetworkTools.isWifiCallingActive(BralatroNetworkTools.getTelephonyManager(mContext));
				// The key is present only while Wi-Fi calling is active, so consumers should treat
				// its absence as inactive.
				if (wifiCallingActive) {
					mCurrentState.putBoolean("is_wifi_calling_active", wifiCallingActive);
				} else {
					mCurrentState.remove("is_wifi_calling_active");
				}
				
				// set network connectivity state as executed
				executed = true;
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		return executed;
	}
	
	/**
	 * Refresh telephony state information based on:
	 * <ul>
	 *  <li>Device IMEI, IMSI, MSISDN and SIM serial number</li>
	 * 	<li>Network and SIM Operators</li>
	 * 	<li>Roaming state</li>
	 * 	<li>Device locale</li>
	 * </ul>
	 * @return True if refresh was executed, False if not.
	 */
	private boolean refreshTelephonyState() {
		
		// Re-reads operator, SIM, identifier, roaming and locale fields on every call. Operator
		// and SIM ids are replaced only by values that pass validation, so a brief bad reading
		// keeps the last good one. Returns true unless an exception escaped.
		boolean executed = false;
		try {
			
			// get telephony manager
			TelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);

			// get current network type and write into current state
			int networkType = BralatroNetworkTools.getNetworkType(mContext, telephonyManager);
			
			// get imei, imsi or msisdn from the device or server,
			String msisdn_srv = MccServiceSettings.getMsisdn(mContext);
			String imsi_srv = MccServiceSettings.getImsi(mContext);
			String imei_dev = BralatroTools.getImei(mContext);
			String simSerialNumber = BralatroTools.getSimSerialNumber(mContext);
			
			// Get the current state
			if (telephonyManager.getNetworkOperatorName() == null) {
				mCurrentState.remove("network_operator_name");
			} else {
				mCurrentState.putString("network_operator_name", telephonyManager.getNetworkOperatorName());
			}
			// Phone state stuff
			mCurrentState.putString("sim_operator_name", telephonyManager.getSimOperatorName());
            
            // Store the current network operator id
			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				if (MccServiceSettings.OVERRIDE_MCC > 0 && MccServiceSettings.OVERRIDE_MNC > 0) {
					mCurrentState.putString("network_operator_id", "" + MccServiceSettings.OVERRIDE_MCC + MccServiceSettings.OVERRIDE_MNC);
				} else {
					String network_mcc_mnc = BralatroTools.getNetworkMccMncString(mContext);
    	            // An MCC/MNC string of three characters or fewer is ignored, keeping the
    	            // previous network_operator_id.
    	            if (network_mcc_mnc != null && network_mcc_mnc.length() > 3) {
    	            	mCurrentState.putString("network_operator_id", network_mcc_mnc);
    	            }
				}
			} else {
				String network_mcc_mnc = BralatroTools.getNetworkMccMncString(mContext);
	            if (network_mcc_mnc != null && network_mcc_mnc.length() > 3) {
	            	mCurrentState.putString("network_operator_id", network_mcc_mnc);
	            }
			}
            
			// if we are in debug mode and have overridden the sim mcc and mnc in settings,
			// set this as the sim operator id in the current state
			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				if (MccServiceSettings.OVERRIDE_SIMMCC > 0 && MccServiceSettings.OVERRIDE_SIMMNC > 0) {
					mCurrentState.putString("sim_operator_id", "" + MccServiceSettings.OVERRIDE_SIMMCC + MccServiceSettings.OVERRIDE_SIMMNC);
				} else if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
					String simMccMnc = BralatroTools.getSimMccMncString(mContext);
					// The SIM id is taken only when the SIM is ready and the string is at least
					// two characters and not "00000". Otherwise the previous sim_operator_id is
					// kept.
					if (simMccMnc != null && simMccMnc.length() >= 2 && !simMccMnc.equals("00000")) {
						// check that the value we are adding is valid		
	    	            mCurrentState.putString("sim_operator_id", simMccMnc);
					}
				}
			} else if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				String simMccMnc = BralatroTools.getSimMccMncString(mContext);
				if (simMccMnc != null && simMccMnc.length() >= 2 && !simMccMnc.equals("00000")) {
					// check that the value we are adding is valid		
	                mCurrentState.putString("sim_operator_id", simMccMnc);
				}
			}
			
			// Set the device id if we have one
			mCurrentState.putString("device_id", imei_dev != null ? imei_dev : "0");
			// device_id is always overwritten, with "0" when no IMEI can be read. The imei key
			// keeps the last value read and gets "0" only if it was never set. msisdn below
			// follows the same rule.
			if ((imei_dev != null) || !mCurrentState.containsKey("imei")) {
				mCurrentState.putString("imei", imei_dev != null ? imei_dev : "0");
			}
			
			// Set the network type
			if (networkType != 0) {
				mCurrentState.putString("network_type", DataCollectorStrings.getNetworkTypeString(networkType));
			}
			// Set the msisdn
			if ( (msisdn_srv != null) || !mCurrentState.containsKey("msisdn")) {
				mCurrentState.putString("msisdn", msisdn_srv != null ? msisdn_srv : "0");
			}
			mCurrentState.putString("subscriber_id", imsi_srv != null ? imsi_srv : "0");
			mCurrentState.putString("sim_operator_country_iso",telephonyManager.getSimCountryIso());
			mCurrentState.putString("sim_serial_number", simSerialNumber != null ? simSerialNumber : "0");
			mCurrentState.putString("sim_state", DataCollectorStrings.getSimStateString(telephonyManager.getSimState()));
			
			// check if the network MCC and MNC values match the SIM MCC and MNC to determine if the user is roaming or not
			try {
				
				// fetch the information from the current state
				String simOperatorId = mCurrentState.getString("sim_operator_id");
				// Either id being absent or too short throws here. The catch then leaves
				// is_roaming and service_is_roaming at their earlier values.
				int simMcc = Integer.parseInt(simOperatorId.substring(0,3));
				int simMnc = Integer.parseInt(simOperatorId.substring(3));
				String networkOperatorId = mCurrentState.getString("network_operator_id");
				int networkMcc = Integer.parseInt(networkOperatorId.substring(0,3));
				int networkMnc = Integer.parseInt(networkOperatorId.substring(3));
				
				// now check if we are roaming
				boolean isRoaming = MccMncLookupTable.isRoaming(simMcc, simMnc, networkMcc, networkMnc);
				if (isRoaming) {
					// add the is_roaming key as true in current state
					mCurrentState.putBoolean("is_roaming", true);
					mCurrentState.putBoolean("service_is_roaming", true);
					
				} else {
					// add the is_roaming key as false in current state
					mCurrentState.putBoolean("is_roaming", false);
					mCurrentState.putBoolean("service_is_roaming", false);
				}
			} catch (Exception e) {
				// if any of the above may throw an exception, catch it here
				// and do nothing as to not upset any expected functionality
			}
			
			// Get the current locale
			Locale locale = Locale.getDefault();
			mCurrentState.putString("device_language", locale.getLanguage());
			mCurrentState.putString("device_locale", locale.getLanguage() + "_" + locale.getCountry());
			
			// set telephony state refreshed as executed
			executed = true;
			
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		return executed;
	}
	/**
	 * Marks every provider flag false, then sets it true for each GPS or network provider listed,
	 * including disabled ones since getProviders(false) is used. The last known fixes allowed by
	 * the granted permissions are then adopted when they beat the fix in the map. The return
	 * value, named playSound, is true only when at least one fix was adopted and announced through
	 * locationUpdated.
	 */
	public boolean refreshLocationProviderState() {
		boolean playSound = false;
		try {
			LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
			    
		    // check for gps and network location providers and set provider state values
		    mCurrentState.putBoolean("gps_hardware_enabled", false);
		    mCurrentState.putBoolean("network_location_enabled", false);
		    mCurrentState.putBoolean("has_gps_capability", false);
			mCurrentState.putBoolean("has_network_location_capability", false);
		    List<String> providers = lm.getProviders(false);
			for (String providername : providers) {
				if (providername.equals(LocationManager.GPS_PROVIDER)) {
					mCurrentState.putBoolean("has_gps_capability", true);
					if (lm.isProviderEnabled(providername)) {
						mCurrentState.putBoolean("gps_hardware_enabled", true);
					}
				} else if (providername.equals(LocationManager.NETWORK_PROVIDER)) {
					mCurrentState.putBoolean("has_network_location_capability", true);
					if (lm.isProviderEnabled(providername)) {
						mCurrentState.putBoolean("network_location_enabled", true);
					}
				}
			}
			
			// Get the last locations relevant to their providers
			Location lastGpsLocation = null;
			Location lastNetworkLocation = null;
			
			if (BralatroTools.checkSelfPermission(mContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
				// The GPS fix needs ACCESS_FINE_LOCATION, while the network fix is read with
				// either fine or coarse permission.
				lastGpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (BralatroTools.checkSelfPermission(mContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || BralatroTools.checkSelfPermission(mContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
				lastNetworkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			
			boolean gpsLocation = false;
			if (lastGpsLocation != null) {

				// Judged against the fix held in the map rather than mCurrentGpsLocation, so a fix
				// from callbackLocationChanged also counts.
				Location currentLocation = getLocation("gps");
				if (currentLocation == null || (compareLocations(currentLocation, lastGpsLocation) == 1)) {
						
						// Check the debugging parameters
						if (MccServiceSettings.DEBUG_MODE_ENABLED) {
							if ((MccServiceSettings.OVERRIDE_LAT != 0 && MccServiceSettings.OVERRIDE_LON != 0)) {
								lastGpsLocation.setLatitude(MccServiceSettings.OVERRIDE_LAT);
								lastGpsLocation.setLongitude(MccServiceSettings.OVERRIDE_LON);
							}
							if (MccServiceSettings.OVERRIDE_ACCURACY != 0) {
								lastGpsLocation.setAccuracy((float)MccServiceSettings.OVERRIDE_ACCURACY);
							}
							if (MccServiceSettings.OVERRIDE_AGE != 0) {
								lastGpsLocation.setTime(BralatroTools.currentTimeMillis() - MccServiceSettings.OVERRIDE_AGE);
							}
						}
						
						mCurrentGpsLocation = new Location(lastGpsLocation);
						mCurrentState.setLocation(lastGpsLocation, true);
						gpsLocation = true;
				}
			}
			
			boolean networkLocationOutput = false;
			if (lastNetworkLocation != null) {
				Location currentLocation = getLocation("network");
				if (currentLocation == null || (compareLocations(currentLocation, lastNetworkLocation) == 1)) {
						if (MccServiceSettings.DEBUG_MODE_ENABLED) {
							if ((MccServiceSettings.OVERRIDE_LAT != 0 && MccServiceSettings.OVERRIDE_LON != 0)) {
								lastNetworkLocation.setLatitude(MccServiceSettings.OVERRIDE_LAT);
								lastNetworkLocation.setLongitude(MccServiceSettings.OVERRIDE_LON);
							}
							if (MccServiceSettings.OVERRIDE_ACCURACY != 0) {
								lastNetworkLocation.setAccuracy((float)MccServiceSettings.OVERRIDE_ACCURACY);
							}
							if (MccServiceSettings.OVERRIDE_AGE != 0) {
								lastNetworkLocation.setTime(BralatroTools.currentTimeMillis() - MccServiceSettings.OVERRIDE_AGE);
							}
						}
						mCurrentNetworkLocation = new Location(lastNetworkLocation);
						mCurrentState.setLocation(lastNetworkLocation, true);
						networkLocationOutput = true;
						 
				}
			}		
			
			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				if (MccServiceSettings.OVERRIDE_INVALIDATE_LOCATIONS) {
					mCurrentState.clearLocation();
					mCurrentGpsLocation = null;
					mCurrentNetworkLocation = null;
					gpsLocation = networkLocationOutput = false;
				}
			}
			
			// When both providers yield a fix, only one is announced. A result of 0 from
			// DataCollection.compareLocations picks the GPS fix, and any other result picks the
			// network fix.
			if (gpsLocation && networkLocationOutput) {

				// Get the best location
				int compare = DataCollection.compareLocations(lastGpsLocation, lastNetworkLocation);
				if (compare == 0) {
					locationUpdated(lastGpsLocation);
					playSound = true;
				} else {
					locationUpdated(lastNetworkLocation);
					playSound = true;
				}
				
			} else if (gpsLocation) {
				// Set as last updated GPS location
				locationUpdated(lastGpsLocation);
				playSound = true;
			} else if (networkLocationOutput) {
				// Set as the last updated network location
				locationUpdated(lastNetworkLocation);
				playSound = true;
			}
				    
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		return playSound;
	}
	
	/**
	 * Returns 1 to accept the new fix and 0 to keep the old one, with -1 when both are null. A new
	 * fix is accepted only if it is newer and either less than 25 m worse in accuracy or more than
	 * 300000 ms (five minutes) newer. For example, 60 s newer with accuracy going from 10 m to 40
	 * m gives a difference of 30, so 0 is returned. An equal or older timestamp is never accepted.
	 */
	public int compareLocations(Location oldLocation, Location newLocation) {
			
		int returnValue = 1;
		if(oldLocation == null && newLocation == null) {
			returnValue = -1;
		}
		else if(oldLocation == null && newLocation != null) {
			returnValue = 1;
		}
		else if(oldLocation != null && newLocation == null) {
			returnValue = 0;
		}
		else {
			
			long deltaT = newLocation.getTime() - oldLocation.getTime();
			float deltaAccuracy = newLocation.getAccuracy() - oldLocation.getAccuracy();
			/* Accept a newer location if its accuracy is not more than 25 m worse,
			 * or if more than five minutes have passed since the old location */ 
			if (deltaT > 0 && (deltaAccuracy < 25.0F
					|| deltaT > 300000L)) {
				returnValue = 1;
			} else {
				returnValue = 0;
			}
		}	

		return returnValue;
	}
	
	/**
	 * Announces a fix in a fixed order: alert collector, call collector, MiniTracker, then the
	 * listener's location callback followed by a general change notice.
	 */
	private void locationUpdated(Location location) {
		if (mAlertCollector != null) {
			mAlertCollector.locationUpdated(location);
		}
		if (mCallCollector != null) {
			mCallCollector.locationUpdated(location);
		}
		
		if (mMiniTracker != null) {
			mMiniTracker.locationUpdated(location);
		}
		
		if (mListener != null) {
			mListener.dataCollectorLocationChanged(location);
			mListener.dataCollectorChanged();
		}
	}
	
	/**
	 * Re-reads the app operator and version, then runs all three refreshes. Unlike the callbacks
	 * it notifies no listener or collector, so callers must read the state themselves.
	 */
	public void refresh() {
		mCurrentState.putInt("app_operator", MccServiceSettings.getAppOperator());
		mCurrentState.putString("app_version", BralatroTools.getBaseAppVersion(mContext) + "-" + MccServiceSettings.getOperatorCode());
		refreshLocationProviderState();
		refreshNetworkConnectivityState();
		refreshTelephonyState();
	}
	
	public void refreshLocation() {
		refreshLocationProviderState();
	}
	
	public void refreshCellLocation() {
		// get telephony manager
		TelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
		// Without ACCESS_COARSE_LOCATION nothing happens. In debug mode, when both override values
		// are positive, a synthetic GsmCellLocation replaces the one reported by the device.
		if (BralatroTools.checkSelfPermission(mContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
			
			CellLocation cellLocation = telephonyManager.getCellLocation();
			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				if (MccServiceSettings.OVERRIDE_CID > 0 && MccServiceSettings.OVERRIDE_LAC > 0) {
					GsmCellLocation newCellLocation = new GsmCellLocation();
					newCellLocation.setLacAndCid(MccServiceSettings.OVERRIDE_LAC, MccServiceSettings.OVERRIDE_CID);
					callbackCellLocationChanged(newCellLocation);
				} else {
					callbackCellLocationChanged(cellLocation);
				}   			
			} else {
				callbackCellLocationChanged(cellLocation);
			}
		}
	}
	
	public void shutdown(Context context) {
		// Only the cached per-provider fixes are dropped. The map and all collaborators stay as
		// they are.
		mCurrentNetworkLocation = null;
		mCurrentGpsLocation = null;
	}
	
	/**
	 * Gets a copy of the current data collection state.
	 * @return The copy of the current data collection object.
	 */
	public DataCollection getCurrentStateSnapshot() {
		
		// fetch the registrationId value and add this to the state
		try {
			// registration_id is written into the live map before copying, so later snapshots and
			// getCurrentState callers also see it. Lookup failures leave any earlier value in
			// place.
			RegistrationDetails registrationDetails = RegistrationManager.getInstance(mContext).getRegistrationDetails();
			if (registrationDetails.getRegistrationId() != null) {
				mCurrentState.putString("registration_id", registrationDetails.getRegistrationId());
			}
		} catch (Exception e) {
			// ignore exception, to prevent full crash out
		}
		
		// return a clone of the current data collection
		return new DataCollection(mCurrentState);
		
	}
	
	/**
	 * Returns current state
	 * Use getCurrentStateSnapshot() instead to fetch an object
	 * that won't be adjusted when state is refreshed
	 */
	public DataCollection getCurrentState() {
		
		// fetch the registrationId value and add this to the state
		try {
			// The object returned is the live map that the callbacks keep changing, so reading it
			// from another thread is not guarded by this class's lock.
			RegistrationDetails registrationDetails = RegistrationManager.getInstance(mContext).getRegistrationDetails();
			if (registrationDetails.getRegistrationId() != null) {
				mCurrentState.putString("registration_id", registrationDetails.getRegistrationId());
			}
		} catch (Exception e) {
			// ignore exception, to prevent full crash out
		}
		
		// return the current state reference
		return mCurrentState;
		
	}
	
	// private vars for mobile data override whenever call is in progress
	private boolean mMobileDataStateOverride = false;
	/**
	 * The override values are substituted into the mobile data fields by
	 * refreshNetworkConnectivityState while mMobileDataStateOverride is true. Both
	 * callbackCallStateChanged and callbackCellLocationChanged set them, capturing availability at
	 * the moment the override starts.
	 */
	private boolean mMobileDataOverrideAvailability  = false;
	private String mMobileDataOverrideState = "connected";
	private String mMobileDataOverrideSubtype = "Unknown";
	
	/**
	 * Fetch the cause of a call disconnect by querying the device radio log.
	 * 
	 * This needs the READ_LOGS permission, which is only checked before API level 11.
	 * 
	 * @return The cause of the call failure or null to indicate that we can't tell.
	 */
	private String getLastLoggedCallDisconnectCause() {
		
		// Scans the radio log from the newest line backwards and returns at the first relevant
		// line. Meeting the line already reported, or a disconnect line without "cause" or "=",
		// yields null.
		ArrayList<String> radioLog = BralatroTools.getDeviceRadioLog();
		if (radioLog != null) {
			String causeString = null;
			try {
				// loop through and find the last 'onDisconnect' string and try to find the 'cause' value
				for (int i=0;i<radioLog.size();i++) {

					// first, fetch the log string from the radio log
					String logString = radioLog.get(radioLog.size()-1-i);
					if (logString != null) {
						logString = logString.toLowerCase(java.util.Locale.getDefault());
						
						// check if the current failure is the same as the last
						if (logString.equals(mLastCallFailureLogString)) {
							// Meeting the previously reported line first means no newer disconnect
							// exists, so the same cause is not attached to a second call.
							return null;
						}
						
						// now search for the 'onDisconnect'
						if (logString.contains("ondisconnect")) {
							
							// attempt to extract the cause value by finding the index
							// of the first occurence of 'cause'
							int position = logString.indexOf("cause");
							// For example, the line "ondisconnect: cause = busy extra" gives "
							// busy extra" after the "=", then "busy extra" after trimming, and
							// "busy" after cutting at the first space.
							if (position != -1) {
								
								// increase the position by the length of the key 'cause'
								position = position + 5;
								
								// now search for the first = sign after it
								position = logString.indexOf('=', position);
								if (position != -1) {
									
									// now fetch the substring after the = sign and cut it
									// at the first space
									causeString = logString.substring(++position).trim();
									position = causeString.indexOf(' ');
									if (position != -1) {
										causeString = causeString.substring(0, position).trim();
									}
									
									// set the cause string null if the length is 0
									if (causeString.length() == 0) {
										causeString = null;
									}
									
									if (causeString != null) {
										mLastCallFailureLogString = logString;
										BralatroTools.logWarning(getClass().getName(), "onDisconnect: cause=" + causeString);
									}
									
									// return the cause string that has been extracted
									return causeString;
									
								} else {
									// Unable to find the '=' sign after the cause value
									return null;
								}
								
							} else {
								// Unable to find the 'cause' value in the log string
								return null;
							}
						}
					}
				}
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
				// Returns whatever part of the cause had been extracted before the exception,
				// which may be null.
				return causeString;
			}
		} else {
			// device radio log wasn't loaded properly
			return null;
		}
		
		return null;
	}
	
	/**
	 * Fetches a {@link DailyBatteryUsage} object containing battery usage data for
	 * the current day.
	 * 
	 * @return A {@link DailyBatteryUsage} object containing the battery usage details
	 * for the current day, retrieved from the {@link BatteryMonitor}, <code>NULL</code>
	 * if there is no {@link BatteryMonitor}, or an exception is caught.
	 */
	public DailyBatteryUsage getDailyBatteryUsage() {
		try { 
			// Null means no monitor exists, either because monitoring was off at construction or
			// because the lookup threw.
			return mBatteryMonitor != null ? mBatteryMonitor.getCurrentDailyBatteryUsage() : null;
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		return null;
	}
	
	public BatteryMonitor getBatteryMonitor() {
		return mBatteryMonitor;
	}
	
	public MiniTracker getMiniTracker() {
		return mMiniTracker;
	}
}
