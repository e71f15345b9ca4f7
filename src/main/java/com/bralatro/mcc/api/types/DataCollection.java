/*
 * Keeps one measurement or event record as a thread-safe map from string keys to values, with the
 * key names, event type and subtype codes and their name tables declared as constants. Callers
 * fill the record through the put methods, setEventType, setLocation and setMessage, and these can
 * end by calling generateUid (setEventType always does), which re-stamps the time and hashes the
 * device id, time, type id and subtype id into the uid. Readers use typed getters that accept any
 * stored Number and fall back to a default, and can rebuild Android Location objects from the
 * stored coordinates to choose a best fix. toJsonString looks up each stored key in JSON_MAPPING
 * and writes it either at the top level or inside a named group object, skipping keys the table
 * does not list. Call setEventType before setAssociatedUid, because the latter picks its target
 * key from what the former wrote.
 */
package com.bralatro.mcc.api.types;

import android.location.Location;
import android.location.LocationManager;

import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A record of collected values kept in one map, so every public method reads or writes mData. Java
 * serialization of an instance succeeds only if every value stored in the map is itself
 * Serializable, because the map is written out with its entries.
 */
public class DataCollection implements Serializable {

	/**
	 * A fixed serial version id lets serialized instances still be read after recompiling, as long
	 * as this value stays the same.
	 */
	private static final long serialVersionUID = -2682324231645049343L;

	/**
	 * Backing store for every field. ConcurrentHashMap rejects null keys and null values with a
	 * NullPointerException, which is why the put methods check for null before storing.
	 */
	private ConcurrentHashMap<String, Object> mData = null;
	
	// This is the JSON data which the server refers to 
	public static final String EVENT_UID = "uid";
	/**
	 * Internal keys for the type and subtype name and id that setEventType writes. JSON_MAPPING
	 * has no row for them, so toJsonString never exports them; generateUid reads the two id keys
	 * when it builds the uid.
	 */
	public static final String EVENT_TYPE = "event_type";
	public static final String EVENT_TYPE_ID = "event_type_id";
	public static final String EVENT_SUBTYPE = "event_subtype";
	public static final String EVENT_SUBTYPE_ID = "event_subtype_id";
	
	/**
	 * Set by setAssociatedUid; it has no JSON_MAPPING row, so only the JSON_CALL_ or JSON_AUTO_
	 * copy made there reaches the JSON output.
	 */
	public static final String LINKED_EVENT_UID = "linked_event_uid";
	
	public static final String REGISTRATION_ID = "registration_id";
	/**
	 * If a String is stored under this key, generateUid puts it at the start of the text it
	 * hashes; if it is absent, ten random digits are used in its place.
	 */
	public static final String DEVICE_ID = "device_id";
	public static final String SUBSCRIBER_ID = "subscriber_id";
	public static final String MSISDN = "msisdn";
	public static final String IMEI = "imei";
	/**
	 * generateUid stores the zone offset from UTC in milliseconds here, and toJsonString exports
	 * it as "time_zone".
	 */
	public static final String TIME_STAMP_ZONE = "time_stamp_zone";
	public static final String TIME_STAMP_STRING = "time_stamp_string";
	/**
	 * Epoch milliseconds written by each generateUid call, so every uid regeneration also moves
	 * this timestamp; getTimestamp reads it back.
	 */
	public static final String TIME_STAMP = "time_stamp";
	public static final String APP_PLATFORM = "app_platform";
	public static final String APP_OPERATOR = "app_operator";
	public static final String APP_VERSION = "app_version";
	public static final String DEVICE_LANGUAGE = "device_language";
	public static final String NETWORK_TYPE = "network_type";
	public static final String BATTERY_LEVEL = "battery_level";
	public static final String BATTERY_STATUS = "battery_status";
	public static final String BATTERY_PLUGGED = "battery_plugged";
	public static final String SIM_STATE = "sim_state";
	public static final String SERVICE_STATE = "service_state";
	public static final String IS_ROAMING = "is_roaming";
	public static final String DATA_ROAMING_SETTING = "data_roaming_setting";

	// WIFI DATA
	public static final String WIFI_DATA_STATE = "wifi_data_state";
	public static final String WIFI_DATA_AVAILABLE = "wifi_data_available";

	// MOBILE DATA
	public static final String MOBILE_DATA_STATE = "mobile_data_state";
	public static final String MOBILE_DATA_SUBTYPE = "mobile_data_subtype";
	public static final String MOBILE_DATA_APN = "mobile_data_apn";
	public static final String MOBILE_DATA_APN_MCC = "mobile_data_apn_mcc";
	public static final String MOBILE_DATA_APN_MNC = "mobile_data_apn_mnc";
	public static final String MOBILE_DATA_APN_NAME = "mobile_data_apn_name";
	public static final String MOBILE_DATA_AVAILABLE = "mobile_data_available";

	// CALL DATA
	public static final String CALL_STATE = "call_state";
	public static final String CALL_INCOMING_NUMBER = "incoming_number";
	public static final String CALL_OUTGOING_NUMBER = "outgoing_number";

	public static final String DROPPED_CALL_DURATION = "dropped_call_duration";
	public static final String LAST_CALL_FAILURE_TYPE = "last_call_failure_type";
	public static final String MESSAGE = "message";

	// SERVICE STATES
	public static final String SERVICE_STATE_EMERGENCY_ONLY = "emergency_only";
	public static final String SERVICE_STATE_IN_SERVICE = "in_service";
	public static final String SERVICE_STATE_OUT_OF_SERVICE = "out_of_service";
	public static final String SERVICE_STATE_TELEPHONY_OFF = "telephony_off";

	// CALL STATES
	public static final String CALL_STATE_IDLE = "idle";
	public static final String CALL_STATE_OFF_HOOK = "off_hook";
	public static final String CALL_STATE_RINGING = "ringing";

	public static final String PREFERRED_NETWORK_MODE_SETTING = "preferred_network_mode";

	/**
	 * Each EVENT_TYPE_ code is also the index of its name in EVENT_TYPES, so setEventType can read
	 * the name with a plain array lookup; for example, 9 gives "network_change".
	 */
	public static final int EVENT_TYPE_NONE 					= 0;
	public static final int EVENT_TYPE_ALERT_START 				= 1;
	public static final int EVENT_TYPE_ALERT_END 				= 2;
	public static final int EVENT_TYPE_UNHAPPY_FACE 			= 3;
	public static final int EVENT_TYPE_CHECK_STATUS 			= 4;
	public static final int EVENT_TYPE_MANUAL_REPORT 			= 5;
	public static final int EVENT_TYPE_DRIVE_TEST 				= 6;
	public static final int EVENT_TYPE_CALL 					= 7;
	public static final int EVENT_TYPE_SMS 						= 8;
	public static final int EVENT_TYPE_NETWORK_CHANGE 			= 9;
	public static final int EVENT_TYPE_DATA_SESSION 			= 10;
	public static final int EVENT_TYPE_SMS_TEST 				= 11;
	public static final int EVENT_TYPE_EMAIL_TEST 				= 12;
	public static final int EVENT_TYPE_TEST_GROUP				= 13;
	public static final int EVENT_TYPE_VIDEO_TEST 				= 14;
	public static final int EVENT_TYPE_QUEST_TEST_GROUP			= 15;
	public static final int EVENT_TYPE_YOUTUBE_TEST 			= 16;
	public static final int EVENT_TYPE_VIDEO_TEST_V2 			= 17;
	
	/**
	 * The name table has 18 entries, for indices 0 to 17. A code outside that range makes
	 * setEventType throw ArrayIndexOutOfBoundsException before it writes anything.
	 */
	public static final String[] EVENT_TYPES = {
		"unknown", "alert_start", "alert_end", "unhappy_face", "check_status", "manual_report", "drive_test", "call", "sms", "network_change", "data_session", "smstest", "emailtest", "testgroup", "videotest", "quest_testgroup", "youtubetest", "videotest_v2"};

	/**
	 * Each EVENT_SUBTYPE_ code is also the index of its name in EVENT_SUBTYPES; for example, 23
	 * gives "cell_change".
	 */
	public static final int EVENT_SUBTYPE_NONE 					= 0;
	public static final int EVENT_SUBTYPE_DROPPED_CALL 			= 1;
	public static final int EVENT_SUBTYPE_NO_DATA 				= 2;
	public static final int EVENT_SUBTYPE_NO_SERVICE 			= 3;
	public static final int EVENT_SUBTYPE_EMERGENCY_SERVICE 	= 4;
	public static final int EVENT_SUBTYPE_BAD_QUALITY 			= 5;
	public static final int EVENT_SUBTYPE_SLOW_DATA 			= 6;
	public static final int EVENT_SUBTYPE_USER_SPECIFIED 		= 7;
	public static final int EVENT_SUBTYPE_ROAMING 				= 8;
	public static final int EVENT_SUBTYPE_TELEPHONY_OFF 		= 9;
	public static final int EVENT_SUBTYPE_SPEED_TEST 			= 10;
	public static final int EVENT_SUBTYPE_DRIVE_TEST 			= 11;
	public static final int EVENT_SUBTYPE_CALL 					= 12;
	public static final int EVENT_SUBTYPE_PROBLEM_CALL 			= 13;
	public static final int EVENT_SUBTYPE_SPAM 					= 14;
	public static final int EVENT_SUBTYPE_FRAUD 				= 15;
	public static final int EVENT_SUBTYPE_SPEED_TEST_AGCOM 		= 16;
	public static final int EVENT_SUBTYPE_WIFI_CONNECTED 		= 17;
	public static final int EVENT_SUBTYPE_BROWSER_TEST 			= 18;
	public static final int EVENT_SUBTYPE_CALL_SETUP_FAILURE 	= 19;
	public static final int EVENT_SUBTYPE_SERVICE_TRACKER 		= 20;
	public static final int EVENT_SUBTYPE_NETWORK_MNC_CHANGE	= 21;
	public static final int EVENT_SUBTYPE_FIRST_ROAMING_INTERNET= 22;
	public static final int EVENT_SUBTYPE_NETWORK_CELL_CHANGE 	= 23;
	public static final int EVENT_SUBTYPE_NETWORK_SIGNAL_CHANGE	= 24;
	public static final int EVENT_SUBTYPE_DATA_SESSION 			= 25;
	public static final int EVENT_SUBTYPE_TEST_GROUP_ON_DEMAND 	= 26;
	public static final int EVENT_SUBTYPE_TEST_GROUP_SCHEDULED	= 27;
	public static final int EVENT_SUBTYPE_RINGING_CALL			= 28;
	public static final int EVENT_SUBTYPE_QUEST_TEST_GROUP_POI 	= 29;
	public static final int EVENT_SUBTYPE_QUEST_TEST_GROUP_ROI 	= 30;

	/**
	 * The table has 31 entries, for indices 0 to 30. Indices 10 and 16 both hold "speed_test", so
	 * only EVENT_SUBTYPE_ID tells those two subtypes apart.
	 */
	public static final String[] EVENT_SUBTYPES = {
		"unknown", "dropped_call", "no_data", "no_service", "emergency_service", "bad_quality", "slow_data", "user_specified", "roaming", "telephony_off", "speed_test", "drive_test", "call", "problem_call", "spam", "fraud", "speed_test", "wifi_connected", "httppageload", "call_setup_fail", "service_tracker", "mnc_change", "first_roaming_internet", "cell_change", "signal_change", "data_session", "on_demand", "scheduled", "ringing_call", "poi", "roi"};
	
