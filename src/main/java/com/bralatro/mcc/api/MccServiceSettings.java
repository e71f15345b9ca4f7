/*
 * Holds the SDK's configuration in static fields and answers the rest of the code's questions
 * about which features are on, how often things run and which URL to call. updateSettings fills
 * the fields from the MccService component's manifest meta-data. If the debugger package is
 * installed it also switches on debug overrides. It then calls refreshSharedSettings, which lays
 * user and debug choices from the default SharedPreferences on top. Most getters ask
 * MccServiceRemoteSettings first when ENABLE_REMOTE_SETTINGS is set and otherwise fall back to the
 * static value, while the URL builders combine BASE_URL, the protocol flags and the debug server
 * choice. All of this is shared static state, so the field initialisers apply until updateSettings
 * has run.
 */
package com.bralatro.mcc.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MccServiceSettings {
	/**
	 * Private defaults that updateSettings overwrites from manifest meta-data; several are read
	 * only through getters that may prefer a remote value. OPERATOR_MCC and OPERATOR_MNC together
	 * identify the home network for the SIM and roaming checks, and OPERATOR_MNC is an array so
	 * one country code can pair with several network codes.
	 */
	private static int APP_OPERATOR = 0;
	private static String OPERATOR_NAME = "MCC";
	private static String OPERATOR_CODE = "GENERIC";
	private static String BASE_URL = "api.service-host.example";
	private static String HE_BASE_URL = "api.service-host.example";
	private static int OPERATOR_MCC = 0;
	private static int[] OPERATOR_MNC = {0};
	private static boolean ENABLE_INCOGNITO_MODE = false;
	private static String CUSTOM_APP_TYPE = null;
	private static boolean PERFORM_SILENT_REGISTRATION = false;
	private static boolean SILENT_REGISTRATION_REQUIRES_MSISDN = false;
	private static boolean USE_SIM_FOR_ROAMING_DETECTION = true;
	private static boolean USE_HTTP_ONLY = false;
	private static boolean USE_HTTPS_FOR_DEFAULT_SPEEDTEST = false;
	private static boolean REGISTRATION_REQUIRES_HE_MSISDN = false;
	private static boolean DISABLE_WITH_COMPETITOR_SIM = false;
	private static boolean ENABLE_BATTERY_MONITOR = false;
	private static boolean ENABLE_WIFI_MANAGER = false;
	private static boolean ENABLE_REMOTE_SETTINGS = true;
	private static boolean ENABLE_ROAMING_MONITOR = true;
	private static boolean ENABLE_SMS_MONITOR = false;
	private static boolean ENABLE_DATA_SESSION_MONITOR = false;
	private static boolean SEND_DATA_OVER_MOBILE_DATA_WHILE_ROAMING = false;
	private static boolean ENABLE_BROADCAST_MESSAGING = false;
	private static boolean ENABLE_HTTP_SCHEDULER = true;
	private static boolean ENABLE_HEARTBEAT_SCHEDULER = true;
	private static boolean MONITOR_APP_DATA_USAGE = true;
	private static boolean COLLECT_WHILE_ROAMING = true;
	private static boolean SEND_DATA_OVER_2G = true;
	private static boolean SEND_DATA_OVER_WIFI_ONLY = false;
	private static boolean ENABLE_DATA_MONITOR = true;
	private static boolean COLLECT_AUTO_ALERTS = true;
	private static boolean COLLECT_CALL_EVENTS = true;
	private static boolean SLEEP_AT_NIGHT = false;
	private static boolean SLEEP_ON_LOW_BATTERY = false;
	private static boolean COLLECT_DIALLED_NUMBERS = true;
	private static boolean USE_GPS_FOR_AUTO_ALERTS = true;
	/**
	 * Both intervals are in milliseconds, one hour here. updateSettings replaces them only with
	 * manifest values of at least ten minutes, and the getters can still override them with the
	 * remote keys "DataSendingInterval" and "SettingsCheckInterval".
	 */
	private static long SEND_DATA_INTERVAL = 60 * 60 * 1000;
	private static long CHECK_SETTINGS_INTERVAL = 60 * 60 * 1000;
	private static String OPERATOR_WIFI_NAME = "";	
	private static boolean COLLECT_WIFI_HOTSPOTS = false;
	private static boolean CHECK_FOR_SELFCARE_MESSAGES = true;
	private static String EXTERNAL_SETTINGS_KEYS = "";
	private static boolean CLASSIFY_CALL_SETUP_FAILURE = true;
	private static String ROAMING_SMS_OPERATOR_NUMBERS = "";
	private static boolean COLLECT_ONLY_OPERATOR_CELLS = true;
	private static boolean COLLECT_CELL_CHANGES = false;
	private static boolean ENABLE_CALL_SERVICE_TRACKING = true;
	private static boolean ENABLE_DROPPED_CALL_SERVICE_TRACKING = true;
	private static boolean OPERATOR_SUPPORTS_VOLTE = false;
	private static String SMS_MONITOR_MESSAGE_TYPES = null;
	
	/**
	 * Public tunables, mostly durations in milliseconds written as products; for example 30 * 60 *
	 * 1000 = 1,800,000 ms is half an hour. DATA_REPORT_INTERVAL, the sleep hours and
	 * BATTERY_SLEEP_LEVEL can come from meta-data, and many of these values are fallbacks for
	 * remote-setting getters. Being public and non-final, any code can also change them at run
	 * time.
	 */
	public static long BROADCAST_MESSAGE_GET_INTERVAL = 30 * 60 * 1000;
	public static long DATA_REPORT_INTERVAL = 60 * 60 * 1000;
	public static long LOCATION_REFRESH_DURATION = 60 * 1000;
	public static long ALERT_DURATION_THRESHOLD = 10 * 1000; 
	public static long ALERT_LOCATION_AGE_THRESHOLD = 5 * 60 * 1000;
	public static long ALERT_LOCATION_REFRESH_TIMEOUT = 60 * 1000;
	public static long ALERT_LOCATION_ACCURACY_THRESHOLD = 500;
	public static long ALERT_DROPPED_CALL_THRESHOLD = 3000;
	public static long ALERT_PROBLEM_CALL_THRESHOLD = 15000;
	public static long ALERT_SERVICE_CHANGE_THRESHOLD = 5000;
	public static long ALERT_REDIAL_ATTEMPT_THRESHOLD = 20 * 1000;
	public static long ALERT_END_DELAY = 5 * 1000;
	/**
	 * The sleep window as hour and minute of the day on a 24-hour clock, 23:00 to 07:00 by
	 * default; isSleeping and the next-sleep and next-wake timestamp methods read it. Meta-data
	 * and remote settings can replace only the hours; the minutes always stay at these values.
	 */
	public static int TURN_OFF_HOUR = 23;
	public static int TURN_OFF_MINUTE = 0;
	public static int TURN_ON_HOUR = 7;
	public static int TURN_ON_MINUTE = 0;
	/**
	 * isSleepingDueToBattery compares the raw battery level extra with this value, so an unplugged
	 * device at or below it counts as sleeping.
	 */
	public static int BATTERY_SLEEP_LEVEL = 20; // 20%
	private static long DOWNLOAD_MINIMUM_SAMPLE_DURATION = 250;
	private static long UPLOAD_MINIMUM_SAMPLE_DURATION = 250;
	public static boolean USE_ALTERNATE_SPEEDTEST_CALCULATION = false;
	public static long HEARTBEAT_INTERVAL = 10 * 60 * 1000; // 10 mins
	public static long HEARTBEAT_INTERVAL_WHILE_SCREEN_ON = 10 * 60 * 1000; // 10 mins
	public static long HEARTBEAT_WAKEUP_DURATION = 0;
	public static boolean HEARTBEAT_TAKE_SERVICE_POINT_ENABLED = true;
	/**
	 * Fallbacks for the two heartbeat location thresholds when no remote value exists; -1 is
	 * returned unchanged.
	 */
	public static long HEARTBEAT_LOCATION_ACCURACY_THRESHOLD = -1;
	public static long HEARTBEAT_LOCATION_AGE_THRESHOLD = -1;
	public static boolean ENABLE_QUEST = false;
	public static long QUEST_REFRESH_INTERVAL = 10 * 60 * 1000; // 10 mins
	public static boolean QUEST_FACEBOOK_ENABLED = true;
	public static boolean QUEST_FACEBOOK_SHARE_LINK_ENABLED = true;
	public static boolean ENABLE_SCHEDULED_BACKGROUND_TESTS = true;
	public static long YOUTUBE_TEST_DURATION = 30 * 1000; // Used to specify the duration for which the video is played before being cancelled
	
	/**
	 * Defaults for the call MOS test getters, each replaced by the matching "Call/..." remote
	 * setting when present; of these, only CALL_MOS_TESTING_ENABLED is also read from meta-data.
	 */
	public static boolean CALL_MOS_TESTING_ENABLED = false;
	public static long CALL_MOS_TESTING_SAMPLE_INTERVAL = 60 * 1000;
	public static String CALL_MOS_TESTING_URL = "http://www.google.com";
	public static long CALL_MOS_TESTING_SAMPLE_MAX_PINGS = 20;
	public static long CALL_MOS_TESTING_SAMPLE_MAX_TIME = 30 * 1000;
	public static long CALL_MOS_TESTING_MAX_DURATION = 10 * 60 * 1000;
	public static long CALL_MOS_TESTING_START_DELAY = 20 * 1000;
	public static long CALL_MOS_TESTING_INTER_PING_DELAY = 1000;
	
	public static long REPORT_PROBLEM_MIN_LOCATION_AGE = 15 * 60 * 1000;
	public static long REPORT_PROBLEM_MIN_LOCATION_ACCURACY = 300;
	
	/**
	 * Manifest switch set by updateSettings; when true, isMonitoringDisabled returns true whatever
	 * the user preference says.
	 */
	public static boolean BACKGROUND_MONITORING_DISABLED = false;
	
	/**
	 * JSON text holding a "devices" array; getDeviceBlacklist uses it only when no
	 * "Blacklist/Devices" remote value exists.
	 */
	public static String DEVICE_BLACKLIST_JSON = null;

	/**
	 * Default-preference key that refreshSharedSettings reads into
	 * ENABLE_SCHEDULED_BACKGROUND_TESTS; while that flag is false, getScheduledTestScript returns
	 * null.
	 */
	public static final String ENABLE_BACKGROUND_SCHEDULED_TESTS_PREFERENCE_KEY = "mccapi_enable_scheduled_background_tests";

	/**
	 * Keys in the default SharedPreferences that refreshSharedSettings reads on every call. Most
	 * hold numeric strings that pass through BralatroTools.cleanNumericString before parsing.
	 * Removing a key resets the matching OVERRIDE_ field to 0 or null on the next refresh, except
	 * for the two server-choice flags, which keep their last value.
	 */
	public static final String PREFERENCE_KEY_OVERRIDE_LAT = "override_lat";
	public static final String PREFERENCE_KEY_OVERRIDE_LON = "override_lon";
	public static final String PREFERENCE_KEY_OVERRIDE_ACCUARCY = "override_accuracy";
	public static final String PREFERENCE_KEY_OVERRIDE_AGE = "override_age";
    public static final String PREFERENCE_KEY_OVERRIDE_SIMMCC = "override_simmcc";
    public static final String PREFERENCE_KEY_OVERRIDE_SIMMNC = "override_simmnc";
	public static final String PREFERENCE_KEY_OVERRIDE_MCC = "override_mcc";
	public static final String PREFERENCE_KEY_OVERRIDE_MNC = "override_mnc";
	public static final String PREFERENCE_KEY_OVERRIDE_INVALIDATE_LOCATIONS = "override_location_null";
    public static final String PREFERENCE_KEY_USE_MCCCOLLECTDEV = "use_mcccollectdev";
    public static final String PREFERENCE_KEY_USE_BRALATRO_SERVER = "use_bralatro_server";
    public static final String PREFERENCE_KEY_OVERRIDE_CID = "override_cid";
    public static final String PREFERENCE_KEY_OVERRIDE_LAC = "override_lac";
    public static final String PREFERENCE_KEY_OVERRIDE_TECHNOLOGY = "override_technology";
    public static final String PREFERENCE_KEY_OVERRIDE_SERVICE_STATE = "override_service_state";
    public static final String PREFERENCE_KEY_OVERRIDE_SIGNAL_STRENGTH = "override_signal_strength";
	
	/**
	 * Debug state. updateSettings sets DEBUG_MODE_ENABLED when the debugger package is installed,
	 * and the overrides are consulted only while it is true. A value of 0, or null for strings,
	 * means no override; for example isUserRoaming replaces the network MCC only when OVERRIDE_MCC
	 * > 0. OVERRIDE_MSISDN comes only from meta-data and is trimmed; refreshSharedSettings
	 * rewrites most of the others.
	 */
	public static boolean DEBUG_MODE_ENABLED = false;
	public static int OVERRIDE_MCC = 0;
	public static int OVERRIDE_MNC = 0;
    public static int OVERRIDE_SIMMCC = 0;
    public static int OVERRIDE_SIMMNC = 0;
	public static boolean OVERRIDE_INVALIDATE_LOCATIONS = false;
	public static double OVERRIDE_LAT = 0.0;
	public static double OVERRIDE_LON = 0.0;
	public static double OVERRIDE_ACCURACY = 0.0;
	public static String OVERRIDE_MSISDN = null;
	public static long OVERRIDE_AGE = 0;
	public static boolean USE_MCCCOLLECTDEV = false;
	public static boolean USE_BRALATRO_SERVER = false;
    public static int OVERRIDE_CID = 0;
    public static int OVERRIDE_LAC = 0;
    public static int OVERRIDE_TECHNOLOGY = 0;
    public static String OVERRIDE_SERVICE_STATE = null;
    public static int OVERRIDE_SIGNAL_STRENGTH = 0;

	/**
	 * Name of the private preference file that holds the installation id, MSISDN, IMSI and
	 * registration timestamp. It is kept apart from the default preferences, which hold user and
	 * debug options.
	 */
	public static final String SHARED_PREFERENCES_NAME = "com.bralatro.mcc.sdk.SHARED_PREFERNCES";

	/**
	 * Coverage layer identifiers, distinct powers of two. coverageTileServerUrl switches on them
	 * to pick the "CoverageChecker/2g", "3g" or "4g" URL setting, and any other value yields null.
	 */
	public static final int COVERAGE_2G = 1;
	public static final int COVERAGE_3G = 2;
	public static final int COVERAGE_4G = 4;
	
	public static final long LOCATION_UPDATE_INTERVAL_ON_DEMAND = -60000L;
	
	/**
	 * Paths below the collection folder. Entries with %1$s-style placeholders are filled
	 * positionally by String.format: COVERAGE_CHECKER_URL takes operator id, language, latitude
	 * and longitude, and LIVE_STATUS_URL takes nine values ending with cid and lac.
	 */
	private static final String TIME_SYNC_URL = "ReferenceTime.ashx";
	private static final String UPDATE_CHECK_URL = "CheckUpdate.ashx";
	private static final String REGISTRATION_URL = "RegistrationHandler.ashx";
	private static final String DATA_COLLECTION_URL = "CollectionHandler.ashx";
	private static final String JSON_DATA_COLLECTION_URL = "JsonCollectionHandler.ashx";
	private static final String ROUTE_TRACKER_COLLECTION_URL = "DriveTestCollectionHandler.ashx";
	private static final String REPORTED_PROBLEM_MESSAGES_URL = "BMessage.ashx";
	private static final String ROUTE_TRACKER_ROUTE_SUMMARY_URL = "MyRouteAnalysis.aspx";
	private static final String ROUTE_TRACKER_BUILDING_SUMMARY_URL = "MyBuildingAnalysis.aspx";
	private static final String SPEEDTEST_DEFAULT_DOWNLOAD_URL = "random3000x3000.jpg";
	private static final String SPEEDTEST_DEFAULT_UPLOAD_URL = "dataspeed.ashx";
	private static final String SPEEDTEST_DEFAULT_PING_URL = "latency.txt";
	private static final String SPEEDTEST_CONFIG_URL = "AppSettings/speedtest_setup.android.%1$s.txt";
	private static final String COVERAGE_CHECKER_URL = "CoverageChecker.ashx?version=1&output=gzip&operatorid=%1$s&language=%2$s&latitude=%3$s&longitude=%4$s";
	private static final String COVERAGE_CHECKER_TILE_SERVER_URL = "TileServer.ashx?operatorID=%1$s&quadkey=%2$s&tileKey=%3$s";
	private static final String POI_URL = "Poi.ashx?version=1&output=gzip&operatorid=%1$s&language=%2$s&latitude=%3$s&longitude=%4$s&type=%5$s";
	private static final String QUESTIONNAIRE_URL = "Questionnaire.ashx?app_platform=android&deviceID=%1$s&app_operator=%2$s&language=%3$s&w=%4$s&h=%5$s";
	private static final String LIVE_STATUS_URL = "MyNetworkStatus.aspx?operatorid=%1$s&registrationid=%2$s&utctime=%3$s&timeoffset=%4$s&lat=%5$s&lon=%6$s&accuracy=%7$s&cid=%8$s&lac=%9$s";
	private static final String BATTERY_SUMMARY_URL = "BatteryMonitor.aspx";	
	private static final String REMOTE_SETTINGS_URL = "MccSettings.ashx";
	private static final String BROADCAST_MESSAGE_URL = "BroadcastMessages.ashx";
	private static final String QUEST_URL = "QuestApi/Quest";
	private static final String ACHIEVEMENT_URL = "QuestApi/BadgeNotification";
	private static final String DATA_MONITOR_COLLECTION_URL = "Report.ashx";
	private static final String HEADER_ENRICHMENT_CHECK_URL = "HeaderCheck/Get.ashx";
	
	@Deprecated
	public static boolean LOG_TO_FILE = true;
	@Deprecated
	public static boolean USE_BACKGROUND_SERVICE = true;
	
	/**
	 * Reads an int meta-data value that may be stored as an Integer or as text; anything else is
	 * parsed from its string form. "42" gives 42, while "4.2", a Float or a Boolean fails to parse
	 * and the catch returns defaultValue. A null bundle, null key or missing key also returns
	 * defaultValue.
	 */
	private static int readBundleInt(Bundle b, String key, int defaultValue) {
		try {
			int ret_val = defaultValue;
			if (b != null && key != null && b.containsKey(key)) {
				Object obj = b.get(key);				
				if (obj instanceof Integer) {
					ret_val = (Integer)obj;
				} else {
					ret_val = Integer.parseInt(obj.toString());
				}
			}
			return ret_val;
		} catch (Exception e) { }
		return defaultValue;
	}
	
	/**
	 * Works like readBundleInt but also takes a Long. Values beyond the int range therefore work
	 * when stored as a Long or as a numeric string; anything unparseable returns defaultValue.
	 */
	private static long readBundleLong(Bundle b, String key, long defaultValue) {
		try {
			long ret_val = defaultValue;
			if (b != null && key != null && b.containsKey(key)) {
				Object obj = b.get(key);				
				if (obj instanceof Integer) {
					ret_val = (Integer)obj;
				} else if (obj instanceof Long) {
					ret_val = (Long)obj;
				} else {
					ret_val = Long.parseLong(obj.toString());
				}
			}
			return ret_val;
		} catch (Exception e) { }
		return defaultValue;
	}
	
	/**
	 * Accepts a Double or a Float directly, so a manifest float such as 51.5 is widened to double.
	 * Other types go through their string form, so an Integer 3 becomes 3.0.
	 */
	private static double readBundleDouble(Bundle b, String key, double defaultValue) {
		try {
			double ret_val = defaultValue;
			if (b != null && key != null && b.containsKey(key)) {
				Object obj = b.get(key);				
				if (obj instanceof Double) {
					ret_val = (Double)obj;
				} else if (obj instanceof Float) {
					ret_val = (Float)obj;
				} else {
					ret_val = Double.parseDouble(obj.toString());
				}
			}
			return ret_val;
		} catch (Exception e) { }
		return defaultValue;
	}
	
	/**
	 * Besides real Booleans, accepts "true", "1" or "yes" and "false", "0" or "no", ignoring case,
	 * in string form. An Integer 1 also works because its string form is "1". Any other text, such
	 * as "maybe", leaves defaultValue in place.
	 */
	private static boolean readBundleBoolean(Bundle b, String key, boolean defaultValue) {
		try {
			boolean ret_val = defaultValue;
			if (b != null && key != null && b.containsKey(key)) {
				Object obj = b.get(key);				
				if (obj instanceof Boolean) {
					ret_val = (Boolean)obj;
				} else {
					String value = obj.toString();
					if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1") || value.equalsIgnoreCase("yes")) ret_val = true;
					else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0") || value.equalsIgnoreCase("no")) ret_val = false;
				}
			}
			return ret_val;
		} catch (Exception e) { }
		return defaultValue;
	}
	
	/**
	 * Loads all static configuration from the MccService component's meta-data, then checks for
	 * the debugger package, and finally applies preference overrides. The main read is a single
	 * try block. The first exception, for example a null metaData bundle reaching b.getString,
	 * skips every later assignment and leaves those fields at their previous values.
	 */
	public static void updateSettings(Context context) {		
		try {
			// Read the service meta-data settings
			ComponentName cn = new ComponentName(context, "com.bralatro.mcc.api.MccService");
	  		ServiceInfo si = context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
	  		 
	  		Bundle b = si.metaData;
	  		
	  		APP_OPERATOR = readBundleInt(b, "app_operator", 0);
	  		
	  		// getString returns null for absent keys. Name and code are replaced by empty strings
	  		// so later string building never sees null, whereas CUSTOM_APP_TYPE may stay null and
	  		// getAppType checks for that.
	  		CUSTOM_APP_TYPE = b.getString("app_type");
	  		
	  		OPERATOR_NAME = b.getString("operator_name");
	  		if (OPERATOR_NAME == null) OPERATOR_NAME = "";
	  		OPERATOR_CODE = b.getString("operator_code");
	  		if (OPERATOR_CODE == null) OPERATOR_CODE = "";
	  		OPERATOR_MCC = readBundleInt(b, "operator_mcc", 0);
            ENABLE_INCOGNITO_MODE = readBundleBoolean(b, "enable_incognito_mode", false);
	  		
	  		// Print settings
            BralatroTools.logInfo("MccServiceSettings", "Setting up for " + OPERATOR_NAME + "(" + APP_OPERATOR + ")");
	  		
			try {
				// "operator_mncs" takes precedence over the single "operator_mnc". The list is
				// split on commas with optional spaces, so "10, 15,20" becomes {10, 15, 20}. The
				// new array is assigned before parsing, so a bad entry as in "10,x" throws after
				// 10 is stored and leaves {10, 0}. That exception is swallowed here, so the
				// remaining settings are still read.
				if (b.containsKey("operator_mncs")) {
					String mncsPref = b.getString("operator_mncs");
					String[] mncPrefArray = mncsPref.split("\\s*,\\s*");
					OPERATOR_MNC = new int[mncPrefArray.length];
					for (int i = 0; i < mncPrefArray.length; i++) {
						OPERATOR_MNC[i] = Integer.parseInt(mncPrefArray[i]);
					}
				} else {
			  		OPERATOR_MNC = new int[1];
			  		OPERATOR_MNC[0] = readBundleInt(b, "operator_mnc", 0);
				}
			} catch (Exception e) {	}   
	  		
	  		// HE_BASE_URL falls back to BASE_URL only after BASE_URL itself has been defaulted, so
	  		// with neither key present both hold the built-in host.
	  		BASE_URL = b.getString("base_url");
	  		HE_BASE_URL = b.getString("he_base_url");
	  		if (BASE_URL == null) BASE_URL = "api.service-host.example";
	  		if (HE_BASE_URL == null) HE_BASE_URL = BASE_URL;
	  		
	  		USE_HTTP_ONLY = readBundleBoolean(b, "use_http_only", false);
	  		USE_HTTPS_FOR_DEFAULT_SPEEDTEST = readBundleBoolean(b, "use_https_for_default_speedtest", false);
	  		REGISTRATION_REQUIRES_HE_MSISDN = readBundleBoolean(b, "registration_requires_he_msisdn", false);
	  		DISABLE_WITH_COMPETITOR_SIM = readBundleBoolean(b, "disable_with_competitor_sim", false);
	  		COLLECT_DIALLED_NUMBERS = readBundleBoolean(b, "collect_dialled_numbers", true);
	  		COLLECT_WHILE_ROAMING = readBundleBoolean(b, "collect_while_roaming", true);
	  		PERFORM_SILENT_REGISTRATION = readBundleBoolean(b, "perform_silent_registration", false);
	  		SILENT_REGISTRATION_REQUIRES_MSISDN = readBundleBoolean(b, "silent_registration_requires_msisdn", false);	  		
	  		SEND_DATA_OVER_2G = readBundleBoolean(b, "send_data_over_2g", true);
	  		SEND_DATA_OVER_WIFI_ONLY = readBundleBoolean(b, "send_data_over_wifi_only", false);
	  		MONITOR_APP_DATA_USAGE = readBundleBoolean(b, "monitor_app_data_usage", false);
	  		COLLECT_ONLY_OPERATOR_CELLS = readBundleBoolean(b, "collect_only_operator_cells", true);
	  		SEND_DATA_OVER_MOBILE_DATA_WHILE_ROAMING = readBundleBoolean(b, "send_data_over_mobile_data_while_roaming", false);
	  		ENABLE_BATTERY_MONITOR = readBundleBoolean(b, "enable_battery_monitor", false);
	  		ENABLE_WIFI_MANAGER = readBundleBoolean(b, "enable_wifi_manager", false);
	  		ENABLE_REMOTE_SETTINGS = readBundleBoolean(b, "enable_remote_settings", true);
	  		ENABLE_ROAMING_MONITOR = readBundleBoolean(b, "enable_roaming_monitor", true);
	  		ENABLE_DATA_SESSION_MONITOR = readBundleBoolean(b, "enable_data_session_monitor", false);
	  		ENABLE_SMS_MONITOR = readBundleBoolean(b, "enable_sms_monitor", false);
	  		ENABLE_BROADCAST_MESSAGING = readBundleBoolean(b, "enable_broadcast_messaging", false);
	  		ENABLE_HTTP_SCHEDULER = readBundleBoolean(b, "enable_http_scheduler", true);
	  		ENABLE_HEARTBEAT_SCHEDULER = readBundleBoolean(b, "enable_heartbeat_scheduler", true);
	  		SMS_MONITOR_MESSAGE_TYPES = b.getString("sms_monitor_message_types");
	  		ROAMING_SMS_OPERATOR_NUMBERS = b.getString("roaming_sms_operator_numbers");
	  		if (ROAMING_SMS_OPERATOR_NUMBERS == null) ROAMING_SMS_OPERATOR_NUMBERS = "";
	  		ENABLE_CALL_SERVICE_TRACKING = readBundleBoolean(b, "enable_call_service_tracking", true);
	  		ENABLE_DROPPED_CALL_SERVICE_TRACKING = readBundleBoolean(b, "enable_dropped_call_service_tracking", true);
	  		
	  		COLLECT_WIFI_HOTSPOTS = readBundleBoolean(b, "collect_wifi_hotspots", false);
	  		OPERATOR_WIFI_NAME = b.getString("operator_wifi_name");
	  		if (OPERATOR_WIFI_NAME == null) OPERATOR_WIFI_NAME = "";
	  		
	  		CLASSIFY_CALL_SETUP_FAILURE = readBundleBoolean(b, "classify_call_setup_failure", true);
	  		CHECK_FOR_SELFCARE_MESSAGES = readBundleBoolean(b, "check_for_selfcare_messages", true);
	  		COLLECT_CELL_CHANGES = readBundleBoolean(b, "collect_cell_changes", false);
	  		
	  		USE_SIM_FOR_ROAMING_DETECTION = readBundleBoolean(b, "use_sim_for_roaming_detection", true);
	  		ENABLE_DATA_MONITOR = readBundleBoolean(b, "enable_data_monitor", true);
	  		// The current DATA_REPORT_INTERVAL is the default here, so a missing key keeps the
	  		// value the field already had.
	  		DATA_REPORT_INTERVAL = readBundleLong(b, "data_monitor_interval", DATA_REPORT_INTERVAL);
            COLLECT_AUTO_ALERTS = readBundleBoolean(b, "collect_auto_alerts", true);
	  		COLLECT_CALL_EVENTS = readBundleBoolean(b, "collect_call_events", true);
	  		USE_GPS_FOR_AUTO_ALERTS = readBundleBoolean(b, "use_gps_for_auto_alerts", false);
	  		
	  		SLEEP_AT_NIGHT = readBundleBoolean(b, "sleep_at_night", false);
	  		// "sleep_on_hour" feeds TURN_ON_HOUR and "sleep_off_hour" feeds TURN_OFF_HOUR; each
	  		// keeps its current value when its key is absent.
	  		TURN_ON_HOUR = readBundleInt(b, "sleep_on_hour", TURN_ON_HOUR);
	  		TURN_OFF_HOUR = readBundleInt(b, "sleep_off_hour", TURN_OFF_HOUR);
	  		
	  		SLEEP_ON_LOW_BATTERY = readBundleBoolean(b, "sleep_on_low_battery", false);
	  		BATTERY_SLEEP_LEVEL = readBundleInt(b, "sleep_battery_level", BATTERY_SLEEP_LEVEL);
	  		
	  		ENABLE_QUEST = readBundleBoolean(b, "enable_quest", false);
	  		
	  		BACKGROUND_MONITORING_DISABLED = readBundleBoolean(b, "disable_background_monitoring", false);

            USE_ALTERNATE_SPEEDTEST_CALCULATION = readBundleBoolean(b, "use_alternate_speedtest_calculation", false);
            CALL_MOS_TESTING_ENABLED = readBundleBoolean(b, "enable_call_mos_testing", false);

            // Both values are reset when their keys are absent, so re-running updateSettings after
            // a key is removed clears the earlier value.
            if (b.containsKey("external_settings_keys"))
            	EXTERNAL_SETTINGS_KEYS = b.getString("external_settings_keys");
            else
            	EXTERNAL_SETTINGS_KEYS = "";
            
            if (b.containsKey("device_blacklist_json"))
            	DEVICE_BLACKLIST_JSON = b.getString("device_blacklist_json");
            else
            	DEVICE_BLACKLIST_JSON = null;
	  		
	  		// This must run after OPERATOR_MCC and OPERATOR_MNC are parsed, because
	  		// isUsingOperatorSim compares the SIM with them. Bundle.getInt returns the -1 default
	  		// when the value is missing or not an int. APP_OPERATOR is replaced only by a positive
	  		// integer, and only when the SIM check reports an operator SIM, which includes the
	  		// case where the SIM codes cannot be read.
	  		if (b.containsKey("app_operator_for_operator_sims")) {
	  			int appForOperatorSim = b.getInt("app_operator_for_operator_sims", -1);
	  			if (appForOperatorSim > 0) {
	  				if (isUsingOperatorSim(context)) {
	  					APP_OPERATOR = appForOperatorSim;
	  				}
	  			}
	  		}
	  		
	  		// With OPERATOR_MCC at 0 every real SIM has a different MCC, so the switch is forced
	  		// off and getDisableWithCompetitorSim then returns false.
	  		if (OPERATOR_MCC == 0) {
	  			DISABLE_WITH_COMPETITOR_SIM = false;
	  		}
	  		
	  		// The intervals are read as int milliseconds and accepted only from ten minutes
	  		// (600,000 ms) upward. For example 300000 is ignored and SEND_DATA_INTERVAL keeps
	  		// 3,600,000, while 1800000 is taken.
	  		long interval = readBundleInt(b, "send_data_interval", 0);
	  		if (interval >= 10*60*1000) SEND_DATA_INTERVAL = interval;
	  		
	  		interval = readBundleInt(b, "settings_check_interval", 0);
	  		if (interval >= 10*60*1000) CHECK_SETTINGS_INTERVAL = interval;	
	  		
		} catch (Exception ex) { }
		
		// When the debugger package is absent, getPackageInfo throws NameNotFoundException, and
		// that handler turns console and file logging off. It is the only exception caught here,
		// so any other exception in this block leaves updateSettings at once and skips
		// refreshSharedSettings.
		try {
			// Check for debugger
	  		context.getPackageManager().getPackageInfo("com.bralatro.debugger", PackageManager.GET_ACTIVITIES);
	  		
	  		// Debugger has been found
	  		DEBUG_MODE_ENABLED = true;
	  		
	  		// The meta-data is read again because this block is separate from the one above. Each
	  		// override is assigned only when its key exists, so absent keys keep the values the
	  		// fields already had.
	  		ComponentName cn = new ComponentName(context, "com.bralatro.mcc.api.MccService");
	  		ServiceInfo si = context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
	  		 
	  		Bundle b = si.metaData;
	  		
	  		// Get overriding settings
	  		if (b.containsKey("debug_network_mcc")) OVERRIDE_MCC = readBundleInt(b, "debug_network_mcc", 0);
	  		if (b.containsKey("debug_network_mnc")) OVERRIDE_MNC = readBundleInt(b, "debug_network_mnc", 0);
            if (b.containsKey("debug_sim_mcc")) OVERRIDE_SIMMCC = readBundleInt(b, "debug_sim_mcc", 0);
            if (b.containsKey("debug_sim_mnc")) OVERRIDE_SIMMNC = readBundleInt(b, "debug_sim_mnc", 0);
	  		if (b.containsKey("debug_lon")) OVERRIDE_LON = readBundleDouble(b, "debug_lon", 0);
	  		if (b.containsKey("debug_lat")) OVERRIDE_LAT = readBundleDouble(b, "debug_lat", 0);
	  		if (b.containsKey("debug_msisdn")) OVERRIDE_MSISDN = b.getString("debug_msisdn");
			if (OVERRIDE_MSISDN != null) OVERRIDE_MSISDN = OVERRIDE_MSISDN.trim();
			
			BralatroLogger logger = BralatroLogger.getInstance();
			// Uses the "MCC" directory when the logger's directory is null, empty or begins with
			// "BralatroLogger".
			if (logger.getLogDirectory() == null || logger.getLogDirectory().startsWith("BralatroLogger") || logger.getLogDirectory().length() == 0) logger.setLogDirectory("MCC");
			Log.i("MccServiceSettings", "Debug Output: " + logger.getLogDirectory());
			
			logger.setLogToConsole(true);
			logger.setLogToFile(true);
			logger.setContext(context);
	  		
		} catch (PackageManager.NameNotFoundException e) {
			BralatroLogger logger = BralatroLogger.getInstance();
			logger.setLogToConsole(false);
			logger.setLogToFile(false);
		}
		
		// This runs last so that preference overrides win over the meta-data values read above;
		// for example the user's network choice replaces SEND_DATA_OVER_2G.
		refreshSharedSettings(context);
	}
	
	/**
	 * APP_OPERATOR may have been replaced by the operator-SIM value in updateSettings, and
	 * OPERATOR_NAME and OPERATOR_CODE are empty strings rather than null once updateSettings has
	 * read them.
	 */
	public static int getAppOperator() {
		return APP_OPERATOR;
	}
	
	public static String getOperatorName() {
		return OPERATOR_NAME;
	}
	
	public static String getOperatorCode() {
		return OPERATOR_CODE;
	}
	
	/**
	 * Re-reads the default SharedPreferences into the static fields. It is also called from
	 * isCurrentDataConnectionValid and getMonitorAppDataUsage(Context), so preference changes take
	 * effect on the next check. The whole body sits in one try block, so an exception in an early
	 * step, such as a non-numeric network choice, skips all later steps.
	 */
	public static void refreshSharedSettings(Context context) {
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			
			if (preferences.contains("monitor_app_data")) {
				MONITOR_APP_DATA_USAGE = preferences.getBoolean("monitor_app_data", MONITOR_APP_DATA_USAGE);
			}
			
			if (preferences.contains("background_network_connection")) {
				// The preference is stored as a string and mapped as follows: "0" allows any
				// connection, "1" excludes 2G, "2" means Wi-Fi only. Any other number leaves both
				// flags untouched, and non-numeric text throws into the outer catch.
				switch (Integer.parseInt(preferences.getString("background_network_connection", "0"))) {
				case 0:
					SEND_DATA_OVER_WIFI_ONLY = false;
					SEND_DATA_OVER_2G = true;
					break;
				case 1:
					SEND_DATA_OVER_WIFI_ONLY = false;
					SEND_DATA_OVER_2G = false;
					break;
				case 2:
					SEND_DATA_OVER_WIFI_ONLY = true;
					SEND_DATA_OVER_2G = false;
					break;
				}
			}
			 
			// Both coordinate keys must exist. An empty cleaned string or a parse error sets both
			// to 0, so the pair is always set or cleared together.
			if (preferences.contains(PREFERENCE_KEY_OVERRIDE_LAT) && preferences.contains(PREFERENCE_KEY_OVERRIDE_LON)) {
				try {
					String lat = BralatroTools.cleanNumericString(preferences.getString(PREFERENCE_KEY_OVERRIDE_LAT, "0"));
					String lon = BralatroTools.cleanNumericString(preferences.getString(PREFERENCE_KEY_OVERRIDE_LON, "0"));
					
					if (lat.length() > 0 && lon.length() > 0) {
						OVERRIDE_LAT = Double.parseDouble(lat);
						OVERRIDE_LON = Double.parseDouble(lon);
					} else {
						OVERRIDE_LAT = 0;
						OVERRIDE_LON = 0;
					}
				} catch (Exception e) {
					OVERRIDE_LAT = 0;
					OVERRIDE_LON = 0;
				}
			} else {
				OVERRIDE_LAT = 0;
				OVERRIDE_LON = 0;
			}
			
			// A stored value that is not a boolean makes getBoolean throw; the empty catch then
			// keeps the previous OVERRIDE_INVALIDATE_LOCATIONS.
			if (preferences.contains(PREFERENCE_KEY_OVERRIDE_INVALIDATE_LOCATIONS)) {
				try {		    		
		    		OVERRIDE_INVALIDATE_LOCATIONS = preferences.getBoolean(PREFERENCE_KEY_OVERRIDE_INVALIDATE_LOCATIONS, false);
		    	} catch (Exception e) {	}
			} else {
				OVERRIDE_INVALIDATE_LOCATIONS = false;
			}
			
			if (preferences.contains(PREFERENCE_KEY_OVERRIDE_ACCUARCY)) {
				try {
					String accuracy = BralatroTools.cleanNumericString(preferences.getString(PREFERENCE_KEY_OVERRIDE_ACCUARCY, "0"));
					
					if (accuracy.length() > 0) {
						OVERRIDE_ACCURACY = Double.parseDouble(accuracy);
					} else {
						OVERRIDE_ACCURACY = 0;
					}
				} catch (Exception e) {
					OVERRIDE_ACCURACY = 0;
				}
			} else {
				OVERRIDE_ACCURACY = 0;
			}
			
			if (preferences.contains(PREFERENCE_KEY_OVERRIDE_AGE)) {
				try {
					String age = BralatroTools.cleanNumericString(preferences.getString(PREFERENCE_KEY_OVERRIDE_AGE, "0"));
					
					if (age.length() > 0) {
						OVERRIDE_AGE = Long.parseLong(age);
					} else {
						OVERRIDE_AGE = 0;
					}
				} catch (Exception e) {
					OVERRIDE_AGE = 0;
				}
			} else {
				OVERRIDE_AGE = 0;
			}

            // SIM override codes are handled as a pair, like the coordinates: both keys must exist
            // and both cleaned strings must be non-empty, otherwise both become 0.
            // isUsingCompetitorSim uses them only when both are positive, while isUserRoaming uses
            // OVERRIDE_SIMMCC on its own.
            if (preferences.contains(PREFERENCE_KEY_OVERRIDE_SIMMCC) && preferences.contains(PREFERENCE_KEY_OVERRIDE_SIMMNC)) {
                try {
                    String simmcc = BralatroTools.cleanNumericString(preferences.getString(PREFERENCE_KEY_OVERRIDE_SIMMCC, "0"));
                    String simmnc = BralatroTools.cleanNumericString(preferences.getString(PREFERENCE_KEY_OVERRIDE_SIMMNC, "0"));

                    if (simmcc.length() > 0 && simmnc.length() > 0) {
                        OVERRIDE_SIMMCC = Integer.parseInt(simmcc);
                        OVERRIDE_SIMMNC = Integer.parseInt(simmnc);
                    } else {
                        OVERRIDE_SIMMCC = 0;
                        OVERRIDE_SIMMNC = 0;
                    }
                } catch (Exception e) {
                    OVERRIDE_SIMMCC = 0;
                    OVERRIDE_SIMMNC = 0;
                }
            } else {
                OVERRIDE_SIMMCC = 0;
                OVERRIDE_SIMMNC = 0;
            }
			
			if (preferences.contains(PREFERENCE_KEY_OVERRIDE_MCC) && preferences.contains(PREFERENCE_KEY_OVERRIDE_MNC)) {
				try {
					String mcc = BralatroTools.cleanNumericString(preferences.getString(PREFERENCE_KEY_OVERRIDE_MCC, "0"));
					String mnc = BralatroTools.cleanNumericString(preferences.getString(PREFERENCE_KEY_OVERRIDE_MNC, "0"));
					
					if (mcc.length() > 0 && mnc.length() > 0) {
						OVERRIDE_MCC = Integer.parseInt(mcc);
						OVERRIDE_MNC = Integer.parseInt(mnc);
					} else {
						OVERRIDE_MNC = 0;
						OVERRIDE_MCC = 0;
					}
				} catch (Exception e) {
					OVERRIDE_MNC = 0;
					OVERRIDE_MCC = 0;
				}
			} else {
				OVERRIDE_MNC = 0;
				OVERRIDE_MCC = 0;
			}
			
			// Unlike the override values, these two flags change only when their key exists.
			// Deleting the key therefore keeps the last value for as long as the process holds the
			// static field.
			if (preferences.contains(PREFERENCE_KEY_USE_MCCCOLLECTDEV)) {
				USE_MCCCOLLECTDEV = preferences.getBoolean(PREFERENCE_KEY_USE_MCCCOLLECTDEV, false);
			}

			if (preferences.contains(PREFERENCE_KEY_USE_BRALATRO_SERVER)) {
				USE_BRALATRO_SERVER = preferences.getBoolean(PREFERENCE_KEY_USE_BRALATRO_SERVER, false);
			}
			
			// A missing key restores the default of true, so scheduled tests stay on unless the
			// user has turned them off.
			if (preferences.contains(ENABLE_BACKGROUND_SCHEDULED_TESTS_PREFERENCE_KEY)) {
				ENABLE_SCHEDULED_BACKGROUND_TESTS = preferences.getBoolean(ENABLE_BACKGROUND_SCHEDULED_TESTS_PREFERENCE_KEY, true);
			} else {
				ENABLE_SCHEDULED_BACKGROUND_TESTS = true;
			}

            // The CID key alone gates both values. LAC is read with "0" as its default, so a CID
            // without a LAC gives OVERRIDE_LAC 0, and a parse failure in either clears both.
            if (preferences.contains(PREFERENCE_KEY_OVERRIDE_CID)) {
                try {
                    String cid = BralatroTools.cleanNumericString(preferences.getString(PREFERENCE_KEY_OVERRIDE_CID, "0"));

                    if (cid.length() > 0) {
                        OVERRIDE_CID = Integer.parseInt(cid);
                    } else {
                        OVERRIDE_CID = 0;
                    }

                    String lac = BralatroTools.cleanNumericString(preferences.getString(PREFERENCE_KEY_OVERRIDE_LAC, "0"));

                    if (lac.length() > 0) {
                        OVERRIDE_LAC = Integer.parseInt(lac);
                    } else {
                        OVERRIDE_LAC = 0;
                    }
                } catch (Exception e) {
                    OVERRIDE_LAC = 0;
                    OVERRIDE_CID = 0;
                }
            } else {
                OVERRIDE_LAC = 0;
                OVERRIDE_CID = 0;
            }

            // Accepts "gsm", "umts" or "lte" after trimming and lower-casing, mapped to the GPRS,
            // HSDPA and LTE network types. " LTE " therefore becomes NETWORK_TYPE_LTE, and any
            // other text becomes NETWORK_TYPE_UNKNOWN.
            if (preferences.contains(PREFERENCE_KEY_OVERRIDE_TECHNOLOGY)) {
                try {
                    String technology = preferences.getString(PREFERENCE_KEY_OVERRIDE_TECHNOLOGY, null);
                    if (technology != null) {
                        technology = technology.trim().toLowerCase();
                        if (technology.equals("gsm")) {
                            OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_GPRS;
                        } else if (technology.equals("umts")) {
                            OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_HSDPA;
                        } else if (technology.equals("lte")) {
                            OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_LTE;
                        } else {
                            OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                        }
                    } else {
                        OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                    }
                } catch (Exception e) {
                    OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                }
            } else {
                OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            }


            // Keeps only the four service-state words, lower-cased, so "In_Service" is stored as
            // "in_service". Any other text clears the override to null.
            if (preferences.contains(PREFERENCE_KEY_OVERRIDE_SERVICE_STATE)) {
                try {
                    String serviceState = preferences.getString(PREFERENCE_KEY_OVERRIDE_SERVICE_STATE, null);
                    if (serviceState != null) {
                        serviceState = serviceState.trim().toLowerCase();
                        if (serviceState.equals("in_service") || serviceState.equals("out_of_service") || serviceState.equals("emergency_only") || serviceState.equals("telephony_off")) {
                            OVERRIDE_SERVICE_STATE = serviceState;
                        } else {
                            OVERRIDE_SERVICE_STATE = null;
                        }
                    } else {
                        OVERRIDE_SERVICE_STATE = null;
                    }
                } catch (Exception e) {
                    OVERRIDE_SERVICE_STATE = null;
                }
            } else {
                OVERRIDE_SERVICE_STATE = null;
            }

            // Parsed like the other numeric overrides; an absent, empty or invalid value all give
            // 0.
            if (preferences.contains(PREFERENCE_KEY_OVERRIDE_SIGNAL_STRENGTH)) {
                try {
                    String signalStrength = BralatroTools.cleanNumericString(preferences.getString(PREFERENCE_KEY_OVERRIDE_SIGNAL_STRENGTH, "0"));

                    if (signalStrength.length() > 0) {
                        OVERRIDE_SIGNAL_STRENGTH = Integer.parseInt(signalStrength);
                    } else {
                        OVERRIDE_SIGNAL_STRENGTH = 0;
                    }
                } catch (Exception e) {
                    OVERRIDE_SIGNAL_STRENGTH = 0;
                }
            } else {
                OVERRIDE_SIGNAL_STRENGTH = 0;
            }


		} catch (Exception e) {	} 
	}
	
	/**
	 * Strict form of the check; see the two-argument overload.
	 */
	public static boolean isUsingCompetitorSim(Context context) {
		return isUsingCompetitorSim(context, true);
	}
	
	/**
	 * Reads the SIM MCC and MNC, or the debug pair when both overrides are positive, and compares
	 * them with the home network. Take OPERATOR_MCC 111 and OPERATOR_MNC {10, 15}. SIM 111/15
	 * returns false at once, and SIM 111/20 is a competitor in both modes. SIM 222/10 is a
	 * competitor only when strict is false, because strict mode ignores SIMs from another country.
	 * If reading the SIM codes throws, the result is false.
	 */
	public static boolean isUsingCompetitorSim(Context context, boolean strict) {
		boolean competitor = false;
		try {
			int[] mccMnc = BralatroTools.getSimMccMncInt(context);
            int simMCC = mccMnc[0];
            int simMNC = mccMnc[1];

            if (DEBUG_MODE_ENABLED) {
                if (OVERRIDE_SIMMCC > 0 && OVERRIDE_SIMMNC > 0) {
                    simMCC = OVERRIDE_SIMMCC;
                    simMNC = OVERRIDE_SIMMNC;
                }
            }
            
            if (simMCC == OPERATOR_MCC) {
            	for (int i = 0; i < OPERATOR_MNC.length; i++) {
            		if (simMNC == OPERATOR_MNC[i])
            			return false;
            	}
            	
            	competitor = true;
            } else if (!strict) competitor = true;
		} catch (Exception e) {}
        return competitor;
	}
	
	/**
	 * Inverse of the non-strict check. It is true when the SIM's MCC matches and its MNC is in
	 * OPERATOR_MNC, and also when the SIM codes cannot be read, because the helper then reports
	 * false.
	 */
	public static boolean isUsingOperatorSim(Context context) {
		return !isUsingCompetitorSim(context, false);
	}

    /**
     * Same comparison as the SIM check, but on the codes passed in and without debug overrides.
     * With home codes 111 and {10, 15}, isOperatorSim(111, 15) is true and isOperatorSim(111, 20)
     * is false.
     */
    public static boolean isOperatorSim(int mcc, int mnc) {
        boolean operator = false;

        if (mcc == OPERATOR_MCC) {
            for (int i = 0; i < OPERATOR_MNC.length; i++) {
                if (mnc == OPERATOR_MNC[i]) {
                    return true;
                }
            }
        }

        return operator;
    }

	/**
	 * Roaming means a known network MCC (greater than 0) that differs from the SIM MCC. With
	 * USE_SIM_FOR_ROAMING_DETECTION off, the SIM value is replaced by OPERATOR_MCC, so the network
	 * is compared with the home country instead. Network 222 with SIM 111 gives true, and network
	 * 0 gives false. Positive debug overrides replace either side, and any exception gives false.
	 */
	public static boolean isUserRoaming(Context context) {
		boolean isRoaming = false;
		try {
			int[] networkMccMncInt = BralatroTools.getNetworkMccMncInt(context);
			int[] simMccMncInt = BralatroTools.getSimMccMncInt(context);
			
			if (!USE_SIM_FOR_ROAMING_DETECTION) simMccMncInt[0] = MccServiceSettings.OPERATOR_MCC;
			
			int simMCC = simMccMncInt[0];
			int networkMCC = networkMccMncInt[0];
			
			if (DEBUG_MODE_ENABLED) {
				if (OVERRIDE_MCC > 0) networkMCC = OVERRIDE_MCC;
				if (OVERRIDE_SIMMCC > 0) simMCC = OVERRIDE_SIMMCC;
			}
			
			if (networkMCC > 0 && networkMCC != simMCC) {
				isRoaming = true;
			}
		} catch (Exception e) {	}
		return isRoaming;
	}
	
	/**
	 * Decides whether background sending may use the current connection, after refreshing
	 * preferences so the user's network choice applies. Without ACCESS_NETWORK_STATE permission
	 * none of the checks run and the result is true; an exception also gives true. Otherwise the
	 * check fails with no connected network at all, in Wi-Fi-only mode without Wi-Fi, or on a 2G
	 * type when 2G is excluded and Wi-Fi is down. For example, mobile data on EDGE with
	 * SEND_DATA_OVER_2G false and Wi-Fi off returns false.
	 */
	public static boolean isCurrentDataConnectionValid(Context context) {
		try {
			refreshSharedSettings(context);
			
			if (BralatroTools.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				
				if ((wifi == null || !wifi.isConnected()) && (mobile == null || !mobile.isConnected())) {
					BralatroTools.log("isCurrentDataConnectionValid", "No WIFI or mobile data connections available");
					return false;
				}
				
				if (SEND_DATA_OVER_WIFI_ONLY && (wifi == null || !wifi.isConnected())) {
					BralatroTools.log("isCurrentDataConnectionValid", "No WIFI connection available, aborting");
					return false;
				}
				
				// Reaching this branch without Wi-Fi means mobile data passed the first check and
				// is connected. NETWORK_TYPE_UNKNOWN is grouped with GPRS and EDGE, so an
				// undetermined type is rejected as well.
				if (!SEND_DATA_OVER_2G && (wifi == null || !wifi.isConnected())) {
					int networkType = BralatroNetworkTools.getNetworkType(context, BralatroNetworkTools.getTelephonyManager(context));
					
					if (networkType == TelephonyManager.NETWORK_TYPE_GPRS
							|| networkType == TelephonyManager.NETWORK_TYPE_EDGE
							|| networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
						BralatroTools.log("isCurrentDataConnectionValid", "Only 2G connection available (" + DataCollectorStrings.getNetworkTypeString(networkType) + "), aborting");
						return false;
					}
					
					BralatroTools.log("isCurrentDataConnectionValid", "3G connection available (" + DataCollectorStrings.getNetworkTypeString(networkType) + ")");
				}
			}			
		} catch (Exception ex) {
			BralatroTools.logException("isCurrentDataConnectionValid", ex);
		}
		return true;
	}
	
	/**
	 * Builds the reported version: the base version, or the fixed string in the code when
	 * APP_OPERATOR is above 100000, then a hyphen and OPERATOR_CODE. "-DS" is added on devices
	 * with two or more SIM slots, so base B, code ABC and two slots give "B-ABC-DS".
	 */
	public static String getAppVersion(Context context) {
		String dualSim = "";
		int sims = BralatroTools.getSimSlotCount(context);
		if (sims >= 2) dualSim = "-DS";
		if (getAppOperator() > 100000) return "1.0.22-" + OPERATOR_CODE + dualSim;
		return BralatroTools.getBaseAppVersion(context) + "-"+OPERATOR_CODE + dualSim;
	}
	
	/**
	 * A non-empty CUSTOM_APP_TYPE wins in both branches, so APP_OPERATOR only chooses the default:
	 * "api" above 100000, "mcc" otherwise.
	 */
	public static String getAppType() {
		// App types for api project are the API users application
		if (getAppOperator() > 100000) {
			if (CUSTOM_APP_TYPE != null && CUSTOM_APP_TYPE.length() > 0) return CUSTOM_APP_TYPE;
			return "api";
		}
		// App types for MCC projects
		if (CUSTOM_APP_TYPE != null && CUSTOM_APP_TYPE.length() > 0) return CUSTOM_APP_TYPE;
		return "mcc";
	}
	
	/**
	 * Looks in the private file first, then in the default preferences, and otherwise creates a
	 * new id. A default-preference value longer than one character is copied into the private file
	 * with commit and returned, so later calls stop at the first step. A new id is the md5Hash of
	 * a random UUID, committed before it is returned. A value already in the private file is
	 * returned as stored, and any exception gives null.
	 */
	public final static String getUniqueInstallationId(Context context) {
		String newId = null;
		
		try {
			SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			
			if (sharedPref != null && sharedPref.contains("unique_installation_id")) {
				newId = sharedPref.getString("unique_installation_id", "0");
			} else {
				// No unique installation id was found, check default shared preferences before we create/overwrite an ID
				SharedPreferences defSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				
				if (defSharedPreferences != null && defSharedPreferences.contains("unique_installation_id")) {
					newId = defSharedPreferences.getString("unique_installation_id", "0");
					if (newId != null && newId.length() > 1) {
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("unique_installation_id", newId);
						editor.commit();
						return newId;
					}
				}
				
				// Didn't find the unique_installation_id in the default shared preferences either so create and store one
				newId = BralatroTools.md5Hash(UUID.randomUUID().toString());
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("unique_installation_id", newId);
				editor.commit();
			}
		} catch (Exception e) {
			newId = null;
		}
		
		return newId;
	}
	
	/**
	 * Starts from the subscriber id when READ_PHONE_STATE is granted, then prefers a stored "imsi"
	 * in the private file unless it is empty or "0". A result containing a lower-case "x" is
	 * rejected and null is returned. If both sources are null, the contains call throws and the
	 * catch leaves imsi null.
	 */
	public final static String getImsi(Context context) {
		String imsi = null;
		
		try {
			TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(context);
			
			String permittedImsi = null;
			if (BralatroTools.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
	    		permittedImsi = tm.getSubscriberId();
			
			String supposedImsi = permittedImsi;
			
			SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			
			if (sharedPref != null && sharedPref.contains("imsi")) {
				supposedImsi = sharedPref.getString("imsi", "0");
    			if (supposedImsi.length() <= 0 || supposedImsi.equals("0"))
    				supposedImsi = permittedImsi;
			}

			if (!supposedImsi.contains("x")) {
				imsi = supposedImsi;
			}
		} catch (Exception e) {}
		
		return imsi;
	}
	
	/**
	 * Checks the debug override first, then a "msisdn" in the private file that is neither empty
	 * nor "0", then "override_phonenum" from the default preferences. A value taken from the
	 * default preferences is saved through setMsisdn, so the next call finds it in the private
	 * file. When nothing is found the result is an empty string; an exception is logged and also
	 * gives "".
	 */
	public final static String getMsisdn(Context context) {
		try {
			if (DEBUG_MODE_ENABLED && OVERRIDE_MSISDN != null)
				return OVERRIDE_MSISDN;
			
			String msisdn = null;
    		
    		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			
			if (sharedPref != null && sharedPref.contains("msisdn")) {
				msisdn = sharedPref.getString("msisdn", "0");
    			if (msisdn.length() <= 0 || msisdn.equals("0"))
    				msisdn = "";
			} else {
				msisdn = "";
			}
			
			if (msisdn == null || msisdn.length() == 0 || msisdn.equals("0")) {
				SharedPreferences defSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				
				if (defSharedPreferences != null && defSharedPreferences.contains("override_phonenum")) {
					String tmpMsisdn = defSharedPreferences.getString("override_phonenum", "");
					if (tmpMsisdn != null && tmpMsisdn.length() > 0 && !tmpMsisdn.equals("0")) {
						setMsisdn(context, tmpMsisdn);
						msisdn = tmpMsisdn;
					}
				}
			}
    		
    		return msisdn;
		} catch (Exception ex) { BralatroTools.logException("MccServiceSettings", ex); }
		
		return "";
	}
	
	/**
	 * Null, empty or "0" removes the key instead of storing it, which matches getMsisdn treating
	 * those values as absent. commit writes the change synchronously.
	 */
	public static void setMsisdn(Context context, String msisdn) {
		try {
			SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			if (msisdn == null || msisdn.length() == 0 || msisdn.equals("0")) {
				editor.remove("msisdn");
			} else {
				editor.putString("msisdn", msisdn);
			}
			editor.commit();
		} catch (Exception ex) {}
	}
	
	/**
	 * Returns 0 when no timestamp has been stored or the read fails.
	 */
	public static long getLastRegistrationTimestamp(Context context) {
		try {
			SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			return sharedPref.getLong("registration_timestamp", 0);
		} catch (Exception ex) {}
		return 0;
	}
	
	/**
	 * Written with commit, so the value is on disk when the method returns.
	 */
	public static void setLastRegistrationTimestamp(Context context, long timestamp) {
		try {
			SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putLong("registration_timestamp", timestamp);
			editor.commit();
		} catch (Exception ex) {}
	}
	
	@Deprecated
	public static boolean getCollectWhileRoaming(Context context) {
		// Check for late changes via shared prefs
		refreshSharedSettings(context);
		
		return COLLECT_WHILE_ROAMING;
	}
	
	@Deprecated
	public static boolean getCollectWhileRoaming() {
		return COLLECT_WHILE_ROAMING;
	}
	
	/**
	 * From API level 24 the result is false without reading anything. Below that, preferences are
	 * refreshed first so a change to "monitor_app_data" is seen.
	 */
	public static boolean getMonitorAppDataUsage(Context context) {
		if (Build.VERSION.SDK_INT >= 24) return false; // Not supported from API 24
		
		// Check for late changes via shared prefs
		refreshSharedSettings(context);
		
		return MONITOR_APP_DATA_USAGE;
	}
	
	/**
	 * Returns the field as last set, without refreshing preferences or checking the API level.
	 */
	public static boolean getMonitorAppDataUsage() {
		return MONITOR_APP_DATA_USAGE;
	}
	
	public static boolean getBatteryMonitorEnabled() {
		return ENABLE_BATTERY_MONITOR;
	}
	
	public static boolean getWifiManagerEnabled() {
		return ENABLE_WIFI_MANAGER;
	}
	
	/**
	 * updateSettings forces this false when OPERATOR_MCC is 0.
	 */
	public static boolean getDisableWithCompetitorSim() {
		return DISABLE_WITH_COMPETITOR_SIM;
	}
	
	public static boolean getRegistrationRequiresHeMsisdn() {
		return REGISTRATION_REQUIRES_HE_MSISDN;
	}
	
	public static boolean getPerformSilentRegistration() {
		return PERFORM_SILENT_REGISTRATION;
	}
	
	public static boolean getSilentRegistrationRequiresMsisdn() {
		return SILENT_REGISTRATION_REQUIRES_MSISDN;
	}
	
	/**
	 * Pattern shared by most getters below: when ENABLE_REMOTE_SETTINGS is set, an existing remote
	 * entry decides the answer even if it is false. Only a missing entry falls back to the static
	 * field. For example, a remote "RoamingMonitor/Enabled" of false turns roaming monitoring off
	 * although ENABLE_ROAMING_MONITOR is true.
	 */
	public static boolean getRoamingMonitorEnabled(Context context) {
		if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("RoamingMonitor/Enabled") != null) {
				return remoteSettings.getSettingBooleanValue("RoamingMonitor/Enabled");
			}
		}
		
		return ENABLE_ROAMING_MONITOR;
	}
	
	public static boolean getCollectOnlyOperatorCellsEnabled() {
		return COLLECT_ONLY_OPERATOR_CELLS;
	}
	
	public static boolean getDataMonitorEnabled(Context context) {
		if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("DataMonitorEnabled") != null) {
				return remoteSettings.getSettingBooleanValue("DataMonitorEnabled");
			}
		}
		
		return ENABLE_DATA_MONITOR;
	}
	
	/**
	 * A remote "DataMonitor/Interval" replaces DATA_REPORT_INTERVAL, which itself comes from the
	 * "data_monitor_interval" meta-data or the one-hour default.
	 */
	public static long getDataMonitorInterval(Context context) {
		if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("DataMonitor/Interval") != null) {
				return remoteSettings.getSettingLongValue("DataMonitor/Interval");
			}
		}
		
		return DATA_REPORT_INTERVAL;
	}
	
    public static boolean getCollectAutoAlerts(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("AutoAlertsEnabled") != null) {
				return remoteSettings.getSettingBooleanValue("AutoAlertsEnabled");
			}
		}
		
		return COLLECT_AUTO_ALERTS;
    }
    
    public static boolean getCollectCallEvents(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("CallEventsEnabled") != null) {
				return remoteSettings.getSettingBooleanValue("CallEventsEnabled");
			}
		}
		
		return COLLECT_CALL_EVENTS;
    }
    
    public static boolean getUseGpsForAutoAlerts(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("GpsForAutoAlertsEnabled") != null) {
				return remoteSettings.getSettingBooleanValue("GpsForAutoAlertsEnabled");
			}
		}
		
		return USE_GPS_FOR_AUTO_ALERTS;
    }
    
    /**
     * Incognito mode is checked before anything else, so it also overrides a remote value of true.
     */
    public static boolean getCollectDialledNumbers(Context context) {
    	if (ENABLE_INCOGNITO_MODE) return false;
    	
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			if (remoteSettings.getSetting("CollectDialledNumbers") != null) {
				return remoteSettings.getSettingBooleanValue("CollectDialledNumbers");
			}
		}
		return COLLECT_DIALLED_NUMBERS;
    }
	
	public static boolean getSmsMonitorEnabled(Context context) {
		if (ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			if (remoteSettings.getSetting("SmsMonitorEnabled") != null) {
				return remoteSettings.getSettingBooleanValue("SmsMonitorEnabled");
			}
		}
		return ENABLE_SMS_MONITOR;
	}

	/**
	 * Remote text is split on commas without trimming, so "1, 2" gives {"1", " 2"}. A remote entry
	 * whose value is null falls through to the meta-data list, and with neither present the result
	 * is null.
	 */
	public static String[] getSmsMonitorMessageTypeList(Context context) {
		if (ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			if (remoteSettings.getSetting("SmsMonitorMessageTypes") != null) {
				String messageTypes = remoteSettings.getSetting("SmsMonitorMessageTypes").getValue();
				if (messageTypes != null) return messageTypes.split(",");
			}
		}
		
		if (SMS_MONITOR_MESSAGE_TYPES != null) return SMS_MONITOR_MESSAGE_TYPES.split(",");
		return null;
	}
	
	/**
	 * From API level 24 this returns false before any remote lookup.
	 */
	public static boolean getDataSessionMonitorEnabled(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= 24) return false;
		
		if (ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			if (remoteSettings.getSetting("DataSessionMonitorEnabled") != null) {
				return remoteSettings.getSettingBooleanValue("DataSessionMonitorEnabled");
			}
		}
		return ENABLE_DATA_SESSION_MONITOR;
	}

	/**
	 * Entries are trimmed, so "a.b , c.d" gives {"a.b", "c.d"}. There is no local fallback, so
	 * without the remote entry the result is null.
	 */
	public static String[] getDataSessionPackageNames(Context context) {
		if (ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			if (remoteSettings.getSetting("DataSessionMonitorPackageNames") != null) {
				String packageNames = remoteSettings.getSetting("DataSessionMonitorPackageNames").getValue();
				if (packageNames != null) { 
					String[] packageNameList = packageNames.split(",");
					try {
						for (int i = 0; i < packageNameList.length; i++) {
							packageNameList[i] = packageNameList[i].trim();
						}
					} catch (Exception e) {
						
					}
					return packageNameList;
				}
			}
		}
		return null;
	}
	
	/**
	 * Without a remote entry the result is the class default of false.
	 */
	public static boolean getOperatorSupportsVolte(Context context) {
		if (ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			if (remoteSettings.getSetting("Operator/SupportsVolte") != null) {
				return remoteSettings.getSettingBooleanValue("Operator/SupportsVolte");
			}
		}
		return OPERATOR_SUPPORTS_VOLTE;
	}

    /**
     * A SEND_DATA_INTERVAL taken from meta-data is at least ten minutes, but a remote value is
     * returned without that lower limit.
     */
    public static long getDataSendingIntervalDefault(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("DataSendingInterval") != null) {
				return remoteSettings.getSettingLongValue("DataSendingInterval");
			}
		}
		
		return SEND_DATA_INTERVAL;
    }
    
    /**
     * Same rule as getDataSendingIntervalDefault, applied to CHECK_SETTINGS_INTERVAL.
     */
    public static long getSettingsCheckDefault(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("SettingsCheckInterval") != null) {
				return remoteSettings.getSettingLongValue("SettingsCheckInterval");
			}
		}
		
		return CHECK_SETTINGS_INTERVAL;
    }
    
    /**
     * Ignores the context and remote settings; only the "enable_http_scheduler" meta-data value
     * counts.
     */
    public static boolean getHttpSchedulerEnabled(Context context) {
    	return ENABLE_HTTP_SCHEDULER;
    }
    
    /**
     * A remote entry is returned even when its value is null. The fallback OPERATOR_WIFI_NAME is
     * an empty string rather than null once updateSettings has run.
     */
    public static String getOperatorWifiName(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		if (remoteSettings.getSetting("OperatorWifiName") != null) {
    			return remoteSettings.getSetting("OperatorWifiName").getValue();
    		}
    	}
    	
    	return OPERATOR_WIFI_NAME;
    }
    
    /**
     * Only the on/off switch; isSleeping decides the window itself.
     */
    public static boolean getSleepAtNight(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("SleepAtNight") != null) {
				return remoteSettings.getSettingBooleanValue("SleepAtNight");
			}
		}
		
		return SLEEP_AT_NIGHT;
    }
    
    public static boolean getSleepOnLowBattery(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("SleepOnLowBattery") != null) {
				return remoteSettings.getSettingBooleanValue("SleepOnLowBattery");
			}
		}
		
		return SLEEP_ON_LOW_BATTERY;
    }
    
    public static boolean getCollectWifiHotspots(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("CollectWifiHotspots") != null) {
				return remoteSettings.getSettingBooleanValue("CollectWifiHotspots");
			}
		}
		
		return COLLECT_WIFI_HOTSPOTS;
    }
    
    public static boolean getCheckForSelfcareMessages(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("CheckForSelfcareMessages") != null) {
				return remoteSettings.getSettingBooleanValue("CheckForSelfcareMessages");
			}
		}
		
		return CHECK_FOR_SELFCARE_MESSAGES;
    }
    
    @Deprecated
    public static boolean getBiDirectionalMessagingEnabled(Context context) {
    	return true; // BiDirectionalMessaging is always enabled
    }
    
    /**
     * The browser test script and video URL are remote-only, so null means either not configured
     * or remote settings turned off.
     */
    public static String getBrowserTestScript(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		
    		if (remoteSettings.getSetting("HTTPTestsList") != null)
    			return remoteSettings.getSetting("HTTPTestsList").getValue();
    	}
    	
    	return null;
    }
    
    public static String getVideoTestUrl(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		
    		if (remoteSettings.getSetting("VideoTestDownloadUrl") != null)
    			return remoteSettings.getSetting("VideoTestDownloadUrl").getValue();
    	}
    	
    	return null;
    }
    
    public static boolean getClassifyCallSetupFailure(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		
    		if (remoteSettings.getSetting("ClassifyCallSetupFailure") != null)
    			return remoteSettings.getSetting("ClassifyCallSetupFailure").getBooleanValue();
    	}
    	
    	return CLASSIFY_CALL_SETUP_FAILURE;
    }
    
    public static boolean getCallServiceTrackingEnabled(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		
    		if (remoteSettings.getSetting("CallServiceTrackingEnabled") != null)
    			return remoteSettings.getSetting("CallServiceTrackingEnabled").getBooleanValue();
    	}
    	
    	return ENABLE_CALL_SERVICE_TRACKING;
    }
    
    public static boolean getDroppedCallServiceTrackingEnabled(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		
    		if (remoteSettings.getSetting("DroppedCallServiceTrackingEnabled") != null)
    			return remoteSettings.getSetting("DroppedCallServiceTrackingEnabled").getBooleanValue();
    	}
    	
    	return ENABLE_DROPPED_CALL_SERVICE_TRACKING;
    }
    
    /**
     * The remote list is split on commas without trimming. ROAMING_SMS_OPERATOR_NUMBERS defaults
     * to an empty string, so an unset value gives a one-element array holding "".
     */
    public static String[] getRoamingSmsOperatorNumbers(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		
    		if (remoteSettings.getSetting("RoamingOperatorSmsNumbers") != null) {
				String numberList = remoteSettings.getSetting("RoamingOperatorSmsNumbers").getValue();
				if (numberList != null) return numberList.split(",");
			}
    	}
    	
    	try {
    		return ROAMING_SMS_OPERATOR_NUMBERS.split(",");
    	} catch (Exception e) {}
    	return null;
    }
    
    public static boolean getBroadcastMessagingEnabled(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		
    		if (remoteSettings.getSetting("BroadcastMessage/Enabled") != null)
    			return remoteSettings.getSetting("BroadcastMessage/Enabled").getBooleanValue();
    	}
    	
    	return ENABLE_BROADCAST_MESSAGING;
    }
    
    /**
     * Needs both the user preference for scheduled tests and remote settings; a missing
     * "TestScript" entry gives null.
     */
    public static String getScheduledTestScript(Context context) {
    	if (ENABLE_SCHEDULED_BACKGROUND_TESTS && MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("TestScript") != null) {
				return remoteSettings.getSetting("TestScript").getValue();
			}
		}
		
		return null;
    }
    
    /**
     * In debug mode, a non-empty MCC/ondemand_script.xml on the SD card wins over the remote
     * script.
     */
    public static String getOnDemandTestScript(Context context) {
    	if (DEBUG_MODE_ENABLED) {
    		String debugScript = SdCardTools.loadStringFromSdCard(context, "MCC/ondemand_script.xml");
    		if (debugScript != null && debugScript.length() > 0) {
    			BralatroTools.log("com.bralatro.mcc.api.MccServiceSettings", "Using debug_script.xml from SD card");
    			return debugScript;
    		}
    	}
    	
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("OnDemandTestScript") != null) {
				return remoteSettings.getSetting("OnDemandTestScript").getValue();
			}
		}
		
		return null;
    }
    
    /**
     * The heartbeat getters follow the remote-first rule. Both intervals fall back to ten minutes
     * and the wake-up duration to 0.
     */
    public static boolean getHeartbeatSchedulerEnabled(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Heartbeat/Enabled") != null) {
				return remoteSettings.getSettingBooleanValue("Heartbeat/Enabled");
			}
		}
		
		return ENABLE_HEARTBEAT_SCHEDULER;
    }
    
    public static long getHeartbeatInterval(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Heartbeat/Interval") != null) {
				return remoteSettings.getSettingLongValue("Heartbeat/Interval");
			}
		}
		
		return HEARTBEAT_INTERVAL;
    }
    
    public static long getHeartbeatIntervalWhileScreenOn(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Heartbeat/IntervalWhileScreenOn") != null) {
				return remoteSettings.getSettingLongValue("Heartbeat/IntervalWhileScreenOn");
			}
		}
		
		return HEARTBEAT_INTERVAL_WHILE_SCREEN_ON;
    }
    
    public static long getHeartbeatWakeupDuration(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Heartbeat/WakeupDuration") != null) {
				return remoteSettings.getSettingLongValue("Heartbeat/WakeupDuration");
			}
		}
		
		return HEARTBEAT_WAKEUP_DURATION;
    }
    
    public static boolean getHeartbeatTakeSignalPointEnabled(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		
    		if (remoteSettings.getSetting("Heartbeat/TakeSignalPointEnabled") != null)
    			return remoteSettings.getSetting("Heartbeat/TakeSignalPointEnabled").getBooleanValue();
    	}
    	
    	return HEARTBEAT_TAKE_SERVICE_POINT_ENABLED;
    }
    
    /**
     * Remote-only, with 0 as the fallback.
     */
    public static long getHeartbeatGpsRefreshTimeout(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Heartbeat/GpsRefreshTimeout") != null) {
				return remoteSettings.getSettingLongValue("Heartbeat/GpsRefreshTimeout");
			}
		}
		
		return 0;
    }
    
    /**
     * A remote value replaces the -1 fallbacks held in the two heartbeat location threshold
     * fields.
     */
    public static long getHeartbeatLocationAccuracyThreshold(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Heartbeat/LocationAccuracyThreshold") != null) {
				return remoteSettings.getSettingLongValue("Heartbeat/LocationAccuracyThreshold");
			}
		}
		
		return HEARTBEAT_LOCATION_ACCURACY_THRESHOLD;
    }
    
    public static long getHeartbeatLocationAgeThreshold(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Heartbeat/LocationAgeThreshold") != null) {
				return remoteSettings.getSettingLongValue("Heartbeat/LocationAgeThreshold");
			}
		}
		
		return HEARTBEAT_LOCATION_AGE_THRESHOLD;
    }
    
    public static boolean getCollectCellChanges(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		
    		if (remoteSettings.getSetting("CollectCellChanges") != null)
    			return remoteSettings.getSetting("CollectCellChanges").getBooleanValue();
    	}
    	
    	return COLLECT_CELL_CHANGES;
    }
    
    /**
     * Falls back to ALERT_DURATION_THRESHOLD, 10,000 ms.
     */
    public static long getAutoAlertMinimumDuration(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("AutoAlert/MinimumDuration") != null) {
				return remoteSettings.getSettingLongValue("AutoAlert/MinimumDuration");
			}
		}
		
		return ALERT_DURATION_THRESHOLD;
    }
    
    /**
     * Both minimum sample durations fall back to 250.
     */
    public static long getDownloadMinimumSampleDuration(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Speedtest/DownloadSampleDuration") != null) {
				return remoteSettings.getSettingLongValue("Speedtest/DownloadSampleDuration");
			}
		}
		
		return DOWNLOAD_MINIMUM_SAMPLE_DURATION;
    }
    
    public static long getUploadMinimumSampleDuration(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Speedtest/UploadSampleDuration") != null) {
				return remoteSettings.getSettingLongValue("Speedtest/UploadSampleDuration");
			}
		}
		
		return UPLOAD_MINIMUM_SAMPLE_DURATION;
    }
    
    /**
     * Sources in rising precedence: the bundled asset, remote "Speedtest/Servers", then an SD-card
     * file in debug mode, each replacing the one before. The text must be a JSON object with a
     * "speedtest_servers" array. An empty array, empty text or a parse error gives null.
     */
    public static JSONArray getSpeedtestServers(Context context, final double lat, final double lon) {
    	String speedtestServersJson = null;

    	speedtestServersJson = FileTools.loadAsset(context, "speedtest_servers.json");
    	
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Speedtest/Servers") != null) {
				speedtestServersJson = remoteSettings.getSetting("Speedtest/Servers").getValue();
			}
		}
    	
    	try {
    		if (DEBUG_MODE_ENABLED) {
    			if (SdCardTools.fileExists("MCC", "speedtest_servers.json")) {
    				BralatroTools.logInfo("MccServiceSettings", "Loaded speedtest servers from sdcard");
    				speedtestServersJson = SdCardTools.loadStringFromSdCard(context, "MCC/speedtest_servers.json");
    			}
    		}
    	} catch (Exception e) { }

    	JSONArray servers = null;
    	
    	try {
    		if (speedtestServersJson != null && speedtestServersJson.length() > 0) {
    			JSONObject json = new JSONObject(speedtestServersJson);
    			servers = (JSONArray) json.get("speedtest_servers");
    			if (servers.length() > 0) {
    				// With a position where neither coordinate is 0, each server gets a "distance"
    				// in metres from Location.distanceBetween, written into the server object
    				// itself, and the list is rebuilt nearest first. A 0 in either coordinate
    				// skips this and keeps the configured order. Servers without coordinates are
    				// measured from 0,0 because optDouble defaults to 0.0.
    				if (lat != 0 && lon != 0) {
    					for (int i = 0; i < servers.length(); i++) {
    						JSONObject server = (JSONObject) servers.get(i);
    						
    						double thisLat = server.optDouble("latitude", 0.0);
    						double thisLon = server.optDouble("longitude", 0.0);
    						
    						float[] results = new float[1];
    						Location.distanceBetween(lat, lon, thisLat, thisLon, results);
    						server.put("distance", results[0]);
    					}
    					
    					// Insertion sort: each server goes in before the first placed server that
    					// is strictly farther, so equal distances keep their input order.
    					// Distances 500, 200, 800 build [500], then [200, 500], then [200, 500,
    					// 800].
    					JSONArray newServers = new JSONArray();
    					ArrayList<JSONObject> orderedServers = new ArrayList<JSONObject>();
    					for (int i = 0; i < servers.length(); i++) {
    						JSONObject server = (JSONObject) servers.get(i);
    						double distance = server.getDouble("distance");
    						boolean inserted = false;
    						for (int j = 0; j < orderedServers.size(); j++) {
    							if (orderedServers.get(j).optDouble("distance", 0) > distance) {
    								inserted = true;
    								orderedServers.add(j, server);
    								break;
    							}
    						}
    						if (!inserted) orderedServers.add(server);
    					}
    					
    					for (int i = 0; i < orderedServers.size(); i++) {
    						newServers.put(orderedServers.get(i));
    					}
    					servers = newServers;
    				}
    			} else servers = null;
    		}
    	} catch (Exception e) {
    		servers = null;
    	}
    	
    	return servers;
    }
    
    /**
     * Reads "selection_criteria" from the same JSON, but only from remote settings or the debug SD
     * file, not from the bundled asset. The result is null when the entry is absent or the text
     * does not parse.
     */
    public static String getSpeedtestServerSelectionCriteria(Context context) {
    	String speedtestServersJson = null;

    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Speedtest/Servers") != null) {
				speedtestServersJson = remoteSettings.getSetting("Speedtest/Servers").getValue();
			}
		}

    	try {
    		if (DEBUG_MODE_ENABLED) {
    			if (SdCardTools.fileExists("MCC", "speedtest_servers.json")) {
    				BralatroTools.logInfo("MccServiceSettings", "Loaded speedtest servers from sdcard");
    				speedtestServersJson = SdCardTools.loadStringFromSdCard(context, "MCC/speedtest_servers.json");
    			}
    		}
    	} catch (Exception e) { }

    	if (speedtestServersJson != null) {
    		try {
    			JSONObject json = new JSONObject(speedtestServersJson);
    			if (json.has("selection_criteria"))
    				return json.getString("selection_criteria");
    		} catch (Exception e) {}
    	}
    	
    	return null;
    }
    
    /**
     * Defaults to true; the maximum upload size below defaults to 0.
     */
    public static boolean getSpeedtestShouldStopOnError(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Speedtest/StopOnError") != null) {
				return remoteSettings.getSettingBooleanValue("Speedtest/StopOnError");
			}
		}
		
		return true;
    }
    
    public static long getSpeedtestMaxUpload(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Speedtest/MaxUploadSize") != null) {
				return remoteSettings.getSettingLongValue("Speedtest/MaxUploadSize");
			}
		}
		
		return 0;
    }
    
    /**
     * Same pipeline as getSpeedtestServers but with the "videotest_servers" array and no bundled
     * asset. Coordinates are read with getDouble, so when sorting, a server missing latitude or
     * longitude throws and the whole result becomes null.
     */
    public static JSONArray getVideotestServers(Context context, final double lat, final double lon) {
    	String videotestServersJson = null;
    	
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Videotest/Servers") != null) {
				videotestServersJson = remoteSettings.getSetting("Videotest/Servers").getValue();
			}
		}
    	
    	try {
    		if (DEBUG_MODE_ENABLED) {
    			if (SdCardTools.fileExists("MCC", "videotest_servers.json")) {
    				BralatroTools.logInfo("MccServiceSettings", "Loaded videotest servers from sdcard");
    				videotestServersJson = SdCardTools.loadStringFromSdCard(context, "MCC/videotest_servers.json");
    			}
    		}
    	} catch (Exception e) { }

    	JSONArray servers = null;
    	
    	try {
    		if (videotestServersJson != null && videotestServersJson.length() > 0) {
    			JSONObject json = new JSONObject(videotestServersJson);
    			servers = (JSONArray) json.get("videotest_servers");
    			if (servers.length() > 0) {
    				if (lat != 0 && lon != 0) {
    					for (int i = 0; i < servers.length(); i++) {
    						JSONObject server = (JSONObject) servers.get(i);
    						
    						double thisLat = server.getDouble("latitude");
    						double thisLon = server.getDouble("longitude");
    						
    						float[] results = new float[1];
    						Location.distanceBetween(lat, lon, thisLat, thisLon, results);
    						server.put("distance", results[0]);
    					}
    					
    					JSONArray newServers = new JSONArray();
    					ArrayList<JSONObject> orderedServers = new ArrayList<JSONObject>();
    					for (int i = 0; i < servers.length(); i++) {
    						JSONObject server = (JSONObject) servers.get(i);
    						double distance = server.getDouble("distance");
    						boolean inserted = false;
    						for (int j = 0; j < orderedServers.size(); j++) {
    							if (orderedServers.get(j).optDouble("distance", 0) > distance) {
    								inserted = true;
    								orderedServers.add(j, server);
    								break;
    							}
    						}
    						if (!inserted) orderedServers.add(server);
    					}
    					
    					for (int i = 0; i < orderedServers.size(); i++) {
    						newServers.put(orderedServers.get(i));
    					}
    					servers = newServers;
    				}
    			} else servers = null;
    		}
    	} catch (Exception e) {
    		servers = null;
    	}
    	
    	return servers;
    }
    
    /**
     * Same as getSpeedtestServerSelectionCriteria, applied to the video test JSON.
     */
    public static String getVideotestServerSelectionCriteria(Context context) {
    	String videotestServersJson = null;
    	
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Videotest/Servers") != null) {
				videotestServersJson = remoteSettings.getSetting("Videotest/Servers").getValue();
			}
		}

    	try {
    		if (DEBUG_MODE_ENABLED) {
    			if (SdCardTools.fileExists("MCC", "videotest_servers.json")) {
    				BralatroTools.logInfo("MccServiceSettings", "Loaded videotest servers from sdcard");
    				videotestServersJson = SdCardTools.loadStringFromSdCard(context, "MCC/videotest_servers.json");
    			}
    		}
    	} catch (Exception e) { }

    	if (videotestServersJson != null) {
    		try {
    			JSONObject json = new JSONObject(videotestServersJson);
    			if (json.has("selection_criteria"))
    				return json.getString("selection_criteria");
    		} catch (Exception e) {}
    	}
    	
    	return null;
    }
    
    /**
     * Passes 0, 0, which skips distance sorting and keeps the configured order.
     */
    public static JSONArray getVideoStreamingTestServers(Context context) {
    	return getVideoStreamingTestServers(context, 0, 0);
    }
    
    /**
     * Same pipeline with the bundled video_streaming_servers.json, remote
     * "VideoStreamingTest/Servers" and the debug SD file. The array key here is "servers", and
     * getDouble makes a server without coordinates void the sorted result.
     */
    public static JSONArray getVideoStreamingTestServers(Context context, final double lat, final double lon) {
    	String videoStreamingServersJson = null;

    	videoStreamingServersJson = FileTools.loadAsset(context, "video_streaming_servers.json");
    	
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("VideoStreamingTest/Servers") != null) {
				videoStreamingServersJson = remoteSettings.getSetting("VideoStreamingTest/Servers").getValue();
			}
		}
    	
    	try {
    		if (DEBUG_MODE_ENABLED) {
    			if (SdCardTools.fileExists("MCC", "video_streaming_servers.json")) {
    				BralatroTools.logInfo("MccServiceSettings", "Loaded video_streaming servers from sdcard");
    				videoStreamingServersJson = SdCardTools.loadStringFromSdCard(context, "MCC/video_streaming_servers.json");
    			}
    		}
    	} catch (Exception e) { }

    	JSONArray servers = null;
    	
    	try {
    		if (videoStreamingServersJson != null && videoStreamingServersJson.length() > 0) {
    			JSONObject json = new JSONObject(videoStreamingServersJson);
    			servers = (JSONArray) json.get("servers");
    			if (servers.length() > 0) {
    				if (lat != 0 && lon != 0) {
    					for (int i = 0; i < servers.length(); i++) {
    						JSONObject server = (JSONObject) servers.get(i);
    						
    						double thisLat = server.getDouble("latitude");
    						double thisLon = server.getDouble("longitude");
    						
    						float[] results = new float[1];
    						Location.distanceBetween(lat, lon, thisLat, thisLon, results);
    						server.put("distance", results[0]);
    					}
    					
    					JSONArray newServers = new JSONArray();
    					ArrayList<JSONObject> orderedServers = new ArrayList<JSONObject>();
    					for (int i = 0; i < servers.length(); i++) {
    						JSONObject server = (JSONObject) servers.get(i);
    						double distance = server.getDouble("distance");
    						boolean inserted = false;
    						for (int j = 0; j < orderedServers.size(); j++) {
    							if (orderedServers.get(j).optDouble("distance", 0) > distance) {
    								inserted = true;
    								orderedServers.add(j, server);
    								break;
    							}
    						}
    						if (!inserted) orderedServers.add(server);
    					}
    					
    					for (int i = 0; i < orderedServers.size(); i++) {
    						newServers.put(orderedServers.get(i));
    					}
    					servers = newServers;
    				}
    			} else servers = null;
    		}
    	} catch (Exception e) {
    		servers = null;
    	}
    	
    	return servers;
    }
    
    // JSON Event reporting is always enabled
    @Deprecated
    public static boolean getJsonMarkedEventCollectionEnabled() {
    	return true;
    }
    
    /**
     * Falls back to BROADCAST_MESSAGE_GET_INTERVAL, 30 minutes.
     */
    public static long getBroadcastMessageInterval(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("BroadcastMessage/Interval") != null) {
				return remoteSettings.getSettingLongValue("BroadcastMessage/Interval");
			}
		}
    	
    	return BROADCAST_MESSAGE_GET_INTERVAL;
    }
    
    /**
     * A remote "Quest/Enabled" wins over the "enable_quest" meta-data value.
     */
    public static boolean getQuestEnabled(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		
    		if (remoteSettings.getSetting("Quest/Enabled") != null)
    			return remoteSettings.getSetting("Quest/Enabled").getBooleanValue();
    	}
    	return ENABLE_QUEST;
    }
    
    public static long getQuestRefreshInterval(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("Quest/Interval") != null) {
				return remoteSettings.getSettingLongValue("Quest/Interval");
			}
		}
		
		return QUEST_REFRESH_INTERVAL;
    }
    
    /**
     * No local default, so the result is null without a remote script.
     */
    public static String getQuestDefaultTestScript(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		if (remoteSettings.getSetting("Quest/DefaultTestScript") != null) {
    			return remoteSettings.getSetting("Quest/DefaultTestScript").getValue();
    		}
    	}
    	return null;
    }
    
    public static boolean getQuestFacebookEnabled(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		
    		if (remoteSettings.getSetting("Quest/FacebookEnabled") != null)
    			return remoteSettings.getSetting("Quest/FacebookEnabled").getBooleanValue();
    	}
    	return QUEST_FACEBOOK_ENABLED;
    }
    
    public static boolean getQuestFacebookShareLinkEnabled(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		
    		if (remoteSettings.getSetting("Quest/FacebookShareLinkEnabled") != null)
    			return remoteSettings.getSetting("Quest/FacebookShareLinkEnabled").getBooleanValue();
    	}
    	return QUEST_FACEBOOK_SHARE_LINK_ENABLED;
    }
    
    /**
     * Milliseconds, 30,000 by default; the URL getter that follows has no default and returns
     * null.
     */
    public static long getYouTubeTestDuration(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("YouTubeTest/Duration") != null) {
				return remoteSettings.getSettingLongValue("YouTubeTest/Duration");
			}
		}
    	return YOUTUBE_TEST_DURATION;
    }
    
    public static String getYouTubeTestUrl(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			
			if (remoteSettings.getSetting("YouTubeTest/Url") != null) {
				return remoteSettings.getSetting("YouTubeTest/Url").getValue();
			}
		}
    	return null;
    }

    /**
     * The call MOS getters share the remote-first rule. The interval comes from
     * "Call/MosTestingInterval", and the other keys match their field names.
     */
    public static boolean getCallMosTestingEnabled(Context context) {
        if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);

            if (remoteSettings.getSetting("Call/MosTestingEnabled") != null) {
                return remoteSettings.getSetting("Call/MosTestingEnabled").getBooleanValue();
            }
        }

        return CALL_MOS_TESTING_ENABLED;
    }

    public static long getCallMosTestingSampleInterval(Context context) {
        if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);

            if (remoteSettings.getSetting("Call/MosTestingInterval") != null) {
                return remoteSettings.getSettingLongValue("Call/MosTestingInterval");
            }
        }

        return CALL_MOS_TESTING_SAMPLE_INTERVAL;
    }

    public static String getCallMosTestingUrl(Context context) {
        if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);

            if (remoteSettings.getSetting("Call/MosTestingUrl") != null) {
                return remoteSettings.getSetting("Call/MosTestingUrl").getValue();
            }
        }

        return CALL_MOS_TESTING_URL;
    }

    public static long getCallMosTestingSampleMaxPings(Context context) {
        if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);

            if (remoteSettings.getSetting("Call/MosTestingSampleMaxPings") != null) {
                return remoteSettings.getSettingLongValue("Call/MosTestingSampleMaxPings");
            }
        }

        return CALL_MOS_TESTING_SAMPLE_MAX_PINGS;
    }

    public static long getCallMosTestingSampleMaxTime(Context context) {
        if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);

            if (remoteSettings.getSetting("Call/MosTestingSampleMaxTime") != null) {
                return remoteSettings.getSettingLongValue("Call/MosTestingSampleMaxTime");
            }
        }

        return CALL_MOS_TESTING_SAMPLE_MAX_TIME;
    }

    public static long getCallMosTestingMaxDuration(Context context) {
        if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);

            if (remoteSettings.getSetting("Call/MosTestingMaxDuration") != null) {
                return remoteSettings.getSettingLongValue("Call/MosTestingMaxDuration");
            }
        }

        return CALL_MOS_TESTING_MAX_DURATION;
    }

    public static long getCallMosTestingStartDelay(Context context) {
        if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);

            if (remoteSettings.getSetting("Call/MosTestingStartDelay") != null) {
                return remoteSettings.getSettingLongValue("Call/MosTestingStartDelay");
            }
        }

        return CALL_MOS_TESTING_START_DELAY;
    }

    public static long getCallMosTestingInterPingDelay(Context context) {
        if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);

            if (remoteSettings.getSetting("Call/MosTestingInterPingDelay") != null) {
                return remoteSettings.getSettingLongValue("Call/MosTestingInterPingDelay");
            }
        }

        return CALL_MOS_TESTING_INTER_PING_DELAY;
    }
    
    /**
     * Falls back to 300 for accuracy; the age getter below falls back to 15 minutes (900,000 ms).
     */
    public static long getReportProblemMinLocationAccuracy(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		
    		if (remoteSettings.getSetting("ReportProblem/MinimumLocationAccuracy") != null) {
    			return remoteSettings.getSettingLongValue("ReportProblem/MinimumLocationAccuracy");
    		}
    	}
    	
    	return REPORT_PROBLEM_MIN_LOCATION_ACCURACY;
    }
    
    public static long getReportProblemMinLocationAge(Context context) {
    	if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
    		
    		if (remoteSettings.getSetting("ReportProblem/MinimumLocationAge") != null) {
    			return remoteSettings.getSettingLongValue("ReportProblem/MinimumLocationAge");
    		}
    	}
    	
    	return REPORT_PROBLEM_MIN_LOCATION_AGE;
    }
    
    public static boolean getSendDataOverMobileDataWhileRoaming() {
    	return SEND_DATA_OVER_MOBILE_DATA_WHILE_ROAMING;
    }

    public static boolean getIncognitoModeEnabled() {
        return ENABLE_INCOGNITO_MODE;
    }
	
	/**
	 * The common URL rule: https unless USE_HTTP_ONLY is set, on BASE_URL under /MCCCollect/. In
	 * debug mode the folder can switch to MCCCollectDev, and USE_BRALATRO_SERVER swaps in the host
	 * written in the code, always over https. So in debug mode, USE_HTTP_ONLY together with
	 * USE_BRALATRO_SERVER still gives https, while USE_HTTP_ONLY alone gives http.
	 */
	public static String dataCollectionUrl() {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;
		
		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + DATA_COLLECTION_URL;
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + DATA_COLLECTION_URL;		
		}	
	}
	
	/**
	 * Same rule as dataCollectionUrl, ending in the JSON collection handler.
	 */
	public static String jsonDataCollectionUrl() {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;
				
		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + JSON_DATA_COLLECTION_URL;
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + JSON_DATA_COLLECTION_URL;		
		}	
	}
	
	/**
	 * Same rule, ending in the data monitor report handler.
	 */
	public static String dataMonitorCollectionUrl() {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;
		
		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + DATA_MONITOR_COLLECTION_URL;
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + DATA_MONITOR_COLLECTION_URL;		
		}	
	}
	
	/**
	 * Always plain http on HE_BASE_URL, ignoring the debug and protocol flags. The current time in
	 * milliseconds is appended as r, so two calls a millisecond apart produce different URLs.
	 */
	public static String headerEnrichmentCheckUrl() {
		long r = System.currentTimeMillis();
		return "http" + "://" + HE_BASE_URL + "/HeaderCheck/Get.ashx?r=" + r; // Always use HTTP for the header enrichment check
	}
	
	/**
	 * Same rule as dataCollectionUrl, for the registration handler.
	 */
	public static String registrationUrl() {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;
				
		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + REGISTRATION_URL;
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + REGISTRATION_URL;		
		}	
	}
	
	public static String bidirectionalReportMessageUrl() {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;
				
		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + REPORTED_PROBLEM_MESSAGES_URL;
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + REPORTED_PROBLEM_MESSAGES_URL;		
		}	
	}
	
	public static String routeTrackerCollectionUrl() {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;
				
		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + ROUTE_TRACKER_COLLECTION_URL;
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + ROUTE_TRACKER_COLLECTION_URL;		
		}	
	}
	
	/**
	 * The config file name embeds APP_OPERATOR through String.format, so operator 42 gives
	 * speedtest_setup.android.42.txt.
	 */
	public static String speedtestConfigUrl() {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;
				
		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + String.format(SPEEDTEST_CONFIG_URL, APP_OPERATOR);
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + String.format(SPEEDTEST_CONFIG_URL, APP_OPERATOR);
		}
	}
	
	/**
	 * The default speed test URLs use http unless USE_HTTPS_FOR_DEFAULT_SPEEDTEST is set;
	 * USE_HTTP_ONLY has no effect here. In debug mode USE_BRALATRO_SERVER changes the host but not
	 * the scheme.
	 */
	public static String speedtestDefaultDownloadUrl() {
		String protocol = "http";
		String devUrl = "";
		String base_url = BASE_URL;

		if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) {
			protocol = "https";
		}
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + SPEEDTEST_DEFAULT_DOWNLOAD_URL;
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + SPEEDTEST_DEFAULT_DOWNLOAD_URL;		
		}	
	}

	public static String speedtestDefaultUploadUrl() {
		String protocol = "http";
		String devUrl = "";
		String base_url = BASE_URL;

		if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) {
			protocol = "https";
		}
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + SPEEDTEST_DEFAULT_UPLOAD_URL;
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + SPEEDTEST_DEFAULT_UPLOAD_URL;		
		}	
	}

	public static String speedtestDefaultPingUrl() {
		String protocol = "http";
		String devUrl = "";
		String base_url = BASE_URL;

		if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) {
			protocol = "https";
		}
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + SPEEDTEST_DEFAULT_PING_URL;
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + SPEEDTEST_DEFAULT_PING_URL;		
		}	
	}
	
	public static String timeSyncUrl() {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;

		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + TIME_SYNC_URL;
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + TIME_SYNC_URL;		
		}	
	}
	
	public static String updateCheckUrl() {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;

		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + UPDATE_CHECK_URL;
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + UPDATE_CHECK_URL;		
		}	
	}
	
	/**
	 * Builds the non-debug URL first, replaces it in debug mode, then appends the query.
	 * timeoffset is in seconds: UTC+1 gives 3,600,000 ms / 1000 = 3600. The language is the
	 * two-letter part of the default locale.
	 */
	public static String routeSummaryUrl(String registrationId) {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;

		if (USE_HTTP_ONLY) protocol = "http";
		
		String url = protocol + "://" + base_url + "/MCCCollect/" + ROUTE_TRACKER_ROUTE_SUMMARY_URL;
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			url = protocol + "://" + base_url + "/" + devUrl + "/" + ROUTE_TRACKER_ROUTE_SUMMARY_URL;
		}
		
		url += "?operatorid=" + APP_OPERATOR;
		url += "&uid=" + registrationId;
		TimeZone tz = TimeZone.getDefault();
		url += "&timeoffset=" + tz.getOffset(System.currentTimeMillis()) / 1000;
		url += "&language=" + Locale.getDefault().getLanguage();
		
		return url;
	}
	
	/**
	 * Same construction as routeSummaryUrl, for the building summary page.
	 */
	public static String buildingSummaryUrl(String registrationId) {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;

		if (USE_HTTP_ONLY) protocol = "http";
		
		String url = protocol + "://" + base_url + "/MCCCollect/" + ROUTE_TRACKER_BUILDING_SUMMARY_URL;
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			url = protocol + "://" + base_url + "/" + devUrl + "/" + ROUTE_TRACKER_BUILDING_SUMMARY_URL;
		}
		
		url += "?operatorid=" + APP_OPERATOR;
		url += "&uid=" + registrationId;
		TimeZone tz = TimeZone.getDefault();
		url += "&timeoffset=" + tz.getOffset(System.currentTimeMillis()) / 1000;
		url += "&language=" + Locale.getDefault().getLanguage();
		
		return url;
	}
	
	/**
	 * Formatted with Locale.US, so the operator id and keys render the same whatever the device
	 * locale.
	 */
	public static String coverageCheckerTileServerUrl(String quadKey, String tileKey) {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;

		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + String.format(Locale.US, COVERAGE_CHECKER_TILE_SERVER_URL, APP_OPERATOR, quadKey, tileKey);
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + String.format(Locale.US, COVERAGE_CHECKER_TILE_SERVER_URL, APP_OPERATOR, quadKey, tileKey);
		}		
	}
	
	/**
	 * Latitude and longitude are turned into strings by concatenation before formatting, so they
	 * appear in Java's double form; for example 51.5 stays "51.5" and 0.0001 becomes "1.0E-4".
	 */
	public static String coverageCheckerUrl(double latitude, double longitude) {
        String protocol = "https";
        String devUrl = "";
        String base_url = BASE_URL;

        if (USE_HTTP_ONLY) protocol = "http";

        if (DEBUG_MODE_ENABLED) {
            devUrl = "MCCCollect";
            if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
            if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
            protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";

            return protocol + "://" + base_url + "/" + devUrl + "/" + String.format(Locale.US, COVERAGE_CHECKER_URL, "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + latitude, "" + longitude);
        } else {
            return protocol + "://" + base_url + "/MCCCollect/" + String.format(Locale.US, COVERAGE_CHECKER_URL, "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + latitude, "" + longitude);
        }
    }
	
	/**
	 * Remote-only value, cast to int; 0 when absent or when remote settings are off.
	 */
	public static int coverageTileServerTransparency(Context context) {
		int transparency = 0;
		
		if (ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			transparency = (int) remoteSettings.getSettingLongValue("CoverageChecker/Transparency", 0);
		}
		
		return transparency;
	}
	
	/**
	 * Parses a comma list such as "2, 4" into {2, 4}. A non-numeric entry is logged and gives an
	 * empty array, the same result as having no setting at all.
	 */
	public static int[] coverageTileServerSupportedTechnologies(Context context) {
		int[] technologies = {};
		
		if (ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			String techString = remoteSettings.getStringSetting("CoverageChecker/Technologies");
			if (techString != null) {
				// This has a value so we can use this directly
				try {
					String[] techStringArray = techString.trim().split(",");
					technologies = new int[techStringArray.length];
					int index = 0;
					for (String tech : techStringArray) {
						technologies[index++] = Integer.parseInt(tech.trim());
					}
				} catch (Exception e) {
					BralatroTools.logException(MccServiceSettings.class.getSimpleName(), e);
					technologies = new int[0];
				}
			}
		}
		
		return technologies;
	}
	
	/**
	 * Looks up the remote URL template for the coverage type and fills the placeholders: {o}
	 * operator id, {x}, {y}, {z} zoom level and {q} the quad key from
	 * BralatroTools.tileXYToQuadKey. A template ".../{z}/{x}/{y}.png" with x 3, y 5 and zoom 4
	 * becomes ".../4/3/5.png". A type other than the three constants, or a missing template,
	 * returns null.
	 */
	public static String coverageTileServerUrl(Context context, final int x, final int y, final int zoomLevel, int coverageType) {
		String quadKey = BralatroTools.tileXYToQuadKey(x, y, zoomLevel);
		String url = null;
		
		if (ENABLE_REMOTE_SETTINGS) {
			MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
			switch (coverageType) {
			case COVERAGE_2G:
				url = remoteSettings.getStringSetting("CoverageChecker/2g/Url");
				break;
			case COVERAGE_3G:
				url = remoteSettings.getStringSetting("CoverageChecker/3g/Url");
				break;
			case COVERAGE_4G:
				url = remoteSettings.getStringSetting("CoverageChecker/4g/Url");
				break;
			}
		}
		
		if (url != null) {
			url = url.replace("{o}", "" + APP_OPERATOR)
					.replace("{x}", "" + x)
					.replace("{y}", "" + y)
					.replace("{z}", "" + zoomLevel)
					.replace("{q}", "" + quadKey);
		}

		return url;
	}
	
	/**
	 * Same rule with the POI template; the operator id is passed as an int and formatted with
	 * Locale.US.
	 */
	public static String poiUrl(double latitude, double longitude, String type) {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;

		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + String.format(Locale.US, POI_URL, APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + latitude, "" + longitude, type);
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + String.format(Locale.US, POI_URL, APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + latitude, "" + longitude, type);
		}	
	}
	
	/**
	 * Convenience overload that passes the configured APP_OPERATOR.
	 */
	public static String questionnaireUrl(String deviceId, int w, int h) {
		return questionnaireUrl(deviceId, APP_OPERATOR, w, h);
	}
	
	public static String questionnaireUrl(String deviceId, int app_operator, int w, int h) {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;

		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + String.format(Locale.US, QUESTIONNAIRE_URL, deviceId, "" + app_operator, BralatroTools.getDeviceLanguage(), "" + w, "" + h);
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + String.format(Locale.US,  QUESTIONNAIRE_URL, deviceId, "" + app_operator, BralatroTools.getDeviceLanguage(), "" + w, "" + h);
		}	
	}
	
	/**
	 * Here timeoffset is the raw offset in milliseconds, not seconds, so UTC+2 gives 7200000;
	 * utctime is the current time in milliseconds.
	 */
	public static String liveStatusUrl(String registrationId, double latitude, double longitude, int accuracy, String cid, String lac) {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;
		long currentTime = System.currentTimeMillis();
		int timeOffset = TimeZone.getDefault().getOffset(currentTime);

		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";	
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + String.format(Locale.US, LIVE_STATUS_URL, APP_OPERATOR, registrationId, currentTime, timeOffset, "" + latitude, "" + longitude, "" + accuracy, cid, lac);
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + String.format(Locale.US, LIVE_STATUS_URL, APP_OPERATOR, registrationId, currentTime, timeOffset, "" + latitude, "" + longitude, "" + accuracy, cid, lac);
		}		
	}
	
	/**
	 * Outside debug mode the path segment differs in letter case between the http and https forms.
	 * After the base parameters the MSISDN is appended twice, once raw and once URL-encoded, and
	 * the IMSI once. getImsi can return null, which concatenates as the text "null".
	 */
	public static String batterySummaryUrl(Context context, String registrationId, String screenWidth) {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;

		if (USE_HTTP_ONLY) protocol = "http";
		
		String url = protocol + "://" + base_url + (USE_HTTP_ONLY ? "/MCCCollect/" : "/MccCollect/") + BATTERY_SUMMARY_URL;

		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			url = protocol + "://" + base_url + "/" + devUrl + "/" + BATTERY_SUMMARY_URL;
		}
		
		url += "?operator_id=" + APP_OPERATOR;
		TimeZone tz = TimeZone.getDefault();
		url += "&timeoffset=" + tz.getOffset(System.currentTimeMillis()) / 1000;
		url += "&language=" + Locale.getDefault().getLanguage();
		url += "&registration_id=" + registrationId;
		url += "&screen_width=" + screenWidth;
		url += "&imei=" + getMsisdn(context);
		url += "&imsi=" + getImsi(context);

		String urlEncodedMsisdn = "";
		try {
			urlEncodedMsisdn = URLEncoder.encode(getMsisdn(context), "UTF-8");
		} catch (Exception e) {}

		url += "&msisdn=" + urlEncodedMsisdn;

		return url;
	}
	
	/**
	 * Always under /MCCCollect/, so USE_MCCCOLLECTDEV does not affect remote settings. The method
	 * that follows always uses the MCCCollectDev folder, in every mode.
	 */
	public static String getRemoteSettingsUrl() {
		String protocol = "https";
		String base_url = BASE_URL;
				
		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			return protocol + "://" + base_url + "/MCCCollect/" + REMOTE_SETTINGS_URL;
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + REMOTE_SETTINGS_URL;		
		}	
	}
	
	public static String getRemoteSettingsDevUrl() {
		String protocol = "https";
		String devUrl = "MCCCollectDev";
		String base_url = BASE_URL;
				
		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			return protocol + "://" + base_url + "/" + devUrl + "/" + REMOTE_SETTINGS_URL;
		} else {
			return protocol + "://" + base_url + "/" + devUrl + "/" + REMOTE_SETTINGS_URL;		
		}	
	}
	
	/**
	 * Same rule as dataCollectionUrl, for broadcast messages.
	 */
	public static String getBroadcastMessageUrl() {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;

		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "MCCCollect";
			if (USE_MCCCOLLECTDEV) devUrl = "MCCCollectDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			
			return protocol + "://" + base_url + "/" + devUrl + "/" + BROADCAST_MESSAGE_URL;
		} else {
			return protocol + "://" + base_url + "/MCCCollect/" + BROADCAST_MESSAGE_URL;		
		}	
	}
	
	/**
	 * The quest endpoints use the OperatorQuest folder, or OperatorQuestDev when USE_MCCCOLLECTDEV
	 * is set in debug mode.
	 */
	public static String getQuestsUrl() {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;
				
		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "OperatorQuest";
			if (USE_MCCCOLLECTDEV) devUrl = "OperatorQuestDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			return protocol + "://" + base_url + "/" + devUrl + "/" + QUEST_URL;
		} else {
			devUrl = "OperatorQuest";
			return protocol + "://" + base_url + "/" + devUrl + "/" + QUEST_URL;		
		}	
	}
	
	public static String getQuestAchievementsUrl() {
		String protocol = "https";
		String devUrl = "";
		String base_url = BASE_URL;
				
		if (USE_HTTP_ONLY) protocol = "http";
		
		if (DEBUG_MODE_ENABLED) {
			devUrl = "OperatorQuest";
			if (USE_MCCCOLLECTDEV) devUrl = "OperatorQuestDev";
			if (USE_BRALATRO_SERVER) base_url = "api.service-host.example";
			protocol = (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) ? "http" : "https";
			return protocol + "://" + base_url + "/" + devUrl + "/" + ACHIEVEMENT_URL;
		} else {
			devUrl = "OperatorQuest";
			return protocol + "://" + base_url + "/" + devUrl + "/" + ACHIEVEMENT_URL;		
		}
	}
	
	/**
	 * Returns only scheme and host, with no folder or trailing slash, and ignores the debug host
	 * override.
	 */
	public static String getBaseUrl(boolean https) {
		if (!https) {
			return "http://" + BASE_URL;
		}
		return "https://" + BASE_URL;
	}
	
	/**
	 * A meta-data value of true is final. Otherwise "mccapi_disable_background_monitoring" in the
	 * default preferences decides, and with neither set the result is false.
	 */
	public static boolean isMonitoringDisabled(Context context) {
		try {
			if (!BACKGROUND_MONITORING_DISABLED) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				
				if (preferences.contains("mccapi_disable_background_monitoring")) {
					return preferences.getBoolean("mccapi_disable_background_monitoring", false);
				}
			}
		} catch (Exception e) {
			//Do nothing
		}
		
		return BACKGROUND_MONITORING_DISABLED;
	}
	
	/**
	 * The timestamp records only the first disable: disabling again keeps the existing stamp, and
	 * enabling removes it. After the commit, a REMOTE_SETTINGS_UPDATED_ACTION broadcast carrying
	 * this package name is sent. Failures are ignored.
	 */
	public static void setMonitoringDisabled(Context context, boolean disabled) {
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			
			editor.putBoolean("mccapi_disable_background_monitoring", disabled);
			
			if (disabled && !preferences.contains("mccapi_disable_background_monitoring_timestamp")) {
				editor.putLong("mccapi_disable_background_monitoring_timestamp", System.currentTimeMillis());
			} else if (!disabled) {
				editor.remove("mccapi_disable_background_monitoring_timestamp");
			}
			
			editor.commit();
			
			Intent changed = new Intent("com.bralatro.mcc.api.REMOTE_SETTINGS_UPDATED_ACTION");
			changed.putExtra("package_name", context.getPackageName());
			context.sendBroadcast(changed);
		} catch (Exception e) {
			//Do nothing
		}
	}
	
	/**
	 * Returns 0 when no disable timestamp is stored or the read fails.
	 */
	public static long getMonitoringDisabledTime(Context context) {
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			
			if (preferences.contains("mccapi_disable_background_monitoring_timestamp")) {
				return preferences.getLong("mccapi_disable_background_monitoring_timestamp", 0);
			}
		} catch (Exception e) {
			//Do nothing
		}
		
		return 0;
	}
	
	/**
	 * Takes today at TURN_OFF_HOUR:TURN_OFF_MINUTE, adds a day if that time has passed, then adds
	 * one minute. With the default 23:00, at 23:30 the result is tomorrow 23:01, and at 22:00 it
	 * is today 23:01.
	 */
	public static long getNextSleepTimestamp() {
		Calendar c = Calendar.getInstance();
		long currentTime = BralatroTools.currentTimeMillis();
		c.set(Calendar.HOUR_OF_DAY, TURN_OFF_HOUR);
		c.set(Calendar.MINUTE, TURN_OFF_MINUTE);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		long triggerAt = c.getTimeInMillis();
		
		if (triggerAt < currentTime) {
			triggerAt += (24 * 60 * 60 * 1000);
		}
		
		triggerAt += 60 * 1000; // Add a minute
		
		return triggerAt;
	}
	
	/**
	 * Same calculation for the wake time: with the default 07:00, at 08:00 the result is tomorrow
	 * 07:01.
	 */
	public static long getNextWakeTimestamp() {
		Calendar c = Calendar.getInstance();
		long currentTime = BralatroTools.currentTimeMillis();
		c.set(Calendar.HOUR_OF_DAY, TURN_ON_HOUR);
		c.set(Calendar.MINUTE, TURN_ON_MINUTE);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		long triggerAt = c.getTimeInMillis();
		
		if (triggerAt < currentTime) {
			triggerAt += (24 * 60 * 60 * 1000);
		}
		
		triggerAt += 60 * 1000; // Add a minute
		
		return triggerAt;
	}
	
	/**
	 * Night sleep compares seconds since midnight. The defaults 23:00 and 07:00 give turnOFF 82800
	 * and turnON 25200. Because turnON is smaller, the window crosses midnight, so 23:30 (84600)
	 * and 06:59 (25140) sleep and 12:00 does not. A window such as 01:00 to 05:00 uses the plain
	 * between test instead, and remote settings replace only the hours.
	 */
	public static boolean isSleeping(Context context) {
    	boolean turnOff = false;
        
		if (getSleepAtNight(context)) {
			int turnOffHour = TURN_OFF_HOUR;
			int turnOffMinute = TURN_OFF_MINUTE;
			int turnOnHour = TURN_ON_HOUR;
			int turnOnMinute = TURN_ON_MINUTE;
			
			if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
				MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
				turnOffHour = (int) remoteSettings.getSettingLongValue("Sleep/OffHour", TURN_OFF_HOUR);
				turnOnHour = (int) remoteSettings.getSettingLongValue("Sleep/OnHour", TURN_ON_HOUR);
			}
	        
			Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
	        
			long currentTime = (hour * 60 * 60) + (minute * 60);
			long turnOFF = turnOffHour * 60 * 60 + turnOffMinute * 60;
			long turnON = turnOnHour * 60 * 60 + turnOnMinute * 60;
			
			boolean overMidnight = turnON < turnOFF;

	        if (overMidnight) {
	        	if (currentTime >= turnOFF
	    	           || currentTime < turnON)
	    	           turnOff = true;
	        } else {
	    	   if (currentTime >= turnOFF
	    	       && currentTime < turnON)
	    	       turnOff = true;
	        }
	        
	        // The null receiver returns the sticky battery intent without registering anything.
	        // Any plug state other than 0, including the -1 default when the extra is missing,
	        // cancels night sleep.
	        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	        if (batteryStatus != null) {
	        	int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	        	if (chargePlug != 0) turnOff = false;
	        }
		}
		
		// The battery check runs only when night sleep does not already apply.
		if (getSleepOnLowBattery(context) && !turnOff) {
			turnOff = MccServiceSettings.isSleepingDueToBattery(context);
		}
		
		return turnOff;
	}

	/**
	 * The threshold comes from "Sleep/BatteryLevel" or BATTERY_SLEEP_LEVEL. The result is true
	 * only when the device is unplugged (EXTRA_PLUGGED 0) and the raw EXTRA_LEVEL is at or below
	 * the threshold: level 18 against 20 sleeps, level 21 does not. A missing intent or any
	 * exception gives false.
	 */
	public static boolean isSleepingDueToBattery(Context context) {
		try {
			int sleepLevel = MccServiceSettings.BATTERY_SLEEP_LEVEL;;
			if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
				MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
				sleepLevel = (int) remoteSettings.getSettingLongValue("Sleep/BatteryLevel", MccServiceSettings.BATTERY_SLEEP_LEVEL);
			}
			
			Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	        if (batteryStatus != null) {
	        	int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	        	int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

	        	if (chargePlug == 0 && level <= sleepLevel) return true;
	        }
		} catch (Exception e) {
			// Do nothing
		}
		return false;
	}

	/**
	 * Splits EXTERNAL_SETTINGS_KEYS on commas without trimming, so "a,b" gives [a, b]. An empty or
	 * null value gives null rather than an empty list.
	 */
	public static ArrayList<String> getExternalSettingsKeys() {
		try {
			if (MccServiceSettings.EXTERNAL_SETTINGS_KEYS != null) {
				if (MccServiceSettings.EXTERNAL_SETTINGS_KEYS.length() > 0) {
					String[] keys = MccServiceSettings.EXTERNAL_SETTINGS_KEYS.split(",");
					ArrayList<String> keyList = new ArrayList<String>();
					if (keys != null) {
						for (int i = 0; i < keys.length; i++) {
							keyList.add(keys[i]);
						}
						return keyList;
					}
				}
			}
		} catch (Exception e) {}

		return null;
	}
	
	/**
	 * Remote "Blacklist/Devices" is used first, then DEVICE_BLACKLIST_JSON; the text must be a
	 * JSON object with a "devices" array. A missing array, no source at all or a parse error gives
	 * null.
	 */
	public static JSONArray getDeviceBlacklist(Context context) {
		try {
			String blacklist = null;
			JSONArray deviceList = null;
			
			if (MccServiceSettings.ENABLE_REMOTE_SETTINGS) {
	    		MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
	    		
	    		if (remoteSettings.getSetting("Blacklist/Devices") != null)
	    			blacklist = remoteSettings.getSetting("Blacklist/Devices").getValue();
	    	}
	    	
			if (blacklist == null) {
				blacklist = DEVICE_BLACKLIST_JSON;
			}
			
			if (blacklist != null) {
				JSONObject jsonList = new JSONObject(blacklist);
				deviceList = jsonList.optJSONArray("devices");
			}
			
			return deviceList;
		} catch (Exception e) { }
		return null;
	}
	
	/**
	 * An entry matches when its manufacturer equals Build.MANUFACTURER, ignoring case, and
	 * Build.MODEL starts with its model, also ignoring case; "ABC1" matches a device model
	 * "abc123". optString gives "" for a missing model, and an empty prefix matches every model of
	 * that manufacturer.
	 */
	public static boolean isHandsetBlacklisted(Context context) {
		try {
			JSONArray devices = MccServiceSettings.getDeviceBlacklist(context);
			if (devices != null) {
				for (int i = 0; i < devices.length(); i++) {
					JSONObject device = devices.optJSONObject(i);
					if (device != null) {
						String manufacturer = device.optString("manufacturer");
						String model = device.optString("model");
						if (manufacturer != null && model != null) {
							model = model.toLowerCase();
							if (android.os.Build.MANUFACTURER.equalsIgnoreCase(manufacturer)) {
								if (android.os.Build.MODEL.toLowerCase().startsWith(model)) {
									return true;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Debug-only dump of one request and response to external storage; it needs a non-empty URL
	 * and WRITE_EXTERNAL_STORAGE permission. The file name gets a "dev_" prefix when
	 * USE_MCCCOLLECTDEV is set, and the file goes into the logger's directory or "MCC". The saved
	 * path is then passed to SdCardTools.registerFile, and any error is ignored.
	 */
	public final static void logRequest(Context context, String filename, String url, String requestContent, String responseContent) {
		if (!DEBUG_MODE_ENABLED) return;
		
		try {
			if (url != null && url.length() > 0) {
				if (USE_MCCCOLLECTDEV) filename = "dev_" + filename;
				
				// Save the request and response to the SD card
				if (BralatroTools.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					String logDirectory = BralatroLogger.getInstance().getLogDirectory();
					if (logDirectory == null || logDirectory.length() == 0) logDirectory = "MCC";
					
					String body = "Request:\n" + url + "\n\nBody:\n" + requestContent + "\n\nResponse:\n" + responseContent;
					String path = SdCardTools.savesBytesToFile(logDirectory, filename, body.getBytes());
					SdCardTools.registerFile(context, path);
				}
			}
		} catch (Exception ex) {
			// Debug logging only, failures are ignored
		}
	}
}
