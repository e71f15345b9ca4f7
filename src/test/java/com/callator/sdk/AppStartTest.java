package com.callator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ibm.MFPApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsLoadsItsPackagedLaunchPageAndCordovaKnowsBothPlugins() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(MFPApplication.a);
        java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        CordovaWebView appView = (CordovaWebView) field.get(activity);
        Map<String, String> features = new HashMap<String, String>();
        for (PluginEntry entry : appView.getPluginManager().getPluginEntries()) {
            features.put(entry.service, entry.pluginClass);
        }
        assertEquals("com.callator.plugin.Callator", features.get("Callator"));
        assertEquals("com.bralatro.cordova.plugin.aptus.Aptus", features.get("Aptus"));

        // The launch page is packaged, loads cordova.js (also packaged), and is what the WebView loaded.
        java.lang.reflect.Field launch = CordovaActivity.class.getDeclaredField("launchUrl");
        launch.setAccessible(true);
        String launchUrl = (String) launch.get(activity);
        assertEquals(launchUrl, shadowOf((WebView) appView.getView()).getLastLoadedUrl());
        String page = new String(activity.getAssets().open(launchUrl.substring("file:///android_asset/".length()))
                .readAllBytes(), "UTF-8");
        assertTrue(page.contains("<script src=\"cordova.js\"></script>"));
        assertTrue(new String(activity.getAssets().open("www/cordova.js").readAllBytes(), "UTF-8")
                .contains("Platform: android"));
    }
}
