/*
 * Records analytics events in two steps: the static track methods put an event name, optional
 * bundle parameters and an optional correlation id into intent extras and start this service, and
 * onHandleIntent later builds the event on the service's worker thread. The worker copies the
 * bundle into a properties map, trims stored records, and fills a TrackingInfo with subscriber and
 * app ids, UTC time, time zone, connection details and client/device context. The event is wrapped
 * as the only entry of a TrackingInfoParent, serialized with toString and stored through
 * AdStorageHelper with its creation time and correlation id. After saving, it starts
 * TrackingSubmissionService only when the subscriber is activated; otherwise the record just stays
 * in storage.
 */
package com.callator.mobile.sdk.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.callator.mobile.exception.EncodeException;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.service.tracking.ConnectivityState;
import com.callator.mobile.sdk.service.tracking.ConnectivityStateEx;
import com.callator.mobile.sdk.utils.ManifestMetaDataReader;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.soap.Transport;
import com.callator.mobile.utils.DeviceInfo;
import com.callator.mobile.utils.DeviceIds;
import com.callator.mobile.utils.KillSwitchHelper;
import com.callator.mobile.utils.LocationUtils;
import com.callator.mobile.utils.log.Logger2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * As an IntentService, intents are handled one at a time on a single background thread, so events
 * are built and stored in the order track was called.
 */
public class TrackingService extends IntentService {
	
    public static final String CONTEXT_CHANNEL_H = "ANDROID_HANDSET";
    public static final String CONTEXT_CHANNEL_T = "ANDROID_TABLET";
    public static final String CONTEXT_PLATFORM = "ANDROID";

    // Events: extension
    public static final String KEY_CAMPAIGN_ID = "campaignId";
    /**
     * Any bundle key, these included, is copied unchanged into the event's properties map by
     * onHandleIntent.
     */
    public static final String KEY_DISMISS_WITH_X = "dismissWithX";
    public static final String KEY_DISMISS_WITH_DELAY = "dismissWithDelay";
    public static final String KEY_ACKNOWLEDGED = "acknowledged";
    public static final String KEY_SOURCE = "source";

    // Events
    public static final String EVENT_AD_NOTIFY = "ad_notify";
    public static final String EVENT_AD_PROP_GST1 = "gst1";
    public static final String EVENT_AD_PROP_GST2 = "gst2";
    public static final String EVENT_AD_PROP_GST3 = "gst3";
    public static final String EVENT_AD_PROP_GST4 = "gst4";
    public static final String EVENT_AD_PROP_GST5 = "gst5";
    public static final String EVENT_AD_PROP_EXECUTED = "executed";
    public static final String EVENT_AD_PROP_TARGET = "target";
    public static final String EVENT_AD_PROP_TARGET_VALUE_URI = "URI";
    public static final String EVENT_AD_PROP_TARGET_VALUE_APP = "APP";
    public static final String EVENT_AD_PROP_TARGET_VALUE_GP = "GP";
    public static final String EVENT_AD_PROP_CLICK_ATTRIBUTES = "cattr";

    public static final String EVENT_AD_DISPLAY = "ad_display";
    public static final String EVENT_WEBVIEW_DISPLAY = "webview_display";
    public static final String EVENT_DAILY_STATUS  = "daily_status";
    public static final String EVENT_OPT_OUT_SELECT = "optout_select";
    public static final String EVENT_AFTER_HOSTAPP_OPT_OUT = "optout_from_hostapp";
    public static final String EVENT_AD_FAVORITE = "ad_favourite";
    public static final String EVENT_AD_UNFAVORITE = "ad_unfavourite";
    public static final String EVENT_AD_DOWNLOADED_AND_SAVED = "ad_save";
    public static final String EVENT_GET_ADVERT_RESPONSE_WITH_DATA = "getAdverts response with Data";
    public static final String EVENT_GET_ADVERT_RESPONSE_WITH_NO_DATA = "getAdverts response with no Data";


    public static final String EVENT_AD_PROP_PRESENTATION_ID = "presentationId";
    public static final String EVENT_AD_PROP_TIMESTAMP_OF_ACTION = "tsOfAction";

