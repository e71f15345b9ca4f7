/*
 * Sends the SDK's HTTP requests over HttpURLConnection and returns each reply as a Response
 * holding body, status code and header map. Every request is stamped with app, version, identity
 * and host-app headers. sendWithHeaders and sendWithType lead into send, which checks the kill
 * switch, attaches an access token when auth is enabled and repeats once on 401. send then calls
 * sendRequest, which performs the actual exchange. sendWithRetry wraps send in a doubling backoff
 * while the subscriber stays activated, and the subscriber and app UUID headers come from static
 * fields shared by every instance.
 */
package com.callator.mobile.soap;

import android.content.Context;
import android.text.TextUtils;

import com.callator.mobile.configuration.ConfigurationManager;
import com.callator.mobile.model.AdvertisingInfo;
import com.callator.mobile.sdk.HostApplication;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.sdk.exception.SimCardException;
import com.callator.mobile.sdk.service.identity.AccessToken;
import com.callator.mobile.sdk.service.identity.AuthenticationManager;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.sdk.utils.SdkConfiguration;
import com.callator.mobile.service.AdRequestHasher;
import com.callator.mobile.utils.AdvertisingIdUtils;
import com.callator.mobile.utils.DeviceIds;
import com.callator.mobile.utils.FieldValueEncoder;
import com.callator.mobile.utils.KillSwitchHelper;
import com.callator.mobile.utils.log.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * HTTP transport
 */
public final class Transport {

    public static final int DEFAULT_TIMEOUT_SECONDS = 3600;
    /**
     * Backoff starts at 5 s and doubles; backoffDelay gives up once the delay would exceed 40 s.
     */
    public static final int BACKOFF_INITIAL_MS = 5 * 1000;
    public static final int BACKOFF_MAX_MS = 40 * 1000;
    public static final int MAX_ATTEMPTS = 5;

    /**
     * UTC timestamp with milliseconds and a literal Z suffix, applied by formatDate.
     */
    public final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static final String ACCEPT_HEADER = "Accept";
    public static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";

    public static final String CORRELATION_ID_HEADER = "x-correlation-id";
    public static final String PUSH_REF_HEADER = "x-callator-push-ref";
    public static final String CAMPAIGN_IDS_HEADER = "x-callator-campaign-ids";
    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String LOCATION_HEADER = "Location";
    public static final String RANGE_HEADER = "Range";
    public static final String RANGE_BYTES_FORMAT = "bytes=%d-";
    public static final String JSON_CONTENT_TYPE = "application/json";
    /**
     * HTTP 308, which the SOAP client follows using the value under LOCATION_HEADER.
     */
    public static final int PERMANENT_REDIRECT_STATUS = 308;

    private static final String APP_ID_HEADER = "App-ID";
    private static final String GROUP_ID_HEADER = "Group-ID";
    private static final String CLIENT_VERSION_HEADER = "client-version";
    private static final String SDK_VERSION_HEADER = "sdk-version";
    private static final String CONFIG_VERSION_HEADER = "config-version";
    private static final String SUBSCRIBER_UUID_HEADER = "x-callator-subscriber-uuid";
    private static final String APP_UUID_HEADER = "x-callator-app-uuid";
    private static final String ADVERTISING_UUID_HEADER = "advertising-uuid";
    private static final String SHARDING_HEADER = "x-callator-sharding";
    private static final String APP_HEADER_PREFIX = "x-app-";

    private static final String LOG_TAG = Transport.class.getName();

    /**
     * Static, so the latest value from any constructor or setter applies to every Transport; the
     * header is skipped only when the value is null.
     */
    private static String subscriberUuid = "N/A";

    private static String appUuid = "N/A";

    private final Context context;
    private final String sdkVersion;
    private final String configVersion;
    /**
     * Computes the signature that createSignedRequest embeds.
     */
    private final AdRequestHasher signatureGenerator;

