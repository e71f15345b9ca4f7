/*
 * Hides the action bar and loads the required URL extra into a JavaScript-enabled WebView,
 * throwing when the extra is missing.
 */
package com.callator.mobile.sdk.activity;

import android.webkit.WebView;

import com.callator.sdk.R;

public class WebViewActivity extends AbstractActivity {

	public static final String EXTRA_URL = "extra_url_to_load";

	@Override
	protected void afterViews() {
		getSupportActionBar().hide();
		final WebView webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		String url = getIntent().getStringExtra(EXTRA_URL);
		// Without the extra, creation stops here before any page is loaded.
		if (url == null) {
			throw new IllegalArgumentException("EXTRA_URL extra must not be null");
		}
		webView.loadUrl(url);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.callator_activity_webview;
	}
}
