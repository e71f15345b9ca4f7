package com.bralatro.cordova.plugin.aptus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.datamonitor.DataMonitorQueue;
import com.bralatro.mcc.api.datamonitor.DataMonitorScheduler;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.routetracker.RoutePoint;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.routetracker.RouteTrackerQueue;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;
import com.bralatro.standin.MccServerStandIn;

/** What the service collects in the background and sendData uploads: data usage reports and recorded routes. */
@RunWith(RobolectricTestRunner.class)
public class ReportUploadsTest {

    private MccServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new MccServerStandIn(MccServerStandIn.DEFAULT_PORT);
        // A new process: no queue kept in memory from an earlier test.
        for (Class<?> singleton : new Class<?>[] { DataMonitorQueue.class, RouteTrackerQueue.class, RecordedRoutes.class }) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Fires the alarm that the app set for the given action, as AlarmManager does when it is due. */
    private static void fireAlarm(AptusHost host, String action) throws Exception {
        host.alarm(action).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setMobileTraffic(int received, int sent) {
        ShadowTrafficStats.setMobileRxBytes(received);
        ShadowTrafficStats.setMobileTxBytes(sent);
        ShadowTrafficStats.setTotalRxBytes(received);
        ShadowTrafficStats.setTotalTxBytes(sent);
    }

    @Test
    public void reportAlarmClosesAReportOfTheMobileTrafficAndSendDataPostsIt() throws Exception {
        AptusHost host = new AptusHost(true);
        final MccService service = host.startRegisteredService();
        setMobileTraffic(1000, 500);
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(inService);
        AptusHost.await(5000, () -> service.getDataMonitorManager().getDataUsageReport()
                .getServiceStateUsage(ServiceState.STATE_IN_SERVICE) != null);
        String uid = service.getDataMonitorManager().getDataUsageReport().getUid();
        // A connection's bytes count once it has lasted a millisecond.
        Thread.sleep(2);
        setMobileTraffic(1000 + 7000, 500 + 3000);

        fireAlarm(host, DataMonitorScheduler.START_NEW_REPORT_ACTION);
        host.sendData();

        AptusHost.await(20000, () -> !server.received("Report.ashx").isEmpty()
                && DataMonitorQueue.getInstance(host.app).isEmpty());
        MccServerStandIn.Upload upload = server.received("Report.ashx").get(0);
        assertEquals(host.execute("getRegistrationId", "[]").last().getStrMessage(), upload.query.get("registrationid"));
        assertTrue(upload.body.contains("<uid>" + uid + "</uid>"));
        assertTrue(upload.body,
                upload.body.contains("<total_upload>3000</total_upload>\n<total_download>7000</total_download>"));
    }

    @Test
    public void reportRecordsTheServiceStateOnADeviceWithoutWifi() throws Exception {
        AptusHost host = new AptusHost(true);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        final MccService service = host.startRegisteredService();
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(inService);

        AptusHost.await(5000, () -> service.getDataMonitorManager().getDataUsageReport()
                .getServiceStateUsage(ServiceState.STATE_IN_SERVICE) != null);
    }

    @Test
    public void routeTakesPointsOnItsAlarmAndSignalChangesEndsOnItsAlarmAndSendDataPostsIt() throws Exception {
        AptusHost host = new AptusHost(true);
        MccService service = host.startRegisteredService();
        final List<RoutePoint> points = new CopyOnWriteArrayList<RoutePoint>();
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                points.add((RoutePoint) intent.getSerializableExtra(RouteTrackerManager.ROUTE_POINT_EXTRA));
            }
        }, new IntentFilter(RouteTrackerManager.ROUTE_POINT_RECORDED_ACTION));
        RouteTrackerManager tracker = service.getRouteTrackerManager();
        RouteTrackerSetup setup = new RouteTrackerSetup(RouteTrackerSetup.ROUTE_TYPE_WALK, 10000L, 300000L, 15000L,
                RouteTrackerSetup.TRIGGER_TIMER_MASK | RouteTrackerSetup.TRIGGER_SIGNAL_CHANGE_MASK);

        assertTrue(tracker.startRecording("Walk to work", setup, "street", 600000L, false));
        String uid = tracker.getRoute().getUid();
        fireAlarm(host, "com.bralatro.mcc.api.routetracker.TAKE_STATE_SNAPSHOT");
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(MccService.SIGNAL_STRENGTH_CHANGE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        fireAlarm(host, "com.bralatro.mcc.api.routetracker.END_ROUTE");
        host.sendData();

        assertEquals(2, points.size());
        assertEquals(RouteTrackerSetup.TRIGGER_TIMER_MASK, points.get(0).getTrigger());
        assertEquals(RouteTrackerSetup.TRIGGER_SIGNAL_CHANGE_MASK, points.get(1).getTrigger());
        assertFalse(tracker.isRecording());
        AptusHost.await(20000, () -> !server.received("DriveTestCollectionHandler.ashx").isEmpty()
                && RouteTrackerQueue.getInstance(host.app).isEmpty());
        String body = server.received("DriveTestCollectionHandler.ashx").get(0).body;
        assertTrue(body, body.startsWith("<drivetests><drivetest uid=\"" + uid + "\" name=\"Walk to work\" "));
        assertTrue(body.contains(" type=\"route_walk\">"));
        assertTrue(body, body.contains("<language>" + Locale.getDefault().getLanguage() + "</language>"));
        // The start point, the two above, and the end point; a signal change has no trigger name.
        List<String> triggers = new ArrayList<String>();
        for (Matcher trigger = Pattern.compile("<point [^>]*trigger=\"([^\"]*)\"").matcher(body); trigger.find();) {
            triggers.add(trigger.group(1));
        }
        assertEquals(Arrays.asList("timer", "timer", "", "timer"), triggers);
    }
}