    public static final String EVENT_DAILY_STATUS_PROP_HAS_PERMISSIONS = "hps";
    public static final String EVENT_DAILY_STATUS_PROP_HAS_ALL_PERMISSIONS = "hap";
    public static final String EVENT_DAILY_STATUS_PROP_HAS_LOCATION_PERMISSIONS  = "hlp";
    public static final String EVENT_DAILY_STATUS_PROP_HAS_READ_PHONE_STATE_PERMISSIONS  = "hrpsp";

    public static final String EVENT_DAILY_STATUS_PROP_HAS_SMS_PERMISSIONS  = "hsp";
    public static final String EVENT_DAILY_STATUS_PROP_HOOK_SOURCE  = "hsr";

    public static final String EVENT_DAILY_STATUS_PROP_DISABLE_PERMISSION_DLG  = "dpd";

    private final static String quote = "\"";

    public static final String EXTRA_CORRELATION_ID = TrackingService.class.getName() + "_CORR_ID";

    private static final String trackingTag = "TrackingService";

    /**
     * Extra names carry the fully qualified class name as a prefix, so they cannot collide with
     * extras put by other components.
     */
    public static final String EXTRA_EVENT = TrackingService.class.getName() + "_EXTRA_EVENT";

    public static final String EXTRA_PARAMS = TrackingService.class.getName() + "_EXTRA_OTHER_PARAMS_NAMES";
    
    /**
     * Created in onCreate, so it is null until the service is created; onHandleIntent relies on it
     * being set.
     */
    private SubscriberSettingsDao subscriberDao;

    /**
     * This method helps to launch the tracking service.
     * @param applicationContext
     * @param eventName: name of the event. This will be submitted to the backend.
     */
    public static void track(Context applicationContext, String eventName) {
    	track(applicationContext, eventName, null, null);
    }

    /**
     * This method helps to launch the tracking service.
     * @param applicationContext
     * @param eventName: name of the event. This will be submitted to the backend.
     * @param correlationId: Correlation Id.
     */
    public static void track(Context applicationContext, String eventName, String correlationId) {
        track(applicationContext, eventName, null, correlationId);
    }
    
    /**
     * This method helps to launch the tracking service.
     * @param applicationContext
     * @param eventName: name of the event. This will be submitted to the backend.
     * @param bundle: Other parameters
     */
    public static void track(Context applicationContext, String eventName, Bundle bundle) {
        track(applicationContext, eventName, bundle, null);
    }

    /**
     * This method helps to launch the tracking service.
     * @param applicationContext
     * @param eventName: name of the event. This will be submitted to the backend.
     * @param bundle: Other parameters
     * @param correlationId
     */
    public static void track(Context applicationContext, String eventName, Bundle bundle, String correlationId) {
        // An empty bundle and a null correlation id are left out of the intent, so onHandleIntent
        // reads null for them and the event gets no properties or correlation id.
        Intent intent = new Intent(applicationContext, TrackingService.class);
        intent.putExtra(EXTRA_EVENT, eventName);
        if (bundle!=null && !bundle.isEmpty()) {
            intent.putExtra(EXTRA_PARAMS, bundle);
        }
        if (correlationId!=null) {
            intent.putExtra(EXTRA_CORRELATION_ID, correlationId);
        }
        // startService only queues the intent; building and saving happen later on the worker
        // thread, so nothing is stored yet when this returns.
        applicationContext.startService(intent);
    }

    public TrackingService() {
        super(trackingTag);
    }

    /**
     * corrId may be null when the event was tracked without one; it is stored alongside the JSON
     * as given.
     */
    private void saveTrackingRecord(String json, Date createdAt, String corrId) throws EncodeException, UnsupportedEncodingException {
        AdStorageHelper.getInstance().addTrackingRecord(getApplicationContext(), json, createdAt, corrId);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Built here rather than in the constructor because the service's Context is not usable
        // before onCreate.
        subscriberDao =new SubscriberSettingsDao(this);
    }

