package com.bralatro.cordova.plugin.aptus;

import static com.bralatro.cordova.plugin.aptus.CollectorsTest.homeRadio;
import static com.bralatro.cordova.plugin.aptus.CollectorsTest.idle;
import static com.bralatro.cordova.plugin.aptus.CollectorsTest.lastBroadcast;
import static com.bralatro.cordova.plugin.aptus.CollectorsTest.ofType;
import static com.bralatro.cordova.plugin.aptus.CollectorsTest.queued;
import static com.bralatro.cordova.plugin.aptus.CollectorsTest.sendSystemBroadcast;
import static com.bralatro.cordova.plugin.aptus.CollectorsTest.start;
import static com.bralatro.cordova.plugin.aptus.CollectorsTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.gsm.GsmCellLocation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;

import com.bralatro.mcc.api.HeartbeatScheduler;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceReminderScheduler;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.SmsQueue;
import com.bralatro.mcc.api.sessionmonitor.SessionMonitor;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.wifimanager.WifiHotspot;
import com.bralatro.mcc.api.wifimanager.WifiHotspots;
import com.bralatro.mcc.api.wifimanager.WifiMonitorManager;
import com.bralatro.standin.MccServerStandIn;

/** The heartbeat, roaming, Wi-Fi and SMS monitors of the MccService that the app starts, and disabling them. */
@RunWith(RobolectricTestRunner.class)
public class MonitorsTest {

    private static final String ABROAD = "20801";

    private MccServerStandIn server;
    private AptusHost host;
    private ShadowTelephonyManager radio;

    @Before
    public void startDevice() throws Exception {
        server = new MccServerStandIn(MccServerStandIn.DEFAULT_PORT);
        host = new AptusHost(true);
        // A new process: the library's SMS queue and hotspot collection of an earlier test are gone.
        for (Class<?> singleton : new Class<?>[] { SmsQueue.class, WifiHotspots.class }) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        radio = homeRadio(host.app);
        // Robolectric keeps the default SmsManager, and its last sent message, from test to test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The system's SMS_RECEIVED broadcast of one GSM SMS-DELIVER PDU (3GPP TS 23.040) with a 7-bit text. */
    private void receiveSms(String from, String text, int dataCodingScheme) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        String digits = from.substring(1);
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(dataCodingScheme);
        pdu.write(new byte[] { 0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0x00 }); // sent 2025-01-11 12:34:56 GMT
        pdu.write(text.length());
        int bits = 0;
        int septets = 0;
        for (char c : text.toCharArray()) {
            septets |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8) {
                pdu.write(septets & 0xFF);
                septets >>>= 8;
            }
        }
        if (bits > 0) {
            pdu.write(septets);
        }
        // Only the system, which holds BROADCAST_SMS, may send it.
        shadowOf(host.app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        sendSystemBroadcast(host.app, new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"));
    }

    @Test
    public void heartbeatAlarmQueuesASignalPointWhichSendDataUploads() throws Exception {
        start(host, server);

        host.alarm(HeartbeatScheduler.HEARTBEAT_ACTION).operation.send();
        idle();
        // The point is taken 3 s after the heartbeat, once the network location has had its time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(1, ofType(upload(host, server), "network_change/signal_change").size());
    }

    @Test
    public void arrivingOnARoamingNetworkQueuesItsNetworkChange() throws Exception {
        start(host, server);

        radio.setNetworkOperator(ABROAD);
        ServiceState abroad = new ServiceState();
        abroad.setState(ServiceState.STATE_IN_SERVICE);
        abroad.setOperatorName("Orange F", "Orange", ABROAD);
        abroad.setRoaming(true);
        radio.setServiceState(abroad);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7, 4321);
        radio.setCellLocation(cell);
        idle();

        // The home network was reported at the start; roaming on mobile data, the app holds its uploads.
        List<Boolean> roaming = new ArrayList<Boolean>();
        for (JSONObject change : ofType(queued(host.app), "network_change/mnc_change")) {
            roaming.add(change.getBoolean("is_roaming"));
        }
        Collections.sort(roaming);
        assertEquals("[false, true]", roaming.toString());
        // The first time in a country, the app texts its arrival.
        assertSmsSent("ARRIVAL");
    }

    @Test
    public void smsFromARoamingOperatorNumberIsQueued() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        start(host, server, "RoamingOperatorSmsNumbers", "+33612345678");
        radio.setNetworkOperator(ABROAD);

        receiveSms("+33699999999", "Hello", 0x00);
        receiveSms("+33612345678", "Welcome to France", 0x00);