	public static final String CALL_CAUSE_CODE = "call_cause_code";
	public static final String MODEM_ERROR_CODE = "modem_error_code";
	public static final String REDIAL_ATTEMPTS = "redial_attempts";

	public static final String SERVICE_OPERATOR_NAME = "service_operator_name";
	public static final String SERVICE_OPERATOR_ID = "service_operator_id";
	public static final String SERVICE_IS_ROAMING = "service_is_roaming";
	public static final String OPERATOR_NAME = "network_operator_name";
	public static final String OPERATOR_ID = "network_operator_id";
	public static final String OPERATOR_COUNTRY_ISO = "network_operator_country_iso";
	public static final String SIM_OPERATOR_NAME = "sim_operator_name";
	public static final String SIM_OPERATOR_ID = "sim_operator_id";
	public static final String SIM_OPERATOR_COUNTRY_ISO = "sim_operator_country_iso";
	public static final String SIM_SERIAL_NUMBER = "sim_serial_number";
	
	public static final String SIGNAL_STRENGTH = "signal_strength";
	public static final String SIGNAL_STRENGTH_BARS = "signal_strength_bars";
	public static final String SIGNAL_STRENGTH_LEVEL = "signal_strength_level";
	/**
	 * hasCidLac, getCid and getLac read these two keys, and clearCellLocation removes them; they
	 * are exported inside the "serving_cell" group as "lac" and "cid".
	 */
	public static final String CELL_LOCATION_GSM_LAC = "cell_location_gsm_lac";
	public static final String CELL_LOCATION_GSM_CID = "cell_location_gsm_cid";
	
	public static final String CELL_LOCATION_GSM_PSC = "cell_location_gsm_psc";
	public static final String CELL_LOCATION_GSM_RAC = "cell_location_gsm_rac";
	public static final String CELL_LOCATION_GSM_RNC = "cell_location_gsm_rnc";

	public static final String CELL_LOCATION_GSM_MCC = "cell_location_gsm_mcc";
	public static final String CELL_LOCATION_GSM_MNC = "cell_location_gsm_mnc";
	public static final String CELL_LOCATION_GSM_PCI = "cell_location_gsm_pci";
	public static final String CELL_LOCATION_GSM_TAC = "cell_location_gsm_tac";

	public static final String CELL_LOCATION_GSM_ARFCN = "cell_location_gsm_arfcn";
	public static final String CELL_LOCATION_GSM_BSIC = "cell_location_gsm_bsic";
	public static final String CELL_LOCATION_GSM_RSSI= "cell_location_gsm_rssi";
	
	public static final String CELL_LOCATION_TIME = "cell_location_time";
	/**
	 * Holds the technology of the serving cell as a string; hasCidLac and getNetworkTypeGeneration
	 * compare it with "lte" and "umts" while ignoring case.
	 */
	public static final String CELL_LOCATION_TYPE = "cell_location_type";

	// LTE
	public static final String SIGNAL_LTE_RSRP = "signal_lte_rsrp";
	public static final String SIGNAL_LTE_CQI = "signal_lte_cqi";
	public static final String SIGNAL_LTE_RSRQ = "signal_lte_rsrq";
	public static final String SIGNAL_LTE_RSSNR = "signal_lte_rssnr";

	public static final String SIGNAL_GSM_ECNO = "signal_gsm_ecno";
	public static final String SIGNAL_GSM_BIT_ERROR_RATE = "signal_gsm_bit_error_rate";

	public static final String CELL_NEIGHBOURS = "cell_neighbours";

	/**
	 * setLocation writes these keys for fixes from the GPS provider, getGpsLocation reads them
	 * back, and toJsonString nests them under "gps_location".
	 */
	public static final String GPS_LOCATION_LAT = "gps_location_lat";
	public static final String GPS_LOCATION_LON = "gps_location_lon";
	public static final String GPS_LOCATION_ALT = "gps_location_alt";
	public static final String GPS_LOCATION_SPEED = "gps_location_speed";
	public static final String GPS_LOCATION_BEARING = "gps_location_bearing";
	public static final String GPS_LOCATION_FIX_TIME = "gps_location_fix_time";
	public static final String GPS_LOCATION_ACCURACY = "gps_location_accuracy";
	public static final String GPS_HARDWARE_ENABLED = "gps_hardware_enabled";
	
	/**
	 * setLocation writes these keys for fixes from the network provider, getNetworkLocation reads
	 * them back, and toJsonString nests them under "network_location".
	 */
	public static final String NETWORK_LOCATION_LAT = "network_location_lat";
	public static final String NETWORK_LOCATION_LON = "network_location_lon";
	public static final String NETWORK_LOCATION_FIX_TIME = "network_location_fix_time";
	public static final String NETWORK_LOCATION_ACCURACY = "network_location_accuracy";
	public static final String NETWORK_LOCATION_ENABLED = "network_location_enabled";
	
	public static final String SCREEN_ON = "screen_on";
	public static final String IS_WIFI_CALLING_ACTIVE = "is_wifi_calling_active";
	
	// Device state
	public static final String ANDROID_VERSION = "os_version";
	public static final String BUILD_MANUFACTURER = "build_manufacturer";
	public static final String BUILD_MODEL = "build_model";
	
	// Device Capabilities
	public static final String DEVICE_HAS_GPS_CAPABILITY = "has_gps_capability";
	public static final String DEVICE_HAS_NETWORK_LOCATION_CAPABILITY = "has_network_location_capability";
	
	// Monitored stats
	public static final String DEVICE_LOCALE = "device_locale";
	public static final String DEVICE_FREE_MEMORY = "device_free_memory";
	public static final String DEVICE_TOTAL_MEMORY = "device_total_memory";
	public static final String DEVICE_CPU_USAGE = "device_cpu_usage";
	public static final String DEVICE_FREE_INTERNAL_STORAGE = "device_free_internal_storage";
	public static final String DEVICE_TOTAL_INTERNAL_STORAGE = "device_total_internal_storage";

	// Auto Bralatro Events
	public static final String CONNECTED = "connected";
	public static final String DISCONNECTED = "disconnected";
	public static final String IS_INDOORS = "is_indoors";

	// Data Monitoring
	public static final String DATA_UPLOAD_AVG = "upload_avg";
	public static final String DATA_UPLOAD_MAX = "upload_max";
	public static final String DATA_UPLOAD_SIZE = "upload_size";
	public static final String DATA_UPLOAD_DURATION = "upload_duration";
	public static final String DATA_UPLOAD_URL = "upload_url";
	public static final String DATA_UPLOAD_ERROR_CODE = "upload_error_code";

	public static final String DATA_DOWNLOAD_AVG = "download_avg";
	public static final String DATA_DOWNLOAD_MAX = "download_max";
	public static final String DATA_DOWNLOAD_SIZE = "download_size";
	public static final String DATA_DOWNLOAD_DURATION = "download_duration";
	public static final String DATA_DOWNLOAD_URL = "download_url";
	public static final String DATA_DOWNLOAD_ERROR_CODE = "download_error_code";
	
	public static final String DATA_PING_TIME = "data_ping_time";
	public static final String DATA_PING_JITTER = "data_ping_jitter";
	public static final String DATA_PING_URL = "data_ping_url";
	public static final String DATA_PING_ERROR_CODE = "ping_error_code";
	
	public static final String DATA_DOWNLOAD_MULTITHREADED = "download_multithreaded";
	
	// AGCOM - DATA SPEED
	public static final String AGCOM_DATA_DOWNLOAD_AVG = "agcom_download_avg";
	public static final String AGCOM_DATA_DOWNLOAD_MAX = "agcom_download_max";
	public static final String AGCOM_DATA_DOWNLOAD_SIZE = "agcom_download_size";
	public static final String AGCOM_DATA_DOWNLOAD_DURATION = "agcom_download_duration";
	public static final String AGCOM_DATA_UPLOAD_AVG = "agcom_upload_avg";
	public static final String AGCOM_DATA_UPLOAD_SIZE = "agcom_upload_size";
	public static final String AGCOM_DATA_UPLOAD_DURATION = "agcom_upload_duration";
	public static final String AGCOM_DATA_UPLOAD_MAX = "agcom_upload_max";
	public static final String AGCOM_DATA_PING_TIME = "agcom_data_ping_time";
	public static final String AGCOM_DATA_PING_JITTER = "agcom_data_ping_jitter";
	public static final String AGCOM_DATA_PAGELOAD_AVG = "agcom_page_load_avg";
	public static final String AGCOM_DATA_PAGELOAD_SIZE = "agcom_page_load_size";
	public static final String AGCOM_DATA_PAGELOAD_DURATION = "agcom_page_load_duration";
	
	/**
	 * Even an empty record gets a timestamp, a zone offset and a uid at once. No DEVICE_ID or type
	 * is set yet, so the hash is built from random digits, the time and 0 for each id.
	 */
	public DataCollection() {
		mData = new ConcurrentHashMap<String, Object>();
		generateUid();
	}
	
	/**
	 * Builds an independent copy: Strings, numbers and booleans are reboxed with equal values, the
	 * two list types use their own copy constructors, and JSON values are rebuilt by reparsing
	 * their text. A value of any other type is not copied, and a JSON value that fails to reparse
	 * is also left out. The copy keeps the uid and timestamp of the source, because generateUid is
	 * not called, and a null source gives an empty record with no uid.
	 */
	public DataCollection(DataCollection d) {
		mData = new ConcurrentHashMap<String, Object>();
		if (d != null) {
			// Iterating a ConcurrentHashMap key view is weakly consistent, so entries that another
			// thread adds to the source during the copy may or may not appear in the copy.
			for (String key : d.keySet()) {
				Object obj = d.get(key);
				if (obj instanceof String) {
					mData.put(key, new String((String)obj));
				} else if (obj instanceof Integer) {
					mData.put(key, ((Integer) obj).intValue());
				} else if (obj instanceof Boolean) {
					mData.put(key, ((Boolean) obj).booleanValue());
				} else if (obj instanceof Long) {
					mData.put(key, ((Long) obj).longValue());
				} else if (obj instanceof Double) {
					mData.put(key, ((Double) obj).doubleValue());
				} else if (obj instanceof Float) {
					mData.put(key, ((Float) obj).floatValue());
				} else if (obj instanceof NeighbouringCellList) {
					mData.put(key, new NeighbouringCellList((NeighbouringCellList)obj));
				} else if (obj instanceof WifiScanList) {
					mData.put(key, new WifiScanList((WifiScanList)obj));
				} else if (obj instanceof JSONObject) {
					// Rebuilding from the text means later changes to the source JSONObject do not
					// show in the copy.
					try {
						JSONObject j = (JSONObject) obj; 
						mData.put(key, new JSONObject(j.toString()));
					} catch (Exception e) {}
				} else if (obj instanceof JSONArray) {
					try {
						JSONArray j = (JSONArray) obj; 
						mData.put(key, new JSONArray(j.toString()));
					} catch (Exception e) {}
				}
			}
		}
	}
	
	/**
	 * Returns the live key view of the map, not a snapshot, so removing a key through this view
	 * removes it from the record.
	 */
	public Set<String> keySet() {
		return mData.keySet();
	}
	
	/**
	 * Returns a weakly consistent enumeration: it does not throw if the map changes while it is
	 * read.
	 */
	public Enumeration<String> keys() {
		return mData.keys();
	}
	
