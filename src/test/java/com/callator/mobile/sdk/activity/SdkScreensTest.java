package com.callator.mobile.sdk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.os.ResultReceiver;
import android.text.Html;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.callator.mobile.sdk.service.TrackingService;
import com.callator.sdk.R;

/** The ad SDK's screens that open without its encrypted configuration, as the SDK starts them. */
@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String loadedUrl(android.app.Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void browserLoadsItsUrlAndTracksTheViewWithItsDurationOnPause() {
        Bundle properties = new Bundle();
        properties.putString("campaignId", "c42");
        Intent intent = new Intent(app, BrowserActivity.class)
                .putExtra(BrowserActivity.EXTRA_URL, "https://offer.example/deal")
                .putExtra(BrowserActivity.EXTRA_CORRELATION_ID, "corr-1")
                .putExtra(BrowserActivity.EXTRA_EVENT_PROPERTIES, properties);
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent)
                .create().start().postCreate(null).resume();
        long shownAt = SystemClock.uptimeMillis();
        controller.visible();
        assertEquals("https://offer.example/deal", loadedUrl(controller.get()));
        shadowOf(app).clearStartedServices();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.pause();

        Intent tracking = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), tracking.getComponent().getClassName());
        assertEquals("webview_display", tracking.getStringExtra(TrackingService.EXTRA_EVENT));
        assertEquals("corr-1", tracking.getStringExtra(TrackingService.EXTRA_CORRELATION_ID));
        Bundle tracked = tracking.getBundleExtra(TrackingService.EXTRA_PARAMS);
        assertEquals(SystemClock.uptimeMillis() - shownAt, tracked.getLong("duration"));
        assertTrue(tracked.getLong("duration") >= 3000L);
        assertEquals("c42", tracked.getString("campaignId"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void termsLoadTheirUrl() {
        Intent intent = new Intent(app, TermsActivity.class)
                .putExtra(TermsActivity.EXTRA_URL, "https://offer.example/terms");

        TermsActivity activity = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();

        assertEquals("https://offer.example/terms", loadedUrl(activity));
    }

    @Test
    public void legalInformationShowsThePrivacyPolicyItIsAskedFor() {
        Intent intent = new Intent(app, LegalInformationActivityResources.class)
                .putExtra("legal_text_info", LegalInformationActivityResources.PRIVACY_POLICY);

        LegalInformationActivityResources activity = Robolectric
                .buildActivity(LegalInformationActivityResources.class, intent).setup().get();

        assertEquals(app.getString(R.string.callator_privacy_policy_title), activity.getSupportActionBar().getTitle());
        assertEquals(Html.fromHtml(app.getString(R.string.callator_privacy_policy)).toString(),
                ((TextView) activity.findViewById(R.id.callator_legal_info_text)).getText().toString());
    }

    @Test
    public void webViewLoadsItsUrl() {
        Intent intent = new Intent(app, WebViewActivity.class)
                .putExtra(WebViewActivity.EXTRA_URL, "https://offer.example/page");

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        assertEquals("https://offer.example/page", loadedUrl(activity));
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void thankYouShowsTheImageFileAndATapClosesIt() throws Exception {
        File file = new File(app.getCacheDir(), "thank_you.png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", file);
        Intent intent = new Intent(app, ThankYouActivity.class).putExtra("image_file", file.getAbsolutePath());

        ThankYouActivity activity = Robolectric.buildActivity(ThankYouActivity.class, intent).setup().get();

        ImageView image = (ImageView) activity.findViewById(R.id.image);
        android.graphics.Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(20, shown.getHeight());
        image.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionScreenAsksForThePermissionAndHandsTheAnswerToItsReceiver() {
        final List<Object[]> answers = new ArrayList<Object[]>();
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answers.add(new Object[] { resultCode, resultData });
            }
        };
        String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION };
        Intent intent = new Intent(app, CallatorPermissionActivity.class).putExtra("permissions_array", permissions)
                .putExtra("request_code", 7).putExtra("result_receiver", receiver);

        CallatorPermissionActivity activity = Robolectric.buildActivity(CallatorPermissionActivity.class, intent)
                .setup().get();
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(7, permissions, new int[] { PackageManager.PERMISSION_GRANTED });

        assertEquals(7, answers.get(0)[0]);
        Bundle answer = (Bundle) answers.get(0)[1];
        assertArrayEquals(permissions, answer.getStringArray("permissions_array"));
        assertArrayEquals(new int[] { PackageManager.PERMISSION_GRANTED }, answer.getIntArray("grant_result"));
        assertTrue(activity.isFinishing());
    }
}
