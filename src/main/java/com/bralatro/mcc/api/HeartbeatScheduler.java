/*
 * Drives a periodic heartbeat for MccService. A one-shot wall-clock wake-up alarm is re-armed on
 * every firing and on every screen change, and each firing decides whether to check registration,
 * refresh GPS, wake the device and queue a signal-point event. Control flows from onReceive,
 * through an optional GPS refresh finished by the location callbacks, to doHeartbeat and then to a
 * delayed takeHeartbeatPoint. The interval depends on screen state and is stored in
 * mCurrentHeartbeatInterval just before each spacing check. The last signal-point time is kept in
 * memory and in default shared preferences, so spacing survives restarts. shutdown must be called
 * to cancel the alarm, stop location refreshes and unregister the receiver.
 */
package com.bralatro.mcc.api;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManagerListener;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

/**
 * Acts as the receiver for its own alarm and for the screen broadcasts. It also listens to two
 * location managers: one refreshes GPS before a heartbeat, the other refreshes the network
 * location during it.
 */
public class HeartbeatScheduler extends BroadcastReceiver implements BralatroLocationManagerListener {
    public static final String HEARTBEAT_ACTION = "com.bralatro.mcc.api.HeartbeatScheduler.HEART_BEAT";

    /**
     * Owning service, used as the Context for every system service, preference, receiver and
     * location call.
     */
    private MccService mService;

    /*
        The pending intent used for the heartbeat wake up alarm
     */
    private PendingIntent mHeartbeatPendingIntent;

    /*
        The last set heartbeat interval, defaults to 0.
        When set to < 10 sec, no alarms will be scheduled
     */
    private long mCurrentHeartbeatInterval = 0;

    /*
        Timestamp of the last heartbeat signal point
     */
    private long mLastSignalPointTimestamp = 0;

    /*
        Timestamp of the last time a GPS location refresh was done
     */
    private long mLastLocationRefreshTimestamp = 0;

    /*
        Timestamp of the last time when the MccService binder was last pinged
     */
    private long mLastServicePingTime = 0;

    /*
        The location manager used to do a GPS location refresh
     */
    private BralatroLocationManager mGpsRefreshLocationManager;

    /*
        The location manager used to do a network location refresh
     */
    private BralatroLocationManager mNetworkRefreshLocationManager;