	public boolean containsKey(String key) {
		return mData.containsKey(key);
	}
	
	// Type 0: general
	// Type 1: alert start - DROPPED_CALL, NO_DATA, NO_SERVICE
	// Type 2: alert end
	// Type 3: problem report
	// Type 4: event check
	// Type 5: manual measurement
	// Type 6: drive test
	// Type 7: call
	// Type 9: network change
	public void setEventType(int type, int subType) {
		// Example: setEventType(1, 3) stores "alert_start" and 1, then "no_service" and 3, then
		// sets JSON_EVENT_TYPE to "auto" and JSON_AUTO_TYPE to "NO_SERVICE_START". This method
		// writes only the keys for the new pair, so JSON_ keys written by an earlier call stay in
		// the map.
		String eventType = EVENT_TYPES[type];
		mData.put(EVENT_TYPE, eventType);
		mData.put(EVENT_TYPE_ID, type);
		
		String eventSubType = EVENT_SUBTYPES[subType];
		mData.put(EVENT_SUBTYPE, eventSubType);
		mData.put(EVENT_SUBTYPE_ID, subType);
		
		// Types 0, 4, 6 and 7 match none of the branches below, so for those only the four name
		// and id keys are written and the JSON output has no "event_type". For an unhappy face,
		// subtypes not listed here still set "marked" but leave out the "type" of the
		// "event_marked" group.
		if (type == EVENT_TYPE_UNHAPPY_FACE) {
			mData.put(JSON_EVENT_TYPE, "marked");
			if (subType == EVENT_SUBTYPE_NO_SERVICE) {
				mData.put(JSON_MARKED_TYPE, "NO_SERVICE");
			} else if (subType == EVENT_SUBTYPE_NO_DATA) {
				mData.put(JSON_MARKED_TYPE, "NO_DATA");
			} else if (subType == EVENT_SUBTYPE_DROPPED_CALL) {
				mData.put(JSON_MARKED_TYPE, "DROPPED_CALL");
			} else if (subType == EVENT_SUBTYPE_SLOW_DATA) {
				mData.put(JSON_MARKED_TYPE, "SLOW_DATA");
			} else if (subType == EVENT_SUBTYPE_BAD_QUALITY) {
				mData.put(JSON_MARKED_TYPE, "BAD_QUALITY");
			} else if (subType == EVENT_SUBTYPE_USER_SPECIFIED) {
				mData.put(JSON_MARKED_TYPE, "USER_SPECIFIED");
			} else if (subType == EVENT_SUBTYPE_CALL_SETUP_FAILURE) {
				mData.put(JSON_MARKED_TYPE, "CALL_SETUP_FAIL");
			}
		} else if (type == EVENT_TYPE_ALERT_START) {
			mData.put(JSON_EVENT_TYPE, "auto");
			if (subType == EVENT_SUBTYPE_NO_SERVICE) {
				mData.put(JSON_AUTO_TYPE, "NO_SERVICE_START");
			} else if (subType == EVENT_SUBTYPE_NO_DATA) {
				mData.put(JSON_AUTO_TYPE, "NO_DATA_START");
			} else if (subType == EVENT_SUBTYPE_ROAMING) {
				mData.put(JSON_AUTO_TYPE, "ROAMING_START");	
			} else if (subType == EVENT_SUBTYPE_EMERGENCY_SERVICE) {
				mData.put(JSON_AUTO_TYPE, "EMERGENCY_SERVICE_START");
			} else if (subType == EVENT_SUBTYPE_CALL) {
				mData.put(JSON_EVENT_TYPE, "call");
				mData.put(JSON_CALL_TYPE, "call_start");
			} else if (subType == EVENT_SUBTYPE_RINGING_CALL) {
				mData.put(JSON_EVENT_TYPE, "call");
				mData.put(JSON_CALL_TYPE, "ringing_call_start");
			}
		} else if (type == EVENT_TYPE_ALERT_END) {
			mData.put(JSON_EVENT_TYPE, "auto");
			if (subType == EVENT_SUBTYPE_NO_SERVICE) {
				mData.put(JSON_AUTO_TYPE, "NO_SERVICE_END");
			} else if (subType == EVENT_SUBTYPE_NO_DATA) {
				mData.put(JSON_AUTO_TYPE, "NO_DATA_END");
			} else if (subType == EVENT_SUBTYPE_ROAMING) {
				mData.put(JSON_AUTO_TYPE, "ROAMING_END");	
			} else if (subType == EVENT_SUBTYPE_EMERGENCY_SERVICE) {
				mData.put(JSON_AUTO_TYPE, "EMERGENCY_SERVICE_END");
			} else if (subType == EVENT_SUBTYPE_CALL) {
				mData.put(JSON_EVENT_TYPE, "call");
				mData.put(JSON_CALL_TYPE, "call_end_success");
			} else if (subType == EVENT_SUBTYPE_DROPPED_CALL) {
				mData.put(JSON_EVENT_TYPE, "call");
				mData.put(JSON_CALL_TYPE, "call_end_dropped");
			} else if (subType == EVENT_SUBTYPE_PROBLEM_CALL) {
				mData.put(JSON_EVENT_TYPE, "call");
				mData.put(JSON_CALL_TYPE, "call_end_problem");
			} else if (subType == EVENT_SUBTYPE_CALL_SETUP_FAILURE) {
				mData.put(JSON_EVENT_TYPE, "call");
				mData.put(JSON_CALL_TYPE, "call_setup_fail");
			} else if (subType == EVENT_SUBTYPE_RINGING_CALL) {
				mData.put(JSON_EVENT_TYPE, "call");
				mData.put(JSON_CALL_TYPE, "ringing_call_end_success");
			}
		} else if (type == EVENT_TYPE_MANUAL_REPORT) {
			if (subType == EVENT_SUBTYPE_SPEED_TEST) {
				mData.put(JSON_EVENT_TYPE, "speedtest");
				mData.put(JSON_SPEEDTEST_TYPE, "SPEEDTEST");
			} else if (subType == EVENT_SUBTYPE_SPEED_TEST_AGCOM) {
				mData.put(JSON_EVENT_TYPE, "speedtestag");
				mData.put(JSON_SPEEDTESTAG_TYPE, "SPEEDTESTAG");
			} else if (subType == EVENT_SUBTYPE_WIFI_CONNECTED) {
				mData.put(JSON_EVENT_TYPE, "wifi");
				mData.put(JSON_WIFI_TYPE, "CONNECTED");
			} else if (subType == EVENT_SUBTYPE_BROWSER_TEST) {
				mData.put(JSON_EVENT_TYPE, "httppageload");
			}
		} else if (type == EVENT_TYPE_SMS) {
			mData.put(JSON_EVENT_TYPE, "sms");
		} else if (type == EVENT_TYPE_SMS_TEST) {
			mData.put(JSON_EVENT_TYPE, "smstest");	
		}  else if (type == EVENT_TYPE_NETWORK_CHANGE) {
			mData.put(JSON_EVENT_TYPE, "network_change");
			if (subType == EVENT_SUBTYPE_NETWORK_MNC_CHANGE) {
				mData.put(JSON_NETWORK_CHANGE_TYPE, "mnc_change");
			}  else if (subType == EVENT_SUBTYPE_NETWORK_CELL_CHANGE) {
				mData.put(JSON_NETWORK_CHANGE_TYPE, "cell_change");
			}  else if (subType == EVENT_SUBTYPE_NETWORK_SIGNAL_CHANGE) {
				mData.put(JSON_NETWORK_CHANGE_TYPE, "signal_change");
			} else if (subType == EVENT_SUBTYPE_FIRST_ROAMING_INTERNET) {
				mData.put(JSON_NETWORK_CHANGE_TYPE, "first_roaming_internet");
			}
		} else if (type == EVENT_TYPE_DATA_SESSION) {
			mData.put(JSON_EVENT_TYPE, "data_session");
		} else if (type == EVENT_TYPE_EMAIL_TEST) {
			mData.put(JSON_EVENT_TYPE, "emailtest");
		} else if (type == EVENT_TYPE_TEST_GROUP) {
			mData.put(JSON_EVENT_TYPE, "testgroup");
			if (subType == EVENT_SUBTYPE_TEST_GROUP_ON_DEMAND) {
				mData.put(JSON_TEST_GROUP_TYPE, "on_demand");
			} else if (subType == EVENT_SUBTYPE_TEST_GROUP_SCHEDULED) {
				mData.put(JSON_TEST_GROUP_TYPE, "scheduled");
			}
		}  else if (type == EVENT_TYPE_QUEST_TEST_GROUP) {
			mData.put(JSON_EVENT_TYPE, "quest_testgroup");
			if (subType == EVENT_SUBTYPE_QUEST_TEST_GROUP_POI) {
				mData.put(JSON_QUEST_TEST_GROUP_TYPE, "poi");
			} else if (subType == EVENT_SUBTYPE_QUEST_TEST_GROUP_ROI) {
				mData.put(JSON_QUEST_TEST_GROUP_TYPE, "roi");
			} else {
				mData.put(JSON_QUEST_TEST_GROUP_TYPE, "quest");
			}
		} else if (type == EVENT_TYPE_VIDEO_TEST)  {
			mData.put(JSON_EVENT_TYPE, "videostreamtest");
		} else if (type == EVENT_TYPE_YOUTUBE_TEST)  {
			mData.put(JSON_EVENT_TYPE, "youtubetest");
		} else if (type == EVENT_TYPE_VIDEO_TEST_V2)  {
			mData.put(JSON_EVENT_TYPE, "videostreamtestv2");
		}

		// This call comes last so that the hash includes the type and subtype ids just stored.
		generateUid();
	}
	
	/**
	 * Written without regenerating the uid; it is exported as "is_indoors" inside the
	 * "event_marked" group.
	 */
	public void setIsIndoors(boolean isIndoors) {
		mData.put(IS_INDOORS, isIndoors);
	}

	/**
	 * Recomputes the record identity and also refreshes TIME_STAMP, TIME_STAMP_STRING and
	 * TIME_STAMP_ZONE. Every put call that regenerates the uid therefore also moves the record's
	 * timestamp to the current time.
	 */
	public void generateUid() {
		StringBuilder sb = new StringBuilder();

		long time = BralatroTools.currentTimeMillis();
		mData.put(TIME_STAMP, time);
		mData.put(TIME_STAMP_STRING, BralatroTools.utcToSafeTimestamp(time));
		
		// Offset from UTC in milliseconds
		int offset = TimeZone.getDefault().getOffset(time);
		mData.put(TIME_STAMP_ZONE, offset);
		
		// The cast throws ClassCastException if DEVICE_ID was stored as anything other than a
		// String, for example through putLong.
		String deviceId = (String) mData.get(DEVICE_ID);
		if (deviceId != null) {
			sb.append(deviceId);
		} else {
			// Create a fake device id
			Random rand = new Random();
			// Ten digits, each from 0 to 9, are drawn afresh on every call, so without a DEVICE_ID
			// the uid changes on every regeneration, even within the same millisecond, and cannot
			// be reproduced.
			StringBuffer randomDevice = new StringBuffer();
			for (int i = 0; i < 10; i++) {
				randomDevice.append(rand.nextInt(10));
			}
			sb.append(randomDevice.toString());
		}

		// The parts are joined with no separator. For example, device "1234567890", time 1000,
		// type 1 and subtype 3 give the text "1234567890100013", which is then hashed with SHA-256
		// and Base64 encoded.
		sb.append(time);
		sb.append(getInt(EVENT_TYPE_ID, 0));
		sb.append(getInt(EVENT_SUBTYPE_ID, 0));

		// Hash the device id, time and event type into the uid
		String uid = BralatroTools.bytesToBase64(BralatroTools.sha256HashInBytes(sb.toString()));
		// The uid is stored under two keys: EVENT_UID stays internal and is read by getUid, while
		// JSON_EVENT_UID is the one that JSON_MAPPING exports as "uid".
		mData.put(EVENT_UID, uid);
		mData.put(JSON_EVENT_UID, uid);
	}
	
