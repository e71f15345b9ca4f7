package com.bralatro.cordova.plugin.aptus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceRegistrationProcessor;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.standin.MccServerStandIn;

/** What a host app calls on the MccService it has bound to. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBinderTest {

    private MccServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new MccServerStandIn(MccServerStandIn.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The service the plugin started, as a host app that binds to it gets it. */
    private static MccService bind(AptusHost host, MccService started) {
        return ((MccService.ServiceBinder) started.onBind(new Intent(host.app, MccService.class))).getService();
    }

    /** The service's local broadcasts of the given action, as they arrive. */
    private static List<Intent> localBroadcasts(Context context, String action) {
        final List<Intent> received = new CopyOnWriteArrayList<Intent>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    private static MccService startUnregistered(AptusHost host) throws Exception {
        host.execute("startService", "[]");
        return host.runStarted(MccService.class);
    }

    @Test
    public void performRegistrationRegistersWithTheGivenMsisdnAndSaysSo() throws Exception {
        AptusHost host = new AptusHost(true);
        MccService service = bind(host, startUnregistered(host));
        List<Intent> updates = localBroadcasts(service, MccService.REGISTRATION_MANUAL_UPDATE_ACTION);

        service.performRegistration("447700900123");

        AptusHost.await(20000, () -> !updates.isEmpty() && service.getDataMonitorManager() != null);
        assertEquals(0, updates.get(0).getIntExtra(MccService.REGISTRATION_ERROR_CODE_EXTRA, -1));
        assertTrue(RegistrationManager.getInstance(host.app).isRegistered());
        assertEquals("447700900123", RegistrationManager.getInstance(host.app).getRegistrationDetails().getMsisdn());
        assertTrue(server.received("RegistrationHandler.ashx").get(0).body.contains("<msisdn>447700900123</msisdn>"));
    }

    @Test
    public void performRegistrationWithoutTheServerReportsANetworkError() throws Exception {
        AptusHost host = new AptusHost(true);
        MccService service = bind(host, startUnregistered(host));
        List<Intent> errors = localBroadcasts(service, MccService.REGISTRATION_MANUAL_ERROR_ACTION);
        server.stop();
        server = null;

        service.performRegistration("447700900123");

        AptusHost.await(20000, () -> !errors.isEmpty());
        assertEquals(MccServiceRegistrationProcessor.ERROR_REGISTRATION_NETWORK_ERROR,
                errors.get(0).getIntExtra(MccService.REGISTRATION_ERROR_CODE_EXTRA, -1));
        assertFalse(RegistrationManager.getInstance(host.app).isRegistered());
    }

    @Test
    public void aNewSimIsNoticedAndAnnounced() throws Exception {
        AptusHost host = new AptusHost(true);
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSubscriberId("234150000000001");
        MccService service = bind(host, host.startRegisteredService());
        List<Intent> changes = localBroadcasts(service, MccService.SIM_CARD_CHANGED_ACTION);
        assertTrue(server.received("RegistrationHandler.ashx").get(0).body.contains("<imsi>234150000000001</imsi>"));
        assertFalse(service.hasSimChanged());

        shadowOf(telephony).setSubscriberId("234150000000002");

        assertTrue(service.hasSimChanged());
        service.notifySimChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("234150000000002", changes.get(0).getStringExtra("imsi"));
    }

    @Test
    public void manualLocationRefreshReportsAFixAndTimesOutWithoutOne() throws Exception {
        AptusHost host = new AptusHost(true);
        MccService service = bind(host, host.startRegisteredService());
        List<Intent> fixes = localBroadcasts(service, MccService.MANUAL_LOCATION_REFRESH_LOCATION_UPDATED);
        List<Intent> timeouts = localBroadcasts(service, MccService.MANUAL_LOCATION_REFRESH_TIMED_OUT);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(System.currentTimeMillis());

        service.startManualLocationRefresh(30000);
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, fixes.size());
        assertEquals(51.5, service.getLocation().getLatitude(), 0);
        assertEquals(-0.12, service.getLocation().getLongitude(), 0);

        service.startManualLocationRefresh(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(timeouts.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, timeouts.size());
        assertEquals(1, fixes.size());
    }
}
