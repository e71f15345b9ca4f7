package com.callator.mobile.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.os.ResultReceiver;
import android.view.View;
import android.widget.TextView;

import com.callator.mobile.dao.schema.ScreenDbHelper;
import com.callator.mobile.sdk.dao.CommonSettingsDao;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.service.AppTrackingService;
import com.callator.mobile.sdk.utils.ManifestMetaDataReader;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.sdk.utils.PersistanceService;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

/**
 * This Activity shows a dialog box asking the user whether they allow for
 * "this" application to be tracked.
 */
public class AppTrackingConsentDialogActivity extends AbstractActivity {
    private static final String LOG_TAG = "AppTrackingConsentDialogActivity";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_RESULT_RECEIVER = "result_receiver";

    private CommonSettingsDao settingsDao;
    private ResultReceiver resultReceiver = null;
    private boolean answered = false;

    @Override
    protected void afterViews() {
        ((TextView) findViewById(R.id.text)).setText(getIntent().getStringExtra(EXTRA_TEXT));
        if (getIntent().hasExtra(EXTRA_RESULT_RECEIVER)) {
            resultReceiver = (ResultReceiver) getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        }
        settingsDao = new CommonSettingsDao(this.getApplication());

        findViewById(R.id.btn_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConsent(true);
                // The upload runs only on allow, and only after the consent is saved.
                uploadAppTracking();
                finish();
            }
        });
        findViewById(R.id.btn_deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConsent(false);
                finish();
            }
        });
    }

    private void uploadAppTracking() {
        if (new PersistanceService(this).isUserLogged()) {
            // The user is logged in, the call will be performed.
            AppTrackingService.track(this.getApplicationContext());
            settingsDao.setUserAppTrackDateAsToday();
        } else {
            // The user is not logged in yet; skip uploading.
            Logger2.debug(LOG_TAG, "The user is not logged in yet. Skipping uploading.");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.callator_activity_consent_dialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen dismisses the dialog; onDestroy then reports it as unanswered.
        if (!isFinishing()) {
            this.finish();
        }
    }

    private void saveConsent(boolean allowed) {
        settingsDao.setAppTrackingAllowed(allowed);
        settingsDao.setAppTrackingConsentAsked(true);
        Logger2.debug(LOG_TAG, String.format("saveConsentFlag: The user gave their consent: %b", allowed));
        // Marks the dialog as answered so onDestroy does not send a second result.
        answered = true;
        if (null != resultReceiver) {
            resultReceiver.send(allowed ? 1 : 0, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing without an answer leaves the consent-asked flag unset, so the dialog shows again
        // next time, and the receiver gets 0.
        if (!answered) {
            // The user did not give an answer. Will ask again next time.
            Logger2.debug(LOG_TAG, "The user did not give an answer. Will ask again next time.");
            if (null != resultReceiver) {
                // Sending 0 means the user didn't give an affirmative answer; hence Permission denied
                resultReceiver.send(0, null);
            }
        }
    }

    /**
     * A static method showing the consent dialog box if needed.
     *
     * <p>If consent is not required (because disabled in build or not applicable),
     * then the consent is assumed to be given and the {@code ResultReceiver.send(int, Bundle)}
     * callback is triggered straightaway with code {@code 1}.</p>
     *
     * @param context        a Context.
     * @param resultReceiver a ResultReceiver to handle the request.
     */
    public static void showAppTrackingConsent(Context context, ResultReceiver resultReceiver) {
        // When checkAndUpdate returns true, the caller gets 0 and no dialog is shown.
        if (ScreenDbHelper.checkAndUpdate(LOG_TAG)) {
            Logger2.debug(LOG_TAG, "DB is not up to date. Will ask again next time.");
            if (null != resultReceiver) {
                // Sending 0 means the user didn't give an affirmative answer
                resultReceiver.send(0, null);
            }
        } else {
            // check whether there is activated and not killed subscriber
            SubscriberSettingsDao subscriberSettingsDao = new SubscriberSettingsDao(context);
            if (!subscriberSettingsDao.isActivatedAndNotKilled()) {
                // not activated or killed
                if (null != resultReceiver) {
                    // Sending 0 means the user didn't give an affirmative answer
                    resultReceiver.send(0, null);
                }
                return;
            }

            boolean appTrackingEnabled = context.getResources().getBoolean(R.bool.callator_track_installed_app);
            boolean consentRequired = context.getResources().getBoolean(R.bool.callator_require_app_tracking_consent);
            // With tracking disabled, the result is still "allowed", sent as 1.
            if (!appTrackingEnabled) {
                sendAllowedResult(resultReceiver);
            } else if (consentRequired) {
                // Check whether to show the consent dialog
                CommonSettingsDao settingsDao = new CommonSettingsDao(context);
                // A stored answer is replayed, so the dialog appears at most once until the user
                // answers.
                if (!settingsDao.wasAppTrackingConsentAsked()) {
                    // The consent dialog needs to be shown to the user.
                    Intent intent = new Intent(context, AppTrackingConsentDialogActivity.class);
                    // Needed because the context may not be an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Build the message text for the dialog
                    String appTitle;
                    try {
                        appTitle = new ManifestMetaDataReader().getApplicationLabel();
                    } catch (PackageManagerHelper.ApplicationInfoNotAvailableException e) {
                        Logger2.printStackTraceIfDebuggable(e);
                        // An empty label still formats into the message, giving text with no app
                        // name.
                        appTitle = "";
                    }
                    intent.putExtra(EXTRA_TEXT, context.getString(R.string.callator_app_tracking_consent_text, appTitle));
                    // Pass the result receiver if not null
                    if (null != resultReceiver) {
                        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
                    }
                    context.startActivity(intent);
                } else {
                    // No need to show, we already asked. Sending existing answer.
                    Logger2.debug(LOG_TAG, "showAppTrackingConsent: No need to show, we already asked. Sending existing answer.");
                    boolean answer = settingsDao.isAppTrackingAllowed();
                    // Sending 0 means the user didn't give an affirmative answer
                    if (null != resultReceiver) {
                        resultReceiver.send(answer ? 1 : 0, null);
                    }
                }
            } else {
                // Consent is not required. Proceeding as Allowed.
                sendAllowedResult(resultReceiver);
            }
        }
    }

    private static void sendAllowedResult(ResultReceiver resultReceiver) {
        Logger2.debug(LOG_TAG, "showAppTrackingConsent: Consent is not required in this build. Proceeding as Allowed.");
        if (null != resultReceiver) {
            // Sending 1 means the user granted permission
            resultReceiver.send(1, null);
        }
    }
}
