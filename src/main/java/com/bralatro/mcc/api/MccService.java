/*
 * Runs a long-lived Android service that keeps network, call, SMS, location and scheduling
 * components alive and routes their events into persistent queues and HTTP upload jobs. onCreate
 * checks permissions, builds the data collector, both location managers, the script processor and
 * the route tracker once, registers receivers, and then calls reinit. reinit starts or stops every
 * optional monitor and scheduler from the current settings, and broadcasts or pingService can run
 * it again at any time. Collector callbacks come back through the listener methods, which either
 * re-broadcast them locally or send alert events to the event queue, directly or through the alert
 * queue while a location fix is awaited. The stored notification fields drive foreground mode, and
 * shutdown tears everything down in one pass.
 */
package com.bralatro.mcc.api;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bralatro.mcc.api.broadcastmessage.BroadcastMessageHttpScheduler;
import com.bralatro.mcc.api.datamonitor.DataMonitorManager;
import com.bralatro.mcc.api.http.MccServiceHttpIntentService;
import com.bralatro.mcc.api.http.MccServiceHttpScheduler;
import com.bralatro.mcc.api.http.MccServiceHttpThread;
import com.bralatro.mcc.api.minitracker.MiniTracker;
import com.bralatro.mcc.api.quest.QuestHttpScheduler;
import com.bralatro.mcc.api.quest.Quests;
import com.bralatro.mcc.api.queue.AlertQueue;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.queue.SmsQueue;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpIntentService;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpScheduler;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpThread;
import com.bralatro.mcc.api.roamingmonitor.RoamingMonitor;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.scriptprocessor.ScriptProcessorManager;
import com.bralatro.mcc.api.sessionmonitor.SessionMonitor;
import com.bralatro.mcc.api.smsmonitor.SmsMonitor;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManagerListener;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroUncaughtExceptionHandler;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.wifimanager.WifiMonitorManager;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the four listener interfaces so that the data collector, the alert and call
 * collectors and both location managers all report back to this one object; each is given
 * setListener(this) when it is created.
 */
