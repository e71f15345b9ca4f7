package com.bralatro.cordova.plugin.aptus;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.http.MccServiceHttpIntentService;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;
import com.callator.sdk.MainActivity;

/** The app as the tests drive it: MainActivity started, and the Aptus plugin that its Cordova host created. */
class AptusHost {

    static final String[] PERMISSIONS = { Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE };

    final MainActivity activity;
    final CordovaWebView appView;
    final CordovaPlugin plugin;
    final Application app = RuntimeEnvironment.getApplication();

    /** Records what the plugin sends to JavaScript. */
    static class Callback extends CallbackContext {
        final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();

        Callback(CordovaWebView webView) {
            super("Aptus1", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        PluginResult last() {
            return results.get(results.size() - 1);
        }
    }

    /** Granted at install, as a device does for the manifest's normal permissions. */
    static final String[] INSTALL_PERMISSIONS = { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK };

    AptusHost(boolean granted) throws Exception {
        // A new process on a device: an earlier test's upload run is over and the library's singletons are gone.
        await(20000, () -> !MccServiceHttpIntentService.isRunning());
        for (Class<?> singleton : new Class<?>[] { RegistrationManager.class, EventQueue.class, MccServiceRemoteSettings.class }) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        shadowOf(app).grantPermissions(INSTALL_PERMISSIONS);
        if (granted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
        plugin = appView.getPluginManager().getPlugin("Aptus");
        // The services the app starts itself (the ad SDK's LSService) are not the plugin's.
        shadowOf(app).clearStartedServices();
    }

    Callback execute(String action, String rawArgs) throws Exception {
        Callback callback = new Callback(appView);
        if (!plugin.execute(action, new JSONArray(rawArgs), callback)) {
            return null;
        }
        return callback;
    }

    /** Runs the next service of the given class that the app started, as Android would; others are passed over. */
    <T extends Service> T runStarted(Class<T> service) {
        for (Intent intent; (intent = nextStartedService()) != null;) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
            }
        }
        throw new AssertionError(service.getName() + " was not started");
    }

    /** The plugin's sendData, once an earlier upload run is over: the upload service that it starts runs as Android would. */
    void sendData() throws Exception {
        await(20000, () -> !MccServiceHttpIntentService.isRunning());
        execute("sendData", "[]");
        runStarted(MccServiceHttpIntentService.class);
    }

    /**
     * The MccService that the plugin's startService starts, registered with the server through sendData; returns once
     * the registration has brought the features up (the data monitor, on by default) and its upload run is over.
     */
    MccService startRegisteredService() throws Exception {
        execute("startService", "[]");
        final MccService service = runStarted(MccService.class);
        sendData();
        await(20000, () -> RegistrationManager.getInstance(app).isRegistered() && service.getDataMonitorManager() != null
                && !MccServiceHttpIntentService.isRunning());
        return service;
    }

    /** The alarm that the app set for the given broadcast action, or null. */
    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The next service the app started, or null. */
    Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Waits up to the given time for a condition that the app's background threads make true, running the main
     * looper meanwhile and keeping Android's clock (SystemClock, which Robolectric holds still) in step with real
     * time, as on a device.
     */
    static void await(long millis, Callable<Boolean> condition) throws Exception {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (!condition.call()) {
            if (last > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(2);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
