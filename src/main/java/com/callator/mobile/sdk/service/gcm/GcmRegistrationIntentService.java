/*
 * Fetches a GCM push token and sends it to the backend inside a subscriber update, tracking
 * progress in a stored state that moves from empty or "UNINITIALIZED" to "GOT_TOKEN" to
 * "COMPLETE". onHandleIntent can reset that state first. It then returns early unless the
 * configuration values, Play Services, a sender id, a logged-in user and both UUIDs are all
 * present. The token is stored before the upload, so a failed send leaves the state at
 * "GOT_TOKEN", and the next run resends the stored token without requesting a new one.
 */
package com.callator.mobile.sdk.service.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.callator.mobile.configuration.ConfigurationManager;
import com.callator.mobile.sdk.dao.AdSystemSettingsDao;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.service.subscriber.SubscriberUpdateDetails;
import com.callator.mobile.sdk.service.subscriber.SubscriberUpdateDetailsEdits;
import com.callator.mobile.sdk.service.subscriber.SubscriberUpdateHelper;
import com.callator.mobile.sdk.utils.PersistanceService;
import com.callator.mobile.soap.Transport;
import com.callator.mobile.utils.log.Logger2;

/**
 * Registration and token update service for GCM messages
 *
 */
public class GcmRegistrationIntentService extends IntentService
{
    private static final String TAG = "GcmRegistrationIntentService";
    /**
     * Boolean extra. When true, the state is reset to "UNINITIALIZED" and the stored token is
     * cleared, so this run requests a fresh token.
     */
    public static final String EXTRA_WIPE = "wipe";

    public GcmRegistrationIntentService()
    {
        super("GcmRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final AdSystemSettingsDao settingsDao = new AdSystemSettingsDao(this);

        if (intent.getBooleanExtra(EXTRA_WIPE, false))
        {
            // token is wiped too, so that a new one is requested
            settingsDao.setGcmRegistrationState("UNINITIALIZED");//make GCM registration process again
            settingsDao.setGcmToken("");
        }

        // All three values feed the upload step, and each must be non-empty. Otherwise the method
        // returns before checking Play Services or touching the token state, apart from a wipe
        // already applied above.
        String urlIdentityGetBearerToken = ConfigurationManager.getInstance().getValue("url_identity_get_bearer_token");
        String identitySecret = ConfigurationManager.getInstance().getValue("identity_secret");
        String urlSubscriberUpdateFormat = ConfigurationManager.getInstance().getValue("subscriber_url_format");

        if(TextUtils.isEmpty(urlIdentityGetBearerToken) ||
           TextUtils.isEmpty(identitySecret) ||
           TextUtils.isEmpty(urlSubscriberUpdateFormat))
        {
            // skip GCM registration
            Logger2.debug(TAG, "Identity secret/url or gcm reg url format is not configured. Skipping GCM registration.");
            return;
        }

        if (!checkPlayServices())
        {
            // skip GCM registration
            Logger2.debug(TAG, "Google Play Services is not available. Skipping GCM registration.");
            return;
        }

        String senderId = ConfigurationManager.getInstance().getValue("gcm_sender_id");
        if (TextUtils.isEmpty(senderId))
        {
            // skip GCM registration
            Logger2.debug(TAG, "SenderId is empty. Skipping GCM registration.");
            return;
        }

        PersistanceService ps = new PersistanceService(this);
        if (!ps.isUserLogged())
        {
            // skip GCM registration
            Logger2.debug(TAG, "User is not logged in. Skipping GCM registration.");
            return;
        }

        SubscriberSettingsDao subscriberSettingsDao = new SubscriberSettingsDao(this);

        String gcmRegistrationState = settingsDao.getGcmRegistrationState();
        String subscriberUuid = subscriberSettingsDao.getSubscriberUuid();
        String appUuid = subscriberSettingsDao.getAppUuid();

        if (TextUtils.isEmpty(subscriberUuid) || //gcm is sent during subscriber update request
            TextUtils.isEmpty(appUuid))
        {
            // skip GCM registration
            Logger2.debug(TAG, "UUIDs not set. Skipping GCM registration.");
            return;
        }

        try
        {
            // Only an empty or "UNINITIALIZED" state triggers a token request. "GOT_TOKEN" and
            // "COMPLETE" reuse whatever token is already stored.
            boolean needToGetToken = TextUtils.isEmpty(gcmRegistrationState) ||
                                        "UNINITIALIZED".equals(gcmRegistrationState);

            if (needToGetToken)
            {
                InstanceID instanceID = InstanceID.getInstance(this);
                // Blocking network call, which IntentService runs on its worker thread. If it
                // throws, the catch below leaves the state unchanged, so a later run asks again.
                String token = instanceID.getToken(senderId, "GCM", null);

                Logger2.debug(TAG, "GCM Registration Token received");

                settingsDao.setGcmToken(token);
                settingsDao.setGcmRegistrationState("GOT_TOKEN");
            }

            // The state is re-read from the DAO rather than reusing the local value. This covers
            // both a token fetched just now and one left over from an earlier run whose upload
            // failed.
            if ("GOT_TOKEN".equals(settingsDao.getGcmRegistrationState()))
            {
                // The configured format is filled with appUuid as its single argument.
                String url = String.format(urlSubscriberUpdateFormat, appUuid);
                String gcmToken = settingsDao.getGcmToken();

                Logger2.debug(TAG, "sendUpdateToServer: sending gcm token");

                final SubscriberUpdateDetails subscriberUpdateDetails = new SubscriberUpdateDetails();
                final SubscriberUpdateDetailsEdits detailsEdits = new SubscriberUpdateDetailsEdits();
                // Serialized by Gson as an object holding an edits object, whose pushChannel is
                // "GCM" and whose pushToken is the stored token.
                subscriberUpdateDetails.edits = detailsEdits;

                detailsEdits.pushChannel = "GCM";
                detailsEdits.pushToken = gcmToken;

                Gson gson = new Gson();
                String jsonDetails = gson.toJson(subscriberUpdateDetails);

                Transport transport = new Transport(this);
                boolean isSentSuccessfully = SubscriberUpdateHelper.sendUpdateToServer(transport,
                        urlIdentityGetBearerToken, identitySecret, url, subscriberUuid, appUuid, jsonDetails);

                // On failure the state stays "GOT_TOKEN", so the next time the service runs it
                // retries only the upload.
                if (isSentSuccessfully)
                {
                    settingsDao.setGcmRegistrationState("COMPLETE");

                    Logger2.debug(TAG, "GCM token has been sent to the backend");
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from the token request or the upload is only logged. The stored state
            // keeps whatever was last written.
            Logger2.printStackTraceIfDebuggable(e);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     * If it doesn't, logs the reason and returns false.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            // The two branches differ only in the log message. Both return false, and no
            // resolution dialog is shown to the user.
            if (googleAPI.isUserResolvableError(resultCode))
            {
                Logger2.info(TAG, "User resolvable error");
            }
            else
            {
                Logger2.info(TAG, "This device is not supported.");
            }

            return false;
        }
        return true;
    }
}
