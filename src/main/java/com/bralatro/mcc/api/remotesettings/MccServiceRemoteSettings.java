/*
 * Keeps one process-wide table of settings fetched from a server and answers typed lookups that
 * fall back to caller-supplied defaults. Each stored key is a lowercase domain path followed by a
 * lowercase setting name. getInstance builds the single instance and loads the table from a
 * serialized private file. xmlRequestString lists the keys to ask the server for, and
 * parseSettingsXml merges the server's reply into the table. After any change, validateSettings
 * removes long values outside their range and string settings with no value, then the merge
 * broadcasts ACTION_REMOTE_SETTINGS_UPDATED and writes the table back to the file. Both storage
 * and lookup depend on getDomain, so after a change of app type, entries stored under the old
 * domain are no longer found by getSetting.
 */
package com.bralatro.mcc.api.remotesettings;

import android.content.Context;
import android.content.Intent;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Instances come from getInstance or reset. The constructor is protected, so only subclasses and
 * classes in this package can build other instances.
 */
public class MccServiceRemoteSettings implements Serializable {

    /**
     * Fixed serialization id for the class. The file written by save holds only the settings
     * Hashtable, not an instance of this class.
     */
    private static final long serialVersionUID = 8368525626146122630L;
    /**
     * Name of the private app file that load reads and save writes. Every instance shares it,
     * including one created by reset, so any instance that saves overwrites the same file.
     */
    private static String SETTINGS_FILENAME = "remote_settings.ser";
    /**
     * Base domain for every key. getDomain prefixes it with the app type for other app types, and
     * the lowercased result becomes the first part of each stored key.
     */
    public static String SETTINGS_KEY_DOMAIN = "MccApi";

    /**
     * Setting names are stored and looked up lowercased with Locale.US, so the case written here
     * does not affect matching. Names containing slashes, such as DataMonitor/Interval, add
     * further levels to the path after the domain.
     */
    public static final String KEY_DATA_MONITOR_ENABLED = "DataMonitorEnabled";
	public static final String KEY_DATA_MONITOR_INTERVAL = "DataMonitor/Interval";
	public static final String KEY_COLLECT_AUTO_ALERTS_ENABLED = "AutoAlertsEnabled";
    public static final String KEY_COLLECT_CALL_EVENTS_ENABLED = "CallEventsEnabled";
    public static final String KEY_COLLECT_CELL_CHANGES = "CollectCellChanges";
    /**
     * The blacklist is requested last by xmlRequestString and validated only as a string that must
     * not be null.
     */
    public static final String KEY_BLACKLISTED_DEVICE_LIST = "Blacklist/Devices";
	public static final String KEY_GPS_FOR_AUTO_ALERTS_ENABLED = "GpsForAutoAlertsEnabled";
	public static final String KEY_COLLECT_DIALLED_NUMBERS = "CollectDialledNumbers";
	public static final String KEY_SLEEP_ON_LOW_BATTERY = "SleepOnLowBattery";
	public static final String KEY_SLEEP_ON_LOW_BATTERY_LEVEL = "Sleep/BatteryLevel";
	public static final String KEY_SLEEP_AT_NIGHT = "SleepAtNight";
	public static final String KEY_SLEEP_AT_NIGHT_OFF_HOUR = "Sleep/OffHour";
	public static final String KEY_SLEEP_AT_NIGHT_ON_HOUR = "Sleep/OnHour";
	public static final String KEY_DATA_SENDING_INTERVAL = "DataSendingInterval";
	public static final String KEY_SETTINGS_CHECK_INTERVAL = "SettingsCheckInterval";
	public static final String KEY_OPERATOR_WIFI_NAME = "OperatorWifiName";
    public static final String KEY_COLLECT_WIFI_HOTSPOTS = "CollectWifiHotspots";
	public static final String KEY_CHECK_FOR_SELFCARE_MESSAGES = "CheckForSelfcareMessages";
	public static final String KEY_BROWSER_TEST_SCRIPT = "HTTPTestsList";
	public static final String KEY_VIDEOTEST_DOWNLOAD_URL = "VideoTestDownloadUrl";
    public static final String KEY_CLASSIFY_CALL_SETUP_FAILURE = "ClassifyCallSetupFailure";
	
	// ------------------------------------
	// Call settings
	// ------------------------------------
	public static final String KEY_ENABLE_CALL_SERVICE_TRACKING = "CallServiceTrackingEnabled";
	public static final String KEY_ENABLE_DROPPED_CALL_SERVICE_TRACKING = "DroppedCallServiceTrackingEnabled";
	
	// ------------------------------------
	// AutoAlert settings
	// ------------------------------------
	public static final String KEY_ENABLE_AUTO_ALERT_SERVICE_TRACKING = "AutoAlertTrackingEnabled";
	
	// ------------------------------------
	// SMS Monitoring settings
	// ------------------------------------
	public static final String KEY_ENABLE_SMS_MONITOR = "SmsMonitorEnabled";
	
	// ------------------------------------
	// Data Session Monitoring settings
	// ------------------------------------
	public static final String KEY_ENABLE_DATA_SESSION_MONITOR = "DataSessionMonitorEnabled";
	
