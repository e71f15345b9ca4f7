package com.bralatro.cordova.plugin.aptus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.datamonitor.DataMonitorScheduler;
import com.bralatro.mcc.api.http.MccServiceHttpIntentService;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpIntentService;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.standin.MccServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AptusTest {

    private MccServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new MccServerStandIn(MccServerStandIn.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static SharedPreferences aptusPrefs(Context context) {
        return context.getSharedPreferences("aptus", Context.MODE_PRIVATE);
    }

    /** Runs an IntentService that the plugin started, as Android would. */
    private static void run(Intent intent, Class<? extends android.app.Service> service) {
        assertEquals(service.getName(), intent.getComponent().getClassName());
        Robolectric.buildService((Class) service, intent).create().startCommand(0, 1);
    }

    @Test
    public void startServiceThenSendDataRegistersUploadsEventsAndBringsFeaturesUp() throws Exception {
        AptusHost host = new AptusHost(true);

        AptusHost.Callback started = host.execute("startService", "[\"{\\\"display_notification\\\":true}\"]");

        assertEquals(PluginResult.Status.OK.ordinal(), started.last().getStatus());
        assertTrue(aptusPrefs(host.app).getBoolean("background_service_enabled", false));
        assertTrue(aptusPrefs(host.app).getBoolean("background_service_notification", false));
        Intent serviceIntent = host.nextStartedService();
        assertEquals(MccService.class.getName(), serviceIntent.getComponent().getClassName());
        assertEquals("Callator", serviceIntent.getStringExtra("com.bralatro.mcc.api.NOTIFICATION_TITLE_EXTRA"));
        final MccService service = Robolectric.buildService(MccService.class, serviceIntent).create()
                .startCommand(0, 1).get();
        assertNull("features stay off until registered", service.getDataMonitorManager());

        DataCollection event = service.getCurrentStateSnapshot();
        event.setEventType(9, 24);
        EventQueue.getInstance(host.app).add(host.app, event);
        EventQueue.getInstance(host.app).saveQueue(host.app);
        host.execute("sendData", "[]");
        run(host.nextStartedService(), MccServiceHttpIntentService.class);

        AptusHost.await(20000, () -> !server.received("JsonCollectionHandler.ashx").isEmpty()
                && service.getDataMonitorManager() != null);
        String regId = host.execute("getRegistrationId", "[]").last().getStrMessage();
        assertNotNull(regId);
        MccServerStandIn.Upload upload = server.received("JsonCollectionHandler.ashx").get(0);
        assertEquals(regId, upload.query.get("registrationid"));
        assertEquals(event.getUid(), new JSONArray(upload.body).getJSONObject(0).getString("uid"));
        assertTrue(server.received("RegistrationHandler.ashx").get(0).body.startsWith("<register>"));
        assertFalse(server.received("ReferenceTime.ashx").isEmpty());
        service.onDestroy();
    }

    @Test
    public void startServiceWithoutArgumentStartsServiceWithoutNotification() throws Exception {
        AptusHost host = new AptusHost(true);

        host.execute("startService", "[]");

        assertFalse(aptusPrefs(host.app).getBoolean("background_service_notification", true));
        Intent serviceIntent = host.nextStartedService();
        assertEquals(MccService.class.getName(), serviceIntent.getComponent().getClassName());
        assertFalse(serviceIntent.hasExtra("com.bralatro.mcc.api.NOTIFICATION_TITLE_EXTRA"));
    }

    @Test
    public void startServiceAsksForPermissionsAndReportsTheAnswer() throws Exception {
        AptusHost host = new AptusHost(false);

        AptusHost.Callback denied = host.execute("startService", "[]");
        assertTrue(denied.results.isEmpty());
        int code = shadowOf(host.activity).getLastRequestedPermission().requestCode;
        host.activity.onRequestPermissionsResult(code, AptusHost.PERMISSIONS, new int[] {
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
        assertEquals(PluginResult.Status.ERROR.ordinal(), denied.last().getStatus());
        assertEquals("Permissions denied", denied.last().getStrMessage());
        assertNull(host.nextStartedService());

        host = new AptusHost(false);
        AptusHost.Callback granted = host.execute("startService", "[]");
        code = shadowOf(host.activity).getLastRequestedPermission().requestCode;
        shadowOf(host.app).grantPermissions(AptusHost.PERMISSIONS);
        host.activity.onRequestPermissionsResult(code, AptusHost.PERMISSIONS, new int[3]);
        assertEquals(PluginResult.Status.OK.ordinal(), granted.last().getStatus());
        assertTrue(aptusPrefs(host.app).getBoolean("background_service_enabled", false));
        assertEquals(MccService.class.getName(), host.nextStartedService().getComponent().getClassName());
    }

    @Test
    public void stopServiceDisablesAndStopsTheService() throws Exception {
        AptusHost host = new AptusHost(true);
        host.execute("startService", "[]");

        AptusHost.Callback stopped = host.execute("stopService", "[]");

        assertEquals(PluginResult.Status.OK.ordinal(), stopped.last().getStatus());
        assertFalse(aptusPrefs(host.app).getBoolean("background_service_enabled", true));
        assertEquals(MccService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void setMsisdnIsReadBackAndNoArgumentClearsIt() throws Exception {
        AptusHost host = new AptusHost(true);

        host.execute("setMsisdn", "[\"447700900555\"]");
        assertEquals("447700900555", host.execute("getMsisdn", "[]").last().getStrMessage());

        assertEquals(PluginResult.Status.OK.ordinal(), host.execute("setMsisdn", "[]").last().getStatus());
        assertEquals("", host.execute("getMsisdn", "[]").last().getStrMessage());
    }

    @Test
    public void requestSettingsAppliesRemoteSettingsThatTurnTheDataMonitorOffAndOnAgain() throws Exception {
        AptusHost host = new AptusHost(true);
        final MccService service = host.startRegisteredService();
        assertTrue(MccServiceSettings.getDataMonitorEnabled(host.app));
        server.setSetting("mccapi/datamonitorenabled", "false");

        assertEquals(PluginResult.Status.OK.ordinal(), host.execute("requestSettings", "[]").last().getStatus());
        host.runStarted(MccServiceRemoteSettingsHttpIntentService.class);

        AptusHost.await(10000, () -> service.getDataMonitorManager() == null);
        assertFalse(MccServiceSettings.getDataMonitorEnabled(host.app));
        assertTrue(server.received("MccSettings.ashx").get(0).body.contains("<key>mccapi/datamonitorenabled</key>"));
        assertNull("the report alarm goes with the data monitor",
                host.alarm(DataMonitorScheduler.START_NEW_REPORT_ACTION));

        server.setSetting("mccapi/datamonitorenabled", "true");
        host.execute("requestSettings", "[]");
        host.runStarted(MccServiceRemoteSettingsHttpIntentService.class);

        AptusHost.await(10000, () -> service.getDataMonitorManager() != null);
        assertNotNull(host.alarm(DataMonitorScheduler.START_NEW_REPORT_ACTION));
    }

    @Test
    public void reinitialiseFromAnotherPackageIsIgnored() throws Exception {
        AptusHost host = new AptusHost(true);
        MccService service = host.startRegisteredService();
        // The host app's settings screen turns background monitoring off; the service acts on its next
        // reinit.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("mccapi_disable_background_monitoring", true).commit();

        Intent reinit = new Intent(MccService.REINITIALISE_SERVICE_ACTION);
        host.app.sendBroadcast(new Intent(reinit).putExtra("package_name", "com.example.other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service.getDataMonitorManager());

        host.app.sendBroadcast(new Intent(reinit).putExtra("package_name", host.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getDataMonitorManager());
    }

    @Test
    public void connectionChecksAnswerThroughSuccessOrError() throws Exception {
        AptusHost host = new AptusHost(true);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);

        assertEquals(PluginResult.Status.OK.ordinal(), host.execute("hasDataConnection", "[]").last().getStatus());
        PluginResult noWifi = host.execute("isWifiConnected", "[]").last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), noWifi.getStatus());
        assertEquals("false", noWifi.getStrMessage());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertEquals(PluginResult.Status.OK.ordinal(), host.execute("isWifiConnected", "[]").last().getStatus());

        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals("false", host.execute("hasDataConnection", "[]").last().getStrMessage());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        assertNull(new AptusHost(true).execute("noSuchAction", "[]"));
    }
}