	@Override
	protected void onHandleIntent(Intent intent) {

        // A blocked APK drops the event before the intent is read, so it is neither stored nor
        // sent later.
        if (KillSwitchHelper.isApkBlocked()) {
            return;
        }

		try {
            String event = intent.getStringExtra(EXTRA_EVENT);
            Bundle bundle = intent.getBundleExtra(EXTRA_PARAMS);
            Map<String, Object> properties = new HashMap<>();
            if ((bundle!=null) && (!bundle.isEmpty())) {
                for (String key: bundle.keySet()) {
                    // Values are copied as plain Objects, so each keeps whatever type the caller
                    // put in the bundle.
                    properties.put(key, bundle.get(key));
                }
            }

            // Clean-up storage, if needed
            trimTrackingRecords();

            // One timestamp serves both the event's UTC time and the stored record's creation
            // time, so the two always agree.
            Date createdAt = new Date();
            TrackingInfo info = new TrackingInfo();
            info.eventId = event;

            info.subscriberUuid = subscriberDao.getSubscriberUuid();
            info.appUuid = subscriberDao.getAppUuid();

            // Is subscriber uuid set yet?
            if(TextUtils.isEmpty(info.subscriberUuid) || TextUtils.isEmpty(info.appUuid)) {
                Logger2.debug(trackingTag, String.format("%s: Invalid event, skipping.", event));
                // Events arriving before both ids are stored are discarded rather than kept for
                // later.
                return;
            }

            info.eventUtcTime = Transport.formatDate(createdAt);
            info.timeZone = TimeZone.getDefault().getID();

            // When no parameters were passed, info.properties keeps its TrackingInfo default
            // instead of becoming an empty map.
            if (properties!=null && properties.size()>0) {
                info.properties = properties;
            }

            // Both helpers write into the connection and context objects already held by info
            // instead of returning new ones.
            populateConnection(info.connection);
            populateContext(info.context);

            TrackingInfoParent infoParent = new TrackingInfoParent();
            infoParent.events = new ArrayList<>();
            infoParent.events.add(info);

            String crntTrack = infoParent.toString();
            Logger2.debug(trackingTag, "saving record: " + crntTrack);
            // The record is saved before submission is started, so the submission service can find
            // this event in storage.
            saveTrackingRecord(crntTrack, createdAt, intent.getStringExtra(EXTRA_CORRELATION_ID));

            // Start submission service
            if (subscriberDao.isActivated()) {
                // The application context starts the submission service, so its start does not
                // depend on this service's own context.
                Context ctx = getApplicationContext();
                Intent serviceIntent = new Intent(ctx, TrackingSubmissionService.class);
                ctx.startService(serviceIntent);
            } else {
                Logger2.debug(trackingTag, "saving record: Account is inactive. Only saving, not starting submission");
            }
		} catch (Exception e) {
			// Any failure, including storage encoding errors, is logged and the event is lost;
			// nothing is rethrown, so later intents are still handled.
			Logger2.warnWithThrowable(trackingTag, e.getMessage(), e);
		}
	}

    /**
     * A failure to read the app label or package info puts a fixed "Unknown" text into that field
     * instead of leaving it empty or aborting the event.
     */
    private void populateContext(TrackingInfoContext context) {
        ManifestMetaDataReader reader = new ManifestMetaDataReader();

        context.channel = getChannel(this);

        // Attempt to read application information and fill some of the parameters.
        try {
            context.clientName = reader.getApplicationLabel();
        } catch (PackageManagerHelper.ApplicationInfoNotAvailableException ex) {
            Logger2.printStackTraceIfDebuggable(ex);
            context.clientName = "Unknown - Can not read application info";
        }

        context.clientPackage = reader.getPackageName();
        context.clientPlatform = CONTEXT_PLATFORM;
        context.clientPlatformVersion = Build.VERSION.RELEASE;

        // Attempt to read package information and fill some of the parameters.
        try {
            context.clientVersion = PackageManagerHelper.getPackageInfo().versionName;
        } catch (PackageManagerHelper.PackageInfoNotAvailableException ex) {
            Logger2.printStackTraceIfDebuggable(ex);
            context.clientVersion = "Unknown - Can not read package info";
        }

        // SDK version
        context.sdkVersion = "3.0.30.4";

        // Device specifications
        context.make = DeviceIds.getManufacturerModel();
        context.model = DeviceIds.getModel();

        // Location information, if avaialble
        Location lastKnownLocation = LocationUtils.getLastKnownLocation(this);
        // Location is added only when a last known fix exists; without one gridUuids stays unset.
        if (lastKnownLocation != null) {
            // Coordinates are turned into text with %s before LocationUtils converts them, so a
            // latitude of 52.5 is passed as "52.5".
            context.gridUuids = new TrackingInfoGridUuids(
                    LocationUtils.getLatitudeParam(String.format("%s", lastKnownLocation.getLatitude())),
                    LocationUtils.getLongitudeParam(String.format("%s", lastKnownLocation.getLongitude())));
        }
    }