	// ------------------------------------
	// Roaming Monitoring settings
	// ------------------------------------
	public static final String KEY_ROAMING_MONITOR_ENABLED = "RoamingMonitor/Enabled";
	public static final String KEY_ROAMING_OPERATOR_SMS_NUMBERS = "RoamingOperatorSmsNumbers";
	
	// ------------------------------------
	// Test Script File settings
	// ------------------------------------
	public static final String KEY_SCHEDULED_TEST_SCRIPT = "TestScript";
	public static final String KEY_ON_DEMAND_TEST_SCRIPT = "OnDemandTestScript";
	public static final String KEY_SMS_MONITOR_MESSAGE_TYPES = "SmsMonitorMessageTypes";
	public static final String KEY_DATA_SESSION_PACKAGE_NAMES = "DataSessionMonitorPackageNames";
	
	// ------------------------------------
	// Heartbeat settings
	// ------------------------------------
	public static final String KEY_HEARTBEAT_ENABLED = "Heartbeat/Enabled";
	public static final String KEY_HEARTBEAT_INTERVAL = "Heartbeat/Interval";
	public static final String KEY_HEARTBEAT_INTERVAL_WHILE_SCREEN_ON = "Heartbeat/IntervalWhileScreenOn";
	public static final String KEY_HEARTBEAT_WAKEUP_DURATION = "Heartbeat/WakeupDuration";
	public static final String KEY_HEARTBEAT_TAKE_SIGNAL_POINT_ENABLED = "Heartbeat/TakeSignalPointEnabled";
	public static final String KEY_HEARTBEAT_GPS_REFRESH_TIMEOUT = "Heartbeat/GpsRefreshTimeout";
	public static final String KEY_HEARTBEAT_LOCATION_ACCURACY_THRESHOLD = "Heartbeat/LocationAccuracyThreshold";
	public static final String KEY_HEARTBEAT_LOCATION_AGE_THRESHOLD = "Heartbeat/LocationAgeThreshold";
	
	// ------------------------------------
	// Auto Alert settings
	// ------------------------------------
	public static final String KEY_AUTO_ALERT_MINIMUM_DURATION = "AutoAlert/MinimumDuration";

	// ------------------------------------
	// Speed Test settings
	// ------------------------------------
	public static final String KEY_SPEEDTEST_DOWNLOAD_SAMPLE_DURATION = "Speedtest/DownloadSampleDuration";
	public static final String KEY_SPEEDTEST_UPLOAD_SAMPLE_DURATION = "Speedtest/UploadSampleDuration";
	public static final String KEY_SPEEDTEST_SERVERS = "Speedtest/Servers";
	public static final String KEY_SPEEDTEST_STOP_ON_ERROR = "Speedtest/StopOnError";
	public static final String KEY_SPEEDTEST_MAX_UPLOAD = "Speedtest/MaxUploadSize";
	
	// ------------------------------------
	// Operator settings
	// ------------------------------------
	public static final String KEY_OPERATOR_SUPPORTS_VOLTE = "Operator/SupportsVolte";
	
	// ------------------------------------
	// Broadcast Message settings
	// ------------------------------------
	public static final String KEY_BROADCAST_MESSAGE_ENABLED = "BroadcastMessage/Enabled";
	public static final String KEY_BROADCAST_MESSAGE_INTERVAL = "BroadcastMessage/Interval";
	
	// ------------------------------------
	// Quest settings
	// ------------------------------------
	public static final String KEY_QUEST_ENABLED = "Quest/Enabled";
	public static final String KEY_QUEST_REFRESH_INTERVAL = "Quest/Interval";
	public static final String KEY_QUEST_DEFAULT_TEST_SCRIPT = "Quest/DefaultTestScript";
	public static final String KEY_QUEST_FACEBOOK_ENABLED = "Quest/FacebookEnabled";
	public static final String KEY_QUEST_FACEBOOK_SHARE_LINK_ENABLED = "Quest/FacebookShareLinkEnabled";
	
	// ------------------------------------
	// YouTube settings
	// ------------------------------------
	public static final String KEY_YOUTUBE_TEST_URL = "YouTubeTest/Url";
	public static final String KEY_YOUTUBE_TEST_DURATION = "YouTubeTest/Duration";
	
	// ------------------------------------
	// Video test settings
	// ------------------------------------
	public static final String KEY_VIDEOTEST_SERVERS = "Videotest/Servers";
	
	// ------------------------------------
	// Video streaming test settings
	// ------------------------------------
	public static final String KEY_VIDEO_STREAMING_TEST_SERVERS = "VideoStreamingTest/Servers";
	
	// ------------------------------------
	// Call mos test settings
	// ------------------------------------
	public static final String KEY_CALL_MOS_TESTING_ENABLED = "Call/MosTestingEnabled";
	public static final String KEY_CALL_MOS_TESTING_SAMPLE_INTERVAL = "Call/MosTestingInterval";
	public static final String KEY_CALL_MOS_TESTING_URL = "Call/MosTestingUrl";
	public static final String KEY_CALL_MOS_TESTING_SAMPLE_MAX_PINGS = "Call/MosTestingSampleMaxPings";
	public static final String KEY_CALL_MOS_TESTING_SAMPLE_MAX_TIME = "Call/MosTestingSampleMaxTime";
	public static final String KEY_CALL_MOS_TESTING_MAX_DURATION = "Call/MosTestingMaxDuration";
	public static final String KEY_CALL_MOS_TESTING_START_DELAY = "Call/MosTestingStartDelay";
	public static final String KEY_CALL_MOS_TESTING_INTER_PING_DELAY = "Call/MosTestingInterPingDelay";
	
