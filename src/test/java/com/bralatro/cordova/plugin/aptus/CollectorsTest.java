package com.bralatro.cordova.plugin.aptus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpIntentService;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.standin.MccServerStandIn;

/** The data collector, the auto alerts and the call events of the MccService that the app starts. */
@RunWith(RobolectricTestRunner.class)
public class CollectorsTest {

    static final String HOME = "23415";
    private static final String UPLOADS = "JsonCollectionHandler.ashx";
    private static final String DROPPED_CALL_FILE = "last_dropped_call.alert";
    private static final String CALLER = "447700900555";

    private MccServerStandIn server;
    private AptusHost host;
    private ShadowTelephonyManager radio;

    @Before
    public void startDevice() throws Exception {
        server = new MccServerStandIn(MccServerStandIn.DEFAULT_PORT);
        host = new AptusHost(true);
        radio = homeRadio(host.app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Helpers of the collector and monitor tests (MonitorsTest uses them too).

    /** The phone's radio with a SIM of the home network, on which it is. */
    static ShadowTelephonyManager homeRadio(Context context) {
        ShadowTelephonyManager radio = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        radio.setSimState(TelephonyManager.SIM_STATE_READY);
        radio.setSimOperator(HOME);
        radio.setNetworkOperator(HOME);
        return radio;
    }

    /** Serves the remote settings (key, value, ...), fetches them, then starts the service registered. */
    static MccService start(AptusHost host, MccServerStandIn server, String... settings) throws Exception {
        for (int i = 0; i < settings.length; i += 2) {
            server.setSetting("mccapi/" + settings[i], settings[i + 1]);
        }
        if (settings.length > 0) {
            host.execute("requestSettings", "[]");
            host.runStarted(MccServiceRemoteSettingsHttpIntentService.class);
            String last = settings[settings.length - 2];
            AptusHost.await(10000, () -> MccServiceRemoteSettings.getInstance(host.app).getSetting(last) != null);
        }
        return host.startRegisteredService();
    }

    /** The plugin's sendData; returns the events (a JSON array) of the upload that it makes. */
    static String upload(AptusHost host, MccServerStandIn server) throws Exception {
        int before = server.received(UPLOADS).size();
        host.sendData();
        AptusHost.await(20000, () -> server.received(UPLOADS).size() > before);
        return server.received(UPLOADS).get(before).body;
    }

    /** The events in the queue, as sendData would upload them. */
    static String queued(Context context) {
        return EventQueue.getInstance(context).toJsonEventQueueString(EventQueue.SEND_MAX_EVENTS).getString();
    }

    /** The events of a type, e.g. "call/call_start" or "auto/NO_SERVICE_END", in a JSON array of events. */
    static List<JSONObject> ofType(String events, String type) throws Exception {
        JSONArray array = new JSONArray(events);
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject event = array.getJSONObject(i);
            JSONObject detail = event.optJSONObject("event_" + event.optString("event_type"));
            String eventType = event.optString("event_type") + (detail != null && detail.has("type") ? "/" + detail.get("type") : "");
            if (eventType.equals(type)) {
                result.add(event);
            }
        }
        return result;
    }

    /**
     * Sends a system broadcast as Android 8 and later deliver it: an implicit broadcast such as a Wi-Fi state change
     * reaches the receivers that the app registered at run time, not those of its manifest (the app targets API 28).
     */
    static void sendSystemBroadcast(Context app, Intent intent) throws Exception {
        Set<String> declared = new HashSet<String>();
        for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_RECEIVERS).receivers) {
            declared.add(receiver.name);
        }
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) app).getRegisteredReceivers()) {
            if (declared.contains(wrapper.broadcastReceiver.getClass().getName())) {
                app.unregisterReceiver(wrapper.broadcastReceiver);
            }
        }
        app.sendBroadcast(intent);
        idle();
    }

    /** The last broadcast of the given action that the app sent, or null. */
    static Intent lastBroadcast(Context app, String action) {
        Intent last = null;
        for (Intent intent : shadowOf((Application) app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SignalStrength gsmSignal(int dbm) {
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(dbm, 0, Integer.MAX_VALUE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
                new CellSignalStrengthNr());
    }

    private static ServiceState serviceState(int state) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        return serviceState;
    }

    /** The radio reports service, a good signal and the serving cell, as a phone on its home network does. */
    private void inService() {
        radio.setServiceState(serviceState(ServiceState.STATE_IN_SERVICE));
        radio.setSignalStrength(gsmSignal(-75));
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(56, 1234);
        radio.setCellLocation(cell);
    }

    /** An incoming call is answered. */
    private void callAnswered() {
        radio.setCallState(TelephonyManager.CALL_STATE_RINGING, CALLER);
        radio.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    }

    @Test
    public void serviceSignalAndCellChangesShowInTheCurrentStateAndAreBroadcastLocally() throws Exception {
        MccService service = start(host, server);
        List<String> broadcasts = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(MccService.SERVICE_STATE_CHANGE_ACTION);
        filter.addAction(MccService.SIGNAL_STRENGTH_CHANGE_ACTION);
        filter.addAction(MccService.CELL_CHANGE_ACTION);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        inService();
        idle();

        DataCollection state = service.getCurrentState();
        assertEquals("in_service", state.getString("service_state"));
        assertEquals(-75, state.getInt("signal_strength"));
        assertEquals(1234, state.getInt("cell_location_gsm_cid"));
        assertEquals(56, state.getInt("cell_location_gsm_lac"));
        assertEquals("[" + MccService.SERVICE_STATE_CHANGE_ACTION + ", " + MccService.SIGNAL_STRENGTH_CHANGE_ACTION + ", "
                + MccService.CELL_CHANGE_ACTION + "]", broadcasts.toString());
    }

    @Test
    public void wifiConnectionQueuesItsEventWhichSendDataUploads() throws Exception {
        start(host, server, "CollectWifiHotspots", "true");

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        sendSystemBroadcast(host.app, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));

        assertEquals(1, ofType(upload(host, server), "wifi/CONNECTED").size());
    }

    @Test
    public void serviceLostThenRegainedUploadsTheAlertsStartAndEnd() throws Exception {
        // No minimum duration and no wait for a GPS fix: the alert is queued once the code's end delay (5 s) has
        // passed without the service being lost again.
        start(host, server, "AutoAlert/MinimumDuration", "0", "GpsForAutoAlertsEnabled", "false");
        inService();

        radio.setServiceState(serviceState(ServiceState.STATE_OUT_OF_SERVICE));
        radio.setServiceState(serviceState(ServiceState.STATE_IN_SERVICE));
        AptusHost.await(10000, () -> queued(host.app).contains("NO_SERVICE_END"));

        String events = upload(host, server);
        JSONObject start = ofType(events, "auto/NO_SERVICE_START").get(0);
        JSONObject end = ofType(events, "auto/NO_SERVICE_END").get(0);
        assertEquals("out_of_service", start.getString("service_state"));
        assertEquals("in_service", end.getString("service_state"));
        assertEquals(start.getString("uid"), end.getJSONObject("event_auto").getString("linked_event_uid"));
    }

    @Test
    public void callEndingOnALowSignalIsSavedAsTheLastDroppedCallAndBroadcast() throws Exception {
        start(host, server);
        inService();

        callAnswered();
        radio.setSignalStrength(gsmSignal(-111));
        radio.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();

        AlertEvent dropped = (AlertEvent) FileTools.loadObjectFromPrivateFile(host.app, DROPPED_CALL_FILE);
        assertEquals(1001, dropped.getStartDataCollection().getInt("modem_error_code")); // low signal drop
        Intent broadcast = lastBroadcast(host.app, MccService.DROPPED_CALL_DETECTED_ACTION);
        assertEquals(host.app.getPackageName(), broadcast.getStringExtra("package_name"));
    }

    @Test
    public void callCutByLostServiceIsUploadedAsDroppedButNeitherSavedNorBroadcast() throws Exception {
        start(host, server, "ClassifyCallSetupFailure", "false", "GpsForAutoAlertsEnabled", "false");
        inService();

        callAnswered();
        radio.setServiceState(serviceState(ServiceState.STATE_OUT_OF_SERVICE));
        radio.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Queued with the service-tracker points of the following 30 s: Android's clock moves on, no one waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        JSONObject dropped = ofType(upload(host, server), "call/call_end_dropped").get(0);
        assertEquals(1005, dropped.getJSONObject("event_call").getInt("modem_error_code")); // no service, off hook
        assertFalse(FileTools.privateFileExists(host.app, DROPPED_CALL_FILE));
        assertNull(lastBroadcast(host.app, MccService.DROPPED_CALL_DETECTED_ACTION));
    }

    @Test
    public void callStartAndEndAreQueuedAndUploaded() throws Exception {
        start(host, server);
        inService();

        callAnswered();
        radio.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The call is registered once the problem-call window (15 s + 2 s) has passed, and queued with the
        // service-tracker points of the following 30 s: Android's clock moves on, no one waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        String events = upload(host, server);
        JSONObject start = ofType(events, "call/call_start").get(0);
        JSONObject end = ofType(events, "call/call_end_success").get(0);
        assertEquals(CALLER, start.getJSONObject("event_call").getString("incoming_number"));
        assertEquals(start.getString("uid"), end.getJSONObject("event_call").getString("linked_event_uid"));
        assertTrue(end.getJSONObject("event_call").getJSONArray("points").length() > 0);
    }
}
