package com.callator.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.callator.sdk.MainActivity;
import com.ibm.MFPApplication;

/**
 * The plugin's jobs as the Cordova host runs them. Both reach the ad SDK's configuration, whose
 * encrypted configuration.properties is not decoded here, and stop in its constructor.
 */
@RunWith(RobolectricTestRunner.class)
public class CallatorPluginTest {

    private static final String CONFIGURATION_FAILURE = "at com.callator.mobile.configuration.Configuration.<init>";

    private CordovaWebView appView;
    private CordovaPlugin plugin;

    private static class Callback extends CallbackContext {
        final List<PluginResult> results = new ArrayList<PluginResult>();

        Callback(CordovaWebView webView) {
            super("Callator1", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    }

    @Before
    public void startApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
        plugin = appView.getPluginManager().getPlugin("Callator");
    }

    private Callback execute(String action, String args) throws Exception {
        Callback callback = new Callback(appView);
        assertTrue(plugin.execute(action, new JSONArray(args), callback));
        return callback;
    }

    private static void assertResult(PluginResult.Status status, String message, Callback callback) {
        assertEquals(1, callback.results.size());
        assertEquals(status.ordinal(), callback.results.get(0).getStatus());
        assertEquals("\"" + message + "\"", callback.results.get(0).getMessage());
    }

    @Test
    public void initCallaTorStoresTheAccountWithTheMsisdnEncryptedThenStopsAtTheConfiguration() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        Callback callback;
        try {
            callback = execute("initCallaTor", "[{\"msisdn\":\"491701234567\",\"prepaid\":\"yes\",\"postpaid\":\"no\"}]");
        } finally {
            System.setErr(stderr);
        }

        assertResult(PluginResult.Status.ERROR, "SDK initiation failed.", callback);
        assertTrue(err.toString().contains(CONFIGURATION_FAILURE));
        assertEquals("yes", MFPApplication.a.getString("callator_prepaid", null));
        assertEquals("no", MFPApplication.a.getString("callator_postpaid", null));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256("SEED_KEY_PLACEHOLDER"), "AES"),
                new IvParameterSpec(Arrays.copyOf(sha256("ENCRYPTION_SEED_PLACEHOLDER"), 16)));
        byte[] stored = Base64.decode(MFPApplication.a.getString("callator_msisdn", null), Base64.NO_WRAP);
        assertEquals("491701234567", new String(cipher.doFinal(stored), StandardCharsets.UTF_8));
    }

    @Test
    public void viewAdIsDispatchedAndItsThreadStopsAtTheConfiguration() throws Exception {
        final List<Throwable> failures = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                synchronized (failures) {
                    failures.add(e);
                }
            }
        });
        try {
            Callback callback = execute("viewAd", "[{\"advParam\":\"sports\"}]");

            assertResult(PluginResult.Status.OK, "Advertisement viewed successfully.", callback);
            long end = System.currentTimeMillis() + 5000;
            while (failures.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        StringWriter trace = new StringWriter();
        failures.get(0).printStackTrace(new PrintWriter(trace));
        assertTrue(trace.toString().contains(CONFIGURATION_FAILURE));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void viewAdWithoutTheAdParameterFails() throws Exception {
        assertResult(PluginResult.Status.ERROR, "Advertisement view failed.", execute("viewAd", "[{}]"));
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }
}
