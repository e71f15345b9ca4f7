/*
 * Reacts to Wi-Fi scan results by collecting the names of visible networks other than the
 * connected one, and asks ShowAdService for an ad when any remain. Broadcast handling works as in
 * WiFiAdTrigger. Broadcasts in the first minute after boot are dropped, and the rest are posted to
 * the main looper one second later with a per-action token that cancels any pending task for the
 * same action. handleIntent reports a hook event and then requires an interactive, unlocked screen
 * and an ACTIVE account before it reads scan results. Every SSID passes through normalizeSsid, so
 * scanned and connected names are compared in the same unquoted form.
 */
package com.callator.mobile.sdk.broadcast.adtriggers;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.callator.mobile.dao.AdTriggerEventsDao;
import com.callator.mobile.model.ad.trigger.events.AdTriggerEvent;
import com.callator.mobile.model.ad.trigger.events.AdTriggerEventType;
import com.callator.mobile.sdk.AccountStatus;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.broadcast.CallatorBroadcastReceiver;
import com.callator.mobile.sdk.broadcast.ReceiverHelper;
import com.callator.mobile.sdk.permissions.CallatorPermissionUtil;
import com.callator.mobile.sdk.service.ad.ShowAdService;
import com.callator.mobile.utils.log.Logger2;
import com.callator.mobile.utils.screen.ScreenStateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WiFiAvailableTrigger extends CallatorBroadcastReceiver {
	private final static long BOOT_GRACE_PERIOD_MS = 60 * 1000L;
    private final static String QUOTE = "\"";
    private final static long DELAY_MS = 1000L;

    /*
    Events are handled on the main looper after a short delay. Pending events posted with the same token
    (the interned intent action) are removed before a new one is posted, so a burst of identical events
    is handled only once.
     */
    private static Handler mainHandler = null;

    /**
     * Maps each action string to the single instance used as its handler token; entries are added
     * lazily and never removed.
     */
    private static Map<String, String> internedStrings = new HashMap<String, String>();

    private final String logTag = "WiFiAvailableTrigger";

    @Override
    public void onReceiveImpl(Context context, Intent intent) {
    	String action = intent.getAction();

        final long elapsedRealtimeMillis = SystemClock.elapsedRealtime();

        Logger2.debug(logTag, String.format("onReceive(%s), elapsedRealtime:%d", action, elapsedRealtimeMillis));

    	if (elapsedRealtimeMillis < BOOT_GRACE_PERIOD_MS) {
    		// don't process events that occur too close to reboot
            Logger2.debug(logTag, "Ignoring event as it is too close to boot");
    	}
    	else {
    		if (mainHandler == null) {
    			// Static and created once, so it is shared by every instance of this receiver.
    			mainHandler = new Handler(Looper.getMainLooper());
    		}
            WiFiAvailableTriggerTask task = new WiFiAvailableTriggerTask(context, new Intent(intent));
            String key = intern(action);
            // With the action as the token, a flood of scan-result broadcasts collapses into one
            // task that runs one second after the last of them.
            mainHandler.removeCallbacksAndMessages(key);
            mainHandler.postAtTime(task, key, SystemClock.uptimeMillis() + DELAY_MS);
    	}
    }

    /*
    Returns one shared String instance per value, so it can be used as a handler token:
    the handler matches tokens by reference, not by equals().
     */
    private String intern(final String s) {
        if (!internedStrings.containsKey(s)) {
            // copy string
            internedStrings.put(s, new String(s));

        }
        return internedStrings.get(s);
    }

    private void handleIntent(Context context, Intent intent) {
    	Logger2.debug(logTag, String.format("handleIntent: %s", intent.toString()));

        // Reported before any of the checks below, so it fires even when the event is later
        // skipped.
        new ReceiverHelper().handleHookEvent(context, "wvr", null);

    	String action = intent.getAction();

    	if(!ScreenStateHelper.instance.isInteractive(context)) {
            Logger2.debug(logTag, "Ignoring event as the screen is not in an interactive state");
            return;
        }

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            Logger2.debug(logTag, "Ignoring event as the keyguard is running");
            return;
        }

        // Unlike the connect trigger, this one also needs an ACTIVE account status; any other
        // status ends handling before scan results are read.
        if(!CallatorService.getStatus(context).getAccountStatus().equals(AccountStatus.ACTIVE)) {
            Logger2.debug(logTag, "Account is not ACTIVE. Skipping event.");
            return;
        }

        if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // Either fine or coarse location permission is enough; without both, scanResults stays
            // null and nothing further happens.
            boolean hasLocationPermission = CallatorPermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    || CallatorPermissionUtil.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

            List<ScanResult> scanResults = null;

            if(hasLocationPermission) {
                // Any exception from getScanResults is only logged, which leaves scanResults null
                // so the event is dropped.
                try {
                    scanResults = wifiManager.getScanResults();
                } catch (Exception e) {
                    Logger2.printStackTraceIfDebuggable(e);
                }
            }
            else {
                Logger2.debug(logTag, "No location permission. Skipping event.");
            }

            if(scanResults != null && scanResults.size() > 0) {
                Logger2.debug(logTag, String.format("Received scan results (%d)", scanResults.size()));

                // Normalised the same way as the scan entries, so the equals check in
                // filterScanSsids compares like with like.
                String connectedSsid = getCurrentSsid(wifiManager);

                ArrayList<String> ssids = filterScanSsids(scanResults, connectedSsid);

                // An event is stored and an ad is requested whenever at least one network besides
                // the connected one is visible; no counter or threshold applies here.
                if(ssids.size() > 0) {
                    // record the trigger event
                    AdTriggerEventsDao eventsDao = new AdTriggerEventsDao(context);
                    eventsDao.add(new AdTriggerEvent(AdTriggerEventType.WIFI_AVILABLE));

                    ShowAdService.showAdAfterWifiAvailableEvent(context, ssids);
                }
            }
        }
    }

    /**
     * Keeps scan order and does not remove duplicates, so a name broadcast by two access points
     * appears twice. When connectedSsid is null, only empty names are dropped.
     */
    private ArrayList<String> filterScanSsids(List<ScanResult> scanResults, String connectedSsid) {
        ArrayList<String> ssids = new ArrayList<String>();

        for (ScanResult sr : scanResults) {
            // normalize ssids
            String ssid = normalizeSsid(sr.SSID);
            // skip empty ssids and connected ssid
            if (!TextUtils.isEmpty(ssid)
                    && !ssid.equals(connectedSsid)) {
                ssids.add(ssid);
            }
        }
        return ssids;
    }

    private String getCurrentSsid(WifiManager wm) {
        WifiInfo wifiInfo = wm.getConnectionInfo();
        // Missing connection info gives null, which normalizeSsid passes through as null.
        String ssid = wifiInfo == null ? null : wifiInfo.getSSID();

        return normalizeSsid(ssid);
    }

    /**
     * For example, a quoted "Cafe" becomes Cafe, an unquoted Cafe stays as it is, an empty or null
     * name becomes null, and two quote characters alone are kept.
     */
    private String normalizeSsid(String ssid) {
        if(!TextUtils.isEmpty(ssid)) {
            // strip surrounding quotes
            int len = ssid.length();
            if (len > 2 && ssid.startsWith(QUOTE) && ssid.endsWith(QUOTE)) {
                ssid = ssid.substring(1, len - 1);
            }
        }
        else {
            ssid = null;
        }

        return ssid;
    }

    /**
     * Carries the context and the intent copy so that the main-looper handler can call
     * handleIntent after the delay.
     */
    private class WiFiAvailableTriggerTask implements Runnable {
        private final Intent intent;
        private final Context context;

        public WiFiAvailableTriggerTask(Context context, Intent intent) {
            this.intent = intent;
            this.context = context;
        }

        @Override
        public void run() {
            handleIntent(context, intent);
        }
    }
}
