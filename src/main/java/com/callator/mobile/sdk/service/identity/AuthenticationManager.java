package com.callator.mobile.sdk.service.identity;

import android.content.Context;
import android.text.TextUtils;

import com.callator.mobile.configuration.ConfigurationManager;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.soap.Transport;
import com.callator.mobile.utils.KillSwitchHelper;
import com.callator.mobile.utils.log.Logger2;

/**
 * Class used to retrieve and hold current access token.
 * Token can be expired or can become invalid for whatever reason, so caller can indicate this by passing into getAccessToken().
 */
public class AuthenticationManager {
    private static final String TAG = "AuthenticationManager";

    /**
     * Subtracted from the computed expiry so a token is renewed slightly before the server would
     * reject it; with expires_in 3600 the token is treated as expired 3595 seconds after receipt.
     */
    private static final long EXPIRY_MARGIN_MS = 5000;
    
    private static boolean initialized = false;
    private static AccessToken accessToken = null;
    private static Context appContext = null;
    private static Transport transport = null;
    private static SubscriberSettingsDao subscriberSettingsDao = null;

    /**
     * Init the AuthenticationManager
     * {@link #getAccessToken(String, AccessToken)} cannot be called before init()
     * @param context / "fat" {@link Context} will be ok
     */
    public static void init(Context context) {
        AuthenticationManager.appContext = context;
    }

    /**
     * Runs lazily on first token request, so init() must have supplied a context before then; the
     * initialized flag is set first and is never reset, so a failure below is not retried.
     */
    private static void ensureInitialized() {
        if (!initialized) {
            initialized = true;

            transport = new Transport(appContext);
            // This transport fetches the token itself, so it must not try to attach a token to its
            // own requests.
            transport.setAuthEnabled(false);  // we're authenticating
            subscriberSettingsDao = new SubscriberSettingsDao(appContext);

            // Restores a token saved by an earlier process so a restart does not force a new token
            // request.
            readPersistedAccessToken();
        }
    }

    /**
     * Retrieve an access token for making calls to server-2-server API.
     * @param callerTag User defined descriptor
     * @param invalidAccessToken If supplied and equal to the held token, the held token is dropped and a new one is requested.
     * @return {@link AccessToken}
     * @throws ConnectionException if the apk is blocked or the token could not be renewed
     */
    // Caller should supply a tag for logging purpose - this is to track calls.
    public synchronized static AccessToken getAccessToken(String callerTag, AccessToken invalidAccessToken) throws ConnectionException {
        // Refuse to authenticate when the kill switch blocks this apk
        if (KillSwitchHelper.isApkBlocked()) {
            // Checked before initialization, so a blocked apk never builds the transport or reads
            // stored settings.
            throw new ConnectionException("ER1019F");
        }

        ensureInitialized();

        // Both invalidate helpers clear and persist the held token as a side effect, so evaluation
        // order matters; the short circuit means a token already found expired is not compared
        // against the caller's token.
        boolean forceReauth = (null == accessToken
                || invalidateIfExpired(accessToken)  // util for handling expiry
                || (null != invalidAccessToken && invalidateIfSameToken(accessToken, invalidAccessToken))); // handle reporting invalid

        // Check caller is not attempting to fix a broken access-token
        if (forceReauth) {
            Logger2.debug(TAG, String.format("getAccessToken(callerTag=%s, invalidAccessToken=%s): Forcing auth", callerTag, invalidAccessToken == null ? "null" : invalidAccessToken.toString()));

            // The stored identifiers may be null; the request body then carries empty values for
            // them.
            String storedSUuid = subscriberSettingsDao.getSubscriberUuid();
            String storedAUuid = subscriberSettingsDao.getAppUuid();

            // Call the Identity interface to request an auth bearer token
            accessToken = IdentityHelper.requestAccessToken(
                    ConfigurationManager.getInstance().getString("url_identity_get_bearer_token"),
                    ConfigurationManager.getInstance().getString("identity_secret"),
                    storedSUuid,
                    storedAUuid,
                    transport);

            // Confirm we have a valid access token
            if (null == accessToken || TextUtils.isEmpty(accessToken.access_token)) {
                Logger2.debug(TAG, String.format("getAccessToken(callerTag=%s, invalidAccessToken=%s): Token renewal failed", callerTag, invalidAccessToken == null ? "null" : invalidAccessToken.toString()));
                // Any failure to obtain a usable token, whether network, parse or empty body, is
                // reported the same way as an authorization failure.
                int retCode = 401; // trouble here, so assume unauthorized
                throw new ConnectionException(String.valueOf(retCode));
            }

            // Populate the expires_at_rendered from the token expiry if we received one
            if (accessToken.expires_in != 0) {
                // expires_in is in seconds; an expires_in of 0 leaves expires_at_rendered at 0,
                // which invalidateIfExpired treats as never expiring.
                accessToken.expires_at_rendered = System.currentTimeMillis() + (accessToken.expires_in * 1000) - EXPIRY_MARGIN_MS;
            }

            Logger2.debug(TAG, String.format("getAccessToken(callerTag=%s, invalidAccessToken=%s): Token successfully renewed", callerTag, invalidAccessToken == null ? "null" : invalidAccessToken.toString()));
            // The new token is saved so it survives the app being killed.
            persistAccessToken();
        } else {
            Logger2.debug(TAG, String.format("getAccessToken(callerTag=%s, invalidAccessToken=%s): Returning existing token", callerTag, invalidAccessToken == null ? "null" : invalidAccessToken.toString()));
        }

        // Access token is valid, so return it for use in making a connection to the server
        Logger2.debug(TAG, String.format("getAccessToken(callerTag=%s, invalidAccessToken=%s): Returning %s", callerTag, invalidAccessToken == null ? "null" : invalidAccessToken.toString() , accessToken.toString()));

        return accessToken;
    }

