/*
 * Loads the benefits URL from a string resource into a WebView with JavaScript enabled and keeps
 * every followed link inside that WebView. It also asks CallatorService to view an ad tagged
 * USER_BENEFITS, and it finishes itself whenever it pauses.
 */
package com.callator.mobile.sdk.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callator.mobile.sdk.GetAdParams;
import com.callator.mobile.sdk.CallatorService;
import com.callator.sdk.R;

/**
 * An activity showing the benefits page in a WebView.
 */
public class BenefitsActivity extends AbstractActivity {

    public static final String TAG = BenefitsActivity.class.getSimpleName();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterViews() {

        String url = getResources().getString(R.string.callator_benefits_url);

        getSupportActionBar().setTitle(getString(R.string.callator_menu_benefits));

        WebView webView = (WebView) findViewById(R.id.callator_benefits_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Force links and redirects to open in the WebView instead of in a browser
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true makes the WebView handle the navigation
                // itself rather than passing it to another app.
                view.loadUrl(url);
				return true;
			}
		});
        webView.loadUrl(url);
        GetAdParams getAdParams = new GetAdParams();
        getAdParams.setTags(new String[] { "USER_BENEFITS" });
        CallatorService.viewAd(this, getAdParams);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.callator_activity_benefits;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The check stops finish from being called a second time when the activity is already
        // closing, for example after a back press.
        if (!isFinishing()) {
            this.finish();
        }
    }
}