    private final SubscriberSettingsDao settingsDao;
    /**
     * Used as both the connect and the read timeout of each connection; 30 s unless
     * setTimeoutMillis changes it.
     */
    private int timeoutMillis = 30000;
    /**
     * When true, send fetches an access token, and sendRequest lets a 401 through so send can
     * retry once.
     */
    private boolean authEnabled = true;

    public Transport(final Context context) {
        this.context = context;
        this.signatureGenerator = new AdRequestHasher();
        this.settingsDao = new SubscriberSettingsDao(context);
        // Overwrites the shared static UUIDs, for all instances, with the stored subscriber
        // settings.
        subscriberUuid = settingsDao.getSubscriberUuid();
        appUuid = settingsDao.getAppUuid();
        this.sdkVersion = "3.0.30.4";
        // Joins the configuration prefix and suffix with an underscore, e.g. prefix A and suffix B
        // give A_B.
        this.configVersion = String.format("%s_%s", ConfigurationManager.getInstance().getVersionPrefix(), ConfigurationManager.getInstance().getVersionSuffix());
    }


    public static String formatDate(Date date) {
        // A new formatter on each call, because SimpleDateFormat keeps mutable state; Locale.US
        // keeps the digits ASCII whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);//give a timezone reference for formatting
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat.format(date);
    }

    public static void setSubscriberUuid(String subscriberUuid) {
        Transport.subscriberUuid = subscriberUuid;
    }

    public static void setAppUuid(String appUuid) {
        Transport.appUuid = appUuid;
    }

    /**
     * A convenience method to send requests with the default content type.
     * The default content type is:
     * &quot;text/xml;charset=UTF-8&quot;
     */
    byte[] sendWithDefaultType(byte[] content, String url) throws ConnectionException {

        String content_type = "text/xml;charset=UTF-8";
        return sendWithType(content, url, content_type);
    }

    public byte[] sendWithType(byte[] content, String url, String contentType) throws ConnectionException {
        // Passes an empty header map; sendRequest would also skip a null one.
        return sendWithHeaders(content, url, contentType, new HashMap<String, String>());
    }

    /**
     * An overloaded method for sending requests with headers.
     */
    public byte[] sendWithHeaders(byte[] content, String url, String contentType, Map<String, String> headers) throws ConnectionException {

        // POST without full error responses, so a status other than 200 throws
        // ConnectionException. The one exception is 401 with auth enabled: send retries it, and
        // the body of the final reply is returned even if that reply is still 401.
        Response response = send(content, url, contentType, headers, "POST", false, null);

        return response.getBody();
    }

    /**
     * @return an object that contains the response body along with response code for the HTTP transaction
     */
    public Response send(final byte[] content, final String url, String contentType, Map<String, String> headers, String method, boolean useFullErrorResponse, StreamHandler streamHandler) throws ConnectionException {

        // in case of APK blocked
        // - throws an exception to stop all further requests
        if (KillSwitchHelper.isApkBlocked()) {
            // Checked before any token is fetched, so a blocked build makes no network call at
            // all.
            throw new ConnectionException("ER1019F");
        }

        AccessToken accessToken;

        if (authEnabled) {
            // A null second argument asks for a token with no previous one; after a 401 the
            // rejected token is passed instead.
            accessToken = AuthenticationManager.getAccessToken(url, null);
        } else {
            accessToken = null;
        }

        Response response = sendRequest(accessToken, content, url, contentType, headers, method, useFullErrorResponse, streamHandler);
        // Only one retry is made: a second 401 goes back to the caller as an ordinary Response.
        if (authEnabled && response.getResponseCode() == 401) {
            accessToken = AuthenticationManager.getAccessToken(url, accessToken);

            // second execution...
            // checking again if APK was not blocked in between
            if (KillSwitchHelper.isApkBlocked()) {
                throw new ConnectionException("ER1019F");
            }

            response = sendRequest(accessToken, content, url, contentType, headers, method, useFullErrorResponse, streamHandler);
        }

        return response;
    }