        List<JSONObject> sms = ofType(queued(host.app), "sms");
        assertEquals(1, sms.size());
        assertEquals("+33612345678", sms.get(0).getJSONObject("event_sms").getString("originating_number"));
        assertEquals("Welcome to France", sms.get(0).getJSONObject("event_sms").getString("message"));
        assertSmsSent("SMS +33612345678;Welcome to France");
    }

    private void assertSmsSent(String text) {
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(SmsQueue.getInstance(host.app).getDestinationAddress(), sent.getDestinationAddress());
        assertEquals(text, sent.getText());
    }

    @Test
    public void wifiScanWritesTheHotspotFileAndBroadcastsTheOpenOperatorHotspot() throws Exception {
        PackageManager packageManager = host.app.getPackageManager();
        ServiceInfo info = packageManager.getServiceInfo(new ComponentName(host.app, MccService.class),
                PackageManager.GET_META_DATA);
        info.metaData.putBoolean("enable_wifi_manager", true);
        shadowOf(packageManager).addOrUpdateService(info);
        start(host, server, "OperatorWifiName", "callator");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ScanResult open = new ScanResult();
        open.SSID = "Callator Free";
        open.BSSID = "02:00:00:00:00:01";
        open.capabilities = "[ESS]";
        open.level = -55;
        ScanResult secured = new ScanResult(open);
        secured.SSID = "Home";
        secured.BSSID = "02:00:00:00:00:02";
        secured.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(open, secured));

        sendSystemBroadcast(host.app, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        Hashtable<?, ?> hotspots = (Hashtable<?, ?>) FileTools.loadObjectFromPrivateFile(host.app,
                WifiHotspots.getWifiCollectionFilename());
        assertEquals("[02:00:00:00:00:01]", hotspots.keySet().toString());
        assertNotNull(lastBroadcast(host.app, WifiMonitorManager.RECEIVE_NEW_WIFI_HOTSPOTS_ACTION));
        ScanResult offered = lastBroadcast(host.app, WifiMonitorManager.OPEN_HOTSPOT_AVAILABLE_ACTION)
                .getParcelableExtra(WifiMonitorManager.EXTRA_SCAN_RESULT);
        assertEquals("02:00:00:00:00:01", offered.BSSID);
    }

    @Test
    public void latestSeenHotspotsAreTheNewestSightings() {
        WifiHotspots hotspots = WifiHotspots.getInstance(host.app);
        int[] seenAtSecond = { 1, 4, 2, 3 };
        for (int i = 0; i < seenAtSecond.length; i++) {
            ScanResult result = new ScanResult();
            result.SSID = "Spot " + i;
            result.BSSID = "02:00:00:00:00:0" + i;
            result.capabilities = "[ESS]";
            result.timestamp = seenAtSecond[i] * 1000000L;
            hotspots.addWifiHotspot(new WifiHotspot(result, null));
        }

        List<String> latest = new ArrayList<String>();
        for (WifiHotspot hotspot : hotspots.latestSeenHotspots(2, new ArrayList<WifiHotspot>())) {
            latest.add(hotspot.getSsid());
        }

        assertEquals("[Spot 1, Spot 3]", latest.toString());
    }

    /** Byte counters of one app's uid, which Robolectric's TrafficStats doesn't count; the totals follow them. */
    @Implements(TrafficStats.class)
    public static class UidTrafficStats extends ShadowTrafficStats {
        static long received;
        static long sent;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return received;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return sent;
        }

        @Implementation
        protected static long getTotalRxBytes() {
            return received;
        }

        @Implementation
        protected static long getTotalTxBytes() {
            return sent;
        }
    }

    @Test
    @Config(shadows = UidTrafficStats.class)
    public void dataSessionTakesAWholeUploadPauseOffTheUploadDuration() throws Exception {
        MccService service = start(host, server, "DataSessionMonitorPackageNames", host.app.getPackageName());
        // From Android 7 the service starts no session monitor of its own.
        new SessionMonitor(service);
        // Bytes at each 250 ms poll: the upload pauses for three polls while the download goes on, then both stop.
        long[][] polls = { { 1000, 1000 }, { 2000, 2000 }, { 3000, 3000 }, { 4000, 3000 }, { 5000, 3000 },
                { 6000, 3000 }, { 7000, 4000 }, { 8000, 5000 }, { 8000, 5000 }, { 8000, 5000 }, { 8000, 5000 } };
        for (long[] poll : polls) {
            UidTrafficStats.received = poll[0];
            UidTrafficStats.sent = poll[1];
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }

        JSONObject session = ofType(queued(host.app), "data_session").get(0).getJSONObject("event_data_session");
        assertEquals(1500, session.getLong("download_duration"));
        assertEquals(1500 - 750, session.getLong("upload_duration"));
    }

    @Test
    public void receivedSmsOfAMonitoredClassIsQueuedAndSendDataSendsItOn() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS);
        MccService service = start(host, server, "SmsMonitorEnabled", "true", "SmsMonitorMessageTypes", "CLASS_0");

        receiveSms("+447700900555", "See you", 0x00); // no message class
        receiveSms("+447700900555", "Your balance is low", 0x10); // class 0 (flash) message

        assertEquals(1, SmsQueue.getInstance(host.app).size());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        service.sendData();
        AptusHost.await(10000, () -> sms.getLastSentTextMessageParams() != null);
        assertSmsSent("SMS +447700900555;Your balance is low");
    }

    @Test
    public void smsQueueKeepsEveryMessageAddedInQuickSuccession() {
        SmsQueue queue = SmsQueue.getInstance(host.app);
        for (int i = 0; i < 50; i++) {
            queue.add("SMS +447700900555;Message " + i);
        }

        assertEquals(50, queue.size());
    }

    @Test
    public void disablingMonitoringStopsTheCollectorsAndSetsTheReminder() throws Exception {
        MccService service = start(host, server);
        assertNotNull(service.getAlertCollector());
        assertNotNull(service.getCallCollector());

        MccServiceSettings.setMonitoringDisabled(host.app, true);
        idle();

        assertNull(service.getAlertCollector());
        assertNull(service.getCallCollector());
        assertNull(service.getDataMonitorManager());
        // The roaming monitor no longer follows the cell: arriving abroad texts nothing.
        radio.setNetworkOperator(ABROAD);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7, 4321);
        radio.setCellLocation(cell);
        idle();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertNull("heartbeat stopped", host.alarm(HeartbeatScheduler.HEARTBEAT_ACTION));
        ShadowAlarmManager.ScheduledAlarm reminder = host.alarm(MccServiceReminderScheduler.BACKGROUND_MONITOR_DISABLED_REMINDER_ACTION);
        assertEquals(30 * 60 * 1000L, reminder.interval);
        long inHalfAnHour = System.currentTimeMillis() + reminder.interval;
        assertTrue(reminder.triggerAtTime > inHalfAnHour - 60000 && reminder.triggerAtTime <= inHalfAnHour);
    }
}
