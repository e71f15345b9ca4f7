/*
 * Shows the URL from the launching intent in a full-screen WebView with JavaScript on, and reports
 * how long it stayed visible as a webview_display tracking event. onCreate loads the page and
 * hides the progress bar when the page finishes or after ten seconds, whichever comes first.
 * onResume records the first resume both as uptime and as a UTC date. onPause sends the event with
 * those values and closes the activity, and Back steps through the WebView history before leaving.
 */
package com.callator.mobile.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callator.mobile.sdk.service.TrackingService;
import com.callator.sdk.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Activity for opening offer url.<br/>
 * Track <b>webview_display</b> event.
 */
public class BrowserActivity extends AppCompatActivity {

	/**
	 * Intent extra containing url string
	 *
	 * @see android.content.Intent#getStringExtra(String)
	 */
	public static final String EXTRA_URL = "url";

	/**
	 * Intent extra carrying the correlation id handed to the tracking call; it is null when the
	 * extra is absent.
	 */
	public static final String EXTRA_CORRELATION_ID = "corrid";

	/**
	 * Intent extra holding a Bundle of event properties; duration and tsOfView are added to it
	 * before tracking.
	 */
	public static final String EXTRA_EVENT_PROPERTIES = "eprops";

	/**
	 * Uptime at the first onResume; zero means not yet set, so later resumes keep the first value.
	 */
	private long resumeUptimeMillis = 0L;

	/**
	 * UTC time of the first resume, sent as tsOfView; onPause always follows onResume, so it is
	 * set when trackView reads it.
	 */
	private Date resumeDate = null;

	/**
	 * Hide the progress bar after 10 seconds even if the page has not finished loading.
	 */
	private static final long progressTimeoutMillis = 10 * 1000L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callator_activity_browser);
		getSupportActionBar().hide();
		findViewById(R.id.cancel_ad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final WebView webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		final WebViewClient client = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs for every finished page load, including later navigations; setting GONE
				// again has no effect.
				findViewById(R.id.progress_bar).setVisibility(View.GONE);
			}
		};
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient());
		String url = getIntent().getStringExtra(EXTRA_URL);
		webView.loadUrl(url);

		// Fallback for pages that never finish; the Handler created in onCreate posts to the main
		// thread, so the view change runs on the UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.progress_bar).setVisibility(View.GONE);
			}
		}, progressTimeoutMillis);
	}

	@Override
	public void onBackPressed() {
		final WebView webView = (WebView) findViewById(R.id.web_view);
		// Back first walks the page history and only leaves the activity when there is nothing to
		// go back to.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the first resume is kept, so the duration is measured from the first display.
		if (resumeUptimeMillis == 0L) {
			resumeUptimeMillis = SystemClock.uptimeMillis();
		}
		if (resumeDate == null) {
			resumeDate = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		trackView();
		boolean finishing = isFinishing();
		// Leaving the foreground, e.g. via Home, also closes the page, so the tracked duration
		// ends here.
		if (!finishing) {
			finish();
		}
	}

	/**
	 * Track <b>webview_display</b> event.
	 */
	private void trackView() {
		// Example: resumed at uptime 5000 and paused at 12500 gives a duration of 7500 ms.
		long millisSinceOpen = SystemClock.uptimeMillis() - resumeUptimeMillis;
		// get correlation id and properties from intent extras
		Intent intent = getIntent();
		// get the correlation ID
		String correlationId = intent.getStringExtra(EXTRA_CORRELATION_ID);
		// get the properties passed to web view
		Bundle properties = null;
		if (intent.hasExtra(EXTRA_EVENT_PROPERTIES)) {
			properties = intent.getBundleExtra(EXTRA_EVENT_PROPERTIES);
		} else {
			properties = new Bundle();
		}
		// add duration of displaying web view to the properties
		properties.putLong("duration", millisSinceOpen);
		// Date.getTime is epoch milliseconds regardless of time zone, so the UTC calendar does not
		// change this value.
		properties.putLong("tsOfView", resumeDate.getTime()); // start date
		// track
		TrackingService.track(getApplicationContext(), "webview_display", properties, correlationId);
	}
}
