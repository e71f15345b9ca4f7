/*
 * Shows either the terms and conditions or the privacy policy, taken from string resources and
 * rendered as HTML, with a matching action-bar title. onCreate stores the legal_text_info extra in
 * a field, and afterViews chooses the text from it. Any value other than the two constants falls
 * back to the terms and conditions. The screen closes whenever it is paused without already
 * finishing.
 */
package com.callator.mobile.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.callator.sdk.R;

/**
 * The activity displays Terms and conditions and Legal information text.
 */
public class LegalInformationActivityResources extends AbstractActivity {

    public static final String TAG = LegalInformationActivityResources.class.getSimpleName();

    /**
     * Legal information extra constants.
     */
    public static final String TERMS_AND_CONDITION = "terms_and_condition";
    /**
     * Values of the legal_text_info extra; the string switch in afterViews compares them with
     * equals.
     */
    public static final String PRIVACY_POLICY = "privacy_policy";

    private String legalTextInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Intent startIntent = getIntent();

        // The value is read with get and cast, so the extra must be stored as a String.
        String legalTextInfo = (String) startIntent.getExtras().get("legal_text_info");

        this.legalTextInfo = legalTextInfo;

        // The field is assigned before super.onCreate, so it already holds the value during
        // anything run from there.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterViews() {

        String text;
        String strTitle;

        //@formatter:off
        switch (legalTextInfo) {

        // Example: an extra of "privacy_policy" skips this case and selects the policy text and
        // title below.
        case TERMS_AND_CONDITION:
            text = getString(R.string.callator_terms_and_condition_content);
            strTitle = getString(R.string.callator_menu_tcs);
            getSupportActionBar().setTitle(strTitle);
            break;
        case PRIVACY_POLICY:
            text = getString(R.string.callator_privacy_policy);
            strTitle = getString(R.string.callator_privacy_policy_title);
            getSupportActionBar().setTitle(strTitle);
            break;
            // Default view will be the terms and conditions text.
        default:
            text = getString(R.string.callator_terms_and_condition_content);
            strTitle = getString(R.string.callator_menu_tcs);
            getSupportActionBar().setTitle(strTitle);
            break;
        }
        //@formatter:on
        TextView legalText = (TextView) findViewById(R.id.callator_legal_info_text);
        // Html.fromHtml turns the markup in the resource string into styled text for the TextView.
        legalText.setText(Html.fromHtml(text));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.callator_activity_legal_information;
    }

    @Override
    protected void onPause() {
        super.onPause();
        boolean finishing = isFinishing();
        // Closes the screen when it leaves the foreground, unless it is already finishing.
        if (!finishing) {
            finish();
        }
    }
}