	// ------------------------------------
	// Coverage Checker settings
	// ------------------------------------
	public static final String KEY_COVERAGE_CHECKER_2G_URL = "CoverageChecker/2g/Url";
	public static final String KEY_COVERAGE_CHECKER_3G_URL = "CoverageChecker/3g/Url";
	public static final String KEY_COVERAGE_CHECKER_4G_URL = "CoverageChecker/4g/Url";
	public static final String KEY_COVERAGE_CHECKER_TRANSPARENCY = "CoverageChecker/Transparency";
	public static final String KEY_COVERAGE_CHECKER_TECH = "CoverageChecker/Technologies";
	
	// ---------------------------
	// Report problem settings
	// ---------------------------
	public static final String KEY_REPORT_PROBLEM_MIN_LOCATION_AGE = "ReportProblem/MinimumLocationAge";
	public static final String KEY_REPORT_PROBLEM_MIN_LOCATION_ACCURACY = "ReportProblem/MinimumLocationAccuracy";

	
	/**
	 * Intent action broadcast by parseSettingsXml after a merge added or changed at least one
	 * setting. The intent carries no extras, so receivers must read the new values through
	 * getInstance.
	 */
	public static final String ACTION_REMOTE_SETTINGS_UPDATED = "com.bralatro.mcc.api.REMOTE_SETTINGS_UPDATED_ACTION";
	
	/**
	 * Keys requested from the server by xmlRequestString, in this order, before any external keys.
	 * Listing a key here does not validate it: a key with no matching call in validateSettings is
	 * stored exactly as the server sends it.
	 */
	public static final String []XML_REQUEST_KEYS = new String[] { 
        KEY_DATA_MONITOR_ENABLED, 
        KEY_DATA_MONITOR_INTERVAL, 
        KEY_COLLECT_AUTO_ALERTS_ENABLED, 
        KEY_GPS_FOR_AUTO_ALERTS_ENABLED, 
        KEY_SLEEP_ON_LOW_BATTERY, 
        KEY_SLEEP_ON_LOW_BATTERY_LEVEL, 
        KEY_SLEEP_AT_NIGHT, 
        KEY_SLEEP_AT_NIGHT_OFF_HOUR, 
        KEY_SLEEP_AT_NIGHT_ON_HOUR, 
        KEY_COLLECT_DIALLED_NUMBERS,
        KEY_DATA_SENDING_INTERVAL,
        KEY_SETTINGS_CHECK_INTERVAL,
        KEY_OPERATOR_WIFI_NAME,
        KEY_COLLECT_WIFI_HOTSPOTS,
        KEY_CHECK_FOR_SELFCARE_MESSAGES,
        KEY_BROWSER_TEST_SCRIPT,
        KEY_VIDEOTEST_DOWNLOAD_URL,
        KEY_COLLECT_CALL_EVENTS_ENABLED,
        KEY_CLASSIFY_CALL_SETUP_FAILURE,
        
        // Call settings
        KEY_ENABLE_CALL_SERVICE_TRACKING,
        KEY_ENABLE_DROPPED_CALL_SERVICE_TRACKING,
        
        // AutoAlert settings
        KEY_ENABLE_AUTO_ALERT_SERVICE_TRACKING,
        
        // SMS Monitoring settings
        KEY_ENABLE_SMS_MONITOR,
        
        // Data Session Monitoring settings
        KEY_ENABLE_DATA_SESSION_MONITOR,
        
        // Roaming Monitoring settings
        KEY_ROAMING_MONITOR_ENABLED,
        KEY_ROAMING_OPERATOR_SMS_NUMBERS,
        
        // Test Script File settings
        KEY_SCHEDULED_TEST_SCRIPT,
        KEY_ON_DEMAND_TEST_SCRIPT,
        KEY_SMS_MONITOR_MESSAGE_TYPES,
        KEY_DATA_SESSION_PACKAGE_NAMES,
        
        // Heartbeat settings
        KEY_HEARTBEAT_ENABLED,
        KEY_HEARTBEAT_INTERVAL,
        KEY_HEARTBEAT_INTERVAL_WHILE_SCREEN_ON,
        KEY_HEARTBEAT_WAKEUP_DURATION,
        KEY_HEARTBEAT_TAKE_SIGNAL_POINT_ENABLED,
        KEY_HEARTBEAT_GPS_REFRESH_TIMEOUT,
        KEY_HEARTBEAT_LOCATION_ACCURACY_THRESHOLD,
        KEY_HEARTBEAT_LOCATION_AGE_THRESHOLD,
        
        // Auto Alert settings
        KEY_AUTO_ALERT_MINIMUM_DURATION,
        
        // Speed Test settings
        KEY_SPEEDTEST_DOWNLOAD_SAMPLE_DURATION,
		KEY_SPEEDTEST_UPLOAD_SAMPLE_DURATION,
		KEY_SPEEDTEST_SERVERS,
		KEY_SPEEDTEST_STOP_ON_ERROR,
		KEY_SPEEDTEST_MAX_UPLOAD,
		
		// Operator settings
		KEY_OPERATOR_SUPPORTS_VOLTE,
		
		// Broadcast Message settings
		KEY_BROADCAST_MESSAGE_ENABLED,
		KEY_BROADCAST_MESSAGE_INTERVAL,
		
		// Quest settings
		KEY_QUEST_ENABLED,
		KEY_QUEST_REFRESH_INTERVAL,
		KEY_QUEST_DEFAULT_TEST_SCRIPT,
		KEY_QUEST_FACEBOOK_ENABLED,
		KEY_QUEST_FACEBOOK_SHARE_LINK_ENABLED,
		
		// YouTube settings
		KEY_YOUTUBE_TEST_URL,
		KEY_YOUTUBE_TEST_DURATION,
		
		// Video test settings
		KEY_VIDEOTEST_SERVERS,
		
		// Video streaming test settings
		KEY_VIDEO_STREAMING_TEST_SERVERS,
		
		// Call mos test settings
		KEY_CALL_MOS_TESTING_ENABLED,
		KEY_CALL_MOS_TESTING_SAMPLE_INTERVAL,
		KEY_CALL_MOS_TESTING_URL,
		KEY_CALL_MOS_TESTING_SAMPLE_MAX_PINGS,
		KEY_CALL_MOS_TESTING_SAMPLE_MAX_TIME,
		KEY_CALL_MOS_TESTING_MAX_DURATION,
		KEY_CALL_MOS_TESTING_START_DELAY,
		KEY_CALL_MOS_TESTING_INTER_PING_DELAY,
		
		// Coverage Checker settings
		KEY_COVERAGE_CHECKER_2G_URL, 
		KEY_COVERAGE_CHECKER_3G_URL,
		KEY_COVERAGE_CHECKER_4G_URL,
		KEY_COVERAGE_CHECKER_TRANSPARENCY,
		KEY_COVERAGE_CHECKER_TECH,
		
		//Report problem settings
		KEY_REPORT_PROBLEM_MIN_LOCATION_AGE,
		KEY_REPORT_PROBLEM_MIN_LOCATION_ACCURACY,
		KEY_BLACKLISTED_DEVICE_LIST
    };

