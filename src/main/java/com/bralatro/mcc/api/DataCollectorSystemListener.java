package com.bralatro.mcc.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

/**
 * Bridges telephony callbacks, system broadcasts and the service sleep/wake alarms to a
 * DataCollector. Sleep/wake handling, SIM-change checks, reinitialise requests and Wi-Fi hotspot
 * events only run when the context is an MccService.
 */
public class DataCollectorSystemListener {

    private static final String MCCSERVICE_SLEEP_ACTION = "com.bralatro.mcc.api.MCCSERVICE_SLEEP_ACTION";
    private static final String MCCSERVICE_WAKE_ACTION = "com.bralatro.mcc.api.MCCSERVICE_WAKE_ACTION";

    private Context mContext = null;
    private DataCollector mDataCollector = null;
    private MccServicePhoneStateListener mPhoneStateListener = null;
    private MccServiceBroadcastReceiver mBroadcastReceiver = null;
    private boolean mIsMccServiceListener = false;

    private class MccServicePhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (mDataCollector != null) {
                mDataCollector.callbackCallStateChanged(state, incomingNumber);
            }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);

            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                // In debug mode a fixed GSM cell replaces the real one, but only when both
                // overrides are positive; otherwise the reported location passes through
                // unchanged.
                if (MccServiceSettings.OVERRIDE_CID > 0 && MccServiceSettings.OVERRIDE_LAC > 0) {
                    GsmCellLocation overrideLocation = new GsmCellLocation();
                    overrideLocation.setLacAndCid(MccServiceSettings.OVERRIDE_LAC, MccServiceSettings.OVERRIDE_CID);
                    if (mDataCollector != null) {
                        mDataCollector.callbackCellLocationChanged(overrideLocation);
                    }
                } else {
                    if (mDataCollector != null) {
                        mDataCollector.callbackCellLocationChanged(location);
                    }
                }
            } else {
                if (mDataCollector != null) {
                    mDataCollector.callbackCellLocationChanged(location);
                }
            }
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);

            if (mDataCollector != null) {
                // The cell location is refreshed before the callback so the collector sees the
                // cell that matches the new data or service state.
                mDataCollector.refreshCellLocation();
                mDataCollector.callbackDataConnectionStateChanged(state, networkType);
            }

        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);

            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                if (MccServiceSettings.OVERRIDE_SERVICE_STATE != null) {
                    // The override copies the real state and only changes the service state value;
                    // an unrecognised override string leaves the copy identical to the real state.
                    ServiceState overrideState = new ServiceState(serviceState);
                    if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("out_of_service")) {
                        overrideState.setState(ServiceState.STATE_OUT_OF_SERVICE);
                    } else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("emergency_only")) {
                        overrideState.setState(ServiceState.STATE_EMERGENCY_ONLY);
                    } else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("in_service")) {
                        overrideState.setState(ServiceState.STATE_IN_SERVICE);
                    } else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("telephony_off")) {
                        overrideState.setState(ServiceState.STATE_POWER_OFF);
                    }
                    if (mDataCollector != null) {
                        mDataCollector.refreshCellLocation();
                        mDataCollector.callbackServiceStateChanged(overrideState);
                    }
                } else {
                    if (mDataCollector != null) {
                        mDataCollector.refreshCellLocation();
                        mDataCollector.callbackServiceStateChanged(serviceState);
                    }
                }
            } else {
                if (mDataCollector != null) {
                    mDataCollector.refreshCellLocation();
                    mDataCollector.callbackServiceStateChanged(serviceState);
                }
            }

            // A service state change is the point at which a SIM swap is checked for, and only the
            // service instance acts on it.
            if (mIsMccServiceListener) {
                if (MccService.hasSimChanged(mContext)) {
                    MccService.notifySimChanged(mContext);
                }
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            if (mDataCollector != null) {
                mDataCollector.callbackSignalStrengthsChanged(signalStrength);
            }
        }
    }

    private class MccServiceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // getAction() may be null for some intents; the resulting exception is caught and
                // logged below rather than escaping onReceive.
                if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                    // Handle the battery level update
                    int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                    int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    if (mDataCollector != null) {
                        mDataCollector.callbackBatteryStateChanged(batteryStatus, batteryLevel, chargePlug);
                    }
                } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if (mDataCollector != null) {
                        mDataCollector.callBackNetworkConnectivityChanged();
                    }
                } else if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                    String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                    if (mDataCollector != null) {
                        mDataCollector.callbackOutgoingNumberChanged(number);
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    if (mDataCollector != null) {
                        mDataCollector.callbackScreenStateChanged(true);

                        // Ask the service to reinitialise
                        if (mIsMccServiceListener) {
                            Intent serviceIntent = new Intent("com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION");
                            serviceIntent.putExtra("package_name", mContext.getPackageName());
                            serviceIntent.putExtra("settings_changed", false);
                            mContext.sendBroadcast(serviceIntent);
                        }
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    if (mDataCollector != null) {
                        mDataCollector.callbackScreenStateChanged(false);
                    }
                }
                else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    // Hotspot events are recorded only once registration is complete and the
                    // collection setting is on.
                    if (RegistrationManager.getInstance(mContext).isRegistered() &&
                            MccServiceSettings.getCollectWifiHotspots(mContext)) {
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                        boolean connected = false;
                        // A null NetworkInfo, or any state other than CONNECTED, leaves connected
                        // false, so only a CONNECTED state queues an event.
                        if (networkInfo != null) {
                            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                                connected = true;
                            } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                                connected = false;
                            }

                            if (connected) {
                                BralatroTools.log(getClass().getName(), "Wi-Fi hotspot connected");
                                if (mDataCollector != null && mIsMccServiceListener) {
                                    // Refresh available variables
                                    mDataCollector.refresh();

                                    // Create Data Collection and put on queue
                                    DataCollection dataCollection = mDataCollector.getCurrentStateSnapshot();

                                    // Change the event type
                                    dataCollection.setEventType(5, 17);

                                    EventQueue queue = EventQueue.getInstance(mContext);

                                    // Add to queue
                                    queue.add(context, dataCollection);
                                    // Saved straight after adding so the event survives the
                                    // process being killed before the next queue flush.
                                    queue.saveQueue(mContext);
                                }
                            }
                        }
                    }
                }
                else if (intent.getAction().equals(MCCSERVICE_SLEEP_ACTION) ||
                        intent.getAction().equals(MCCSERVICE_WAKE_ACTION)) {
                    if (mIsMccServiceListener) {
                        // Each alarm is one-shot, so the next sleep and wake pair must be
                        // rescheduled on every firing or the cycle stops after the first one.
                        scheduleSleepWakeAlarms();

                        // Ask the service to reinitialise
                        Intent serviceIntent = new Intent("com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION");
                        serviceIntent.putExtra("package_name", mContext.getPackageName());
                        serviceIntent.putExtra("settings_changed", false);
                        // settings_changed is false because only the sleep/wake window moved, not
                        // the stored settings.
                        context.sendBroadcast(serviceIntent);
                    }
                }
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    }

    public DataCollectorSystemListener(Context context, DataCollector dataCollector) {
        mContext = context;
        mDataCollector = dataCollector;

        // Only a context that is the MccService itself enables service-only behaviour; any other
        // context just forwards callbacks.
        if (mContext instanceof MccService) {
            mIsMccServiceListener = true;
        }
    }

    public void init() {
        try {
            mPhoneStateListener = new MccServicePhoneStateListener();
            mBroadcastReceiver = new MccServiceBroadcastReceiver();

            // Get a reference to the telephony manager
            TelephonyManager telManager = BralatroNetworkTools.getTelephonyManager(mContext);

            int telephonyListeners = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                    PhoneStateListener.LISTEN_SERVICE_STATE |
                    PhoneStateListener.LISTEN_CALL_STATE |
                    PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;

            // Cell location changes are only listened for with a location permission
            if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                telephonyListeners = telephonyListeners | PhoneStateListener.LISTEN_CELL_LOCATION;
            } else {
                BralatroTools.logWarning(getClass().getName(), "Location permission not available, not listening for cell location");
            }

            telManager.listen(mPhoneStateListener, telephonyListeners);
            // One receiver is registered once per action; a single unregisterReceiver in shutdown
            // removes all of these registrations together.
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            // The outgoing call broadcast carries the dialled number only with this permission, so
            // the receiver is registered only when it is granted.
            if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED) {
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
            }
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

            // The sleep/wake receivers and alarms exist only for the service instance, matching
            // the cancellation in shutdown.
            if (mIsMccServiceListener) {
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(MCCSERVICE_SLEEP_ACTION));
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(MCCSERVICE_WAKE_ACTION));
                scheduleSleepWakeAlarms();
            }

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Re-registers the telephony listener.
     */
    public void reinit() {
        try {
            // Get a reference to the telephony manager
            TelephonyManager telManager = BralatroNetworkTools.getTelephonyManager(mContext);

            int telephonyListeners = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                    PhoneStateListener.LISTEN_SERVICE_STATE |
                    PhoneStateListener.LISTEN_CALL_STATE |
                    PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;

            // Cell location changes are only listened for with a location permission
            if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                telephonyListeners = telephonyListeners | PhoneStateListener.LISTEN_CELL_LOCATION;
            } else {
                BralatroTools.logWarning(getClass().getName(), "Location permission not available, not listening for cell location");
            }

            // Reregister the telephony listener
            telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            telManager.listen(mPhoneStateListener, telephonyListeners);

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    public void shutdown() {
        try {
            // Fields are cleared after release so a second shutdown call does nothing instead of
            // unregistering twice.
            if (mPhoneStateListener != null) {
                TelephonyManager telManager = BralatroNetworkTools.getTelephonyManager(mContext);
                telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                mPhoneStateListener = null;
            }

            if (mBroadcastReceiver != null) {
                mContext.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }

            if (mIsMccServiceListener) {
                Intent sleepIntent = new Intent(MCCSERVICE_SLEEP_ACTION);
                // The PendingIntents here are built with the same action, request code 0 and
                // component as in scheduleSleepWakeAlarms, so they match the scheduled alarms and
                // cancel them; changing any of these in one place but not the other leaves alarms
                // firing after shutdown.
                PendingIntent sleepPendingIntent = PendingIntent.getBroadcast(mContext, 0, sleepIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent wakeIntent = new Intent(MCCSERVICE_WAKE_ACTION);
                PendingIntent wakePendingIntent = PendingIntent.getBroadcast(mContext, 0, wakeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                manager.cancel(sleepPendingIntent);
                manager.cancel(wakePendingIntent);
            }

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Schedules the next sleep and wake alarms for the service.
     */
    private void scheduleSleepWakeAlarms() {
        try {
            // Register for sleep and wake operations
            Intent sleepIntent = new Intent(MCCSERVICE_SLEEP_ACTION);
            // Request code 0 with FLAG_UPDATE_CURRENT means each call reuses the same
            // PendingIntent per action, so rescheduling replaces rather than stacks alarms.
            PendingIntent sleepPendingIntent = PendingIntent.getBroadcast(mContext, 0, sleepIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent wakeIntent = new Intent(MCCSERVICE_WAKE_ACTION);
            PendingIntent wakePendingIntent = PendingIntent.getBroadcast(mContext, 0, wakeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

            // Cancel existing alarms
            manager.cancel(sleepPendingIntent);
            manager.cancel(wakePendingIntent);

            // Both values are absolute wall-clock times in milliseconds, as RTC_WAKEUP expects; a
            // time already in the past makes the alarm fire almost at once.
            long nextSleep = MccServiceSettings.getNextSleepTimestamp();
            long nextWake = MccServiceSettings.getNextWakeTimestamp();

            // From M onwards plain exact alarms are deferred in Doze, so setExactAndAllowWhileIdle
            // is used; KitKat to L need setExact because set became inexact there; older releases
            // treat set as exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextSleep, sleepPendingIntent);
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextWake, wakePendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                manager.setExact(AlarmManager.RTC_WAKEUP, nextSleep, sleepPendingIntent);
                manager.setExact(AlarmManager.RTC_WAKEUP, nextWake, wakePendingIntent);
            } else {
                manager.set(AlarmManager.RTC_WAKEUP, nextSleep, sleepPendingIntent);
                manager.set(AlarmManager.RTC_WAKEUP, nextWake, wakePendingIntent);
            }

            BralatroTools.log(getClass().getName(), "Scheduling service sleep check @ " + BralatroTools.utcToTimestamp(nextSleep) + ", wake @ " + BralatroTools.utcToTimestamp(nextWake));

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }
}