public class MccService
        extends Service 
        implements AlertCollectorListener, CallCollectorListener, DataCollectorListener, BralatroLocationManagerListener
{
	//
	// DATA COLLECTOR
	//
	
	public static final String DATA_COLLECTOR_UPDATED_ACTION = "com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION";
	/**
	 * Each of these actions goes out as a local broadcast with no extras from the matching data
	 * collector callback below; CALL_STATE_CHANGE_ACTION drops the state value that its callback
	 * receives.
	 */
	public static final String SIGNAL_STRENGTH_CHANGE_ACTION = "com.bralatro.mcc.api.MccService.SIGNAL_CHANGE_ACTION";
	public static final String SERVICE_STATE_CHANGE_ACTION = "com.bralatro.mcc.api.MccService.SERVICE_STATE_CHANGE_ACTION";
	public static final String CELL_CHANGE_ACTION = "com.bralatro.mcc.api.MccService.CELL_CHANGE_ACTION";
	public static final String CALL_STATE_CHANGE_ACTION = "com.bralatro.mcc.api.MccService.CALL_STATE_CHANGE_ACTION";
	public static final String BATTERY_STATE_CHANGE_ACTION = "com.bralatro.mcc.api.MccService.BATTERY_STATE_CHANGE_ACTION";
    /**
     * Sent by dataCollectorLocationChanged, with the new Location under the extra key "location",
     * after the alert queue has been given the fix.
     */
    public static final String LOCATION_CHANGED_ACTION = "com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION";

	
	//
	// HTTP SCHEDULER
	//

	public static final String HTTP_SENDER_FINISHED = "com.bralatro.mcc.api.MccService.HTTP_SENDER_FINISHED";
    public static final String REPORTED_PROBLEMS_UPDATED_ACTION = "com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION";

	//
	// BROADCAST MESSAGES
	//
	
	public static final String BROADCAST_MESSAGES_RECEIVED = "com.bralatro.mcc.api.MccService.BROADCAST_MESSAGES_RECEIVED";
    public static final String REPORTED_PROBLEMS_BROADCAST_RECEIVED_ACTION = "com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_BROADCAST_RECEIVED_ACTION";
    /**
     * Registered as an ordinary, not local, receiver in onCreate; the receiver honours an optional
     * "package_name" extra and a "settings_changed" boolean extra that defaults to true.
     */
    public static final String REINITIALISE_SERVICE_ACTION = "com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION";
	
	//
	// ALERT COLLECTOR
	//
	
	public static final String DROPPED_CALL_DETECTED_ACTION = "com.bralatro.mcc.api.MccService.DROPPED_CALL_DETECTED_ACTION";

	//
	// LOCATION MANAGER
	//
	
	public static final String MANUAL_LOCATION_REFRESH_LOCATION_UPDATED = "com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_LOCATION_UPDATED";
	/**
	 * Sent only for the manual location manager; a timeout of the alert location manager is never
	 * reported.
	 */
	public static final String MANUAL_LOCATION_REFRESH_TIMED_OUT = "com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_TIMED_OUT";
	public static final String ROUTE_TRACKER_LOCATION_UPDATED = "com.bralatro.mcc.api.MccService.ROUTE_TRACKER_LOCATION_UPDATED";
    /**
     * Sent locally by notifySimChanged, with the IMSI held in settings under the extra "imsi".
     */
    public static final String SIM_CARD_CHANGED_ACTION = "com.bralatro.mcc.api.MccService.SIM_CARD_CHANGED_ACTION";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes. It is compared against the current time
     * minus Location.getTime(), so a fix taken 31 minutes ago never counts as good.
     */
    public static final long LOCATION_GOOD_AGE_THRESHOLD = 30 * 60 * 1000;
    /**
     * Location accuracy is in metres. A GPS fix must be strictly better than 200 m to stop the
     * alert location refresh, so a fix that reports exactly 200 m does not stop it.
     */
    public static final int LOCATION_GOOD_GPS_ACCURACY_THRESHOLD = 200;
    /**
     * Network fixes get a looser limit of 1500 m. Because a fix without accuracy is treated as
     * 1000 m, a fresh network fix with no accuracy value still passes, while a GPS fix with none
     * does not.
     */
    public static final int LOCATION_GOOD_NETWORK_ACCURACY_THRESHOLD = 1500;

    //
    // GENERAL
    //

    public static final String REGISTRATION_UPDATE_ACTION = "com.bralatro.mcc.api.MccService.REGISTRATION_UPDATE_ACTION";
    public static final String REGISTRATION_MANUAL_UPDATE_ACTION = "com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_UPDATE_ACTION";
    public static final String REGISTRATION_MANUAL_HEADER_ENRICHMENT_ERROR_ACTION = "com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_HEADER_ENRICHMENT_ERROR_ACTION";
    public static final String REGISTRATION_MANUAL_ERROR_ACTION = "com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION";
    public static final String REGISTRATION_ERROR_CODE_EXTRA = "errorCode";


    /**
     * Keys read from the start intent in onStartCommand: the intent extra is cast to Intent, and
     * the title and text are read as strings.
     */
    public static final String EXTRA_NOTIFICATION_INTENT = "com.bralatro.mcc.api.NOTIFICATION_INTENT_EXTRA";
    public static final String EXTRA_NOTIFICATION_TITLE = "com.bralatro.mcc.api.NOTIFICATION_TITLE_EXTRA";
    public static final String EXTRA_NOTIFICATION_TEXT = "com.bralatro.mcc.api.NOTIFICATION_TEXT_EXTRA";
    /**
     * Read with Bundle.getInt, so a missing key gives 0, which showServiceNotification treats as
     * no small icon.
     */
    public static final String EXTRA_NOTIFICATION_ICON_RESOURCE = "com.bralatro.mcc.api.NOTIFICATION_ICON_RESOURCE_EXTRA";
    /**
     * Consulted only on Jelly Bean and later; when it is absent, onStartCommand falls back to
     * Notification.PRIORITY_DEFAULT.
     */
    public static final String EXTRA_NOTIFICATION_PRIORITY = "com.bralatro.mcc.api.NOTIFICATION_PRIORITY_EXTRA";

    /**
     * The same id goes to startForeground and to NotificationManager.cancel, so
     * hideServiceNotification removes exactly the notification that showServiceNotification
     * posted.
     */
    public static final int SERVICE_NOTIFICATION_ID = 1234;

    /**
     * Static, so every user of the class shares it; it stays empty until onCreate runs.
     */
    public static String PACKAGE_NAME = "";

    //
    // Members
    //

    boolean mServiceIsInForeground = false;
    /**
     * Notification content stored by setupServiceNotification and read only by
     * showServiceNotification. Title, text and intent must all be non-null before the service can
     * enter the foreground, and mServiceIsInForeground records whether that has happened.
     */
    private Intent mNotificationIntent;
    private String mNotificationTitle;
    private String mNotificationText;
    private int mNotificationIcon;
    private int mNotificationPriority;

	/**
	 * A single binder instance is returned for every bind, so all in-process clients reach this
	 * same service object.
	 */
	private final IBinder mBinder = new ServiceBinder();
	
	/**
	 * Created once in onCreate when the permissions pass and never replaced. reinit hands it the
	 * current alert and call collectors, and most interface calls and callbacks delegate to it.
	 */
	private DataCollector mDataCollector = null;
	private DataCollectorSystemListener mDataCollectorSystemListener = null;
	/**
	 * These monitors and schedulers exist only while reinit's conditions allow, and a null field
	 * means the feature is off. Each is shut down and nulled before it is dropped, except the two
	 * collectors, which are only nulled and detached from the data collector.
	 */
	private HeartbeatScheduler mHeartbeatScheduler;
	private DataMonitorManager mDataMonitorManager;
	private SmsMonitor mSmsMonitor;
	private SessionMonitor mSessionMonitor;
	private RoamingMonitor mRoamingMonitor;
	private WifiMonitorManager mWifiMonitorManager;
	private AlertCollector mAlertCollector;
	private CallCollector mCallCollector;
	/**
	 * Set by the deprecated performRegistration; a new processor is made only when none is
	 * running.
	 */
	private MccServiceRegistrationProcessor mRegistrationProcessor = null;
	/**
	 * Non-null only while monitoring is disabled: reinit creates it on the disabled path and shuts
	 * it down on every other path.
	 */
	private MccServiceReminderScheduler mBackgroundReminderScheduler = null;
	
	/**
	 * Two separate instances let the location callbacks tell by reference which one reported. The
	 * alert instance is stopped once a good fix arrives; the manual one only relays updates and
	 * timeouts to the UI by local broadcast.
	 */
	private BralatroLocationManager mAlertLocationManager = null;
	private BralatroLocationManager mManualLocationManager = null;

	/**
	 * Both HTTP schedulers exist only when the HTTP scheduler setting was on during onCreate.
	 * reinit never creates or removes them, and pingService treats a null mHttpScheduler as not
	 * refreshing.
	 */
	private MccServiceRemoteSettingsHttpScheduler mRemoteSettingsHttpScheduler = null;

	private MccServiceHttpScheduler mHttpScheduler = null;
	private QuestHttpScheduler mQuestHttpScheduler = null;
	private BroadcastMessageHttpScheduler mBroadcastMessageHttpScheduler = null;
	/**
	 * Created once in onCreate and kept across every reinit; reinit only starts, restarts or stops
	 * the script processor and stops route recording.
	 */
	private RouteTrackerManager mRouteTrackerManager = null;
	private ScriptProcessorManager mScriptProcessorManager = null;
	
	//
	// STARTING AND STOPPING SERVICE
	//

    public class ServiceBinder extends Binder {
        /**
         * Lets a client bound in the same process call the service's public methods directly.
         */
        public MccService getService() {
            return MccService.this;
        }
    }

    /**
     * Returns the shared binder, whose getService gives the caller this instance; nothing else
     * happens on bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        BralatroTools.log(getClass().getName(), "MccService received binding.");
        return mBinder;
    }

	/**
	 * Takes the notification settings from the start intent's extras, applies them without forcing
	 * a redraw, and asks to be restarted if killed. An exception while the extras are being read
	 * is swallowed before setupServiceNotification runs, so the previous notification fields stay
	 * in place.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		BralatroTools.log(getClass().getName(), "onStartCommand startId=" + startId + " flags=" + flags);

        try
        {
            // With START_STICKY the system may restart the service with a null intent, and an
            // intent may also carry no extras; in both cases the notification fields are left as
            // they were.
            if (intent != null) {
                if (intent.getExtras() != null) {
                    Bundle extras = intent.getExtras();
                    // The priority argument depends on the SDK level. On Jelly Bean or later it is
                    // the extra if present and PRIORITY_DEFAULT (0) otherwise; below Jelly Bean it
                    // is always 0. For example, on API 16 with the extra set to
                    // Notification.PRIORITY_MIN (-2), the stored priority is -2.
                    setupServiceNotification(
                            (Intent) extras.get(EXTRA_NOTIFICATION_INTENT),
                            extras.getString(EXTRA_NOTIFICATION_TITLE),
                            extras.getString(EXTRA_NOTIFICATION_TEXT),
                            extras.getInt(EXTRA_NOTIFICATION_ICON_RESOURCE),
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    ? (extras.containsKey(EXTRA_NOTIFICATION_PRIORITY)
                                    ? extras.getInt(EXTRA_NOTIFICATION_PRIORITY)
                                    : Notification.PRIORITY_DEFAULT)
                                    : 0);
                    // This refresh is not forced. If the service is already in the foreground, the
                    // new title, text and icon are stored but the visible notification is not
                    // rebuilt; refreshServiceNotification(true) would rebuild it.
                    refreshServiceNotification(false);
                    BralatroTools.log(getClass().getName(), "onStartCommand intent.getExtras()=" + intent.getExtras().toString());
                }
            }
        }
        catch (Exception e)
        {
        }

		// Tells the system to recreate the service after it is killed; such a restart can deliver
		// a null intent, which the check above handles.
		return Service.START_STICKY;
	}
	
	/**
	 * Setup order matters. The package name, time offset and settings are loaded before anything
	 * logs or reads settings, and the permission check comes before any component is built.
	 */
	@Override
	public void onCreate() {
        PACKAGE_NAME = getApplicationContext().getPackageName();

        BralatroTools.loadUtcRealtimeOffsetFromSharedPreferences(this);
        // Settings are refreshed before the operator name and app operator are logged below and
        // before reinit reads them.
        MccServiceSettings.updateSettings(this);

        try
        {
            // The instanceof check stops the crash handler from being installed over itself when
            // the service is created again in the same process. The current default handler is
            // passed to the new handler's constructor.
            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof BralatroUncaughtExceptionHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new BralatroUncaughtExceptionHandler(
                        Thread.getDefaultUncaughtExceptionHandler(),
                        "MCC",
                        "MCC_UncaughtExceptions.log",
                        getApplicationContext()));
            }
        }
        catch (Exception e)
        {
        }

        BralatroTools.log(getClass().getName(), "MccService 1.0.22 (170324) started ...");
        BralatroTools.log(getClass().getName(), "Operator: " + MccServiceSettings.getOperatorName() + " (" + MccServiceSettings.getAppOperator() + ")");
        BralatroTools.log(getClass().getName(), "Device: " + BralatroTools.getDeviceInfo());
        BralatroTools.log(getClass().getName(), "Memory: total=" + Runtime.getRuntime().totalMemory() + " free=" + Runtime.getRuntime().freeMemory() + " max=" + Runtime.getRuntime().maxMemory());

        // When permissions are missing, the service stops itself and none of the components below
        // are created. mDataCollector, both location managers and the schedulers stay null, and no
        // receivers are registered.
        if (!hasRequiredPermissions(this))
        {
            Log.e(getClass().getName(), "Unable to start MccService, insufficient permissions!");
            BralatroTools.logError(getClass().getName(), "Unable to start MccService, insufficient permissions!");
            stopSelf();
        }
        else
        {
            // The manual and alert location managers are created first and both report to this
            // service; locationManagerLocationUpdated compares against these two references.
            mManualLocationManager = new BralatroLocationManager(this);
            mManualLocationManager.setListener(this);

            mAlertLocationManager = new BralatroLocationManager(this);
            mAlertLocationManager.setListener(this);

            // The data collector must exist before reinit, which passes collectors to it, and
            // before the system listener, which is built around it and started with init.
            mDataCollector = new DataCollector(this);
            mDataCollector.setListener(this);

            mDataCollectorSystemListener = new DataCollectorSystemListener(this, mDataCollector);
            mDataCollectorSystemListener.init();

            // Both managers are built before reinit, because reinit calls into them on several
            // paths.
            mScriptProcessorManager = new ScriptProcessorManager(this, true, true);
            mRouteTrackerManager = new RouteTrackerManager(this);

            try
            {
                // Unregistering first, with any exception ignored, makes the registration below
                // independent of whether this receiver was already registered;
                // Context.unregisterReceiver throws IllegalArgumentException for a receiver that
                // is not registered.
                unregisterReceiver(mReinitialiseServiceBroadcastReceiver);
            }
            catch (Exception e)
            {
            }

            // The reinitialise receiver listens for a global broadcast, and the shutdown receiver
            // runs shutdown when the device powers off.
            registerReceiver(mReinitialiseServiceBroadcastReceiver, new IntentFilter(REINITIALISE_SERVICE_ACTION));
            registerReceiver(mShutdownBroadcastReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));

            // Forced, so a heartbeat scheduler created in this call gets rescheduleHeartbeat
            // twice: once when it is created and once in the force block at the end of reinit.
            reinit(true);

            // The HTTP scheduler setting is read only here. Turning it on or off later does not
            // create or remove the scheduler, because reinit never touches it. The first data send
            // is scheduled with a delay value of 9000.
            if (MccServiceSettings.getHttpSchedulerEnabled(this)) {
                mHttpScheduler = new MccServiceHttpScheduler(this);
                mHttpScheduler.scheduleSendData(9000L);
            } else {
                BralatroTools.log(getClass().getName(), "HTTP scheduler disabled");
            }

            // The remote settings scheduler is gated by the same HTTP scheduler setting rather
            // than one of its own. Its receiver is registered only in this case, which is why
            // shutdown unregisters it in a separate try.
            if (MccServiceSettings.getHttpSchedulerEnabled(this)) {
                mRemoteSettingsHttpScheduler = new MccServiceRemoteSettingsHttpScheduler(this);
                mRemoteSettingsHttpScheduler.scheduleRefresh();

                try {
                    // A REMOTE_SETTINGS_UPDATED_ACTION broadcast triggers reinit(true), so fetched
                    // remote settings take effect at once.
                    registerReceiver(mRemoteSettingsUpdatedBroadcastReceiver, new IntentFilter("com.bralatro.mcc.api.REMOTE_SETTINGS_UPDATED_ACTION"));
                } catch (Exception e) {
                }
            }
        }
	}
	
	/**
	 * Brings the running components into line with the current settings and state. When monitoring
	 * is disabled, the service is sleeping or the device is not registered, every optional monitor
	 * and scheduler is stopped. Otherwise each one starts if its setting, the blacklist and its
	 * permission check allow it, and stops if not. Each block creates a component only when its
	 * field is null, so repeated calls with unchanged settings change nothing. force only controls
	 * whether an existing heartbeat is rescheduled at the end.
	 */
	public void reinit(boolean force)
	{
		boolean disabled = MccServiceSettings.isMonitoringDisabled(this);
        boolean sleeping = MccServiceSettings.isSleeping(this);
        RegistrationManager registrationManager = RegistrationManager.getInstance(this);
        RegistrationDetails registrationDetails = registrationManager.getRegistrationDetails();

        // The notification is refreshed first without forcing: when disabled it is hidden, and
        // otherwise it is shown only if the service is not already in the foreground.
        refreshServiceNotification(false);

		// Check that handset isn't on the BLACKLIST
		boolean offTheNetwork = MccServiceSettings.isHandsetBlacklisted(this);
		// A blacklisted handset is only logged here. offTheNetwork then vetoes most components in
		// the enabled branch, but the wifi monitor, quests and broadcast messaging ignore it.
		if (offTheNetwork) {
			BralatroTools.log(getClass().getName(), "Handset " + Build.MANUFACTURER + "/" + Build.MODEL + " is BLACKLISTED!");
		}
		
		// Teardown branch. Sleeping and not registered are treated like disabled, except for the
		// script processor, route recording and the reminder scheduler, which are handled at the
		// end of this branch.
		if (disabled || sleeping || !registrationManager.isRegistered())
		{
            // The collectors get no shutdown call; they are nulled, and passing null tells the
            // data collector to drop them.
            if (mAlertCollector != null) {
                BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF alert collector");
                mAlertCollector = null;
				mDataCollector.setAlertCollector(mAlertCollector);
            }

            if (mCallCollector != null) {
                BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF call collector");
                mCallCollector = null;
				mDataCollector.setCallCollector(mCallCollector);
            }

            if (mDataMonitorManager != null) {
                BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF data monitor");
                mDataMonitorManager.shutdown();
                mDataMonitorManager = null;
            }
            
            if (mSessionMonitor != null) {
                BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF data session monitor");
                mSessionMonitor.shutdown();
                mSessionMonitor = null;
            }
            
            if (mSmsMonitor != null) {
                BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF SMS monitor");
                mSmsMonitor.shutdown();
                mSmsMonitor = null;
            }

            if (mRoamingMonitor != null) {
                BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF roaming monitor");
                mRoamingMonitor.shutdown();
                mRoamingMonitor = null;
            }

            if (mWifiMonitorManager != null) {
                BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF wifi monitor");
                mWifiMonitorManager.shutdown();
                mWifiMonitorManager = null;
            }

            if (mHeartbeatScheduler != null) {
                BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF heartbeat monitor");
                mHeartbeatScheduler.shutdown();
                mHeartbeatScheduler = null;
            }
            
            if (mQuestHttpScheduler != null) {
                BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF quest scheduler");
				mQuestHttpScheduler.shutdown();
				mQuestHttpScheduler = null;
			}

            if (mBroadcastMessageHttpScheduler != null) {
                BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF broadcast messaging scheduler");
				mBroadcastMessageHttpScheduler.shutdown();
				mBroadcastMessageHttpScheduler = null;
			}

			// The script processor stops only when monitoring is disabled or the sleep is caused
			// by the battery. A service asleep for another reason, or one that is merely
			// unregistered, keeps running its scheduled tests.
			if ((disabled || MccServiceSettings.isSleepingDueToBattery(this)) && mScriptProcessorManager != null && mScriptProcessorManager.isRunning()) {
                BralatroTools.log(getClass().getName(), "Disabled/Sleeping/Not registered, turning off background test scheduler");
				mScriptProcessorManager.shutdown();
            }

            // Only an explicit disable stops route recording and creates the reminder scheduler,
            // which is given a delay value of 1800000. A sleeping or unregistered service keeps
            // recording, and any reminder scheduler left from an earlier disable is shut down.
            if (disabled)
            {
                // Stop recording a route if the service is disabled
                if (mRouteTrackerManager.isRecording())
                {
                    BralatroTools.log(getClass().getName(), "Disabled, stopping recording route.");
                    mRouteTrackerManager.stopRecording(true, 3);
                }

                if (mBackgroundReminderScheduler == null) {
                    mBackgroundReminderScheduler = new MccServiceReminderScheduler(this);
                    mBackgroundReminderScheduler.schedule(1800000L);
                }
            }
            else if (mBackgroundReminderScheduler != null) {
                mBackgroundReminderScheduler.shutdown();
                mBackgroundReminderScheduler = null;
            }
		}
		else
		{	    
	        // Monitoring is active, so any reminder scheduler from a disabled period is stopped
	        // first.
	        if (mBackgroundReminderScheduler != null) {
	            mBackgroundReminderScheduler.shutdown();
	            mBackgroundReminderScheduler = null;
	        }

	        // Every monitor below follows the same pattern. When all conditions hold and the field
	        // is null, the monitor is created; when any condition fails and the field is non-null,
	        // it is shut down and nulled; otherwise nothing changes. For example, with auto alerts
	        // enabled but the handset blacklisted, an existing alert collector is dropped and no
	        // new one is made.
	        if (MccServiceSettings.getCollectAutoAlerts(this) && !offTheNetwork && AlertCollector.hasRequiredPermissions(this))
	        {
                if (mAlertCollector == null) {
                    BralatroTools.log(getClass().getName(), "Turning ON alert collector");
                    mAlertCollector = new AlertCollector(this);
                    mAlertCollector.setListener(this);
                    mDataCollector.setAlertCollector(mAlertCollector);
                }
            }
            else
            {
                if (mAlertCollector != null) {
                    BralatroTools.log(getClass().getName(), "Turning OFF alert collector");
                    mAlertCollector = null;
                    mDataCollector.setAlertCollector(mAlertCollector);
                }
            }

            if (MccServiceSettings.getCollectCallEvents(this) && !offTheNetwork && CallCollector.hasRequiredPermissions(this))
            {
            	if (mCallCollector == null)
            	{
            		BralatroTools.log(getClass().getName(), "Turning ON call collector");
					mCallCollector = new CallCollector(this);
                    mCallCollector.setListener(this);
                    mDataCollector.setCallCollector(mCallCollector);
            	}
            }
            else
            {
	            if (mCallCollector != null)
	            {
	                BralatroTools.log(getClass().getName(), "Turning OFF call collector");
					mCallCollector = null;
                    mDataCollector.setCallCollector(mCallCollector);
	            }
            }

            if (MccServiceSettings.getDataMonitorEnabled(this) && !offTheNetwork && DataMonitorManager.hasRequiredPermissions(this))
            {
            	if (mDataMonitorManager == null)
            	{
                    BralatroTools.log(getClass().getName(), "Turning ON data monitor");
					mDataMonitorManager = new DataMonitorManager(this);
            	}
            }
            else
            {
	            if (mDataMonitorManager != null)
	            {
	                BralatroTools.log(getClass().getName(), "Turning OFF data monitor");
	                mDataMonitorManager.shutdown();
					mDataMonitorManager = null;
	            }
            }
            
            // Unlike the other monitors in this method, the SMS monitor needs an explicit start()
            // call after it is constructed.
            if (MccServiceSettings.getSmsMonitorEnabled(this) && !offTheNetwork && SmsMonitor.hasRequiredPermissions(this))
            {
            	if (mSmsMonitor == null)
            	{
                    BralatroTools.log(getClass().getName(), "Turning ON SMS monitor");
					mSmsMonitor = new SmsMonitor(this);
                    mSmsMonitor.start();
            	}
            }
            else
            {
	            if (mSmsMonitor != null)
	            {
	                BralatroTools.log(getClass().getName(), "Turning OFF SMS monitor");
	                mSmsMonitor.shutdown();
					mSmsMonitor = null;
	            }
            }

            // The data session monitor has no permission check, only its setting and the
            // blacklist.
            if (MccServiceSettings.getDataSessionMonitorEnabled(this) && !offTheNetwork)
            {
            	if (mSessionMonitor == null)
            	{
                    BralatroTools.log(getClass().getName(), "Turning ON data session monitor");
					mSessionMonitor = new SessionMonitor(this);
            	}
            }
            else
            {
	            if (mSessionMonitor != null)
	            {
	                BralatroTools.log(getClass().getName(), "Turning OFF data session monitor");
					mSessionMonitor.shutdown();
					mSessionMonitor = null;
	            }
            }

            if (MccServiceSettings.getRoamingMonitorEnabled(this) && !offTheNetwork && RoamingMonitor.hasRequiredPermissions(this))
            {
                if (mRoamingMonitor == null)
                {
                    BralatroTools.log(getClass().getName(), "Turning ON roaming monitor");
                    mRoamingMonitor = new RoamingMonitor(this);
                }
            }
            else
            {
                if (mRoamingMonitor != null)
                {
                    BralatroTools.log(getClass().getName(), "Turning OFF roaming monitor");
                    mRoamingMonitor.shutdown();
                    mRoamingMonitor = null;
                }
            }

            // The wifi setting is read without a context and the blacklist is not consulted, so a
            // blacklisted handset can still run the wifi monitor.
            if (MccServiceSettings.getWifiManagerEnabled() && WifiMonitorManager.hasRequiredPermissions(this))
            {
                if (mWifiMonitorManager == null)
                {
                    BralatroTools.log(getClass().getName(), "Turning ON wifi monitor");
                    mWifiMonitorManager = new WifiMonitorManager(this);
                }
            }
            else
            {
                if (mWifiMonitorManager != null)
                {
                    BralatroTools.log(getClass().getName(), "Turning OFF wifi monitor");
                    mWifiMonitorManager.shutdown();
                    mWifiMonitorManager = null;
                }
            }

            // Quests
            boolean enableQuests = MccServiceSettings.getQuestEnabled(this);
            // Quests need both the setting and a registered MSISDN that is on the whitelist; the
            // MSISDN comes from the registration details read at the top of reinit. For example,
            // with the setting on but the MSISDN not whitelisted, an existing quest scheduler is
            // turned off.
            if (enableQuests)
            {
                // Quests are enabled,
                // check if this device is in the whitelist
                String msisdn = registrationDetails.getMsisdn();
                if (!Quests.isMsisdnInWhitelist(msisdn)) {
                    enableQuests = false;
                }
            }
            if (enableQuests) {
                // A new scheduler fetches after a delay value of 5000; one that already exists is
                // left alone, so a reinit never triggers an extra fetch.
                if (mQuestHttpScheduler == null) {
                    BralatroTools.log(getClass().getName(), "Turning ON quest scheduler");
                    mQuestHttpScheduler = new QuestHttpScheduler(this);
                    mQuestHttpScheduler.scheduleQuestRetrieval(5000L);
                }
            } else {
				if (mQuestHttpScheduler != null) {
                    BralatroTools.log(getClass().getName(), "Turning OFF quest scheduler");
                    mQuestHttpScheduler.shutdown();
                    mQuestHttpScheduler = null;
                }
            }

            // Broadcast messages
            boolean enableBroadcastMessages = MccServiceSettings.getBroadcastMessagingEnabled(this);
            // Broadcast messaging depends only on its setting; neither the blacklist nor the
            // whitelist applies.
            if (enableBroadcastMessages) {
                if (mBroadcastMessageHttpScheduler == null) {
                    BralatroTools.log(getClass().getName(), "Turning ON broadcast message scheduler");
                    mBroadcastMessageHttpScheduler = new BroadcastMessageHttpScheduler(this);
                    mBroadcastMessageHttpScheduler.scheduleBroadcastMessageRetrieval(5000L);
                }
            } else {
				if (mBroadcastMessageHttpScheduler != null) {
                    BralatroTools.log(getClass().getName(), "Turning OFF broadcast message scheduler");
                    mBroadcastMessageHttpScheduler.shutdown();
                    mBroadcastMessageHttpScheduler = null;
                }
            }

            // Heartbeat
            if (MccServiceSettings.getHeartbeatSchedulerEnabled(this) && !offTheNetwork)
            {
                // A newly created heartbeat scheduler is rescheduled at once; an existing one is
                // rescheduled only by the force block at the end of the method.
                if (mHeartbeatScheduler == null) {
                    BralatroTools.log(getClass().getName(), "Turning ON heartbeat scheduler");
					mHeartbeatScheduler = new HeartbeatScheduler(this);
                    mHeartbeatScheduler.rescheduleHeartbeat();
                }
            }
            else
            {
	            if (mHeartbeatScheduler != null) {
                    BralatroTools.log(getClass().getName(), "Turning OFF heartbeat scheduler");
					mHeartbeatScheduler.shutdown();
					mHeartbeatScheduler = null;
	            }
            }

			// Background (scheduled) test monitoring
			String scheduledTestXml = MccServiceSettings.getScheduledTestScript(this);
			// A null or empty script, or a blacklisted handset, stops the script processor;
			// shutdown is called whether or not it is running.
			if (scheduledTestXml == null || scheduledTestXml.length() <= 0 || offTheNetwork) {
                BralatroTools.log(getClass().getName(), "Scheduled test script empty (or handset is blacklisted), stopping test script scheduler");
				mScriptProcessorManager.shutdown();
			} else {
				// There are three cases for a non-empty script. If the processor is not running,
				// it starts. If it is running a different stored script, it is forced to restart
				// so the new script is used. If it is running the same script, or its current XML
				// is null, it is left alone. For example, running script A while settings now hold
				// B leads to forceRestart.
				if (!mScriptProcessorManager.isRunning()) {
                    BralatroTools.log(getClass().getName(), "Starting test scheduler");
					mScriptProcessorManager.start(true, null);
				} else {
					String currentTestXml = mScriptProcessorManager.getCurrentTestXml();
					if (currentTestXml != null && !currentTestXml.equals(scheduledTestXml)) {
                        BralatroTools.log(getClass().getName(), "Scheduled test script modified, forcing restart");
						mScriptProcessorManager.forceRestart();
					} else {
                        BralatroTools.log(getClass().getName(), "Scheduled test script unchanged");
                    }
				}
			}
            
            // force is true from onCreate, from the remote settings receiver, and from
            // reinitialise broadcasts whose settings_changed extra is true or absent; pingService
            // passes false.
            if (force)
            {
                if (mHeartbeatScheduler != null)
                {
                    mHeartbeatScheduler.rescheduleHeartbeat();
                }
            }
		}
	}
	
	
	/**
	 * Stops every component that exists, removes the notification and the receivers, and resets
	 * the last-send timestamps of both HTTP threads. All steps share one try, so an exception in
	 * any step skips the steps after it and is only logged. shutdown can run from the
	 * device-shutdown receiver and then again from onDestroy; on the second pass
	 * unregisterReceiver throws for the receivers already removed, and the catch logs it.
	 */
	public void shutdown()
	{
        hideServiceNotification();

        try {
            // The alert collector is handed the data collector's current snapshot; the call is
            // made only when an alert collector exists at this point.
            if (mAlertCollector != null) {
                mAlertCollector.shutdown(getDataCollector().getCurrentStateSnapshot());
            }

            if (mDataCollectorSystemListener != null) {
                mDataCollectorSystemListener.shutdown();
            }

            if (mHttpScheduler != null) {
                mHttpScheduler.shutdown();
            }

            if (mRemoteSettingsHttpScheduler != null) {
                mRemoteSettingsHttpScheduler.shutdown();
            }
			
			if (mDataMonitorManager != null) {
                // Tidy up
				mDataMonitorManager.shutdown();
            }

			if (mAlertLocationManager != null) {
				mAlertLocationManager.shutdown();
            }
			
			if (mManualLocationManager != null) {
				mManualLocationManager.shutdown();
            }

			if (mRouteTrackerManager != null) {
                // Tidy up
				mRouteTrackerManager.shutdown();
            }

            if (mHeartbeatScheduler != null) {
                mHeartbeatScheduler.shutdown();
            }
            
            if (mDataMonitorManager != null) {
                // Tidy up
                mDataMonitorManager.shutdown();
            }

            if (mSessionMonitor != null) {
                mSessionMonitor.shutdown();
            }

            if (mSmsMonitor != null) {
                mSmsMonitor.shutdown();
            }

            if (mRoamingMonitor != null) {
                mRoamingMonitor.shutdown();
            }

            if (mWifiMonitorManager != null) {
                mWifiMonitorManager.shutdown();
            }

			if (mScriptProcessorManager != null) {
	            mScriptProcessorManager.shutdown();
			}

            // The SMS queue comes from getInstance and is shut down whether or not an SMS monitor
            // was running.
            SmsQueue smsQueue = SmsQueue.getInstance(this);
            smsQueue.shutdown(this);

            hideServiceNotification();

            unregisterReceiver(mReinitialiseServiceBroadcastReceiver);
            unregisterReceiver(mShutdownBroadcastReceiver);

            MccServiceHttpThread.resetLastSendingTimestamp(this);
            MccServiceRemoteSettingsHttpThread.resetLastSendingTimestamp(this);
        }
        catch (Exception e)
        {
            BralatroTools.logException(getClass().getName(), e);
        }

        // This step has its own try because the receiver is registered only when the HTTP
        // scheduler setting was on in onCreate; otherwise unregisterReceiver throws and the
        // exception is ignored.
        try {
            unregisterReceiver(mRemoteSettingsUpdatedBroadcastReceiver);
        } catch (Exception e){
        }
    }

    /*
     * NOTIFICATION HANDLING
     */

    /**
     * @deprecated Use {@link #setupServiceNotification(Intent, String, String, int, int)} in conjunction with {@link #refreshServiceNotification(boolean)}
     * */
    @Deprecated
    public void displayNotification(Intent notificationIntent,String title, String text, int icon, int priority) {
        // Stores the content and forces a rebuild, so a notification already on screen is replaced
        // by one with the new content.
        setupServiceNotification(notificationIntent, title, text, icon, priority);
        refreshServiceNotification(true);
    }

    /**
     * Only stores the values; nothing is shown until refreshServiceNotification or
     * showServiceNotification runs. A null title, text or intent leaves the service unable to
     * enter the foreground.
     */
    public void setupServiceNotification(Intent notificationIntent,String title, String text, int icon, int priority) {
        mNotificationIntent = notificationIntent;
        mNotificationTitle = title;
        mNotificationText = text;
        mNotificationIcon = icon;
        mNotificationPriority = priority;
    }

    /**
     * Disabled monitoring always hides the notification, which also takes the service out of the
     * foreground. Otherwise force hides it first, so that showServiceNotification, which does
     * nothing while in the foreground, rebuilds it from the current fields.
     */
    public void refreshServiceNotification(boolean force) {
        boolean disabled = MccServiceSettings.isMonitoringDisabled(this);

        if (disabled)
        {
            hideServiceNotification();
        }
        else {
            if (force) {
                hideServiceNotification();
            }
            showServiceNotification();
        }
    }

    /**
     * Does nothing unless the flag says the service is in the foreground, so every call after the
     * first has no effect.
     */
    public void hideServiceNotification() {
        if (mServiceIsInForeground) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SERVICE_NOTIFICATION_ID);
            // stopForeground(true) also removes the notification; the cancel before it uses the
            // same id.
            stopForeground(true);
            mServiceIsInForeground = false;
        }
    }

    /**
     * Builds an ongoing notification that does not auto-cancel and whose tap opens
     * mNotificationIntent as an activity, then calls startForeground with it. It does nothing when
     * the service is already in the foreground or when the title, text or intent is null. The
     * builder depends on the SDK level: Notification.Builder from Honeycomb, with build() and a
     * priority from Jelly Bean; the support library's builder below Honeycomb; and a reflective
     * fallback. Any exception leaves the flag false.
     */
    public void showServiceNotification() {
        if (!mServiceIsInForeground)
        {
            try {
                if (mNotificationTitle != null && mNotificationText != null && mNotificationIntent != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        Notification.Builder builder = new Notification.Builder(this);
                        builder.setContentTitle(mNotificationTitle);
                        builder.setContentText(mNotificationText);
                        if (mNotificationIcon != 0) {
                            builder.setSmallIcon(mNotificationIcon);
                        }
                        builder.setWhen(System.currentTimeMillis());
                        builder.setOngoing(true);
                        builder.setAutoCancel(false);
                        // With FLAG_UPDATE_CURRENT and request code 0, a later call updates the
                        // extras of the existing PendingIntent instead of creating a second one.
                        builder.setContentIntent(PendingIntent.getActivity(this, 0, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                        // Only the four named priority constants pass through; any other value,
                        // such as 5, becomes PRIORITY_DEFAULT, so the priority always falls within
                        // MIN (-2) to MAX (2).
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // builder is a JellyBean or newer
                            if (mNotificationPriority == Notification.PRIORITY_MIN) {
                                builder.setPriority(Notification.PRIORITY_MIN);
                            } else if (mNotificationPriority == Notification.PRIORITY_HIGH) {
                                builder.setPriority(Notification.PRIORITY_HIGH);
                            } else if (mNotificationPriority == Notification.PRIORITY_LOW) {
                                builder.setPriority(Notification.PRIORITY_LOW);
                            } else if (mNotificationPriority == Notification.PRIORITY_MAX) {
                                builder.setPriority(Notification.PRIORITY_MAX);
                            } else {
                                builder.setPriority(Notification.PRIORITY_DEFAULT);
                            }

                            startForeground(SERVICE_NOTIFICATION_ID, builder.build());
                        } else {
                            // builder is a HoneyComb version
                            startForeground(SERVICE_NOTIFICATION_ID, builder.getNotification());
                        }

                        // Set only after startForeground has returned; if it throws, the outer
                        // catch leaves the flag false and the next call tries again.
                        mServiceIsInForeground = true;
                    } else {
                        // Pre-Honeycomb path: the support library's NotificationCompat builder is
                        // used when the library is present. Class.forName throws rather than returning
                        // null when the class is absent, so a missing class lands in the outer
                        // catch and leaves the service out of the foreground; the plain
                        // Notification branch below runs only if that check is false.
                        if (Class.forName("android.support.v4.app.NotificationCompat") != null) {
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                            builder.setContentTitle(mNotificationTitle);
                            builder.setContentText(mNotificationText);
                            if (mNotificationIcon != 0) {
                                builder.setSmallIcon(mNotificationIcon);
                            }
                            builder.setWhen(System.currentTimeMillis());
                            builder.setOngoing(true);
                            builder.setAutoCancel(false);
                            builder.setContentIntent(PendingIntent.getActivity(this, 0, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // builder is a Jelly Bean or newer
                                builder.setPriority(mNotificationPriority);
                            }

                            startForeground(SERVICE_NOTIFICATION_ID, builder.build());

                            mServiceIsInForeground = true;
                        } else {

                            // This constructor takes an icon, ticker text and a time, so the title
                            // doubles as the ticker text; the content is attached by reflection
                            // below.
                            Notification frontLayer = new Notification(mNotificationIcon, mNotificationTitle, System.currentTimeMillis());
                            frontLayer.flags |= Notification.FLAG_ONGOING_EVENT;
                            frontLayer.flags |= Notification.FLAG_NO_CLEAR;

                            PendingIntent svcIntent = (mNotificationIntent != null)
                                    ? PendingIntent.getActivity(this, 0, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                                    : PendingIntent.getActivity(this, 0, new Intent(), 0);

                            try {
                                // setLatestEventInfo is looked up by reflection with its four
                                // parameter types and invoked with the title, text and
                                // PendingIntent. If the method cannot be found or invoked, the
                                // exception is swallowed and the service stays out of the
                                // foreground.
                                Method notifySetter = frontLayer.getClass().getMethod("setLatestEventInfo", new Class[]{Context.class, CharSequence.class, CharSequence.class, PendingIntent.class});
                                notifySetter.invoke(frontLayer, new Object[]{this, mNotificationTitle, mNotificationText, svcIntent});

                                startForeground(SERVICE_NOTIFICATION_ID, frontLayer);

                                mServiceIsInForeground = true;
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                mServiceIsInForeground = false;
            }
        }
    }

    /**
     * Handles REINITIALISE_SERVICE_ACTION. A broadcast whose package_name extra names another
     * package is logged and ignored, while one without the extra is accepted. For example, an
     * intent with no extras runs reinit(true), because settings_changed defaults to true.
     */
    private BroadcastReceiver mReinitialiseServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BralatroTools.logInfo(getClass().getName(), "onReceive: " + intent.getAction());
            String packageName = intent.getStringExtra("package_name");

            if (packageName != null && !context.getPackageName().equals(packageName)) {
                BralatroTools.logWarning(getClass().getName(), "Received " + intent.getAction() + " from foreign package " + packageName + ", ignoring");
            }
            else {
                // A settings_changed value of false gives reinit(false), which applies the
                // settings without rescheduling an existing heartbeat.
                boolean settingsChanged = intent.getBooleanExtra("settings_changed", true);
                if (settingsChanged) {
                    reinit(true);
                } else {
                    reinit(false);
                }
            }
        }
    };

    /**
     * Runs the full shutdown when the device powers off; onDestroy can call shutdown again later.
     */
    private BroadcastReceiver mShutdownBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BralatroTools.logInfo(getClass().getName(), "onReceive: " + intent.getAction());
            shutdown();
        }
    };

    /**
     * Any remote settings update reapplies all settings with force, which reschedules the
     * heartbeat.
     */
    private BroadcastReceiver mRemoteSettingsUpdatedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reinit(true);
        }
    };

    /*
	 * INTERFACE CALLS
	 */
	
	public DataCollection getCurrentStateSnapshot()
	{
		// Both getters delegate to the data collector, which must exist; the snapshot variant is
		// the one that shutdown passes to the alert collector.
		return mDataCollector.getCurrentStateSnapshot();
	}
	
	public DataCollection getCurrentState()
	{
		return mDataCollector.getCurrentState();
	}
	
	/**
	 * The no-argument form always forces, so it runs the full HTTP refresh even when monitoring is
	 * disabled.
	 */
	public void sendData()
    {
		sendData(true);
	}
	
	/**
	 * With monitoring disabled and force false, only a registration check runs; otherwise a full
	 * HTTP refresh starts and pending SMS are sent. For example, sendData(false) while disabled
	 * gives only the registration check, and sendData(true) while disabled gives the full refresh.
	 */
	public void sendData(boolean force)
	{
		if (MccServiceSettings.isMonitoringDisabled(this) && !force)
		{
			performRegistrationCheck();
		}
		else {
			performHttpRefresh();

			// The SMS queue is flushed on a new thread using the application context, so the
			// caller returns immediately; any failure on that thread is swallowed.
			new Thread() {
				public void run() {
					try {
						// Start delivery of any remaining SMS
						SmsQueue smsQueue = SmsQueue.getInstance(getApplicationContext());
						if (!smsQueue.isEmpty()) {
							smsQueue.sendQueue(getApplicationContext());
						}
					}
					catch (Exception e)
					{
					}
				}
			}.start();
		}
	}

    /**
     * The public forms mark the check as user-triggered (scheduled false) or scheduled (true), and
     * both end in the private method below.
     */
    public void performRegistrationCheck()
    {
        performRegistrationCheck(false);
    }

    public void performScheduledRegistrationCheck()
    {
        performRegistrationCheck(true);
    }

    /**
     * Starts the HTTP intent service in registration-check-only mode unless it is already running.
     * If startService returns null, meaning the service component was not found, the work runs on
     * an MccServiceHttpThread in this process instead, unless one is already running. The thread's
     * second argument, true, matches perform_registration_check_only.
     */
    private void performRegistrationCheck(boolean scheduled)
    {
        if (!MccServiceHttpIntentService.isRunning()) {
            Intent intent = new Intent(this, MccServiceHttpIntentService.class);
            intent.putExtra("perform_registration_check_only", true);
            intent.putExtra("is_scheduled_http_refresh_extra", scheduled);

            if (startService(intent) == null) {
                // Service wasn't started, start it locally
                if (!MccServiceHttpThread.isRunning) {
                    MccServiceHttpThread t = new MccServiceHttpThread(this, true, scheduled);
                    t.start();
                }
            }
        }
    }

    public void performHttpRefresh()
    {
        performHttpRefresh(false);
    }

    public void performScheduledHttpRefresh()
    {
        performHttpRefresh(true);
    }

    /**
     * Same start-or-fallback flow as the registration check, but without the registration-only
     * extra; the fallback thread gets false for the argument that the registration check sets to
     * true.
     */
    private void performHttpRefresh(boolean scheduled)
    {
        if (!MccServiceHttpIntentService.isRunning()) {
            Intent intent = new Intent(this, MccServiceHttpIntentService.class);
            intent.putExtra("is_scheduled_http_refresh_extra", scheduled);

            if (startService(intent) == null) {
                // Service wasn't started, start it locally
                if (!MccServiceHttpThread.isRunning) {
                    MccServiceHttpThread t = new MccServiceHttpThread(this, false, scheduled);
                    t.start();
                }
            }
        }
    }

    public void performSettingsRefresh()
    {
        performSettingsRefresh(false);
    }

    public void performScheduledSettingsRefresh()
    {
        performSettingsRefresh(true);
    }

    /**
     * The same start-or-fallback pattern for the remote settings service, with
     * is_scheduled_settings_check_extra carrying the scheduled flag; the fallback thread takes
     * only the context and that flag.
     */
    private void performSettingsRefresh(boolean scheduled)
    {
        if (!MccServiceRemoteSettingsHttpIntentService.isRunning()) {
            Intent intent = new Intent(this, MccServiceRemoteSettingsHttpIntentService.class);
            intent.putExtra("is_scheduled_settings_check_extra", scheduled);

            if (startService(intent) == null) {
                // Service wasn't started, start it locally
                if (!MccServiceRemoteSettingsHttpThread.isRunning) {
                    MccServiceRemoteSettingsHttpThread t = new MccServiceRemoteSettingsHttpThread(this, scheduled);
                    t.start();
                }
            }
        }
    }

    /**
     * Reports only whether the HTTP intent service is running; a fallback MccServiceHttpThread in
     * this process is not counted.
     */
    public boolean isRefreshing()
    {
        return MccServiceHttpIntentService.isRunning();
    }

    /**
     * Does nothing while broadcast messaging is off or monitoring is inactive, because the
     * scheduler is null then.
     */
    public void refreshBroadcastMessages()
    {
        if (mBroadcastMessageHttpScheduler != null)
        {
            mBroadcastMessageHttpScheduler.performHttpRefresh();
        }
    }

    public void refreshSettings()
    {
        performSettingsRefresh();
    }

    /**
     * Quests also need a whitelisted MSISDN before the scheduler exists, so this call does nothing
     * on other devices.
     */
    public void refreshQuests()
    {
        if (mQuestHttpScheduler != null) {
            mQuestHttpScheduler.performHttpRefresh();
        }
    }

    /**
     * Compares the IMSI held in settings with the one stored in the registration details.
     * Different values, or one null and the other not, count as a change; two nulls or equal
     * strings do not. Incognito mode or any exception always gives false. For example, if settings
     * hold an IMSI and the registration has none, the result is true.
     */
    public static boolean hasSimChanged(Context context) {
        boolean simHasChanged = false;

        try {
            if (!MccServiceSettings.getIncognitoModeEnabled()) {
                String settingsSubscriberId = MccServiceSettings.getImsi(context);
                RegistrationManager rm = RegistrationManager.getInstance(context);
                RegistrationDetails rd = rm.getRegistrationDetails();

                if (settingsSubscriberId == null && rd.getImsi() != null) {
                    simHasChanged = true;
                } else if (settingsSubscriberId != null && rd.getImsi() == null) {
                    simHasChanged = true;
                } else if (settingsSubscriberId != null && rd.getImsi() != null) {
                    if (!settingsSubscriberId.equals(rd.getImsi())) {
                        simHasChanged = true;
                    }
                }
            }
        } catch (Exception e) {
            simHasChanged = false;
        }

        return simHasChanged;
    }

    public boolean hasSimChanged()
    {
        return hasSimChanged(this);
    }

    public void notifySimChanged()
    {
        notifySimChanged(this);
    }

    /**
     * Broadcasts SIM_CARD_CHANGED_ACTION locally with the IMSI currently in settings, which may be
     * null; any exception is swallowed, so the caller is never told that the broadcast failed.
     */
    public static void notifySimChanged(Context context) {
        try {
            String newIMSI = MccServiceSettings.getImsi(context);
            Intent intentIMSIChange = new Intent(SIM_CARD_CHANGED_ACTION);
            intentIMSIChange.putExtra("imsi", newIMSI);
            BralatroTools.sendLocalBroadcast(context, intentIMSIChange);
        } catch (Exception e){
        }
    }

    /**
     * Maintenance entry point. It reapplies the settings without forcing the heartbeat. Unless the
     * service is sleeping, it then re-checks system state, refreshes the data collector and moves
     * ready alerts from the alert queue into the event queue. The queue step is skipped while the
     * HTTP scheduler is refreshing and always runs when that scheduler is absent. Exceptions after
     * reinit are logged, not thrown.
     */
    public void pingService()
    {
		// Reinit settings
		reinit(false);
        
        // Data collector
		if (!MccServiceSettings.isSleeping(this))
		{
            try {
				// Check for changes to the system
				mDataCollectorSystemListener.reinit();
				
				// Make sure the data collector is updated
				mDataCollector.refresh();
				
                // Only process the queues if the HTTP scheduler isn't refreshing
                if (mHttpScheduler == null || !mHttpScheduler.isRefreshing()) {
                    // Get the queues
                    AlertQueue alertQueue = AlertQueue.getInstance(this);
                    EventQueue eventQueue = EventQueue.getInstance(this);

                    // Process the alert queue into the event queue
                    boolean processed = alertQueue.processQueue(this, eventQueue);
					
                    // Save any changes to the queues
                    if (processed) {
                        // Both queues are saved only when processQueue reports that it moved
                        // something, so a ping with nothing to move does no save.
                        eventQueue.saveQueue(this);
                        alertQueue.saveQueue(this);
                    }
                }
            } catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
            }
		}
    }
	
    /**
     * All three deprecated scheduling methods do nothing and always return false.
     */
    @Deprecated
    public boolean scheduleFrequentQueueFlush(long inititalTime)
    {
    	return false;
    }

    @Deprecated
    public boolean scheduleNormalQueueFlush()
    {
        return false;
    }

    @Deprecated
    public boolean scheduleSettingsRefresh()
    {
        return false;
    }
    
    /**
     * Calls the superclass first, then the same shutdown that runs on device power-off.
     */
    @Override
    public void onDestroy()
    {
		super.onDestroy();
        BralatroTools.log(getClass().getName(), "Shutting down MccService");
		shutdown();
    }
    
    public DataCollector getDataCollector()
    {
        return mDataCollector;
    }
    
    public DataCollectorSystemListener getDataCollectorSystemListener()
    {
        return mDataCollectorSystemListener;
    }

	/**
	 * These getters can return null: the data monitor, the alert and call collectors, and the SMS
	 * and session monitors exist only while reinit has them enabled.
	 */
	public DataMonitorManager getDataMonitorManager() {
		return mDataMonitorManager;
	}

    public AlertCollector getAlertCollector() {
        return mAlertCollector;
    }

	public CallCollector getCallCollector() {
		return mCallCollector;
	}
	
	public RouteTrackerManager getRouteTrackerManager() {
		return mRouteTrackerManager;
	}
	
	/**
	 * Returns the script processor manager created in onCreate, the one reinit starts with the
	 * scheduled test script.
	 */
	public ScriptProcessorManager getScheduledTestManager() {
		return mScriptProcessorManager;
	}

    public SmsMonitor getSmsMonitor() {
        return mSmsMonitor;
    }

    public SessionMonitor getSessionMonitor() {
        return mSessionMonitor;
    }
    
	/**
	 * Each data collector callback below turns its event into a local broadcast with no extras.
	 */
	@Override
	public void dataCollectorChanged() {
        BralatroTools.sendLocalBroadcast(this, new Intent(DATA_COLLECTOR_UPDATED_ACTION));
	}

	@Override
	public void dataCollectorSignalStrengthChanged() {
        BralatroTools.sendLocalBroadcast(this, new Intent(SIGNAL_STRENGTH_CHANGE_ACTION));
	}

	@Override
	public void dataCollectorServiceStateChanged() {
        BralatroTools.sendLocalBroadcast(this, new Intent(SERVICE_STATE_CHANGE_ACTION));
	}

	@Override
	public void dataCollectorCellChanged() {
        BralatroTools.sendLocalBroadcast(this, new Intent(CELL_CHANGE_ACTION));
	}

	/**
	 * The state argument is not forwarded with CALL_STATE_CHANGE_ACTION.
	 */
	@Override
	public void dataCollectorCallStateChanged(int state) {
        BralatroTools.sendLocalBroadcast(this, new Intent(CALL_STATE_CHANGE_ACTION));
	}
	
	@Override
	public void dataCollectorBatteryStateChanged() {
        BralatroTools.sendLocalBroadcast(this, new Intent(BATTERY_STATE_CHANGE_ACTION));
	}

    /**
     * Gives the new fix to the alert queue first, saving the queue only when locationUpdated
     * reports a change, and then broadcasts the fix. An exception is logged and skips the
     * broadcast.
     */
    @Override
    public void dataCollectorLocationChanged(Location location) {
        try
        {
            AlertQueue alertQueue = AlertQueue.getInstance(this);
            // Alerts parked by alertEventEnded while waiting for a fix are given this location
            // here; pingService later moves processed alerts on to the event queue.
            if (alertQueue.locationUpdated(location))
            {
                alertQueue.saveQueue(this);
            }

            Intent i = new Intent(LOCATION_CHANGED_ACTION);
            i.putExtra("location", location);
            BralatroTools.sendLocalBroadcast(this, i);
        }
        catch (Exception e)
        {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * On alert start, decides whether to start the alert location manager. Airplane mode and an
     * unregistered device skip everything. An alert that is not yet valid to enqueue, other than
     * type 6, gets a delayed check when GPS for auto alerts is on and the user is not roaming; the
     * location refresh starts only if the alert is still running at that point.
     */
    @Override
	public void alertEventStarted(AlertEvent alertEvent, final int eventType) {
    	
    	try
    	{
    		BralatroTools.log(getClass().getName(), "alertEventStarted: " + alertEvent.getTypeString());

			if (BralatroTools.inAirplaneMode(this)) {
				BralatroTools.log(getClass().getName(), "Airplane mode active, ignoring alert start");
			} else {
				boolean isRegistered = RegistrationManager.getInstance(this).getRegistrationDetails().isRegistered();
				if (!isRegistered) {
					BralatroTools.log(getClass().getName(), "Device is not registered, ignoring alert start");
				} else {
                    // Alert type 6 is a call alert
                    if (!alertEvent.isValidToEnqueue() && eventType != 6)
                    {
						if (!MccServiceSettings.getUseGpsForAutoAlerts(this)) {
							BralatroTools.log(getClass().getName(), "GPS for auto alerts disabled, skipping location refresh");
						} else if (MccServiceSettings.isUserRoaming(this)) {
							BralatroTools.log(getClass().getName(), "User is roaming, skipping location refresh");
						} else {
							// Wait past the alert duration threshold and check if the alert is still running
							Timer t = new Timer();
							
							// java.util.Timer counts in milliseconds, so the check fires
							// ALERT_DURATION_THRESHOLD plus 2000 ms after the start, 2 s past the
							// duration threshold.
							t.schedule(new TimerTask() {
								@Override
								public void run() {
									// The timer thread posts to the main looper, so the alert
									// collector and location manager are used on the main thread.
									// mAlertCollector is read when the post runs, so if reinit has
									// dropped it by then, no refresh starts.
									new Handler(getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											BralatroTools.log(getClass().getName(), "Checking if location services need starting for alert type " + eventType);
											
											// Check if the alert is still running
											if (mAlertCollector != null && mAlertCollector.hasAlertStarted(eventType)) {
												BralatroTools.log(getClass().getName(), "Alert type " + eventType + " still running, starting location service");
												// Uses the shared alert timeout and 3, the same
												// second argument that every location refresh in
												// this class passes.
												mAlertLocationManager.refreshLocation(MccServiceSettings.ALERT_LOCATION_REFRESH_TIMEOUT, 3);
											} else {
												BralatroTools.log(getClass().getName(), "Alert type " + eventType + " not running, skipping location refresh");
											}
										}
									});
								}
							}, MccServiceSettings.ALERT_DURATION_THRESHOLD + 2000L);
						}
					} else {
						BralatroTools.log(getClass().getName(), "Alert location is recent (or call alert), skipping location refresh");
					}
                }
			}
    	}
    	catch (Exception e)
    	{
    		BralatroTools.logException(getClass().getName(), e);
    	}
		
	}

	/**
	 * On alert end, first records qualifying type 5 alerts for dropped-call handling, then takes
	 * one of three routes: a mini tracker snapshot, a direct enqueue, or parking in the alert
	 * queue with a location refresh. When exceedsTimeCriteria is true the alert is always enqueued
	 * directly, because the tracking route requires it to be false.
	 */
	@Override
	public void alertEventEnded(AlertEvent alertEvent, final int eventType, boolean exceedsTimeCriteria) {
		
        BralatroTools.log(getClass().getName(), "alertEventEnded: " + alertEvent.getTypeString());

		if (BralatroTools.inAirplaneMode(this)) {
			BralatroTools.log(getClass().getName(), "Airplane mode active, ignoring alert start");
		} else {
            boolean isRegistered = RegistrationManager.getInstance(this).getRegistrationDetails().isRegistered();
            if (!isRegistered) {
                BralatroTools.log(getClass().getName(), "Device is not registered, ignoring alert start");
            } else {
				if (eventType == 5)
				{
					try
					{
						// The error code comes from the data collection captured at alert start; a
						// missing key or any other failure is swallowed and skips both the save
						// and the broadcast.
						int errorCode = alertEvent.getStartDataCollection().getInt("modem_error_code");
						// Codes 2005 and 1005 are excluded; for every other code the alert is
						// saved to the private file last_dropped_call.alert and
						// DROPPED_CALL_DETECTED_ACTION is sent.
						if (errorCode != 2005 && errorCode != 1005) {
							FileTools.saveObjectToPrivateFile(this, "last_dropped_call.alert", alertEvent, true);
                            Intent intent = new Intent(DROPPED_CALL_DETECTED_ACTION);
                            intent.putExtra("package_name", getPackageName());
							// This is a global sendBroadcast, not a local one; package_name is
							// attached so receivers can check that it came from this package.
							sendBroadcast(intent);
						}
					}
					catch (Exception e)
					{
					}
				}
				
				boolean startTrackingFirst = false;
				
				// Types 5 and 7 follow the dropped-call tracking setting, type 6 follows the call
				// tracking setting, and any other type never tracks first.
				switch (eventType)
				{
				case 5:
				case 7:
					startTrackingFirst = MccServiceSettings.getDroppedCallServiceTrackingEnabled(this);
					break;
				case 6:
					startTrackingFirst = MccServiceSettings.getCallServiceTrackingEnabled(this);
					break;
				default:
					startTrackingFirst = false;
					break;
				}
				
				if (startTrackingFirst && !exceedsTimeCriteria) {
					MiniTracker m = mDataCollector.getMiniTracker();
					// With no mini tracker, the alert is neither tracked nor enqueued on this
					// route.
					if (m != null) {

                        // The same readiness test as in alertEventStarted: valid to enqueue, a
                        // type 6 event, GPS for auto alerts off, or roaming. A ready alert is
                        // snapshotted with 30000, which the log gives as 30 s; any other alert
                        // waits 60000 and also starts a location refresh so that a fix may arrive
                        // first.
                        if (alertEvent.isValidToEnqueue() || eventType == 6 || !MccServiceSettings.getUseGpsForAutoAlerts(this) || MccServiceSettings.isUserRoaming(this)) {
                            BralatroTools.log(getClass().getName(), "Taking tracking samples in 30s ...");
                            m.takeMiniTrackerSnapshot(alertEvent, alertEvent.getStartTime(), 5000L, 30000);
                        } else {
                            BralatroTools.log(getClass().getName(), "Taking tracking samples in 60s ...");
                            m.takeMiniTrackerSnapshot(alertEvent, alertEvent.getStartTime(), 5000L, 60000);

                            // Force a location update as well
                            mAlertLocationManager.refreshLocation(MccServiceSettings.ALERT_LOCATION_REFRESH_TIMEOUT, 3);
                        }
					}
				} else {
                    if (!exceedsTimeCriteria) {

                        // Ready alerts go straight to the event queue; others are parked in the
                        // alert queue until a fix arrives through dataCollectorLocationChanged and
                        // pingService moves them on.
                        if (alertEvent.isValidToEnqueue() || eventType == 6 || !MccServiceSettings.getUseGpsForAutoAlerts(this) || MccServiceSettings.isUserRoaming(this)) {
                            // Enqueue the event directly
                            EventQueue eventQueue = EventQueue.getInstance(this);
                            eventQueue.add(this, alertEvent);
                            eventQueue.saveQueue(this);
                        } else {
                            // Don't enqueue the alert right away,
                            // wait to see if the current location has been refreshed

                            AlertQueue alertQueue = AlertQueue.getInstance(this);
                            alertQueue.add(alertEvent);
                            alertQueue.saveQueue(this);

                            // Force a location update as well
                            mAlertLocationManager.refreshLocation(MccServiceSettings.ALERT_LOCATION_REFRESH_TIMEOUT, 3);
                        }
                    } else {
                        // An alert that exceeds the time criteria is enqueued as it is, without
                        // waiting for a location.
                        EventQueue eventQueue = EventQueue.getInstance(this);
                        eventQueue.add(this, alertEvent);
                        eventQueue.saveQueue(this);
                    }
				}
            }
        }
		
	}

	/**
	 * Call events share the alert logic, and passing the same eventType keeps the type 6 special
	 * cases in force.
	 */
	@Override
	public void callEventStarted(AlertEvent alertEvent, final int eventType) {
		
		// Defer the code to the alertEventStarted method
		
		alertEventStarted(alertEvent, eventType);
		
	}

	/**
	 * exceedsTimeCriteria is always false for call events, so they never take the direct enqueue
	 * route reserved for alerts over the time criteria.
	 */
	@Override
	public void callEventEnded(AlertEvent alertEvent, final int eventType) {
		
		// Defer the code to the alertEventEnded method
		
		alertEventEnded(alertEvent, eventType, false);
		
	}

    /**
     * Scores are recorded only when the data collector has a mini tracker; otherwise they are
     * dropped.
     */
    @Override
    public void callEventMosScoreCalculated(double mosScore, int wbCount, int nbCount) {
        // Record the call scores on the mini tracker
        MiniTracker tracker = mDataCollector.getMiniTracker();
        if (tracker != null) {
            tracker.takeCallScoresPoint(mosScore, wbCount, nbCount);
        }
    }

    /*
	 * METRICELLLOCATIONMANAGERLISTENER IMPLEMENTATION
	 */
	
	public Location getLocation()
	{
		return mDataCollector.getLocation();
	}
	
	/**
	 * The timeout is passed through unchanged; the outcome arrives through
	 * locationManagerLocationUpdated or locationManagerTimedOut, which send the
	 * MANUAL_LOCATION_REFRESH actions.
	 */
	public void startManualLocationRefresh(long timeout) {
		mManualLocationManager.refreshLocation(timeout, 3);
	}
	
	public void stopManualLocationRefresh() {
		mManualLocationManager.stopLocationRefresh();
	}

	/**
	 * Every fix from either manager updates the data collector first, even a null one. The alert
	 * manager is then stopped once a fix is good enough: GPS better than 200 m or network better
	 * than 1500 m, and younger than 30 minutes in both cases. Fixes from any other provider never
	 * stop it. For example, a network fix at 800 m taken 10 minutes ago stops the refresh, and a
	 * GPS fix at 250 m does not.
	 */
	@Override
	public void locationManagerLocationUpdated(BralatroLocationManager mlm, Location l) {
		
        try
        {
            // Call back to data collector so that current state is updated
            long currentTimestamp = BralatroTools.currentTimeMillis();
            mDataCollector.callbackLocationChanged(l);

            if (l != null)
            {
                if (mlm == mAlertLocationManager)
                {
                    // Check if this is a satisfactory fix or if further attempts are required
                    long age = currentTimestamp - l.getTime();
                    // A fix without an accuracy value counts as 1000 m, which is too coarse for
                    // GPS but good enough for network.
                    double accuracy = (l.hasAccuracy() ? l.getAccuracy() : 1000);

                    if (l.getProvider().equals(LocationManager.GPS_PROVIDER))
                    {
                        if (accuracy < LOCATION_GOOD_GPS_ACCURACY_THRESHOLD && age < LOCATION_GOOD_AGE_THRESHOLD)
                        {
                            BralatroTools.log(getClass().getName(), "Good GPS location detected, stopping all location monitors, accuracy=" + accuracy + " age=" + (age / 1000) + "s");
                            mAlertLocationManager.stopLocationRefresh();
                        }
                    }
                    else if (l.getProvider().equals(LocationManager.NETWORK_PROVIDER))
                    {
                        if (accuracy < LOCATION_GOOD_NETWORK_ACCURACY_THRESHOLD && age < LOCATION_GOOD_AGE_THRESHOLD)
                        {
                            BralatroTools.log(getClass().getName(), "Good network location detected, stopping all location monitors, accuracy=" + accuracy + " age=" + (age / 1000) + "s");
                            mAlertLocationManager.stopLocationRefresh();
                        }
                    }
                }
                else if (mlm == mManualLocationManager)
                {
                    // Tell the UI that the location has been updated
                    BralatroTools.sendLocalBroadcast(this, new Intent(MANUAL_LOCATION_REFRESH_LOCATION_UPDATED));
                }
            }
        }
        catch (Exception e)
        {
            BralatroTools.logException(getClass().getName(), e);
        }
	}

	/**
	 * Only the manual manager's timeout is reported; an alert location timeout is ignored.
	 */
	@Override
	public void locationManagerTimedOut(BralatroLocationManager mlm) {

        try
        {
            if (mlm == mManualLocationManager)
            {
                // Tell the UI that the location has timed out
                BralatroTools.sendLocalBroadcast(this, new Intent(MANUAL_LOCATION_REFRESH_TIMED_OUT));
            }
        }
        catch (Exception e)
        {
            BralatroTools.logException(getClass().getName(), e);
        }
	}

	/**
	 * Provider enable and disable events from either manager are forwarded to the data collector
	 * unchanged.
	 */
	@Override
	public void locationManagerProviderStateChanged(BralatroLocationManager mlm, String provider,
                                                    boolean enabled) {

		mDataCollector.callbackLocationProviderStateChanged(provider, enabled);
	}

    /*
     * REGISTRATION
     */

    public static void setRegistrationMsisdn(final Context context, final String msisdn) {
        // Null and empty strings are ignored, so this method never clears an existing MSISDN.
        if (msisdn != null && msisdn.length() > 0) {
            MccServiceSettings.setMsisdn(context, msisdn);
        }
    }

	/**
	 * Starts registration unless a processor is already running. A non-null MSISDN is stored and
	 * the data collector refreshed first, and the header enrichment check is then skipped. Unlike
	 * setRegistrationMsisdn, an empty string passes this check and is stored.
	 */
	@Deprecated
    public void performRegistration(final String msisdn) {
		if (mRegistrationProcessor == null ||  !mRegistrationProcessor.isRunning()) {

            // If a custom MSISDN has been supplied then override the
            // existing MSISDN value and refresh the data collector
            // in order to capture the new MSISDN
            if (msisdn != null) {
                MccServiceSettings.setMsisdn(this, msisdn);
                mDataCollector.refresh();
            }

            mRegistrationProcessor = new MccServiceRegistrationProcessor(this);
            if (msisdn != null) {
                mRegistrationProcessor.setSkipHeaderEnrichementCheck(true);
            }
            mRegistrationProcessor.start();
        }
    }

	/**
	 * Cancels the processor only while it is still running; otherwise does nothing.
	 */
	@Deprecated
    public void cancelRegistration() {
		if (mRegistrationProcessor != null && mRegistrationProcessor.isRunning()) {
            mRegistrationProcessor.cancel();
        }
    }

    /*
     * PERMISSIONS
     */

    public static boolean hasRequiredPermissions(Context context)
    {
        // Network state and internet permissions are both required, plus either coarse or fine
        // location. For example, fine location granted with coarse denied still passes, while
        // internet denied fails whatever the location permissions are.
        return BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
                BralatroTools.checkSelfPermission(context, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED &&
                ((BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED));
    }
}