	public String getUid() {
		// Returns an empty string only when no uid has been generated, as in a copy made from a
		// null source.
		return getString(EVENT_UID, "");
	}

	/**
	 * associatedUid must not be null, because the map rejects null values and the first put would
	 * throw. The value is copied into the call group when JSON_CALL_TYPE is set, and otherwise
	 * into the auto group when JSON_AUTO_TYPE is set, so setEventType has to run first. The uid of
	 * this record is not regenerated.
	 */
	public void setAssociatedUid(String associatedUid) {
		mData.put(LINKED_EVENT_UID, associatedUid);
		
		if (mData.get(JSON_CALL_TYPE) != null) {
			mData.put(JSON_CALL_LINKED_EVENT_UID, associatedUid);
		} else if (mData.get(JSON_AUTO_TYPE) != null) {
			mData.put(JSON_AUTO_LINKED_EVENT_UID, associatedUid);
		}
	}
	
	public void setMessage(String message) {
        // Null or empty messages change nothing and keep the uid as it is. A message made only of
        // spaces is stored as an empty string after trim, and toJsonString drops empty strings, so
        // it never reaches the "comment" field.
        if (message != null && message.length() != 0) {
            mData.put(MESSAGE, message.trim());
            generateUid();
        }
	}
	
	/**
	 * Only the GPS and network providers are stored; a fix from any other provider writes nothing.
	 * A location with a null provider makes equals throw, and the catch below swallows that, so
	 * the record is left unchanged.
	 */
	public void setLocation(Location g, boolean generateUid) {
		try {
			if (g != null) {
				if (g.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					mData.put(GPS_LOCATION_LAT, g.getLatitude());
					mData.put(GPS_LOCATION_LON, g.getLongitude());
					
					// Optional fields that the fix lacks are stored as 0 rather than left out.
					// After that, getGpsLocation sees 0 instead of its absent marker and calls
					// setAltitude, setSpeed, setBearing and setAccuracy with 0.
					if (g.hasAltitude()) {
						mData.put(GPS_LOCATION_ALT, (int) g.getAltitude());
					} else {
						mData.put(GPS_LOCATION_ALT, 0);
					}
					
					if (g.hasSpeed()) {
						// The speed is truncated to whole metres per second and capped at 127; for
						// example, 130.7 becomes 130 and then 127, while 3.9 becomes 3.
						int speed = (int) g.getSpeed(); // m/s
						if (speed > 127) speed = 127;
						mData.put(GPS_LOCATION_SPEED, speed);
					} else {
						mData.put(GPS_LOCATION_SPEED, 0);
					}
					
					if (g.hasBearing()) {
						mData.put(GPS_LOCATION_BEARING, (int) g.getBearing());
					} else {
						mData.put(GPS_LOCATION_BEARING, 0);
					}
					
					if (g.hasAccuracy()) {
						mData.put(GPS_LOCATION_ACCURACY, (int) g.getAccuracy());
					} else {
						mData.put(GPS_LOCATION_ACCURACY, 0);
					}
					
					mData.put(GPS_LOCATION_FIX_TIME, g.getTime());
					
					if (generateUid) generateUid();
				} else if (g.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
					mData.put(NETWORK_LOCATION_LAT, g.getLatitude());
					mData.put(NETWORK_LOCATION_LON, g.getLongitude());
					
					if (g.hasAccuracy()) {
						mData.put(NETWORK_LOCATION_ACCURACY, (int) g.getAccuracy());
					} else {
						mData.put(NETWORK_LOCATION_ACCURACY, 0);
					}
					
					mData.put(NETWORK_LOCATION_FIX_TIME, g.getTime());
					
					if (generateUid) generateUid();
				}
			}
		} catch (Exception e) {
			// Failures while reading the location are ignored
		}
	}

	/**
	 * Removes only the coordinate, accuracy, speed, bearing, altitude and fix-time keys; the
	 * provider-enabled flags stay. Removing a key that is absent does nothing, and the uid is not
	 * regenerated.
	 */
	public void clearLocation() {
		try {
			mData.remove(NETWORK_LOCATION_LAT);
			mData.remove(NETWORK_LOCATION_LON);
			mData.remove(NETWORK_LOCATION_ACCURACY);
			mData.remove(NETWORK_LOCATION_FIX_TIME);
		
			mData.remove(GPS_LOCATION_LAT);
			mData.remove(GPS_LOCATION_LON);
			mData.remove(GPS_LOCATION_ACCURACY);
			mData.remove(GPS_LOCATION_FIX_TIME);
			mData.remove(GPS_LOCATION_SPEED);
			mData.remove(GPS_LOCATION_BEARING);
			mData.remove(GPS_LOCATION_ALT);
		} catch (Exception e) {}
	}
	
	/**
	 * Removes the listed cell-identity and signal keys and the neighbour list. Other cell keys
	 * such as PCI, ARFCN, BSIC, RSSI, LTE RSRP and the cell location time stay in the record.
	 */
	public void clearCellLocation() {
		try {
			mData.remove(CELL_LOCATION_GSM_CID);
			mData.remove(CELL_LOCATION_GSM_LAC);
			mData.remove(CELL_LOCATION_GSM_TAC);
			mData.remove(CELL_LOCATION_GSM_RNC);
			mData.remove(CELL_LOCATION_GSM_PSC);
			mData.remove(CELL_LOCATION_GSM_MCC);
			mData.remove(CELL_LOCATION_GSM_MNC);
			mData.remove(CELL_LOCATION_TYPE);
			
			mData.remove(SIGNAL_STRENGTH);
			mData.remove(SIGNAL_LTE_CQI);
			mData.remove(SIGNAL_LTE_RSRQ);
			mData.remove(SIGNAL_LTE_RSSNR);
			mData.remove(SIGNAL_GSM_BIT_ERROR_RATE);
			mData.remove(SIGNAL_GSM_ECNO);
			
			mData.remove(CELL_NEIGHBOURS);
		} catch (Exception e) {}
	}

	/**
	 * Stores the value and regenerates the uid, which also refreshes the timestamp; use the
	 * three-argument form to avoid that.
	 */
	public void putString(String field, String value) {
		putString(field, value, true);
	}

	/**
	 * A null field or a null value is ignored rather than removing the key, so passing null keeps
	 * any earlier value.
	 */
	public void putString(String field, String value, boolean regenerateUid) {
		if (field != null && value != null) {
			mData.put(field, value);
			if (regenerateUid) {
				generateUid();
			}
		}
	}

	/**
	 * The int is boxed as an Integer; getLong, getFloat, getDouble and getString can all read it
	 * back, because they accept any Number or use toString.
	 */
	public void putInt(String field, int value) {
		putInt(field, value, true);
	}

	public void putInt(String field, int value, boolean regenerateUid) {
		if (field != null) {
			mData.put(field, value);

			if (regenerateUid) {
				generateUid();
			}
		}
	}

	public void putLong(String field, long value) {
		putLong(field, value, true);
	}

	/**
	 * Stored as a Long. Reading it through getInt narrows it, so a value above the int range comes
	 * back changed.
	 */
	public void putLong(String field, long value, boolean regenerateUid) {
		if (field != null) {
			mData.put(field, value);
			if (regenerateUid) {
				generateUid();
			}
		}
	}

	public void putBoolean(String field, boolean value) {
		putBoolean(field, value, true);
	}

	/**
	 * getBoolean accepts only a stored Boolean, so a flag saved this way reads correctly, whereas
	 * the String "true" saved through putString returns the default.
	 */
	public void putBoolean(String field, boolean value, boolean regenerateUid) {
		if (field != null) {
			mData.put(field, value);
			if (regenerateUid) {
				generateUid();
			}
		}
	}

	public void putDouble(String field, double value) {
		putDouble(field, value, true);
	}

	/**
	 * Stored as a Double; getFloat and getInt narrow it, so 2.9 read through getInt gives 2.
	 */
	public void putDouble(String field, double value, boolean regenerateUid) {
		if (field != null) {
			mData.put(field, value);
			if (regenerateUid) {
				generateUid();
			}
		}
	}

	public void putObject(String field, Object value) {
		putObject(field, value, true);
	}

	/**
	 * Any non-null object is stored as it is. toJsonString passes types it does not handle
	 * specially straight to JSONObject.put, and the copy constructor drops types it does not list.
	 */
	public void putObject(String field, Object value, boolean regenerateUid) {
		if (field != null && value != null) {
			mData.put(field, value);
			if (regenerateUid) {
				generateUid();
			}
		}
	}

	/**
	 * Returns the raw stored object, or null when the key is absent.
	 */
	public Object get(String field) {
		return mData.get(field);
	}

	/**
	 * Returns the previous value or null, and leaves the uid and timestamp unchanged.
	 */
	public Object remove(String field) {
		return mData.remove(field);
	}

	/**
	 * Any Number is converted with longValue; a String such as "42" is not parsed, so the default
	 * is returned.
	 */
	public long getLong(String field, long defaultValue) {
		Object value = mData.get(field);
		if (value != null && value instanceof Number) {
			return ((Number) value).longValue();
		}
		return defaultValue;
	}
	
	/**
	 * With a default of 0, an absent key cannot be told apart from a stored 0.
	 */
	public long getLong(String field) {
		return getLong(field, 0);
	}

	/**
	 * Narrowing follows Number.intValue, so a stored Long of 5000000000 reads as 705032704, and a
	 * stored Double of 7.8 reads as 7.
	 */
	public int getInt(String field, int defaultValue) {
		Object value = mData.get(field);
		if (value != null && value instanceof Number) {
			return ((Number) value).intValue();
		}
		return defaultValue;
	}
	
	public int getInt(String field) {
		return getInt(field, 0);
	}

	/**
	 * getGpsLocation and getNetworkLocation call this with Float.MAX_VALUE as the default to
	 * detect an absent key.
	 */
	public float getFloat(String field, float defaultValue) {
		Object value = mData.get(field);
		if (value != null && value instanceof Number) {
			return ((Number) value).floatValue();
		}
		return defaultValue;
	}
	
	public float getFloat(String field) {
		return getFloat(field, 0.0f);
	}