    /**
     * Performs one HTTP exchange. It returns a Response for 200, for any status when
     * useFullErrorResponse is set, and for 401 when auth is enabled. Every other status, and every
     * I/O failure, becomes ConnectionException.
     */
    private Response sendRequest(final AccessToken accessToken, final byte[] content, final String url, String contentType, Map<String, String> headers, String method, boolean useFullErrorResponse, StreamHandler streamHandler) throws ConnectionException {
        // Get response
        // NOTE: getInputStream throws IOException for 4xx and 5xx response
        // codes
        HttpURLConnection urlConn = null;
        int responseCode;
        int bodySize;
        String clientVersion;
        byte[] body = null;
        OutputStream outStream = null;
        InputStream inStream = null;
        Map<String, List<String>> headerFields;

        try {
            // The host app's versionName fills the client-version header; without it no request is
            // made.
            clientVersion = PackageManagerHelper.getPackageInfo().versionName;
        } catch (PackageManagerHelper.PackageInfoNotAvailableException e1) {
            Logger2.printStackTraceIfDebuggable(e1);
            throw new ConnectionException("Connection problem - Package info not available");
        }

        String appId;
        String groupId;

        SdkConfiguration config = new SdkConfiguration();
        try {
            appId = config.getAppId();
            groupId = config.getGroupId();
        } catch (PackageManagerHelper.ApplicationInfoNotAvailableException e1) {
            Logger2.printStackTraceIfDebuggable(e1);
            throw new ConnectionException("Connection problem - Application info not available");
        }

        bodySize = 0;
        // Null content means no request body is written and output stays disabled.
        boolean hasContent = (content != null);

        try {

            responseCode = 0;

            Logger2.info(LOG_TAG, url);

            urlConn = (HttpURLConnection) (new URL(url)).openConnection();

            urlConn.setRequestMethod(method);

            if (contentType != null) {
                urlConn.setRequestProperty("Content-Type", contentType);
            }

            /* put connection:close to inform server
             * that this is a single-shot exec and server
			 * does not need to keep the connection alive..
			 * avoid keeping too many simultaneously
			 * "connected" clients
			 */
            urlConn.setRequestProperty("Connection", "close");
            urlConn.setConnectTimeout(this.timeoutMillis);
            urlConn.setReadTimeout(this.timeoutMillis);


            // add 'Accept-Encoding=identity'
            // to prevent server from sending compressed data
            urlConn.setRequestProperty("Accept-Encoding", "identity");

            // The fixed identification headers are set first, so caller headers added later
            // replace any with the same name, because setRequestProperty overwrites.
            urlConn.setRequestProperty(APP_ID_HEADER, appId);
            urlConn.setRequestProperty(GROUP_ID_HEADER, groupId);
            urlConn.setRequestProperty(CLIENT_VERSION_HEADER, clientVersion);
            urlConn.setRequestProperty(SDK_VERSION_HEADER, sdkVersion);
            urlConn.setRequestProperty(CONFIG_VERSION_HEADER, configVersion);

            if (accessToken != null) {
                // The value is the token type and the token joined by one space; only the type is
                // logged.
                String authHeader = accessToken.token_type + " " + accessToken.access_token;
                Logger2.debug(LOG_TAG, String.format("Auth header: %s=%s",AUTHORIZATION_HEADER, accessToken.token_type + " ***"));
                urlConn.setRequestProperty(AUTHORIZATION_HEADER, authHeader);
            }
            if (subscriberUuid != null) {
                urlConn.setRequestProperty(SUBSCRIBER_UUID_HEADER, subscriberUuid);
            }
            if (appUuid != null) {
                urlConn.setRequestProperty(APP_UUID_HEADER, appUuid);
            }

            // Sent as the sharding header only when non-empty.
            final String sharedInstallationUuid = DeviceIds.getSharedInstallationUuid();
            if (!TextUtils.isEmpty(sharedInstallationUuid)) {
                urlConn.setRequestProperty(SHARDING_HEADER, sharedInstallationUuid);
            }

            AdvertisingInfo advertisingInfo = AdvertisingIdUtils.getAdvertisingId(context);
            // The advertising header is left out when no identity is available.
            if (advertisingInfo.hasIdentity()) {
                // TODO maybe we should send advertising identifier and limit ad tracking flag in one
                // header
                urlConn.setRequestProperty(ADVERTISING_UUID_HEADER, advertisingInfo.getId());
            }

            if (headers != null) {
                for (String headerKey : headers.keySet()) {
                    String value = headers.get(headerKey);
                    Logger2.debug(LOG_TAG, String.format("Custom callaTor header: %s=%s",headerKey, value));
                    urlConn.setRequestProperty(headerKey, value);
                }
            }

            String appHeaderValue;
            HostApplication hostApplication = CallatorService.getHostApplication();
            if (hostApplication != null) {
                // Each non-null client id becomes an x-app- header, e.g. key foo becomes
                // x-app-foo. Its value is passed through FieldValueEncoder keyed by that full
                // header name, and null values are skipped.
                Map<String, String> clientIds = hostApplication.onSupplyClientIds();
                if (clientIds != null && !clientIds.isEmpty()) {
                    for (String appHeaderKey : clientIds.keySet()) {
                        appHeaderValue = clientIds.get(appHeaderKey);
                        if (appHeaderValue != null) {
                            String headerKey = APP_HEADER_PREFIX + appHeaderKey;
                            String encodedValue = FieldValueEncoder.encodeField(headerKey, appHeaderValue);
                            Logger2.debug(LOG_TAG, String.format("Custom host app header: %s=%s (encrypted to %s)",headerKey, appHeaderValue, encodedValue));
                            urlConn.setRequestProperty(headerKey, encodedValue);
                        }
                    }
                }
            }

            urlConn.setUseCaches(false);
            if (hasContent) {
                // Fixed-length streaming needs the exact byte count and sends the body without the
                // connection buffering it; closing the stream here completes the upload before the
                // status is read.
                urlConn.setDoOutput(true);
                //use streaming: avoid load in the buffer and
                //the memory issue for large data.
                urlConn.setFixedLengthStreamingMode(content.length);
                outStream = urlConn.getOutputStream();
                outStream.write(content);
                outStream.close();
            }

            urlConn.connect();

            // Reads the status line; the header fields are kept in the Response so callers can
            // follow redirects.
            responseCode = urlConn.getResponseCode();
            Logger2.info(LOG_TAG,"Status Line Code: " + responseCode);
            Logger2.info(LOG_TAG,"Status Line Message: " + urlConn.getResponseMessage());
            headerFields = urlConn.getHeaderFields();

            boolean successful = responseCode == HttpURLConnection.HTTP_OK;
            boolean unauthorized = authEnabled && responseCode == HttpURLConnection.HTTP_UNAUTHORIZED;
            // Throws before any body is read, e.g. a 404 yields "Connection problem. Response Code
            // : 404".
            if (!successful && !useFullErrorResponse && !unauthorized) {
                String message = "Connection problem.";
                if (urlConn != null) {
                    message += " Response Code : " + responseCode;
                }
                throw new ConnectionException(message);
            }

            boolean error = false;
            try {
                // The error stream is non-null only for error replies that carry a body. It is
                // read instead of getInputStream, which throws for 4xx and 5xx codes, and it flags
                // the reply so the stream handler is bypassed.
                inStream = urlConn.getErrorStream();
                if (inStream != null) {
                    Logger2.info(LOG_TAG,"Error stream");
                    //Use error message
                    error = true;
                } else {
                    Logger2.info(LOG_TAG,"Data stream");
                    inStream = urlConn.getInputStream();
                }
            } catch (IOException ioe) {
                Logger2.error(LOG_TAG,"Caught IOException: " + ioe.getMessage());
                throw new ConnectionException("Connection problem. -" + ioe.getMessage());
            }

            // getContentLength returns -1 when the server sends no length, which selects the
            // chunked read below.
            bodySize = urlConn.getContentLength();

            // The handler gets the open stream for non-error replies only and must finish with it
            // before returning, since the finally block closes it; body then stays null.
            if(streamHandler != null && !error){
                streamHandler.onStream(responseCode, bodySize, inStream);
            } else {
                // Known length: fills one array of that size, advancing offset by each read until
                // the total reaches the length or the stream ends; e.g. 2500 bytes read as 1024,
                // 1024 and 452 leave towrite at 0.
                if (bodySize > 0) {
                    Logger2.info(LOG_TAG,"Length of content.. [" + bodySize + "]");
                    body = new byte[bodySize];
                    int total = 0;
                    int towrite = bodySize;
                    int offset = 0;
                    while (total < bodySize) {
                        int readc = 0;
                        if (inStream != null) {
                            readc = inStream.read(body, offset, towrite);
                        }
                        if (-1 == readc) {
                            break;
                        }
                        total += readc;
                        offset += readc;
                        towrite = bodySize - total;
                    }
                } else {
                    // Unknown or zero length: copies 1000-byte chunks into a growing buffer until
                    // end of stream, so an empty reply yields an empty array.
                    int length;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] bytesTmp = new byte[1000];
                    while (true) {
                        length = inStream.read(bytesTmp, 0, bytesTmp.length);
                        if (length == -1) {
                            break;
                        }
                        bytes.write(bytesTmp, 0, length);
                    }
                    bytes.flush();
                    body = bytes.toByteArray();
                }
            }

        } catch (IOException e) {
            // Any I/O failure, such as a refused connection or a timeout, is rethrown as
            // ConnectionException with the original message appended.
            Logger2.error(LOG_TAG,"Caught IOException: " + e.getMessage());
            throw new ConnectionException("Connection problem. -" + e.getMessage());
        } finally {

            // Cleanup errors are only logged, so they cannot replace the result or an exception
            // already being thrown.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {
                    Logger2.error(LOG_TAG, e.getMessage());
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    Logger2.error(LOG_TAG, e.getMessage());
                }
            }
            if (urlConn != null) {
                try {
                    urlConn.disconnect();
                } catch (Exception e) {
                    Logger2.error(LOG_TAG, e.getMessage());
                }
            }

        }

        return new Response(body, responseCode, headerFields);
    }


    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Sleeps for delay ms and returns double the delay for the next call. It returns -1 without
     * sleeping once delay exceeds BACKOFF_MAX_MS, and also returns -1 after an interrupted sleep.
     * Starting from 5000, calls sleep 5000, 10000, 20000 and 40000, then the fifth call receives
     * 80000 and returns -1.
     */
    public int backoffDelay(int delay) {
        int result = -1;

        if (delay <= BACKOFF_MAX_MS) {
            Logger2.debug(LOG_TAG,"Transient error, sleeping for " + delay + "ms");
            try {
                Thread.sleep(delay);
                result = delay * 2;
            } catch (InterruptedException ee2) {
                Logger2.debug(LOG_TAG,"Backoff retry sleep got interrupted");
                Logger2.printStackTraceIfDebuggable(ee2);
            }
        } else {
            Logger2.debug(LOG_TAG,"Backoff retry did not work out");
        }

        return result;
    }

    /**
     * Signs the app UUID and client token with the date, then passes the stored identifiers, the
     * formatted date and the signature to the signer, which sets the final layout. One date feeds
     * both the signature and the timestamp, so they describe the same instant.
     */
    public String createSignedRequest(RequestSigner signer, Date date) throws SimCardException {
        String clientToken = settingsDao.getClientToken();
        String signature = null;

        signature = signatureGenerator.computeSignature(settingsDao.getAppUuid(), clientToken,
                null, date);

        return signer.format(settingsDao.getSubscriberId(), settingsDao.getDeviceId(),
                settingsDao.getSubscriberUuid(), settingsDao.getAppUuid(), formatDate(date), signature);
    }

    /**
     * Repeats send until it succeeds, auth fails, the backoff gives up or the subscriber is no
     * longer activated and not killed. From the 5 s start this allows up to five attempts, with
     * sleeps of 5, 10, 20 and 40 s between them. Returns null when no attempt succeeds or the
     * subscriber was inactive from the start, and never passes a ConnectionException to the
     * caller.
     */
    public Response sendWithRetry(final byte[] content, final String url, String contentType,
                                  Map<String, String> headers, String method, boolean useFullErrorResponse, StreamHandler streamHandler) {
        int interval = Transport.BACKOFF_INITIAL_MS;
        Response response = null;

        while (settingsDao.isActivatedAndNotKilled()) {
            try {
                Logger2.debug(LOG_TAG,"Executing request...");
                response = send(content, url, contentType, headers, method, useFullErrorResponse, streamHandler);
                Logger2.debug(LOG_TAG,"Request successfully executed.");

                break;
            } catch (ConnectionException e) {
                Logger2.printStackTraceIfDebuggable(e);

                // stop retrying if authentication failed
                if (e.isAuthFailure()) {
                    Logger2.debug(LOG_TAG,"Auth did not work out, skipping backoff-retry");
                    break;
                }

                // Checked again before sleeping, so a deactivation during the request ends the
                // loop without waiting out the delay.
                if (!settingsDao.isActivatedAndNotKilled()) {
                    // the loop condition ends the retries
                } else {
                    interval = backoffDelay(interval);
                    if (interval == -1) {
                        break;
                    }
                }
            }
        }

        return response;
    }

    public void setAuthEnabled(boolean authEnabled) {
        this.authEnabled = authEnabled;
    }

    public boolean isAuthEnabled() {
        return authEnabled;
    }

    public static class KillSwitchException extends RequestException {
    }

    public static class ReregisterWithCounterException extends RequestException {
    }

    public static class PermanentAccountException extends RequestException {
    }

    public static class PermanentParentException extends RequestException {
    }

    /**
     * Request exception not suitable for retry.
     */
    public static class PermanentRequestException extends RequestException {
    }

    /**
     * Transient request exception useful for retry.
     */
    public static class TransientRetryLaterRequestException extends RequestException {
    }

    /**
     * Transient request exception useful for retry.
     */
    public static class TransientRequestException extends RequestException {
    }

    /**
     * Common checked base of the request exception types above, letting callers catch them in one
     * clause.
     */
    public static abstract class RequestException extends Exception {
    }

    public interface RequestSigner {
        String format(String subscriberId, long deviceId, String subscriberUuid,
                      String appUuid, String timestamp, String signature);
    }

    /**
     * onStream receives the status code, the Content-Length value (-1 when unknown) and the open
     * stream for non-error replies; sendRequest closes the stream and disconnects after it
     * returns.
     */
    public interface StreamHandler {
        void onStream(int responseCode, int contentLength, InputStream inputStream) throws ConnectionException;

        boolean isStreaming();
    }

    /**
     * Holds one exchange in final fields: body is null when a StreamHandler consumed the stream,
     * and headers is the connection's response header map.
     */
    public class Response {
        final byte[] body;
        final int responseCode;
        private final Map<String, List<String>> headers;

        public Response(byte[] body, int responseCode, Map<String, List<String>> headers) {
            this.body = body;
            this.responseCode = responseCode;
            this.headers = headers;
        }

        public byte[] getBody() {
            return body;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public Map<String, List<String>> getHeaders() {
            return headers;
        }
    }
}
