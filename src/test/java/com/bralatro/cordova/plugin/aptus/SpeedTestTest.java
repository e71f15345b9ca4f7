package com.bralatro.cordova.plugin.aptus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.bralatro.mcc.api.http.MccServiceHttpIntentService;
import com.bralatro.standin.MccServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

    private MccServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new MccServerStandIn(MccServerStandIn.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static JSONObject json(PluginResult result) throws Exception {
        return new JSONObject(result.getStrMessage());
    }

    private static boolean hasStatus(AptusHost.Callback callback, String status) throws Exception {
        for (PluginResult result : callback.results) {
            if (json(result).getString("status").equals(status)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void speedTestRunsToFinishedWithFiguresFromTheBytesMovedAndUploadsItsEvent() throws Exception {
        AptusHost host = new AptusHost(true);

        AptusHost.Callback run = host.execute("speedtestStart", "[]");
        assertEquals("init", json(run.results.get(0)).getString("status"));
        AptusHost.await(20000, () -> hasStatus(run, "download_started"));
        AptusHost.Callback second = host.execute("speedtestStart", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), second.last().getStatus());
        assertEquals("already_running", json(second.last()).getString("status"));

        AptusHost.await(90000, () -> run.results.stream().anyMatch(result -> !result.getKeepCallback()));
        JSONObject finished = json(run.results.stream().filter(result -> !result.getKeepCallback()).findFirst().get());
        assertEquals("finished", finished.getString("status"));
        JSONObject download = finished.getJSONObject("download");
        JSONObject upload = finished.getJSONObject("upload");
        assertTrue(download.getLong("transferred") > 0);
        assertTrue(download.getDouble("speed") > 0);
        assertTrue(upload.getLong("transferred") > 0);
        assertTrue("uploaded " + upload.getLong("transferred") + " of " + server.uploadedBytes() + " drained",
                upload.getLong("transferred") <= server.uploadedBytes() + 64 * 1024);
        assertTrue(hasStatus(run, "ping_finished"));
        assertTrue(download.getString("url").startsWith("http://127.0.0.1:" + MccServerStandIn.DEFAULT_PORT + "/"));

        Intent http = null;
        for (Intent intent; (intent = host.nextStartedService()) != null;) {
            if (intent.getComponent().getClassName().equals(MccServiceHttpIntentService.class.getName())) {
                http = intent;
            }
        }
        Robolectric.buildService(MccServiceHttpIntentService.class, http).create().startCommand(0, 1);
        AptusHost.await(20000, () -> !server.received("JsonCollectionHandler.ashx").isEmpty());
        JSONObject event = new JSONArray(server.received("JsonCollectionHandler.ashx").get(0).body).getJSONObject(0);
        JSONObject speedTest = event.getJSONObject("event_speedtest");
        assertEquals(upload.getLong("transferred"), speedTest.getLong("total_uploaded"));
        assertEquals(download.getLong("duration"), speedTest.getLong("total_download_duration"));
    }

    @Test
    public void speedTestStartsAfterPermissionGrantAndStopEndsIt() throws Exception {
        AptusHost host = new AptusHost(false);
        AptusHost.Callback run = host.execute("speedtestStart", "[]");
        assertTrue(run.results.isEmpty());

        shadowOf(host.app).grantPermissions(AptusHost.PERMISSIONS);
        host.activity.onRequestPermissionsResult(shadowOf(host.activity).getLastRequestedPermission().requestCode,
                AptusHost.PERMISSIONS, new int[3]);
        assertEquals("init", json(run.results.get(0)).getString("status"));
        AptusHost.await(20000, () -> hasStatus(run, "download_started"));

        assertEquals(null, host.execute("speedtestStop", "[]").results.isEmpty() ? null : "sent");
        int sent = run.results.size();
        Thread.sleep(2000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(run.results.size() <= sent + 1);
        assertTrue(!hasStatus(run, "finished"));
    }

    @Test
    public void speedTestWithoutDataConnectionSaysSo() throws Exception {
        AptusHost host = new AptusHost(true);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);

        PluginResult result = host.execute("speedtestStart", "[]").last();

        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("no_data_connection", json(result).getString("status"));
        // No test runs, so nothing will clear a keep-screen-on flag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void speedTestOverANetworkThatIsNeitherWifiNorMobileEndsWithAnErrorAndCanStartAgain() throws Exception {
        AptusHost host = new AptusHost(true);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);

        AptusHost.Callback run = host.execute("speedtestStart", "[]");
        AptusHost.await(20000, () -> run.results.stream().anyMatch(result -> !result.getKeepCallback()));

        assertTrue(hasStatus(run, "network_error"));
        assertEquals("init", json(host.execute("speedtestStart", "[]").results.get(0)).getString("status"));
    }
}