	public double getDouble(String field, double defaultValue) {
		Object value = mData.get(field);
		if (value != null && value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		return defaultValue;
	}
	
	public double getDouble(String field) {
		return getDouble(field, 0.0);
	}

	/**
	 * Non-String values are returned through toString, so a stored Integer 5 gives "5" and a
	 * stored Boolean gives "true"; the default is returned only when the key is absent.
	 */
	public String getString(String field, String defaultValue) {
		Object value = mData.get(field);
		if (value != null) {
			if (value instanceof String) {
				return (String) value;
			} else {
				return value.toString();
			}
		}
		return defaultValue;
	}
	
	public String getString(String field) {
		return getString(field, "");
	}
	
	/**
	 * Only a stored Boolean counts: a String or a number under the key returns the default.
	 */
	public boolean getBoolean(String field, boolean defaultValue) {
		Object value = mData.get(field);
		if (value != null && value instanceof Boolean) {
			return (Boolean) value;
		}
		return defaultValue;
	}
	
	public boolean getBoolean(String field) {
		return getBoolean(field, false);
	}

	// Delegates the comparison to BralatroLocationManager
	public static int compareLocations(Location gpsLocation, Location networkLocation) {
		return BralatroLocationManager.compareLocations(gpsLocation, networkLocation);
	}


	/**
	 * Same delegation as compareLocations, but to the navigation comparison;
	 * getBestLocationForNavigation maps its result.
	 */
	public static int compareLocationsForNavigation(Location gpsLocation, Location networkLocation) {
		return BralatroLocationManager.compareLocationsForNavigation(gpsLocation, networkLocation);
	}
	
	/**
	 * Never returns null: with no GPS keys it still returns a GPS Location at latitude 0,
	 * longitude 0 and time 0. The method is synchronized on this, but the put methods are not, so
	 * it does not block concurrent writes.
	 */
	public synchronized Location getGpsLocation() {
		long fixTime = getLong(GPS_LOCATION_FIX_TIME, 0);
		float accuracy = getFloat(GPS_LOCATION_ACCURACY, Float.MAX_VALUE);
		float speed = getFloat(GPS_LOCATION_SPEED, Float.MAX_VALUE);
		// The altitude is stored as an int by setLocation and is widened here through
		// Number.doubleValue.
		double alt = getDouble(GPS_LOCATION_ALT, Double.MAX_VALUE);
		float bearing = getFloat(GPS_LOCATION_BEARING, Float.MAX_VALUE);
		
		new Location(LocationManager.GPS_PROVIDER);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(getDouble(GPS_LOCATION_LAT, 0.0));
		loc.setLongitude(getDouble(GPS_LOCATION_LON, 0.0));
		
		loc.setTime(fixTime);
		
		// Float.MAX_VALUE marks a key that is absent, so the setter is skipped and the Location
		// reports no accuracy; the same rule applies to speed, altitude and bearing below.
		if (accuracy < Float.MAX_VALUE) {
			loc.setAccuracy(accuracy);
		}
		
		if (speed < Float.MAX_VALUE) {
			loc.setSpeed(speed);
		}
		
		if (alt < Double.MAX_VALUE) {
			loc.setAltitude(alt);
		}
		
		if (bearing < Float.MAX_VALUE) {
			loc.setBearing(bearing);
		}
		
		return loc;
	}
	
	/**
	 * Built the same way as the GPS location but from the network keys, and it is never null; only
	 * accuracy is optional.
	 */
	public synchronized Location getNetworkLocation() {
		long fixTime = getLong(NETWORK_LOCATION_FIX_TIME, 0);
		float accuracy = getFloat(NETWORK_LOCATION_ACCURACY, Float.MAX_VALUE);

		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(getDouble(NETWORK_LOCATION_LAT, 0.0));
		loc.setLongitude(getDouble(NETWORK_LOCATION_LON, 0.0));
		
		loc.setTime(fixTime);
		
		if (accuracy < Float.MAX_VALUE) {
			loc.setAccuracy(accuracy);
		}
		return loc;
	}
	
	// Call the gps and network getters and then compareLocations to detect
	// which is best
	public synchronized Location getBestLocation() {
		// A result of -1 gives null, 0 picks the GPS fix and 1 picks the network fix. Any other
		// value matches no case and leaves null. An exception from building or comparing is logged
		// and also yields null.
		Location location = null;
		
		try {
			Location gpsLocation = getGpsLocation();
			Location networkLocation = getNetworkLocation();
			
			// The two arguments always come from the stored fields, so a provider with no data
			// still takes part as a Location at 0,0 with time 0.
			int result = compareLocations(gpsLocation, networkLocation);
			switch (result) {
			case -1:
				location = null;
				break;
			case 0:
				location = gpsLocation;
				break;
			case 1:
				location = networkLocation;
				break;
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			location = null;
		}
		
		return location;
	}
	
	// Call the gps and network getters and then compareLocations to detect
	// which is best
	public synchronized Location getBestLocationForNavigation() {
		// Same flow as getBestLocation, but the choice comes from the navigation comparison, so
		// the two methods can pick different fixes from the same data.
		Location location = null;

		try {
			Location gpsLocation = getGpsLocation();
			Location networkLocation = getNetworkLocation();

			int result = compareLocationsForNavigation(gpsLocation, networkLocation);
			switch (result) {
				case -1:
					location = null;
					break;
				case 0:
					location = gpsLocation;
					break;
				case 1:
					location = networkLocation;
					break;
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			location = null;
		}

		return location;
	}

	/**
	 * An absent CID or LAC counts as -1. For an LTE cell only the CID must be positive: type "LTE"
	 * with CID 12345 and no LAC gives true. For any other type both must be positive: type "gsm"
	 * with CID 12345 and LAC -1 gives false.
	 */
	public boolean hasCidLac() {
		int cid = getInt(CELL_LOCATION_GSM_CID, -1);
		int lac = getInt(CELL_LOCATION_GSM_LAC, -1);
		if (getString(CELL_LOCATION_TYPE, "").equalsIgnoreCase("lte")) { // LTE only has Cell Id info (No LAC)
			return cid > 0;
		} else {
			return (cid > 0 && lac > 0);
		}
	}
	
	/**
	 * Returns -1 when the CID is absent or not stored as a Number.
	 */
	public int getCid() {
		return getInt(CELL_LOCATION_GSM_CID, -1);
	}
	
	public int getLac() {
		return getInt(CELL_LOCATION_GSM_LAC, -1);
	}

	public int getTac() {
		return getInt(CELL_LOCATION_GSM_TAC, -1);
	}
	
	/**
	 * getInt needs a Number, so an MCC stored as a String reads as -1, and the same holds for the
	 * MNC below.
	 */
	public int getNetworkMcc() {
		return getInt(CELL_LOCATION_GSM_MCC, -1);
	}

	public int getNetworkMnc() {
		return getInt(CELL_LOCATION_GSM_MNC, -1);
	}
	
	// time in milliseconds
	public long getTimestamp() {
		// Returns -1 only when no timestamp exists, as in a copy made from a null source;
		// otherwise it returns the time of the last generateUid call.
		return getLong(TIME_STAMP, -1);
	}
	
	/**
	 * Each row is {internal key, JSON field, group}. A null group puts the field at the top level;
	 * otherwise it goes into a nested object with that group name. toJsonString takes the first
	 * row whose key matches, and stored keys without a row are never exported. JSON field names
	 * repeat across groups, as "type" and "utc_timestamp" do, without clashing. The qualified
	 * DataCollection. names let the table refer to constants declared further down without a
	 * forward-reference error, and because those constants are compile-time strings their values
	 * are already set here.
	 */
	private static final String[][] JSON_MAPPING = {
		// DataCollection field name							JSON field name								General group	
		{DataCollection.JSON_EVENT_UID,							"uid", 										null},
		{DataCollection.REGISTRATION_ID,						"registration_id",							null},
		
		{DataCollection.IS_ROAMING,								"is_roaming",								null},
		{DataCollection.TIME_STAMP, 							"utc_timestamp", 							null},
		{DataCollection.TIME_STAMP_ZONE, 						"time_zone",								null},
		{DataCollection.JSON_EVENT_TYPE, 						"event_type", 								null},
		{DataCollection.SERVICE_STATE, 							"service_state", 							null},
		{DataCollection.CALL_STATE, 							"call_state", 								null},
		{DataCollection.OPERATOR_NAME, 							"operator_name",							null},
		
		{DataCollection.BATTERY_LEVEL,							"battery_level",							null},
		{DataCollection.JSON_BATTERY_STATUS,					"battery_status",							null},

		{DataCollection.GPS_HARDWARE_ENABLED,					"gps_enabled",								null},
		{DataCollection.NETWORK_LOCATION_ENABLED,				"network_location_enabled",					null},
		
		{DataCollection.DEVICE_LANGUAGE,						"language",									null},
		{DataCollection.DEVICE_LOCALE,							"locale",									null},
		
		{DataCollection.SCREEN_ON,								"is_screen_on",								null},
		{DataCollection.IS_WIFI_CALLING_ACTIVE,					"is_wifi_calling_active",					null},		
		
		{DataCollection.JSON_VENDOR_BESPOKE,					"vendor_bespoke",							null},
		
		// Mobile data
		{DataCollection.NETWORK_TYPE,							"technology", 								"mobile_data"},
		{DataCollection.JSON_MOBILE_DATA_STATE, 				"state", 									"mobile_data"},
		{DataCollection.MOBILE_DATA_APN, 						"apn", 										"mobile_data"},
		{DataCollection.MOBILE_DATA_APN_MCC, 					"apn_mcc", 									"mobile_data"},
		{DataCollection.MOBILE_DATA_APN_MNC, 					"apn_mnc", 									"mobile_data"},
		{DataCollection.MOBILE_DATA_APN_NAME, 					"apn_name", 								"mobile_data"},
		{DataCollection.PREFERRED_NETWORK_MODE_SETTING,			"preferred_network_mode",					"mobile_data"},
		{DataCollection.DATA_ROAMING_SETTING,					"data_roaming_setting",						"mobile_data"},
		
		// Serving Cell
		{DataCollection.CELL_LOCATION_GSM_CID, 					"cid", 										"serving_cell"},
		{DataCollection.CELL_LOCATION_GSM_LAC, 					"lac", 										"serving_cell"},
		{DataCollection.CELL_LOCATION_GSM_TAC, 					"tac", 										"serving_cell"},
		{DataCollection.CELL_LOCATION_GSM_RNC,					"rnc",										"serving_cell"},
		{DataCollection.CELL_LOCATION_GSM_PSC,					"psc",										"serving_cell"},
		{DataCollection.CELL_LOCATION_GSM_MCC,					"mcc",										"serving_cell"},
		{DataCollection.CELL_LOCATION_GSM_MNC,					"mnc",										"serving_cell"},
		{DataCollection.CELL_LOCATION_TYPE,						"technology",								"serving_cell"},
		{DataCollection.CELL_LOCATION_GSM_PCI,					"pci",										"serving_cell"},
		
		{DataCollection.SIGNAL_STRENGTH, 						"signal", 									"serving_cell"},
		{DataCollection.SIGNAL_LTE_CQI,							"cqi",										"serving_cell"},
		{DataCollection.SIGNAL_LTE_RSRQ,						"rsrq",										"serving_cell"},
		{DataCollection.SIGNAL_LTE_RSSNR,						"snr",										"serving_cell"},
		{DataCollection.SIGNAL_GSM_BIT_ERROR_RATE,				"rxqual",									"serving_cell"},
		{DataCollection.SIGNAL_GSM_ECNO,						"ecno",										"serving_cell"},

		// Neighbour cell
		{DataCollection.CELL_NEIGHBOURS,						"cell_neighbours", 							null},

		// GPS
		{DataCollection.GPS_LOCATION_ACCURACY,					"accuracy",									"gps_location"}, 
		{DataCollection.GPS_LOCATION_LAT,						"latitude", 								"gps_location"}, 
		{DataCollection.GPS_LOCATION_LON,						"longitude", 								"gps_location"}, 
		{DataCollection.GPS_LOCATION_ALT,						"altitude",									"gps_location"},
		{DataCollection.GPS_LOCATION_SPEED,						"speed",									"gps_location"},
		{DataCollection.GPS_LOCATION_BEARING,					"bearing",									"gps_location"},
		{DataCollection.GPS_LOCATION_FIX_TIME,					"utc_timestamp",							"gps_location"},
		
		// Network location
		{DataCollection.NETWORK_LOCATION_ACCURACY,				"accuracy",									"network_location"},
		{DataCollection.NETWORK_LOCATION_LAT,					"latitude", 								"network_location"},
		{DataCollection.NETWORK_LOCATION_LON,					"longitude", 								"network_location"},
		{DataCollection.NETWORK_LOCATION_FIX_TIME,				"utc_timestamp",							"network_location"},
		
		{DataCollection.JSON_WIFI_STATE,						"wifi_state",								null},
		
		{DataCollection.JSON_WIFI_HOTSPOTS,						"wifi_in_range",							null},
		
		// Auto Data
		{DataCollection.JSON_AUTO_TYPE,							"type", 									"event_auto"}, 
		{DataCollection.JSON_AUTO_DURATION,						"duration", 								"event_auto"}, 
		{DataCollection.JSON_AUTO_LINKED_EVENT_UID,				"linked_event_uid", 						"event_auto"}, 
		
		{DataCollection.JSON_SMS_MESSAGE, 						"message", 									"event_sms"}, 
		{DataCollection.JSON_SMS_ORIGINATING_NUMBER, 			"originating_number", 						"event_sms"}, 
		{DataCollection.JSON_SMS_SERVICE_CENTRE_TIMESTAMP, 		"service_centre_timestamp",					"event_sms"}, 
		{DataCollection.JSON_SMS_STATUS, 						"status",									"event_sms"}, 
		{DataCollection.JSON_SMS_ERROR_CODE,					"error_code",								"event_sms"}, 
		{DataCollection.JSON_SMS_SEND_TIME, 					"send_time",								"event_sms"}, 
		{DataCollection.JSON_SMS_SMSC_DELIVERY_TIME, 			"smsc_delivery_time",						"event_sms"}, 

		{DataCollection.JSON_SMS_TEST_MESSAGE,					"message",									"event_smstest"},
		{DataCollection.JSON_SMS_TEST_ORIGINATING_NUMBER, 		"originating_number", 						"event_smstest"}, 
		{DataCollection.JSON_SMS_TEST_SERVICE_CENTRE_TIMESTAMP, "service_centre_timestamp",					"event_smstest"}, 
		{DataCollection.JSON_SMS_TEST_STATUS, 					"status",									"event_smstest"}, 
		{DataCollection.JSON_SMS_TEST_ERROR_CODE,				"error_code",								"event_smstest"}, 
		{DataCollection.JSON_SMS_TEST_SEND_TIME,				"send_time",								"event_smstest"}, 
		{DataCollection.JSON_SMS_TEST_SMSC_DELIVERY_TIME, 		"smsc_delivery_time", 						"event_smstest"}, 
		
		{DataCollection.JSON_NETWORK_CHANGE_TYPE, 				"type", 									"event_network_change"}, 
		
		{DataCollection.JSON_MARKED_TYPE,						"type",										"event_marked"},
		{DataCollection.MESSAGE,								"comment",									"event_marked"},
		{DataCollection.IS_INDOORS,								"is_indoors",								"event_marked"},
		
		{DataCollection.JSON_WIFI_TYPE,							"type",										"event_wifi"},
		
		// Speedtest Data
		{DataCollection.JSON_SPEEDTEST_TYPE, 				"type", 					"event_speedtest"}, 
		{DataCollection.DATA_DOWNLOAD_MAX, 					"downlink_rate_max", 		"event_speedtest"}, 
		{DataCollection.DATA_DOWNLOAD_AVG, 					"downlink_rate_avg", 		"event_speedtest"}, 
		{DataCollection.DATA_DOWNLOAD_SIZE, 				"total_downloaded", 		"event_speedtest"}, 
		{DataCollection.DATA_DOWNLOAD_DURATION, 			"total_download_duration",	"event_speedtest"}, 
		{DataCollection.DATA_DOWNLOAD_ERROR_CODE,			"download_error_code",		"event_speedtest"},
		{DataCollection.JSON_DATA_DOWNLOAD_POINTS, 			"download_points",			"event_speedtest"}, 
		{DataCollection.DATA_UPLOAD_AVG, 					"uplink_rate_avg",			"event_speedtest"}, 
		{DataCollection.DATA_UPLOAD_MAX, 					"uplink_rate_max",			"event_speedtest"}, 
		{DataCollection.DATA_UPLOAD_SIZE, 					"total_uploaded",			"event_speedtest"}, 
		{DataCollection.DATA_UPLOAD_DURATION, 				"total_upload_duration",	"event_speedtest"}, 
		{DataCollection.DATA_UPLOAD_ERROR_CODE,				"upload_error_code",		"event_speedtest"}, 
		{DataCollection.JSON_DATA_UPLOAD_POINTS, 			"upload_points",			"event_speedtest"},
		{DataCollection.DATA_PING_TIME, 					"ping_time",				"event_speedtest"},
		{DataCollection.DATA_PING_JITTER, 					"ping_jitter",				"event_speedtest"},
		{DataCollection.DATA_DOWNLOAD_URL, 					"download_url",				"event_speedtest"}, 
		{DataCollection.DATA_UPLOAD_URL, 					"upload_url",				"event_speedtest"},
		{DataCollection.DATA_PING_URL,						"ping_url",					"event_speedtest"},
		{DataCollection.DATA_PING_ERROR_CODE,				"ping_error_code",			"event_speedtest"},
		{DataCollection.DATA_DOWNLOAD_MULTITHREADED,		"download_multithreaded",	"event_speedtest"},
		
		// Data Session Data
		{DataCollection.JSON_DATA_SESSION_PACKAGE, 					"package",					"event_data_session"}, 
		{DataCollection.JSON_DATA_SESSION_DOWNLOAD_DURATION, 		"download_duration", 		"event_data_session"}, 
		{DataCollection.JSON_DATA_SESSION_UPLOAD_DURATION, 			"upload_duration", 			"event_data_session"}, 
		{DataCollection.JSON_DATA_SESSION_DOWNLOAD_SIZE, 			"download_size", 			"event_data_session"}, 
		{DataCollection.JSON_DATA_SESSION_UPLOAD_SIZE, 				"upload_size", 				"event_data_session"}, 
		
		// Email Data
		{DataCollection.JSON_EMAIL_TEST_HOST_NAME, 					"hostname",					"event_emailtest"}, 
		{DataCollection.JSON_EMAIL_TEST_HOST_PORT, 					"port", 					"event_emailtest"}, 
		{DataCollection.JSON_EMAIL_TEST_IS_SECURE, 					"secure", 					"event_emailtest"}, 
		{DataCollection.JSON_EMAIL_TEST_EMAIL_SIZE, 				"size", 					"event_emailtest"}, 
		{DataCollection.JSON_EMAIL_TEST_EMAIL_FROM, 				"email_from", 				"event_emailtest"}, 
		{DataCollection.JSON_EMAIL_TEST_EMAIL_TO, 					"email_to", 				"event_emailtest"}, 
		{DataCollection.JSON_EMAIL_TEST_PING_TIME, 					"ping_time", 				"event_emailtest"}, 
		{DataCollection.JSON_EMAIL_TEST_TOTAL_SEND_TIME, 			"total_time", 				"event_emailtest"}, 
		{DataCollection.JSON_EMAIL_TEST_ERROR_CODE, 				"error_code", 				"event_emailtest"}, 
		
		// AGCOM SpeedtestAG Data
		{DataCollection.JSON_SPEEDTESTAG_TYPE, 						"type", 							"event_speedtestag"}, 
		{DataCollection.AGCOM_DATA_DOWNLOAD_MAX, 					"http_download_rate", 				"event_speedtestag"}, 
		{DataCollection.AGCOM_DATA_DOWNLOAD_SIZE, 					"http_download_size", 				"event_speedtestag"}, 
		{DataCollection.AGCOM_DATA_DOWNLOAD_DURATION, 				"http_download_duration", 			"event_speedtestag"}, 
		{DataCollection.AGCOM_DATA_UPLOAD_AVG, 						"ftp_upload_rate", 					"event_speedtestag"}, 
		{DataCollection.AGCOM_DATA_UPLOAD_SIZE, 					"ftp_upload_size", 					"event_speedtestag"}, 
		{DataCollection.AGCOM_DATA_UPLOAD_DURATION, 				"ftp_upload_duration", 				"event_speedtestag"}, 
		{DataCollection.AGCOM_DATA_PING_TIME, 						"ping_time", 						"event_speedtestag"}, 
		{DataCollection.AGCOM_DATA_PING_JITTER, 					"ping_jitter", 						"event_speedtestag"},
		{DataCollection.AGCOM_DATA_PAGELOAD_AVG, 					"page_download_rate", 				"event_speedtestag"}, 
		{DataCollection.AGCOM_DATA_PAGELOAD_SIZE, 					"page_download_size", 				"event_speedtestag"}, 
		{DataCollection.AGCOM_DATA_PAGELOAD_DURATION, 				"page_download_time", 				"event_speedtestag"},
		
		// Browser Testing
		{DataCollection.JSON_BROWSER_TEST_RESULTS, "event_httppageload",								null}, 
		
		// Call Data
		{DataCollection.JSON_CALL_TYPE, 							"type",								"event_call"},
		{DataCollection.JSON_CALL_DURATION,							"duration", 						"event_call"}, 
		{DataCollection.JSON_CALL_LINKED_EVENT_UID,					"linked_event_uid", 				"event_call"},
		{DataCollection.JSON_CALL_INCOMING_NUMBER,					"incoming_number", 					"event_call"},
		{DataCollection.JSON_CALL_OUTGOING_NUMBER,					"outgoing_number", 					"event_call"},
		{DataCollection.CALL_CAUSE_CODE,							"call_cause_code", 					"event_call"},
		{DataCollection.MODEM_ERROR_CODE,							"modem_error_code", 				"event_call"},
		{DataCollection.REDIAL_ATTEMPTS,							"redial_attempts", 					"event_call"},
		{DataCollection.JSON_CALL_CSFB_TIME, 						"csfb_time", 						"event_call"},
		{DataCollection.JSON_CALL_LTE_RETURN_TIME, 					"lte_return_time", 					"event_call"},
		{DataCollection.JSON_CALL_SERVICE_TRACKER_POINTS,			"points", 							"event_call"},
		
		{DataCollection.JSON_CALL_IS_WIFI_CALL,						"is_wifi_call",						"event_call"},
		
		{DataCollection.JSON_TEST_GROUP_UIDS,						"uids", 							"event_testgroup"},
		{DataCollection.JSON_TEST_GROUP_TYPE, 						"type", 							"event_testgroup"},
		
		{DataCollection.JSON_QUEST_TEST_GROUP_UIDS,					"uids", 							"event_quest_testgroup"},
		{DataCollection.JSON_QUEST_TEST_GROUP_TYPE, 				"type", 							"event_quest_testgroup"},
		{DataCollection.JSON_QUEST_TEST_GROUP_QUEST_ID,				"quest_id", 						"event_quest_testgroup"},
		{DataCollection.JSON_QUEST_TEST_GROUP_DEBUG,				"debug", 							"event_quest_testgroup"},
		{DataCollection.JSON_QUEST_TEST_GROUP_ROUTE_UID,			"route_uid", 						"event_quest_testgroup"},
		{DataCollection.JSON_QUEST_TEST_GROUP_ROUTE_WAYPOINTS,		"waypoints", 						"event_quest_testgroup"},
		
		
		{DataCollection.JSON_VIDEO_TEST_SETUP_TIME,					"setup_time",								"event_videostreamtest"}, 
		{DataCollection.JSON_VIDEO_TEST_DOWNLOAD_SPEED_MIN, 		"download_rate_min", 						"event_videostreamtest"},
		{DataCollection.JSON_VIDEO_TEST_DOWNLOAD_SPEED_AVG, 		"download_rate_avg", 						"event_videostreamtest"},
		{DataCollection.JSON_VIDEO_TEST_DOWNLOAD_SPEED_MAX, 		"download_rate_max", 						"event_videostreamtest"},
		{DataCollection.JSON_VIDEO_TEST_TOTAL_DOWNLOADED, 			"total_downloaded", 						"event_videostreamtest"}, 
		{DataCollection.JSON_VIDEO_TEST_TOTAL_DOWNLOAD_DURATION, 	"total_download_duration", 					"event_videostreamtest"}, 
		{DataCollection.JSON_VIDEO_TEST_TESTS, 						"tests", 									"event_videostreamtest"},
		{DataCollection.JSON_VIDEO_TEST_DOWNLOAD_POINTS, 			"download_points", 							"event_videostreamtest"}, 
		{DataCollection.JSON_VIDEO_TEST_URL,						"url",										"event_videostreamtest"},
		{DataCollection.JSON_VIDEO_TEST_ERROR_CODE,					"error_code",								"event_videostreamtest"},

		// Youtube v1 Video Test
		{DataCollection.JSON_YOUTUBE_TEST_SETUP_TIME, 				"setup_time",								"event_youtubetest"},
		{DataCollection.JSON_YOUTUBE_TEST_INITIAL_BUFFER_TIME, 		"initial_buffer_time",						"event_youtubetest"},
		{DataCollection.JSON_YOUTUBE_TEST_INITIAL_BUFFER_SIZE,		"initial_buffer_size",						"event_youtubetest"},
		{DataCollection.JSON_YOUTUBE_TEST_TOTAL_BUFFERING_TIME,		"total_buffering_time",						"event_youtubetest"},
		{DataCollection.JSON_YOUTUBE_TEST_TOTAL_BUFFERING_SIZE, 	"total_buffering_size",						"event_youtubetest"},
		{DataCollection.JSON_YOUTUBE_TEST_REBUFFER_COUNT,			"rebuffer_count",							"event_youtubetest"},
		
		{DataCollection.JSON_YOUTUBE_TEST_URL,						"url",										"event_youtubetest"},
		{DataCollection.JSON_YOUTUBE_TEST_ERROR_CODE,				"error_code",								"event_youtubetest"},
		{DataCollection.JSON_YOUTUBE_TEST_DURATION,					"duration",								"event_youtubetest"},
		
		// Video Test V2
		{DataCollection.JSON_VIDEO_TEST_V2_SETUP_TIME,				"setup_time",								"event_videostreamtestv2"},
		{DataCollection.JSON_VIDEO_TEST_V2_INITIAL_BUFFER_TIME,		"initial_buffer_time",						"event_videostreamtestv2"},
		{DataCollection.JSON_VIDEO_TEST_V2_INITIAL_BUFFER_SIZE,		"initial_buffer_size",						"event_videostreamtestv2"},
		{DataCollection.JSON_VIDEO_TEST_V2_TOTAL_BUFFERING_TIME,	"total_buffering_time",						"event_videostreamtestv2"},
		{DataCollection.JSON_VIDEO_TEST_V2_TOTAL_BUFFERING_SIZE,	"total_buffering_size",						"event_videostreamtestv2"},
		{DataCollection.JSON_VIDEO_TEST_V2_REBUFFER_COUNT,			"rebuffer_count",							"event_videostreamtestv2"},
		{DataCollection.JSON_VIDEO_TEST_V2_URL,						"url",										"event_videostreamtestv2"},
		{DataCollection.JSON_VIDEO_TEST_V2_ERROR_CODE,				"error_code",								"event_videostreamtestv2"},
		{DataCollection.JSON_VIDEO_TEST_V2_DURATION,				"duration",									"event_videostreamtestv2"},
		{DataCollection.JSON_VIDEO_TEST_V2_RESOLUTION,				"resolution",						"event_videostreamtestv2"}
	};
	
	/**
	 * The same eight strings that setEventType writes under JSON_AUTO_TYPE for the alert start and
	 * end subtypes.
	 */
	public static final String[] JSON_AUTO_TYPES = {
		"NO_DATA_START",
		"NO_DATA_END",
		"NO_SERVICE_START",
		"NO_SERVICE_END",
		"ROAMING_START",
		"ROAMING_END",
		"EMERGENCY_SERVICE_START",
		"EMERGENCY_SERVICE_END"
	};
	
	/**
	 * The same seven strings that setEventType writes under JSON_MARKED_TYPE for the unhappy-face
	 * subtypes.
	 */
	public static final String[] JSON_MARKED_TYPES = {
		"DROPPED_CALL",
		"NO_DATA",
		"NO_SERVICE",
		"BAD_QUALITY",
		"SLOW_DATA",
		"USER_SPECIFIED",
		"CALL_SETUP_FAIL"
	};
	
	/**
	 * The json_ prefixed keys are internal map keys that exist to be exported: JSON_MAPPING turns
	 * each one into its short output name and group, for example json_uid into the top-level
	 * "uid".
	 */
	public static final String JSON_EVENT_UID = "json_uid";
	public static final String JSON_EVENT_TYPE = "json_event_type";
	public static final String JSON_AUTO_TYPE = "json_auto_event_type";

	public static final String JSON_DATA_SESSION_PACKAGE = "json_data_session_package";
	public static final String JSON_DATA_SESSION_DOWNLOAD_DURATION = "json_data_session_download_duration";
	public static final String JSON_DATA_SESSION_UPLOAD_DURATION = "json_data_session_upload_duration";
	public static final String JSON_DATA_SESSION_DOWNLOAD_SIZE = "json_data_session_download_size";
	public static final String JSON_DATA_SESSION_UPLOAD_SIZE = "json_data_session_upload_size";

	public static final String JSON_AUTO_DURATION = "json_auto_duration";
	public static final String JSON_AUTO_LINKED_EVENT_UID = "json_auto_linked_uid";
	
	public static final String JSON_SMS_MESSAGE = "json_sms_message";
	public static final String JSON_SMS_ORIGINATING_NUMBER = "json_sms_originating_number";
	public static final String JSON_SMS_SERVICE_CENTRE_TIMESTAMP = "json_sms_service_centre_timestamp";
	public static final String JSON_SMS_STATUS = "json_sms_status";
	public static final String JSON_SMS_ERROR_CODE = "json_sms_error_code";
	public static final String JSON_SMS_SEND_TIME = "json_sms_send_time";
	public static final String JSON_SMS_SMSC_DELIVERY_TIME = "json_sms_smsc_delivery_time";
	
	public static final String JSON_SMS_TEST_MESSAGE = "json_sms_test_message";
	public static final String JSON_SMS_TEST_ORIGINATING_NUMBER = "json_sms_test_originating_number";
	public static final String JSON_SMS_TEST_SERVICE_CENTRE_TIMESTAMP = "json_sms_test_service_centre_timestamp";
	public static final String JSON_SMS_TEST_STATUS = "json_sms_test_status";
	public static final String JSON_SMS_TEST_ERROR_CODE = "json_sms_test_error_code";
	public static final String JSON_SMS_TEST_SEND_TIME = "json_sms_test_send_time";
	public static final String JSON_SMS_TEST_SMSC_DELIVERY_TIME = "json_sms_test_smsc_delivery_time";
	
	public static final String JSON_NETWORK_CHANGE_TYPE = "json_network_change_type";
	public static final String JSON_MARKED_TYPE = "json_marked_event_type";
	
	public static final String JSON_SPEEDTEST_TYPE = "json_speedtest_event_type";
	public static final String JSON_SPEEDTESTAG_TYPE = "json_speedtestag_event_type";
	public static final String JSON_DATA_DOWNLOAD_POINTS = "json_data_download_points";
	public static final String JSON_DATA_UPLOAD_POINTS = "json_data_upload_points";

	public static final String JSON_WIFI_TYPE = "json_wifi_type";
	public static final String JSON_MOBILE_DATA_STATE = "json_mobile_data_state";
	
	public static final String JSON_BATTERY_STATUS = "json_battery_status";
	public static final String JSON_WIFI_STATE = "json_wifi_state";
	public static final String JSON_WIFI_HOTSPOTS = "json_wifi_hotspots";	

	public static final String[] JSON_BATTERY_STATUSES = {
		"FULL",
		"FULL_AC",
		"FULL_USB",
		"CHARGING",
		"CHARGING_AC",
		"CHARGING_USB",
		"DISCHARGING"
	};
	
	public static final String JSON_BROWSER_TEST_RESULTS = "json_browser_test_results";
	
	public static final String JSON_CALL_TYPE = "json_call_type";
	public static final String JSON_CALL_DURATION = "json_call_duration";
	public static final String JSON_CALL_LINKED_EVENT_UID = "json_call_linked_uid";
	public static final String JSON_CALL_CSFB_TIME = "json_call_csfb_time";
	public static final String JSON_CALL_LTE_RETURN_TIME = "json_call_lte_return_time";
	public static final String JSON_CALL_SERVICE_TRACKER_POINTS = "json_call_service_tracker_points";
	public static final String JSON_CALL_INCOMING_NUMBER = "json_call_incoming_number";
	public static final String JSON_CALL_OUTGOING_NUMBER = "json_call_outgoing_number";
	public static final String JSON_CALL_IS_WIFI_CALL = "json_is_wifi_call";

	public static final String[] JSON_CALL_TYPES = {
		"CALL_START",
		"CALL_END_SUCCESS",
		"CALL_END_DROPPED",
		"CALL_SETUP_FAIL",
		"CALL_END_PROBLEM"
	};
	
	public static final String JSON_TEST_GROUP_TYPE = "json_test_group_type";
	public static final String JSON_TEST_GROUP_UIDS = "json_test_group_uids";
	
	public static final String JSON_QUEST_TEST_GROUP_TYPE = "json_quest_test_group_type";
	public static final String JSON_QUEST_TEST_GROUP_UIDS = "json_quest_test_group_uids";
	public static final String JSON_QUEST_TEST_GROUP_QUEST_ID = "json_quest_test_group_quest_id";
	public static final String JSON_QUEST_TEST_GROUP_DEBUG = "json_quest_test_group_debug";
	public static final String JSON_QUEST_TEST_GROUP_ROUTE_UID = "json_quest_test_group_route_uid";
	public static final String JSON_QUEST_TEST_GROUP_ROUTE_WAYPOINTS = "json_quest_test_group_route_waypoints";

	public static final String JSON_VIDEO_TEST_SETUP_TIME = "json_video_test_setup_time";
	public static final String JSON_VIDEO_TEST_DOWNLOAD_SPEED_MIN = "json_video_test_download_speed_min";
	public static final String JSON_VIDEO_TEST_DOWNLOAD_SPEED_AVG = "json_video_test_download_speed_avg";
	public static final String JSON_VIDEO_TEST_DOWNLOAD_SPEED_MAX = "json_video_test_download_speed_max";
	public static final String JSON_VIDEO_TEST_TOTAL_DOWNLOADED = "json_video_test_total_downloaded";
	public static final String JSON_VIDEO_TEST_TOTAL_DOWNLOAD_DURATION = "json_video_test_total_download_duration";
	public static final String JSON_VIDEO_TEST_TESTS = "json_video_test_tests";
	public static final String JSON_VIDEO_TEST_DOWNLOAD_POINTS = "json_video_test_download_points";
	public static final String JSON_VIDEO_TEST_URL = "json_video_test_url";
	public static final String JSON_VIDEO_TEST_ERROR_CODE = "json_video_test_error_code";
	
	public static final String JSON_YOUTUBE_TEST_SETUP_TIME = "json_youtube_test_setup_time";
	public static final String JSON_YOUTUBE_TEST_INITIAL_BUFFER_TIME = "json_youtube_test_initial_buffer_time";
	public static final String JSON_YOUTUBE_TEST_INITIAL_BUFFER_SIZE = "json_youtube_test_initial_buffer_size";
	public static final String JSON_YOUTUBE_TEST_TOTAL_BUFFERING_TIME  = "json_youtube_test_total_buffering_time";
	public static final String JSON_YOUTUBE_TEST_TOTAL_BUFFERING_SIZE  = "json_youtube_test_total_buffering_size";
	public static final String JSON_YOUTUBE_TEST_REBUFFER_COUNT = "json_youtube_test_rebuffer_count";

	public static final String JSON_YOUTUBE_TEST_URL = "json_youtube_test_url";
	public static final String JSON_YOUTUBE_TEST_ERROR_CODE = "json_youtube_test_error_code";
	public static final String JSON_YOUTUBE_TEST_DURATION = "json_youtube_test_duration";
	
	public static final String JSON_VIDEO_TEST_V2_SETUP_TIME = "json_videostream_test_setup_time";
	public static final String JSON_VIDEO_TEST_V2_INITIAL_BUFFER_TIME = "json_videostream_test_initial_buffer_time";
	public static final String JSON_VIDEO_TEST_V2_INITIAL_BUFFER_SIZE = "json_videostream_test_initial_buffer_size";
	public static final String JSON_VIDEO_TEST_V2_TOTAL_BUFFERING_TIME  = "json_videostream_test_total_buffering_time";
	public static final String JSON_VIDEO_TEST_V2_TOTAL_BUFFERING_SIZE  = "json_videostream_test_total_buffering_size";
	public static final String JSON_VIDEO_TEST_V2_REBUFFER_COUNT = "json_videostream_test_rebuffer_count";

	public static final String JSON_VIDEO_TEST_V2_URL = "json_videostream_test_url";
	public static final String JSON_VIDEO_TEST_V2_ERROR_CODE = "json_videostream_test_error_code";
	public static final String JSON_VIDEO_TEST_V2_DURATION = "json_videostream_test_duration";
	
	public static final String JSON_VIDEO_TEST_V2_RESOLUTION = "json_videostream_resolution";
	
	public static final String JSON_EMAIL_TEST_HOST_NAME = "json_email_test_host_name";
	public static final String JSON_EMAIL_TEST_HOST_PORT = "json_email_test_host_port";
	public static final String JSON_EMAIL_TEST_IS_SECURE = "json_email_test_is_secure";
	public static final String JSON_EMAIL_TEST_EMAIL_SIZE = "json_email_test_email_size";
	public static final String JSON_EMAIL_TEST_EMAIL_FROM = "json_email_test_email_from";
	public static final String JSON_EMAIL_TEST_EMAIL_TO = "json_email_test_email_to";
	public static final String JSON_EMAIL_TEST_PING_TIME = "json_email_test_ping_time";
	public static final String JSON_EMAIL_TEST_TOTAL_SEND_TIME = "json_email_test_total_send_time";
	public static final String JSON_EMAIL_TEST_ERROR_CODE = "json_email_test_error_code";
	
	
	public static final String JSON_VENDOR_BESPOKE = "json_vendor_bespoke";
	
	// Always returns an empty string
	@Deprecated
	public synchronized String toCsvString() {
		return "";
	}

	// Always returns an empty string
	@Deprecated
	public synchronized String getCsvHeaderFieldsString() {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}
	
	/**
	 * Compact form with no indentation.
	 */
	public synchronized String toJsonString() {
		return toJsonString(false);
	}

	// This looks at the data collection and creates json data
	public synchronized String toJsonString(boolean jsonPretty) {
		JSONObject dataCollectionObject = new JSONObject();

		// The key view is weakly consistent, so values put by another thread during the loop may
		// or may not be written out.
		Set<String> keys = mData.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			
			int index = -1;
			
			Object value = mData.get(key);
			
			String jsonField = null;
			String jsonGroup = null;
			
			// A linear scan of the whole table runs for every stored key, so the cost grows with
			// the number of keys times the number of rows.
			for (index = 0; index < JSON_MAPPING.length; index++) {
				if (JSON_MAPPING[index][0].equals(key)) {
					jsonField = JSON_MAPPING[index][1];
					jsonGroup = JSON_MAPPING[index][2];
					break;
				}
			}

			// get can return null if another thread removed the key after the iterator returned
			// it; such a key is skipped, as are keys without a mapping row.
			if (value == null || jsonField == null) {
				continue;
			}

			try {
				if (jsonGroup == null) {
					// Browser results are stored as JSON array text and parsed here; a non-String
					// value is dropped, and text that fails to parse is caught below, logged, and
					// only this key is left out.
					if (key.equals(JSON_BROWSER_TEST_RESULTS)) {
						if (value instanceof String) {
							JSONArray jsonArray = new JSONArray((String) value);
							dataCollectionObject.put(jsonField, jsonArray);
						}
					} else if (key.equals(JSON_VENDOR_BESPOKE)) {
						if (value instanceof String) {
							JSONObject json = new JSONObject((String) value);
							String type = json.optString("key");
							if (type != null) {
								json.remove("key");
								dataCollectionObject.put(type, json);
							}
						}
					} else if (value instanceof String) {
						// Empty strings are left out of the output rather than written as "".
						if (((String) value).length() > 0) {
							dataCollectionObject.put(jsonField, value);
						}
					} else if (value instanceof NeighbouringCellList) {
						// Empty neighbour and Wi-Fi lists are left out; non-empty ones are written
						// as the array their toJsonArray builds.
						if (((NeighbouringCellList) value).size() > 0) {
							dataCollectionObject.put(jsonField, ((NeighbouringCellList) value).toJsonArray());
						}
					} else if (value instanceof WifiScanList) { 
						if (((WifiScanList) value).size() > 0) {
							dataCollectionObject.put(jsonField, ((WifiScanList)value).toJsonArray());
						}
					} else {
						// Numbers, booleans and JSON values are passed to JSONObject.put
						// unchanged.
						dataCollectionObject.put(jsonField, value);
					}
				} else {
					// The group object is added to the parent before it is filled, and the parent
					// keeps a reference to it, so fields put into it later still appear in the
					// output.
					JSONObject groupJsonObject = null;
					
					// First check if we have made the object
					if (dataCollectionObject.has(jsonGroup)) {
						groupJsonObject = dataCollectionObject.getJSONObject(jsonGroup);
					} else {
						groupJsonObject = new JSONObject();
						dataCollectionObject.put(jsonGroup, groupJsonObject);
					}
					
					// These keys hold JSON array text that is parsed into a real array inside the
					// group; a non-String value under them is left out.
					if (key.equals(JSON_CALL_SERVICE_TRACKER_POINTS) ||
							key.equals(JSON_TEST_GROUP_UIDS) || 
							key.equals(JSON_QUEST_TEST_GROUP_UIDS) ||
							key.equals(JSON_VIDEO_TEST_TESTS) ||
							key.equals(JSON_DATA_DOWNLOAD_POINTS) ||
							key.equals(JSON_DATA_UPLOAD_POINTS) ||
							key.equals(JSON_VIDEO_TEST_DOWNLOAD_POINTS) ||
							key.equals(JSON_QUEST_TEST_GROUP_ROUTE_WAYPOINTS)) {
						if (value instanceof String) {
							JSONArray jsonArray = new JSONArray((String) value);
							groupJsonObject.put(jsonField, jsonArray);
						}
					} else {
						if (value instanceof String) {
							if (((String) value).length() > 0) {
								groupJsonObject.put(jsonField, value);
							}
						} else {
							groupJsonObject.put(jsonField, value);
						}
					}
				}
			} catch (Exception e) {
				// A failure affects only the current key. A group object created just before the
				// failure stays, so the output can contain an empty group.
				BralatroTools.logException(getClass().getName(), e);
				continue;
			}
		}
		
		String jsonString = null;
		// toString(4) indents with four spaces and can throw JSONException, in which case the
		// compact form is returned instead.
		if (jsonPretty) {
			try {
				jsonString = dataCollectionObject.toString(4);
			} catch (Exception e) {
				jsonString = dataCollectionObject.toString();
			}
		} else {
			jsonString = dataCollectionObject.toString();
		}
		return jsonString;
	}
	
	public boolean isInService() {
		// The comparison is exact and case-sensitive, so "IN_SERVICE" returns false; an absent
		// state also returns false.
		String serviceState = getString(SERVICE_STATE, null);
		if (serviceState != null) {
			if (serviceState.equals(SERVICE_STATE_IN_SERVICE)) {
				return true;
			}
		}
		return false;
	}
	
	public int getSignal() {
		// Returns -1 when no signal strength is stored or it is not a Number.
		return getInt(SIGNAL_STRENGTH, -1);
	}
	
	public String getNetworkType() {
		// Returns null when absent; a non-String value comes back through toString.
		return getString(NETWORK_TYPE, null);
	}
	
	/**
	 * The generation is read from CELL_LOCATION_TYPE, not from NETWORK_TYPE. An absent type gives
	 * 0, "lte" gives 4 and "umts" gives 3, ignoring case; any other text, such as "gsm" or "cdma",
	 * gives 2.
	 */
	public int getNetworkTypeGeneration() {
		int generation = 2;
		String mNetworkTypes = getString(DataCollection.CELL_LOCATION_TYPE,	null);
		if (mNetworkTypes == null) {
			generation = 0;
		} else if (mNetworkTypes.equalsIgnoreCase("lte")) {
			generation = 4;
		} else if (mNetworkTypes.equalsIgnoreCase("umts")) {
			generation = 3;
		}
		return generation;
	}
	
	public boolean isInFlightMode() {
		// Unlike isInService, this compares while ignoring case, so "TELEPHONY_OFF" also returns
		// true; an absent state returns false.
		String serviceState = getString(SERVICE_STATE, null);
		if (serviceState != null) {
			return serviceState.equalsIgnoreCase(SERVICE_STATE_TELEPHONY_OFF);
		}
		return false;
	}

	public String getServiceState() {
		// Returns null when no service state has been stored.
		return getString(SERVICE_STATE, null);
	}
}
