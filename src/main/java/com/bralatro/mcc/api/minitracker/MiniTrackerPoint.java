/*
 * Holds one compact radio state sample: cell identity, technology, signal, service, call and data
 * state, plus optional call quality figures. A sample can be built from a live DataCollection,
 * whose strings are mapped to byte codes, or from JSON in the format that toJsonObject writes, so
 * the two round-trip. The tracker uses matchesPoint to drop repeats and toJsonObject both for logs
 * and for alert snapshots. toXmlString writes the same fields as XML elements. Parsing errors are
 * caught inside each constructor, so a partly parsed point keeps the field defaults for everything
 * after the failing step.
 */
package com.bralatro.mcc.api.minitracker;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import org.json.JSONObject;

public class MiniTrackerPoint {

	/**
	 * Technology codes; each maps to the strings "gsm", "umts", "lte" and "unknown" in both
	 * directions.
	 */
	public static final byte TECH_UNKNOWN = 0;
	public static final byte TECH_2G = 2;
	public static final byte TECH_3G = 3;
	public static final byte TECH_4G = 4;
	
	public static final byte SERVICE_STATE_UNKNOWN = 0;
	public static final byte SERVICE_STATE_IN_SERVICE = 1;
	public static final byte SERVICE_STATE_EMERGENCY_ONLY = 2;
	public static final byte SERVICE_STATE_OUT_OF_SERVICE = 3;
	public static final byte SERVICE_STATE_TELEPHONY_OFF = 4;
	
	public static final byte CALL_STATE_IDLE = 0;
	public static final byte CALL_STATE_OFF_HOOK = 1;
	public static final byte CALL_STATE_RINGING = 2;
	
	public static final byte DATA_STATE_UNAVAILABLE = 0;
	public static final byte DATA_STATE_DISCONNECTED = 1;
	public static final byte DATA_STATE_DISCONNECTED_AVAILABLE = 2;
	public static final byte DATA_STATE_CONNECTED = 3;
	
	/**
	 * Fields are stored as bytes and shorts to keep many points in memory; the -1 values mean not
	 * available.
	 */
	private long mTimestamp = 0;
	private int mCellId = -1;
	private int mCellLac = -1;
	/**
	 * The int values from the collection or JSON are cast to short, so values beyond the 16-bit
	 * range wrap around.
	 */
	private short mCellMcc = -1; //valid range 001 - 999
	private short mCellMnc = -1; //valid range 00 - 999
	private byte mCellTechnology = TECH_UNKNOWN;
	private short mSignalStrength = -1;
	private byte mServiceState = SERVICE_STATE_UNKNOWN;
	/**
	 * Defaults to 0, which is CALL_STATE_IDLE, and likewise 0 for mDataState is
	 * DATA_STATE_UNAVAILABLE.
	 */
	private byte mCallState = 0;
	private byte mDataState = 0;
	
	/**
	 * Marks a missing MOS score; both serializers omit mos_score while it still holds this value.
	 */
	private double mCallMos = Double.MIN_VALUE;
	private int mCallPing = -1;
	private int mCallPingJitter = -1;
	