    /*
     * The universal instance of the MccServiceRemoteSettings class for use within the
     * MccService
     */
    private static MccServiceRemoteSettings mInstance = null;

    /*
     * A hashtable of the locally stored settings which have been validated
     */
    private Hashtable<String, Setting> mSettings;

    /*
     * The time at which the settings were last updated
     */
    private long mLastUpdate;
    
    /*
     * The externally supplied keys to add to the XML
     * request string
     */
    private ArrayList<String> mExternalSettingsKeys;
    
    /*
     * Constructor sets up default values
     */
    protected MccServiceRemoteSettings(Context context) {
    	// The table starts empty and the constructor never reads the file, which is why
    	// getInstance calls load afterwards while reset does not.
    	mSettings = new Hashtable<String, Setting>();
        mLastUpdate = 0;
        mExternalSettingsKeys = null;
        
        // On the freshly created empty table this call removes nothing.
        validateSettings();
    }

    /**
     * Lazily builds the one shared instance on the first call and loads the persisted settings
     * into it. The method is synchronized on the class, so two threads cannot both create and load
     * an instance. The context is used only on that first call.
     */
    public static synchronized MccServiceRemoteSettings getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MccServiceRemoteSettings(context);
            mInstance.load(context);
        }

        return mInstance;
    }

    /**
     * Replaces the shared instance with an empty one without calling load, so every getter returns
     * its default until the next changing parseSettingsXml. The file on disk is left as it is, and
     * callers still holding the old instance keep seeing the old table.
     */
    public static synchronized void reset(Context context) {
        mInstance = new MccServiceRemoteSettings(context);
    }

    /**
     * Returns the key prefix for the running app type. A null type, or api or mcc in any case,
     * gives MccApi; any other type gives type/MccApi. For example, an app type of Field gives
     * Field/MccApi, which is stored as field/mccapi.
     */
    public static String getDomain() {
        String appType = MccServiceSettings.getAppType();

        if (appType != null) {
        	if (!appType.equalsIgnoreCase("api") && !appType.equalsIgnoreCase("mcc")) {
        		return appType+"/"+SETTINGS_KEY_DOMAIN;
        	}
        }

        return SETTINGS_KEY_DOMAIN;
    }
    
    /**
     * Stores a shallow copy, so later changes to the caller's list do not alter the request.
     * Passing null keeps the keys set before rather than clearing them.
     */
    public void setExternalSettingsKeys(ArrayList<String> externalSettingsKeys) {
    	if (externalSettingsKeys != null) {
    		mExternalSettingsKeys = (ArrayList<String>) externalSettingsKeys.clone();
    	}
    }
    
    /**
     * Checks each listed setting under the current domain and removes the entries that fail, so
     * the getters fall back to their defaults for those names. It runs after construction, after
     * load and after each changing merge. Entries under other domains, and keys not named here,
     * are never checked.
     */
    private void validateSettings() {
    	validateBooleanSetting(getDomain(), KEY_DATA_MONITOR_ENABLED);
        // Example: the data monitor interval must lie between 3,600,000 and 86,400,000 ms, one
        // hour to one day. A stored value of 1,800,000 is removed, so the getter returns the
        // caller's default.
        validateLongSetting(getDomain(), KEY_DATA_MONITOR_INTERVAL, 60000*60, 60000*60*24);
        
        validateBooleanSetting(getDomain(), KEY_COLLECT_AUTO_ALERTS_ENABLED);
        validateBooleanSetting(getDomain(), KEY_COLLECT_CALL_EVENTS_ENABLED);
        
        validateBooleanSetting(getDomain(), KEY_GPS_FOR_AUTO_ALERTS_ENABLED);
        
        validateBooleanSetting(getDomain(), KEY_SLEEP_AT_NIGHT);
        // Hour values are kept only when they lie between 0 and 23 inclusive.
        validateLongSetting(getDomain(), KEY_SLEEP_AT_NIGHT_OFF_HOUR, 0, 23);
        validateLongSetting(getDomain(), KEY_SLEEP_AT_NIGHT_ON_HOUR, 0, 23);

        validateBooleanSetting(getDomain(), KEY_SLEEP_ON_LOW_BATTERY);
        validateLongSetting(getDomain(), KEY_SLEEP_ON_LOW_BATTERY_LEVEL, 0, 100);
        
        validateBooleanSetting(getDomain(), KEY_COLLECT_DIALLED_NUMBERS);
        
        // The limits are 600,000 ms (ten minutes) to 172,800,000 ms (two days). Both int products
        // stay below Integer.MAX_VALUE.
        validateLongSetting(getDomain(), KEY_DATA_SENDING_INTERVAL, 10*60*1000, 2*24*60*60*1000);
        validateLongSetting(getDomain(), KEY_SETTINGS_CHECK_INTERVAL, 10*60*1000, 2*24*60*60*1000);
        
        validateBooleanSetting(getDomain(), KEY_OPERATOR_WIFI_NAME);
        
        validateBooleanSetting(getDomain(), KEY_COLLECT_WIFI_HOTSPOTS);
        validateBooleanSetting(getDomain(), KEY_COLLECT_CELL_CHANGES);
        validateStringSetting(getDomain(), KEY_VIDEOTEST_DOWNLOAD_URL); 
        
        validateBooleanSetting(getDomain(), KEY_CLASSIFY_CALL_SETUP_FAILURE);
        
        // Call settings
        validateBooleanSetting(getDomain(), KEY_ENABLE_CALL_SERVICE_TRACKING);
        validateBooleanSetting(getDomain(), KEY_ENABLE_DROPPED_CALL_SERVICE_TRACKING);
        
        // AutoAlert settings
        validateBooleanSetting(getDomain(), KEY_ENABLE_AUTO_ALERT_SERVICE_TRACKING);
        
        // SMS Monitoring settings
        validateBooleanSetting(getDomain(), KEY_ENABLE_SMS_MONITOR);
        
        // Data Session Monitoring settings
        validateBooleanSetting(getDomain(), KEY_ENABLE_DATA_SESSION_MONITOR);
        
        // Roaming Monitoring settings
        validateBooleanSetting(getDomain(), KEY_ROAMING_MONITOR_ENABLED);
        validateStringSetting(getDomain(), KEY_ROAMING_OPERATOR_SMS_NUMBERS);
        
        // Test Script File settings
        validateStringSetting(getDomain(), KEY_SCHEDULED_TEST_SCRIPT);
        validateStringSetting(getDomain(), KEY_SMS_MONITOR_MESSAGE_TYPES);
        
        validateStringSetting(getDomain(), KEY_DATA_SESSION_PACKAGE_NAMES);
        
        // Heartbeat settings
        validateBooleanSetting(getDomain(), KEY_HEARTBEAT_ENABLED);
        // The l suffix makes the product long: thirty days is 2,592,000,000 ms, which would
        // overflow int arithmetic.
        validateLongSetting(getDomain(), KEY_HEARTBEAT_INTERVAL, 0, 30l*24*60*60*1000);
        validateLongSetting(getDomain(), KEY_HEARTBEAT_INTERVAL_WHILE_SCREEN_ON, 0, 30l*24*60*60*1000);
        validateLongSetting(getDomain(), KEY_HEARTBEAT_WAKEUP_DURATION, 0, 1l*60*60*1000);
        validateBooleanSetting(getDomain(), KEY_HEARTBEAT_TAKE_SIGNAL_POINT_ENABLED);
        // The GPS refresh timeout must be 5,000 to 1,800,000 ms, that is five seconds to thirty
        // minutes.
        validateLongSetting(getDomain(), KEY_HEARTBEAT_GPS_REFRESH_TIMEOUT, 1000*5, 1000*60*30);
        // A lower bound of -1 lets -1 pass validation, along with non-negative values up to
        // Integer.MAX_VALUE.
        validateLongSetting(getDomain(), KEY_HEARTBEAT_LOCATION_ACCURACY_THRESHOLD, -1, Integer.MAX_VALUE);
        validateLongSetting(getDomain(), KEY_HEARTBEAT_LOCATION_AGE_THRESHOLD, -1, Integer.MAX_VALUE);
        
        // Auto Alert settings
        validateLongSetting(getDomain(), KEY_AUTO_ALERT_MINIMUM_DURATION, 0, 1l*60*30*1000);
        
        // Speed Test settings
        validateLongSetting(getDomain(), KEY_SPEEDTEST_DOWNLOAD_SAMPLE_DURATION, 0, 1l*60*1000);
        validateLongSetting(getDomain(), KEY_SPEEDTEST_UPLOAD_SAMPLE_DURATION, 0, 1l*60*1000);
        validateStringSetting(getDomain(), KEY_SPEEDTEST_SERVERS);
        validateBooleanSetting(getDomain(), KEY_SPEEDTEST_STOP_ON_ERROR);
        // The upload cap must be 0 to 104,857,600, which is 100 times 1024 times 1024.
        validateLongSetting(getDomain(), KEY_SPEEDTEST_MAX_UPLOAD, 0, 100l*1024*1024);
        
        // Operator settings
        validateBooleanSetting(getDomain(), KEY_OPERATOR_SUPPORTS_VOLTE);
        
        // Broadcast Message settings
        validateBooleanSetting(getDomain(), KEY_BROADCAST_MESSAGE_ENABLED);
        validateLongSetting(getDomain(), KEY_BROADCAST_MESSAGE_INTERVAL, 1l*60*1000, 30l*24*60*60*1000);
        
        // Quest settings
        validateBooleanSetting(getDomain(), KEY_QUEST_ENABLED);
        validateLongSetting(getDomain(), KEY_QUEST_REFRESH_INTERVAL, 0, 1l*24*60*60*1000);
        validateStringSetting(getDomain(), KEY_QUEST_DEFAULT_TEST_SCRIPT);
        validateBooleanSetting(getDomain(), KEY_QUEST_FACEBOOK_ENABLED);
        validateBooleanSetting(getDomain(), KEY_QUEST_FACEBOOK_SHARE_LINK_ENABLED);
        
        // Video test settings
        validateStringSetting(getDomain(), KEY_VIDEOTEST_SERVERS);
        
        // Video streaming test settings
        validateStringSetting(getDomain(), KEY_VIDEO_STREAMING_TEST_SERVERS);
        
        // Call mos test settings
        validateBooleanSetting(getDomain(), KEY_CALL_MOS_TESTING_ENABLED);
        // The MOS sample interval must be 30,000 to 3,600,000 ms. The ping count below is limited
        // to 1 to 100, so a stored 0 is removed.
        validateLongSetting(getDomain(), KEY_CALL_MOS_TESTING_SAMPLE_INTERVAL, 30*1000, 60*60*1000);
        validateStringSetting(getDomain(), KEY_CALL_MOS_TESTING_URL);
        validateLongSetting(getDomain(), KEY_CALL_MOS_TESTING_SAMPLE_MAX_PINGS, 1, 100);
        validateLongSetting(getDomain(), KEY_CALL_MOS_TESTING_SAMPLE_MAX_TIME, 10*1000, 120*1000);
        validateLongSetting(getDomain(), KEY_CALL_MOS_TESTING_MAX_DURATION, 10*1000, 2*60*60*1000);
        validateLongSetting(getDomain(), KEY_CALL_MOS_TESTING_START_DELAY, 0*60*1000, 10*60*1000);
        validateLongSetting(getDomain(), KEY_CALL_MOS_TESTING_INTER_PING_DELAY, 0, 1000*60);
        
        // Coverage Checker settings
        validateStringSetting(getDomain(), KEY_COVERAGE_CHECKER_2G_URL);
        validateStringSetting(getDomain(), KEY_COVERAGE_CHECKER_3G_URL);
        validateStringSetting(getDomain(), KEY_COVERAGE_CHECKER_4G_URL);
        // Transparency is kept only when it lies between 0 and 100 inclusive.
        validateLongSetting(getDomain(), KEY_COVERAGE_CHECKER_TRANSPARENCY, 0, 100);
        validateStringSetting(getDomain(), KEY_COVERAGE_CHECKER_TECH);
        
        //Report problem
        validateLongSetting(getDomain(), KEY_REPORT_PROBLEM_MIN_LOCATION_AGE, 0, 1l*24*60*60*1000);
        validateLongSetting(getDomain(), KEY_REPORT_PROBLEM_MIN_LOCATION_ACCURACY, 0, 100*1000);
        validateStringSetting(getDomain(), KEY_BLACKLISTED_DEVICE_LIST);
    }
    
    /**
     * Removes a long setting whose value lies outside min to max, with both ends allowed. An
     * absent key stays absent. The key is built the same way getSetting builds it, so the entry
     * checked is the one callers read.
     */
    private void validateLongSetting(String domain, String key, long min, long max) {
    	String k = domain.toLowerCase(Locale.US)+"/"+key.toLowerCase(Locale.US);
    	if (mSettings.containsKey(k)) {
    		// Check the value is within limits
    		long l = mSettings.get(k).getLongValue();
    		
    		if (l < min || l > max) {
    			// Out of limits, remove it
    			mSettings.remove(k);
    		}
    	}
    }
    
    /**
     * Removes a string setting whose value is null. An empty string passes and is kept.
     */
    private void validateStringSetting(String domain, String key) {
    	String k = domain.toLowerCase(Locale.US)+"/"+key.toLowerCase(Locale.US);
    	if (mSettings.containsKey(k)) {
    		String s = mSettings.get(k).getValue();
    		
    		if (s == null) {
    			// No value, remove it
    			mSettings.remove(k);
    		}
    	}
    }
    
    private void validateBooleanSetting(String domain, String key) {
    	String k = domain.toLowerCase(Locale.US)+"/"+key.toLowerCase();
    	if (mSettings.containsKey(k)) {
    	}
    }

    /**
     * Looks up a setting by name under the current domain. For example, key Heartbeat/Interval
     * with domain MccApi matches the stored key mccapi/heartbeat/interval. Returns null for a null
     * key, a null table, or when nothing matches.
     */
    public Setting getSetting(String key) {
    	if (key == null || mSettings == null) {
    		return null;
    	}

    	// Setting domain is part of the key
    	String k = getDomain().toLowerCase(Locale.US)+"/"+key.toLowerCase(Locale.US);

    	// Takes a snapshot array of the keys and compares each one with equals, so matching is
    	// exact after lowercasing.
    	Object[] keys = mSettings.keySet().toArray();
    	for (int i = 0; i < keys.length; i++) {
    		if (keys[i] != null && keys[i] instanceof String) {
    			if (((String)keys[i]).equals(k)) {
    				return mSettings.get(keys[i]);
    			}
    		}
    	}

    	// No setting was found
    	return null;
    }

    /**
     * Returns the stored text, or null when the setting is absent.
     */
    public String getStringSetting(String key) {
        return getStringSetting(key, null);
    }
    
    /**
     * The default is used only when getSetting finds nothing. Once a setting exists, its own value
     * is returned, whatever that value is.
     */
    public String getStringSetting(String key, String defaultValue) {
        Setting result = getSetting(key);
        if(result != null) {
            defaultValue = result.getValue();
        }
        return defaultValue;
    }

    /**
     * With no setting this returns Long.MAX_VALUE, which callers can compare against to detect an
     * unset value.
     */
    public long getSettingLongValue(String key) {
        return getSettingLongValue(key, Long.MAX_VALUE);
    }

    /**
     * Turning the stored text into a number is left to Setting.getLongValue.
     */
    public long getSettingLongValue(String key, long defaultValue) {
        Setting result = getSetting(key);
        if(result != null) {
            defaultValue = result.getLongValue();
        }
        return defaultValue;
    }
    
    /**
     * An absent boolean setting reads as false.
     */
    public boolean getSettingBooleanValue(String key) {
        return getSettingBooleanValue(key, false);
    }
    
    public boolean getSettingBooleanValue(String key, boolean defaultValue) {
        Setting result = getSetting(key);
        if(result != null) {
            defaultValue = result.getBooleanValue();
        }
        return defaultValue;
    }

    /*
     * The XML which will be used to request updated settings from the server
     */
    public String xmlRequestString() {
        // Builds a flat list such as <keys><key>mccapi/datamonitorenabled</key>...</keys>, with
        // one key element per standard key followed by the external keys.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<keys>");
        for(int i = 0; i < XML_REQUEST_KEYS.length; i++) {
            // getDomain is evaluated again for each key, so every key carries the domain that is
            // current at the time of this call.
            buffer.append("<key>" + getDomain().toLowerCase(Locale.US) + "/"
                    + XML_REQUEST_KEYS[i].toLowerCase(Locale.US) + "</key>");
        }
        
        // External keys are appended after the standard keys
        try {
        	// Any exception from an external key, such as a null entry, ends the external loop.
        	// The keys appended so far are kept, and the list is still closed.
        	if (mExternalSettingsKeys != null) {
	        	for (int i = 0; i < mExternalSettingsKeys.size(); i++) {
	        		// External keys are lowercased with the default locale and prefixed with the
	        		// domain. Nothing in this class validates them.
	        		String key = mExternalSettingsKeys.get(i).toLowerCase();
	        		// Empty names are skipped, so a bare domain path is never requested.
	        		if (key.length() > 0) {
	        			buffer.append("<key>" + getDomain().toLowerCase(Locale.US) + "/" + key + "</key>");
	        		}
	        	}
        	}
        } catch (Exception e) {
        	// Do nothing, we don't want to stop the XML
        	// request if something goes wrong
        }
        
        // The closing tag is added after the try block, so the request stays well formed even when
        // the external loop fails.
        buffer.append("</keys>");
        
        return buffer.toString();
    }

    /*
     * Parses the settings XML, validates the settings and checks for new settings
     */
    public boolean parseSettingsXml(Context context, String xml) {
        // Merges the parsed server settings into the table and returns true when at least one
        // entry was added or changed. Settings missing from the reply are kept; this method never
        // removes them.
        boolean update = false;

        try {
            SettingsXmlParser parser = new SettingsXmlParser();
            // Parser keys are stored after lowercasing with no domain added. getSetting therefore
            // finds them only when the server's names already begin with the domain path.
            Hashtable<String, Setting> newSettings = parser.parse(xml);

            // Enumerate the settings that have come off the server.
            Enumeration<String> newSettingsEnumeration = newSettings.keys();
            while (newSettingsEnumeration.hasMoreElements()) {
                // Get the key from the enumeration
                String key = newSettingsEnumeration.nextElement();
                Setting newSetting = newSettings.get(key);

                // Lowercasing puts server keys in the same form as getSetting's lookup. Two server
                // keys that differ only in case land on the same entry, and whichever is
                // enumerated last wins.
                String keyLC = key.toLowerCase(Locale.US);
                // An existing entry is replaced only when its text value differs. A reply with
                // identical values leaves update false and triggers no broadcast or save.
                if (mSettings.containsKey(keyLC)) {
                    // If an existing setting has changed then replace it
                    if (!mSettings.get(keyLC).getValue().equals(newSetting.getValue())) {
                        // Add the new setting to the hashtable
                        mSettings.put(keyLC, newSetting);

                        // Set the update flag to be true
                        update = true;
                    }
                } else {
                    // In the case of a new setting, add it to the hashtable
                    mSettings.put(keyLC, newSetting);

                    // Set the update flag to be true
                    update = true;
                }
            }


            // mLastUpdate is set only here and is not written to the file, so after a restart
            // getLastUpdateTime returns 0 until a merge changes something.
            if (update) {
                // Record the time of this update
                mLastUpdate = System.currentTimeMillis();

                // Validation runs after the merge, so an out-of-range value just received is
                // removed again. Even so, update stays true and the broadcast still goes out.
                validateSettings();

                // Create a broadcast to inform other apps new settings are available
                Intent updateBroadcast = new Intent(ACTION_REMOTE_SETTINGS_UPDATED);
                // The broadcast is sent before saving, so receivers read the in-memory table while
                // the file is written afterwards.
                context.sendBroadcast(updateBroadcast);

                // Save the settings changes
                save(context);
            }

        } catch (Exception e) {
            // A parse or merge failure is logged and swallowed. Entries already put stay in
            // memory, validation, broadcast and save are skipped for this call, and the flag is
            // returned as it stood.
            BralatroTools.logException(getClass().getName(), e);
        }

        return update;
    }

    /**
     * Lists stored setting names with the current domain prefix stripped; for example,
     * mccapi/heartbeat/enabled becomes heartbeat/enabled. Keys under another domain are returned
     * whole. The Vector copy lets callers enumerate without touching the live table.
     */
    public Enumeration<String> keys() {
        String prefix = getDomain().toLowerCase(Locale.US)+"/";

        Vector<String> v = new Vector<String>();
        Enumeration<String> e = mSettings.keys();

        while (e.hasMoreElements()) {
            String key = e.nextElement();
            if (key.startsWith(prefix)) {
                key = key.substring(prefix.length());
            }

            // Stripped and unstripped names go into the same list, so a caller cannot tell which
            // domain a name came from.
            v.add(key);
        }

        return v.elements();
    }

    @Override
    public String toString() {
        // Joins each setting's own toString with semicolons, in Hashtable order. An exception
        // stops the loop, and the text built so far is returned.
        StringBuffer buffer = new StringBuffer();

        try {
            Enumeration<String> enumeration = mSettings.keys();
            while (enumeration.hasMoreElements()) {
                String key = enumeration.nextElement();
                buffer.append(mSettings.get(key).toString() + ";");
            }
        } catch (Exception e) {

        }

        return buffer.toString();
    }

    /**
     * Milliseconds since the epoch of the last changing merge, or 0 if no merge has changed
     * anything since this instance was built.
     */
    public long getLastUpdateTime() {
        return mLastUpdate;
    }

    private static String getSettingsFilename() {
        return SETTINGS_FILENAME;
    }

    /**
     * Replaces the empty table with the serialized Hashtable from the private file, then validates
     * it. When the file is missing, holds null, does not contain a Hashtable, or cannot be read,
     * the empty table from the constructor stays in place. Only the general exception path is
     * logged.
     */
    private synchronized void load(Context context) {
        try {
            if (FileTools.privateFileExists(context, getSettingsFilename())) {
                Object sc = FileTools.loadObjectFromPrivateFile(context, getSettingsFilename());
                if (sc == null) {
                    validateSettings();
                } else {
                    // The cast checks only that the object is a Hashtable; the key and value types
                    // are not checked at this point.
                    mSettings = (Hashtable<String, Setting>) sc;
                    validateSettings();
                }
            }
        } catch (ClassCastException e) {
            // An error has occured classcasting the settings to the settings hashtable

            // Validate the defaults
            validateSettings();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);

            // Validate the defaults
            validateSettings();
        }
    }

    /**
     * Writes the whole table, not this object, to the private file. Failures are logged, and the
     * in-memory table is kept.
     */
    private synchronized void save(Context context) {
        try {
            FileTools.saveObjectToPrivateFile(context, getSettingsFilename(), mSettings, true);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

}
