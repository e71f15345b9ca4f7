/*
 * Loads a required URL from the intent into a JavaScript-enabled WebView and hands clicked links
 * to other apps through ACTION_VIEW intents. The activity throws when the URL extra is missing and
 * closes itself whenever it is paused.
 */
package com.callator.mobile.sdk.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

public class TermsActivity extends AbstractActivity {

    public static final String EXTRA_URL = "extra_url_to_load";

    @Override
    protected void afterViews() {
        final WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null) {
            // Creation stops here, before any page loads, when the extra is absent.
            throw new IllegalArgumentException("EXTRA_URL extra must not be null");
        }
        webView.setWebViewClient(new ExternalLinkWebViewClient());

        webView.loadUrl(url);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.callator_activity_terms;
    }

    @Override
    protected void onPause() {
        super.onPause();

        boolean finishing = isFinishing();
        if (!finishing) {
            finish();
        }
    }

    /**
     * Opens links clicked inside the web view in an external activity.
     */
    private class ExternalLinkWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, final String url) {
            boolean launched = false;
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                launched = true;
            } catch (Exception e) {
                Logger2.printStackTraceIfDebuggable(e);
            }
            return launched;
        }
    }
}