    /**
     * Tablet-sized screens report ANDROID_TABLET; every other size, including an undefined one,
     * reports ANDROID_HANDSET.
     */
    private String getChannel(Context ctx) {
        return isTablet(ctx) ? CONTEXT_CHANNEL_T : CONTEXT_CHANNEL_H;
    }

    private boolean isTablet(Context context) {
        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK keeps only the size class; the device
        // counts as a tablet when that class equals 4 or SCREENLAYOUT_SIZE_LARGE.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    private void populateConnection(TrackingInfoConnection connection) {
		NetworkInfo ni = DeviceInfo.getActiveNetworkInfo(this);

		// Determine current transport type
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The connection type name comes from the State enum that ConnectivityStateEx derives from
        // the telephony manager and the active network info.
        ConnectivityStateEx stateEx = ConnectivityStateEx.valueOf(telephonyManager, ni);
        ConnectivityState.State state = stateEx.getState();
        connection.type = state.name();

        // Operator information
        String operatorName = stateEx.getOperatorName();
        // An empty operator name leaves connection.network unset rather than storing an empty
        // string.
        if (!TextUtils.isEmpty(operatorName)) {
            connection.network = operatorName;
        }
        
        // Transport details for WIFI network
        if (state == ConnectivityState.State.CONNECTED_WIFI) {
            // For Wi-Fi the details hold the network's SSID; the WifiManager is taken from the
            // application context.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            connection.details = getWifiDetails(wifiManager);
        } 
        // Transport details for non-WIFI network (typically mobile)
        else if (ni != null) {
        	String typeName = ni.getTypeName();
			String subTypeName = ni.getSubtypeName();
			// Empty type or subtype names become "-", so the four comma-separated parts stay in
			// place; a mobile LTE network might give "MOBILE,0,LTE,13". With no active network and
			// no Wi-Fi, details stays unset.
			connection.details = String.format("%s,%d,%s,%d",
					(TextUtils.isEmpty(typeName) ? "-" : typeName), ni.getType(),
					(TextUtils.isEmpty(subTypeName) ? "-" : subTypeName), ni.getSubtype());
		} 
    }

    /**
     * Runs before each new event is built, so storage upkeep happens on every tracked event.
     */
    private void trimTrackingRecords(){
        AdStorageHelper.getInstance().maintainTrackingRecordCount(getApplicationContext());
    }
    
    private String getWifiDetails(WifiManager wifiManager) {
    	String details = null;

        WifiInfo info = wifiManager.getConnectionInfo();
        // A null connection info gives null details instead of throwing.
        details = stripQuotes(info == null ? null : info.getSSID());
        
        return details;
    }
    
    /**
     * Android reports named SSIDs wrapped in double quotes, which are removed here: "\"Home\""
     * becomes "Home". A value of just two quotes is kept as is because its length is not above 2,
     * and an empty or null value returns null.
     */
    private String stripQuotes(String details) {
		if (!TextUtils.isEmpty(details)) {
			int length = details.length();
			if (length > 2 && (details.startsWith(quote) && (details.endsWith(quote)))) {
				details = details.substring(1, length - 1);
			}
        } else {
        	details = null;
        }
		return details;
	}
    
}