    /**
     * Util to match a provided AccessToken with the current, and invalidate the current if they match.
     * This is used so caller can report they believe an AccessToken should no longer be used, for instance if an API call using it came back 401.
     * @param currentAccessToken The current, held {@link AccessToken}
     * @param invalidAccessToken The {@link AccessToken} the caller believes should be invalidated
     * @return true if the current token would have been invalidated. false otherwise.
     */
    private static boolean invalidateIfSameToken(AccessToken currentAccessToken, AccessToken invalidAccessToken) {
        // Both access_token and token_type must match; a stale token reported by a caller after
        // renewal does not match and so does not discard the newer token.
        boolean ret = currentAccessToken != null 
                && invalidAccessToken != null 
                && currentAccessToken.access_token != null
                && currentAccessToken.access_token.equals(invalidAccessToken.access_token)
                && currentAccessToken.token_type != null
                && currentAccessToken.token_type.equals(invalidAccessToken.token_type);
        
        if (ret) {
            // Only invalidate stored token when we observe the caller pass in the one we have
            accessToken = null; 
            persistAccessToken();
        }
        
        return ret;
    }
    
    /**
     * Util to check expiry on a provided {@link AccessToken} and invalidate the current token if expired.
     * @param currentAccessToken The current, held {@link AccessToken}
     * @return true if expired and invalidated. false otherwise.
     */
    private static boolean invalidateIfExpired(AccessToken currentAccessToken) {
        // A zero expiry means no expiry was given and the token is kept until reported invalid.
        boolean ret = currentAccessToken != null && currentAccessToken.expires_at_rendered != 0 && currentAccessToken.expires_at_rendered <= System.currentTimeMillis();
        if (ret) {
            accessToken = null;
            persistAccessToken();
        }
        return ret;
    }
    
    /**
     * Store current {@link AccessToken} for later use if app dies. Null is passed to {@link SubscriberSettingsDao} if token invalid.
     */
    private static void persistAccessToken() {
        if (null != accessToken) {
            Logger2.debug(TAG, String.format("persistAccessToken: %s", accessToken.toString()));
            subscriberSettingsDao.setAccessToken(accessToken.access_token, accessToken.token_type, accessToken.expires_at_rendered);
        } else {
            Logger2.debug(TAG, "persistAccessToken: Removing persisted token");
            // Null fields with zero expiry mark that no token is stored.
            subscriberSettingsDao.setAccessToken(null, null, 0);
        }
    }

    /**
     * Read prior stored {@link AccessToken} and refill local var
     */
    private static void readPersistedAccessToken() {
        accessToken = subscriberSettingsDao.getAccessToken();        

        if (null != accessToken) {
            Logger2.debug(TAG, String.format("readPersistedAccessToken: %s", accessToken.toString()));
        } else {
            Logger2.debug(TAG, "readPersistedAccessToken: No token persisted");
        }
    }
}