    public HeartbeatScheduler(MccService service) {
        mService = service;

        // Restores the wall-clock time of the last point so the spacing check in onReceive still
        // applies after the service is recreated. A value of 0, when nothing was stored, lets the
        // first heartbeat pass.
        mLastSignalPointTimestamp = PreferenceManager.getDefaultSharedPreferences(mService).getLong("last_signal_point_timestamp", 0);

        //Register the BroadcastReceiver that will wake us up
        mService.registerReceiver(this, new IntentFilter(HEARTBEAT_ACTION));
        // The screen broadcasts drive the switch between the screen-on and screen-off intervals.
        // The single unregisterReceiver call in shutdown removes all three registrations.
        mService.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_ON));
        mService.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        Intent intent = new Intent(HEARTBEAT_ACTION);
        // The package name extra lets onReceive ignore a heartbeat broadcast sent by another
        // package with the same action.
        intent.putExtra("package_name", service.getPackageName());
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for this action and request code. The
        // cancels here and in rescheduleHeartbeat therefore also clear an alarm left by an earlier
        // instance.
        mHeartbeatPendingIntent = PendingIntent.getBroadcast(mService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Created eagerly because doHeartbeat uses it without a null check. The GPS manager is
        // created lazily in onReceive.
        mNetworkRefreshLocationManager = new BralatroLocationManager(mService);
        mNetworkRefreshLocationManager.setListener(this);

        //Clear the heartbeat alarm on init
        AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
        // Starts with no pending alarm; the first one is set only when rescheduleHeartbeat is
        // called.
        alarmManager.cancel(mHeartbeatPendingIntent);
    }

    /**
     * Picks the interval from the current screen state. An alarm armed while the screen is on
     * keeps the screen-on interval until the next firing or screen change.
     */
    public void rescheduleHeartbeat() {
        PowerManager powerManager = (PowerManager)mService.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isScreenOn()) {
            rescheduleHeartbeat(MccServiceSettings.getHeartbeatIntervalWhileScreenOn(mService));
        } else {
            rescheduleHeartbeat(MccServiceSettings.getHeartbeatInterval(mService));
        }
    }
    
    /**
     * Replaces any pending alarm with one non-repeating RTC_WAKEUP alarm interval ms from now, so
     * onReceive must call back here on each firing to keep the chain going. Errors are swallowed.
     */
    private void rescheduleHeartbeat(long interval) {
        try {
            AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);

            //Un-schedule
            alarmManager.cancel(mHeartbeatPendingIntent);

            //Reschedule
            long currentTimestamp = System.currentTimeMillis();
            // Stored even when too short, because onReceive's spacing check reads it right after
            // this call.
            mCurrentHeartbeatInterval = interval;
            // Intervals under 10000 ms leave no alarm, so heartbeats stop until the next screen-on
            // broadcast re-arms one.
            if (mCurrentHeartbeatInterval >= 10000) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, mCurrentHeartbeatInterval + currentTimestamp, mHeartbeatPendingIntent);

                String timestamp = BralatroTools.utcToTimestamp(mCurrentHeartbeatInterval + currentTimestamp);
                BralatroTools.log(getClass().getName(), "Scheduling HEARTBEAT_ACTION alarm to fire @ " + timestamp + " (interval " + mCurrentHeartbeatInterval/1000 + "s)");
            } else {
                BralatroTools.log(getClass().getName(), "Un-scheduling HEARTBEAT_ACTION (interval " + mCurrentHeartbeatInterval/1000 + "s)");
            }
        } catch (Exception e) {}
    }
    
    /**
     * Cancels the alarm and stops both location refreshes. The GPS manager is dropped, so a later
     * refresh creates a fresh one. Unregistering sits in its own try so it still runs if the first
     * block throws.
     */
    public void shutdown() {
        try {
            //Un-schedule the alarm
            BralatroTools.log(getClass().getName(), "Un-scheduling heartbeat alarms");
            AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mHeartbeatPendingIntent);

            //Stop location managers

            if (mGpsRefreshLocationManager != null) {
                mGpsRefreshLocationManager.stopLocationRefresh();
                mGpsRefreshLocationManager = null;
            }

            if (mNetworkRefreshLocationManager != null) {
                mNetworkRefreshLocationManager.stopLocationRefresh();
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

        try {
            //Un-register the broadcast receiver that will wake us up
            mService.unregisterReceiver(this);
        } catch (Exception e) {}
    }

    /**
     * Screen-off only re-arms the alarm with the screen-off interval. Screen-on and the heartbeat
     * alarm re-arm it and may then run a heartbeat. Every exception is swallowed, so a failure
     * leaves only the alarm just set.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            long currentTimestamp = System.currentTimeMillis();

            BralatroTools.log(getClass().getName(), "onReceive:" + intent.getAction());

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                rescheduleHeartbeat();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)
                    || intent.getAction().equals(HEARTBEAT_ACTION)){
                String packageName = intent.getStringExtra("package_name");

                // Screen broadcasts carry no package extra, so a null name is accepted; only a
                // heartbeat broadcast naming another package is ignored.
                if (packageName != null && !context.getPackageName().equals(packageName)) {
                    BralatroTools.logWarning(getClass().getName(), "Received " + intent.getAction() + " from foreign package " + packageName + ", ignoring");
                } else {
                    // Re-armed before the registration and spacing checks, so the chain continues
                    // even when this heartbeat is skipped.
                    rescheduleHeartbeat();

                    //Ensure that we are registered
                    RegistrationManager rm = RegistrationManager.getInstance(mService);
                    // Unregistered users get no heartbeat, but the alarm is already re-armed. Past
                    // this check, a point is allowed once elapsed time reaches the interval minus
                    // the smaller of half the interval and 60000 ms. A 300000 ms interval needs
                    // 240000 ms, and a 60000 ms interval needs 30000 ms, so an alarm delivered
                    // slightly early is not skipped.
                    if (rm.isRegistered() == false) {
                        BralatroTools.log(getClass().getName(), "Skipping heartbeat, user not registered");
                    } else {
                        //Ensure that enough time has passed since the last signal point
                        if (!(currentTimestamp - mLastSignalPointTimestamp < (mCurrentHeartbeatInterval - Math.min(mCurrentHeartbeatInterval/2, 60000)))) {
                            //Check to see if we need to do a GPS location refresh
                            boolean performLocationRefresh = false;
                            // A timeout of 0 or less disables the GPS refresh, so the code goes
                            // straight to doHeartbeat.
                            long gpsRefreshTimeout = MccServiceSettings.getHeartbeatGpsRefreshTimeout(mService);
                            if (gpsRefreshTimeout > 0) {
                                pingMccService();
                                Location loc = mService.getLocation();
                                // A refresh is wanted when the location is missing, 100 m accuracy
                                // or worse, or at least 120000 ms (two minutes) old.
                                if (loc == null || loc.getAccuracy() >= 100.0 || System.currentTimeMillis() - loc.getTime() >= 120000) {
                                    performLocationRefresh = true;
                                    BralatroTools.log(getClass().getName(), "Current location is no good, performing GPS refresh");
                                }

                                // With GPS off, no refresh is tried and the heartbeat proceeds
                                // with the location the service already has.
                                if (!BralatroTools.isGpsEnabled(mService)) {
                                    performLocationRefresh = false;
                                }

                                //Only do a location refresh if one hasn't been performed recently
                                if (performLocationRefresh && mLastLocationRefreshTimestamp > 0
                                        && SystemClock.elapsedRealtime() - mLastLocationRefreshTimestamp <= (MccServiceSettings.getHeartbeatInterval(mService)+5000)) {
                                    // Refreshes are spaced by the getHeartbeatInterval setting
                                    // plus 5000 ms, not by the interval chosen above. The gap is
                                    // measured with elapsedRealtime, so wall-clock changes do not
                                    // affect it; a stored 0 means no refresh has happened yet.
                                    performLocationRefresh = false;
                                    BralatroTools.log(getClass().getName(), "Already did a GPS refresh recently, skipping this one");
                                }
                            }

                            if (performLocationRefresh) {
                                // Created on first use. An existing manager is stopped first, so a
                                // refresh still running from before restarts with the new timeout.
                                if (mGpsRefreshLocationManager == null) {
                                    mGpsRefreshLocationManager = new BralatroLocationManager(mService);
                                    mGpsRefreshLocationManager.setListener(this);
                                } else {
                                    mGpsRefreshLocationManager.stopLocationRefresh();
                                }
                                mLastLocationRefreshTimestamp = SystemClock.elapsedRealtime();
                                // doHeartbeat is deferred until locationManagerLocationUpdated
                                // gets a fix better than 200 m, or until locationManagerTimedOut
                                // fires.
                                mGpsRefreshLocationManager.refreshLocation(gpsRefreshTimeout, 1);
                            } else {
                                doHeartbeat();
                            }

                        } else {
                            BralatroTools.log(getClass().getName(), "Skipping signal point, time between points too short, last point taken @ "
                                    + BralatroTools.utcToTimestamp(mLastSignalPointTimestamp)
                                    + " (elapsed " + (currentTimestamp - mLastSignalPointTimestamp) + " ms"
                                    + ", interval " + (mCurrentHeartbeatInterval - Math.min(mCurrentHeartbeatInterval / 2, 60000)) + " ms)");
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Skips entirely in airplane mode. Otherwise it may wake the screen and pings the service.
     * Only when the screen is on does it start a network location refresh and schedule a signal
     * point 3000 ms later.
     */
    private void doHeartbeat() {
        try {
            if (BralatroTools.inAirplaneMode(mService)) {
                BralatroTools.logWarning(getClass().getName(), "Flight mode enabled, skipping heartbeat");
                return;
            }

            //Wake the device if needed
            if (BralatroTools.checkSelfPermission(mService, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                long duration = MccServiceSettings.getHeartbeatWakeupDuration(mService);
                if (duration > 0) {
                    PowerManager powerManager = (PowerManager)mService.getSystemService(Context.POWER_SERVICE);
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on, so the screen-on check below can
                    // pass even if the screen was off. acquire(duration) releases the lock by
                    // itself after duration ms.
                    powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "mcc").acquire(duration);
                }
            }

            pingMccService();

            //Optionally do a network location refresh only if the screen is on
            PowerManager powerManager = (PowerManager)mService.getSystemService(Context.POWER_SERVICE);
            if (powerManager.isScreenOn()) {
                // The network manager is reused across heartbeats; locationManagerLocationUpdated
                // stops it once a fix is accurate and recent enough.
                mNetworkRefreshLocationManager.refreshLocation(MccServiceSettings.LOCATION_REFRESH_DURATION, 2);

                //Finally take a signal point in 3 sec
                if (MccServiceSettings.getHeartbeatTakeSignalPointEnabled(mService)) {
                    // Posting to the main looper runs takeHeartbeatPoint on the main thread
                    // whichever thread called doHeartbeat.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            takeHeartbeatPoint();
                        }
                    }, 3000);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Rechecks the screen because it may have turned off during the 3000 ms delay. A location
     * threshold of 0 or less disables its check, and with both disabled even a null location
     * passes. Accuracy is checked before age, so only one reason is logged.
     */
    private void takeHeartbeatPoint() {
        try {
            long currentTimestamp = System.currentTimeMillis();
            PowerManager powerManager = (PowerManager)mService.getSystemService(Context.POWER_SERVICE);
            boolean screenOn = powerManager.isScreenOn();

            //Do not take a signal point if the screen if off
            if (screenOn == true) {

                //Ensure that the Location is good enough for signal points
                Location loc = mService.getLocation();
                long locationAccuracyThreshold = MccServiceSettings.getHeartbeatLocationAccuracyThreshold(mService);
                long locationAgeThreshold = MccServiceSettings.getHeartbeatLocationAgeThreshold(mService);
                boolean isLocationGood = true;
                if (locationAccuracyThreshold > 0 || locationAgeThreshold > 0) {
                    if (loc == null) {
                        isLocationGood = false;
                        BralatroTools.logWarning(getClass().getName(), "Heartbeat location invalid, skipping signal point");
                    } else {
                        long locationAge = BralatroTools.currentTimeMillis() - loc.getTime();
                        if (locationAccuracyThreshold > 0 && loc.getAccuracy() > locationAccuracyThreshold) {
                            isLocationGood = false;
                            BralatroTools.logWarning(getClass().getName(), "Heartbeat location inaccurate (" + loc.getAccuracy() + " > " + locationAccuracyThreshold + ") , skipping signal point");
                        } else if (locationAgeThreshold > 0 && locationAge > locationAgeThreshold) {
                            isLocationGood = false;
                            BralatroTools.logWarning(getClass().getName(), "Heartbeat location too old (" + locationAge + " > " + locationAgeThreshold + ") , skipping signal point");
                        }
                    }
                }

                if (isLocationGood) {
                    EventQueue queue = EventQueue.getInstance(mService);
                    DataCollection sdc = mService.getCurrentStateSnapshot();
                    sdc.setEventType(9, 24);
                    if (!sdc.isInService()) {
                        BralatroTools.log(getClass().getName(), "Taking signal point (out of service), last point taken at " + BralatroTools.utcToTimestamp(mLastSignalPointTimestamp));
                        sdc.clearCellLocation();
                    } else {
                        BralatroTools.log(getClass().getName(), "Taking signal point, last point taken at " + BralatroTools.utcToTimestamp(mLastSignalPointTimestamp));
                    }
                    queue.add(mService, sdc);
                    queue.saveQueue(mService);
                }

                //Make note of the time of this point
                mLastSignalPointTimestamp = currentTimestamp;

                // The time is recorded whenever the screen was on, even if the location check
                // rejected the point. It is committed synchronously so the constructor can read it
                // back after a restart.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mService);
                sharedPreferences.edit().putLong("last_signal_point_timestamp", mLastSignalPointTimestamp).commit();
            } else if (screenOn == false) {
                BralatroTools.log(getClass().getName(), "Skipping signal point, screen off");
            }
        } catch (Exception e) {}
    }

    /**
     * A location without accuracy counts as 1000 m. That never ends a GPS refresh, which needs
     * under 200 m, but can end a network refresh, which needs under 1500 m and an age under
     * 1800000 ms (30 minutes). Every update is published to the data collector before the stop
     * check, and a GPS refresh that ends here runs the deferred doHeartbeat.
     */
    @Override
    public void locationManagerLocationUpdated(BralatroLocationManager manager, Location location) {
        try {
            long age = System.currentTimeMillis() - location.getTime();
            double accuracy = 1000;
            if (location.hasAccuracy()) {
                accuracy = location.getAccuracy();
            }
            if (manager == mGpsRefreshLocationManager) {
                //Publish the location to the data collector
                mService.getDataCollector().callbackLocationChanged(location);

                if (accuracy < 200) {
                    //We are done
                    mGpsRefreshLocationManager.stopLocationRefresh();
                    doHeartbeat();
                }
            } else if (manager == mNetworkRefreshLocationManager) {
                //Publish the location to the data collector
                mService.getDataCollector().callbackLocationChanged(location);

                if (accuracy < 1500 && age < 1000*60*30) {
                    //We are done
                    mNetworkRefreshLocationManager.stopLocationRefresh();
                }
            }
        } catch (Exception e) {}
    }

    @Override
    public void locationManagerProviderStateChanged(BralatroLocationManager manager, String provider, boolean enabled) {
        //Do nothing
    }

    /**
     * Only a GPS timeout is handled, by running the heartbeat with whatever location the service
     * already has; a network refresh timeout is ignored.
     */
    @Override
    public void locationManagerTimedOut(BralatroLocationManager manager) {
        try {
            if (manager == mGpsRefreshLocationManager) {
                BralatroTools.log(getClass().getName(), "GPS refresh timed-out");

                //We're done, do the heartbeat
                mGpsRefreshLocationManager.stopLocationRefresh();
                doHeartbeat();
            }
        } catch (Exception e) {}
    }

    /**
     * Pings the service at most once every 600000 ms (10 minutes) of elapsedRealtime, and the
     * first call always pings. Calls in between only refresh the data collector, ignoring its
     * errors.
     */
    private void pingMccService() {
        if (mLastServicePingTime == 0 || SystemClock.elapsedRealtime() - mLastServicePingTime > (1000*60*10)) {
            mLastServicePingTime = SystemClock.elapsedRealtime();
            mService.pingService();
        } else {
            try {
                mService.getDataCollector().refresh();
            } catch (Exception e) {}
        }
    }

    /**
     * Checks that a location permission and the network state permission are granted
     */
    public static boolean hasRequiredPermissions(Context context) {
        boolean hasRequiredPermissions = true;
        // Either coarse or fine location is enough here; the network state permission is required
        // on its own below.
        if (BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            hasRequiredPermissions = false;
        }

        if (BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            hasRequiredPermissions = false;
        }

        return hasRequiredPermissions;
    }
}