	/**
	 * Builds a point from the live collection. The timestamp comes from the clock at construction,
	 * not from the collection.
	 */
	public MiniTrackerPoint(DataCollection dataCollection) {
		try {
			mTimestamp = BralatroTools.currentTimeMillis();
			mSignalStrength = (short)dataCollection.getInt("signal_strength");
			mCellId = dataCollection.getCid();
			mCellLac = dataCollection.getLac();
			mCellMnc = (short)dataCollection.getNetworkMnc();
			mCellMcc = (short)dataCollection.getNetworkMcc();
			
			String technology = dataCollection.getString("cell_location_type", "unknown");
			// On LTE the tracking area code is stored in the LAC field, and the serializers write
			// it under the "tac" key.
			if (technology.equals("lte")) {
				mCellTechnology = TECH_4G;
				mCellLac = dataCollection.getTac();
			} else if (technology.equals("gsm")) {
				mCellTechnology = TECH_2G;
			} else if (technology.equals("umts")) {
				mCellTechnology = TECH_3G;
			} else {
				mCellTechnology = TECH_UNKNOWN;
			}
			
			String svcState = dataCollection.getString("service_state");
			if (svcState == null) {
				mServiceState = SERVICE_STATE_UNKNOWN;
			} else {
				// A service state string that is not recognized leaves the field at
				// SERVICE_STATE_UNKNOWN.
				if (svcState.equals("in_service")) {
					mServiceState = SERVICE_STATE_IN_SERVICE;
				} else if (svcState.equals("out_of_service")) {
					mServiceState = SERVICE_STATE_OUT_OF_SERVICE;
				} else if (svcState.equals("emergency_only")) {
					mServiceState = SERVICE_STATE_EMERGENCY_ONLY;
				} else if (svcState.equals("telephony_off")) {
					mServiceState = SERVICE_STATE_TELEPHONY_OFF;
				}
			}
			
			String cllState = dataCollection.getString("call_state");
			if (cllState == null) {
				mCallState = CALL_STATE_IDLE;
			} else {
				// A call state string that is not recognized leaves the field at its default,
				// which is idle.
				if (cllState.equals("idle")) {
					mCallState = CALL_STATE_IDLE;
				} else if (cllState.equals("off_hook")) {
					mCallState = CALL_STATE_OFF_HOOK;
				} else if (cllState.equals("ringing")) {
					mCallState = CALL_STATE_RINGING;
				}
			}
			
			String dataState = dataCollection.getString("json_mobile_data_state",null);
			if (dataState == null) {
				mDataState = DATA_STATE_UNAVAILABLE;
			} else {
				if (dataState.equals("connected")) {
					mDataState = DATA_STATE_CONNECTED;
				} else if (dataState.equals("disconnected_available")) {
					mDataState = DATA_STATE_DISCONNECTED_AVAILABLE;
				} else if (dataState.equals("disconnected")) {
					mDataState = DATA_STATE_DISCONNECTED;
				} else {
					mDataState = DATA_STATE_UNAVAILABLE;
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Accepts the JSON text of a point; text that cannot be parsed leaves every field at its
	 * default.
	 */
	public MiniTrackerPoint(String miniTrackerPoint) {
		try {
			JSONObject object = new JSONObject(miniTrackerPoint);
			init(object);
		} catch (Exception e) {}
	}
	
	public MiniTrackerPoint(JSONObject miniTrackerPoint) {
		init(miniTrackerPoint);
	}
	
	/**
	 * Reads the keys that toJsonObject writes. All keys except lac/tac and the three call quality
	 * keys are required, and a missing one throws, so the fields after it keep their defaults.
	 */
	private void init(JSONObject miniTrackerPoint) {
		try {
			if (miniTrackerPoint != null) {
				mTimestamp = miniTrackerPoint.getLong("time");
				mCellId = miniTrackerPoint.getInt("cid");
				// "lac" wins when both keys are present; with neither, the field stays -1.
				if (miniTrackerPoint.has("lac")) {
					mCellLac = miniTrackerPoint.getInt("lac");
				} else if (miniTrackerPoint.has("tac")) {
					mCellLac = miniTrackerPoint.getInt("tac");
				}
				mCellMcc = (short)miniTrackerPoint.getInt("mcc");
				mCellMnc = (short)miniTrackerPoint.getInt("mnc");
				mSignalStrength = (short)miniTrackerPoint.getInt("signal");
				
				String technology = miniTrackerPoint.getString("technology");
				// An unrecognized technology leaves the field at TECH_UNKNOWN.
				if (technology.equals("gsm")) {
					mCellTechnology = TECH_2G;
				} else if (technology.equals("umts")) {
					mCellTechnology = TECH_3G;
				} else if (technology.equals("lte")) {
					mCellTechnology = TECH_4G;
				}
				
				String svcState = miniTrackerPoint.getString("service_state");
				if (svcState.equals("in_service")) {
					mServiceState = SERVICE_STATE_IN_SERVICE;
				} else if (svcState.equals("emergency_only")) {
					mServiceState = SERVICE_STATE_EMERGENCY_ONLY;
				} else if (svcState.equals("out_of_service")) {
					mServiceState = SERVICE_STATE_OUT_OF_SERVICE;
				} else if (svcState.equals("telephony_off")) {
					mServiceState = SERVICE_STATE_TELEPHONY_OFF;
				} else {
					mServiceState = SERVICE_STATE_UNKNOWN;
				}
				
				String cllState = miniTrackerPoint.getString("call_state");
				if (cllState.equals("idle")) {
					mCallState = CALL_STATE_IDLE;
				} else if (cllState.equals("off_hook")) {
					mCallState = CALL_STATE_OFF_HOOK;
				} else if (cllState.equals("ringing")) {
					mCallState = CALL_STATE_RINGING;
				}
				
				String dataState = miniTrackerPoint.getString("mobile_data_state");
				if (dataState.equals("connected")) {
					mDataState = DATA_STATE_CONNECTED;
				} else if (dataState.equals("disconnected_available")) {
					mDataState = DATA_STATE_DISCONNECTED_AVAILABLE;
				} else if (dataState.equals("disconnected")) {
					mDataState = DATA_STATE_DISCONNECTED;
				} else {
					mDataState = DATA_STATE_UNAVAILABLE;
				}
				
				// The call quality keys are optional, so points without them keep their sentinels
				// (MIN_VALUE, -1, -1).
				if (miniTrackerPoint.has("mos_score")) {
					mCallMos = miniTrackerPoint.getDouble("mos_score");
				}
				
				if (miniTrackerPoint.has("ping")) {
					mCallPing = miniTrackerPoint.getInt("ping");
				}
				
				if (miniTrackerPoint.has("jitter")) {
					mCallPingJitter = miniTrackerPoint.getInt("jitter");
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Treats two points as the same sample when they share a timestamp, or when cell id, LAC,
	 * signal, service, call and data state and all three call figures are equal. Technology, MCC
	 * and MNC are not compared.
	 */
	public boolean matchesPoint(MiniTrackerPoint point) {
		boolean result = (
				(point.getTimestamp() == mTimestamp)
				||
				(
				(mCellId == point.getCellId())
				&&
				(mCellLac == point.getCellLac())
				&&
				(mSignalStrength == point.getSignalStrength())
				&&
				(mServiceState == point.getServiceState())
				&&
				(mCallState == point.getCallState())
				&&
				(mDataState == point.getDataState())
				&& //MOS scores
				(mCallMos == point.getCallMos())
				&&
				(mCallPing == point.getCallPing())
				&&
				(mCallPingJitter == point.getCallPingJitter())
				) );
		
		return result;
	}
	
	/**
	 * Overwrites all three call figures together; the tracker calls this before the duplicate
	 * check so that the figures take part in it.
	 */
	public void setCallStats(double mos, int ping, int pingJitter) {
		mCallMos = mos;
		mCallPing = ping;
		mCallPingJitter = pingJitter;
	}
	
	public int getSignalStrength() {
		return mSignalStrength;
	}
	
	public int getCellId() {
		return mCellId;
	}
	
	public int getCellLac() {
		return mCellLac;
	}
	
	public int getServiceState() {
		return mServiceState;
	}
	
	/**
	 * Lets the caller replace the construction time; toJsonObject omits the "time" key for
	 * negative values.
	 */
	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}
	
	public int getCallState() {
		return mCallState;
	}
	
	public int getDataState() {
		return mDataState;
	}
	
	public double getCallMos() {
		return mCallMos;
	}
	
	public int getCallPing() {
		return mCallPing;
	}
	
	public int getCallPingJitter() {
		return mCallPingJitter;
	}
	
	/**
	 * Writes the point with the keys that init reads back. Codes that are not recognized become
	 * "unknown" for technology and call state, while an unrecognized service or data state code
	 * writes no key, and init then fails on that key.
	 */
	public JSONObject toJsonObject() {
		JSONObject object = new JSONObject();
		try {
			
			object.put("cid", mCellId);
			if (mCellTechnology == TECH_4G) {
				// change the lac json to tac for LTE
				object.put("tac", mCellLac);
			} else {
				object.put("lac", mCellLac);
			}
			if (mTimestamp >= 0) {
				object.put("time", mTimestamp);
			}
			object.put("mcc", mCellMcc);
			object.put("mnc", mCellMnc);
			
			object.put("signal", mSignalStrength);
			if (mCellTechnology == TECH_2G) {
				object.put("technology", "gsm");
			} else if (mCellTechnology == TECH_3G) {
				object.put("technology", "umts");
			} else if (mCellTechnology == TECH_4G) {
				object.put("technology", "lte");
			} else {
				object.put("technology", "unknown");
			}
			
			if (mServiceState == SERVICE_STATE_IN_SERVICE) {
				object.put("service_state", "in_service");
			} else if (mServiceState == SERVICE_STATE_EMERGENCY_ONLY) {
				object.put("service_state", "emergency_only");
			} else if (mServiceState == SERVICE_STATE_OUT_OF_SERVICE) {
				object.put("service_state", "out_of_service");
			} else if (mServiceState == SERVICE_STATE_TELEPHONY_OFF) {
				object.put("service_state", "telephony_off");
			} else if (mServiceState == SERVICE_STATE_UNKNOWN) {
				object.put("service_state", "unknown");
			}
			
			if (mCallState == CALL_STATE_IDLE) {
				object.put("call_state", "idle");
			} else if (mCallState == CALL_STATE_OFF_HOOK) {
				object.put("call_state", "off_hook");
			} else if (mCallState == CALL_STATE_RINGING) {
				object.put("call_state", "ringing");
			} else {
				object.put("call_state", "unknown");
			}
			
			if (mDataState == DATA_STATE_UNAVAILABLE) {
				object.put("mobile_data_state", "unavailable");
			} else if (mDataState == DATA_STATE_CONNECTED) {
				object.put("mobile_data_state", "connected");
			} else if (mDataState == DATA_STATE_DISCONNECTED) {
				object.put("mobile_data_state", "disconnected");
			} else if (mDataState == DATA_STATE_DISCONNECTED_AVAILABLE) {
				object.put("mobile_data_state", "disconnected_available");
			}
			
			// Besides the missing-score sentinel, NaN and infinite scores are skipped.
			if ((mCallMos != Double.MIN_VALUE) && (!Double.isInfinite(mCallMos)) && (!Double.isNaN(mCallMos))) {
				object.put("mos_score", mCallMos);
			}
			// A ping of 0 is omitted as well as the -1 default, whereas a jitter of 0 is written.
			if (mCallPing > 0) {
				object.put("ping", mCallPing);
			}
			if (mCallPingJitter >= 0) {
				object.put("jitter", mCallPingJitter);
			}
			
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
		return object;
	}
	
	/**
	 * Writes the same fields as XML elements, wrapped in a point element only when includePointTag
	 * is true; the values are appended as they are, without escaping.
	 */
	public String toXmlString(boolean includePointTag) {
		StringBuffer buffer = new StringBuffer();
		try {
			if (includePointTag) {
			buffer.append("<point>");
			}
			buffer.append("<time>" + mTimestamp + "</time>");
			buffer.append("<cid>" + mCellId + "</cid>");
			buffer.append("<mcc>" + mCellMcc + "</mcc>");
			buffer.append("<mnc>" + mCellMnc + "</mnc>");
			buffer.append("<signal>" + mSignalStrength + "</signal>");
			// change the lac xml to tac for LTE
			if (mCellTechnology == TECH_4G) {
				buffer.append("<tac>" + mCellLac+ "</tac>");
			} else {
				buffer.append("<lac>" + mCellLac+ "</lac>");
			}
			if (mCellTechnology == TECH_2G) {
				buffer.append("<technology>gsm</technology>");
			} else if (mCellTechnology == TECH_3G) {
				buffer.append("<technology>umts</technology>");
			} else if (mCellTechnology == TECH_4G) {
				buffer.append("<technology>lte</technology>");
			} else {
				buffer.append("<technology>unknown</technology>");
			}
			
			if (mServiceState == SERVICE_STATE_IN_SERVICE) {
				buffer.append("<service_state>in_service</service_state>");
			} else if (mServiceState == SERVICE_STATE_EMERGENCY_ONLY) {
				buffer.append("<service_state>emergency_only</service_state>");
			} else if (mServiceState == SERVICE_STATE_OUT_OF_SERVICE) {
				buffer.append("<service_state>out_of_service</service_state>");
			} else if (mServiceState == SERVICE_STATE_TELEPHONY_OFF) {
				buffer.append("<service_state>telephony_off</service_state>");
			} else if (mServiceState == SERVICE_STATE_UNKNOWN) {
				buffer.append("<service_state>unknown</service_state>");
			}
			
			if (mCallState == CALL_STATE_IDLE) {
				buffer.append("<call_state>idle</call_state>");
			} else if (mCallState == CALL_STATE_OFF_HOOK) {
				buffer.append("<call_state>off_hook</call_state>");
			} else if (mCallState == CALL_STATE_RINGING) {
				buffer.append("<call_state>ringing</call_state>");
			} else {
				buffer.append("<call_state>unknown</call_state>");
			}
			
			if (mDataState == DATA_STATE_UNAVAILABLE) {
				buffer.append("<mobile_data_state>unavailable</mobile_data_state>");
			} else if (mDataState == DATA_STATE_CONNECTED) {
				buffer.append("<mobile_data_state>connected</mobile_data_state>");
			} else if (mDataState == DATA_STATE_DISCONNECTED) {
				buffer.append("<mobile_data_state>disconnected</mobile_data_state>");
			} else if (mDataState == DATA_STATE_DISCONNECTED_AVAILABLE) {
				buffer.append("<mobile_data_state>disconnected_available</mobile_data_state>");
			}
			
			// Only the sentinel is checked here, so NaN or infinite scores are written as their
			// Java string forms.
			if (mCallMos != Double.MIN_VALUE) {
				buffer.append("<mos_score>" + mCallMos + "</mos_score>");
			}
			if (mCallPing > 0) {
				buffer.append("<ping>" + mCallPing + "</ping>");
			}
			if (mCallPingJitter >= 0) {
				buffer.append("<jitter>" + mCallPingJitter + "</jitter>");
			}
			
			if (includePointTag) {
				buffer.append("</point>");
			}
		} catch (Exception e) {}
		return buffer.toString();
	}
}
