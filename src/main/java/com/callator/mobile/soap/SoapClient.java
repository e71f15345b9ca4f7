/*
 * Sends SOAP requests through a Transport and turns every outcome into a BaseSoapResponse, writing
 * transport failures, timeouts and parse errors as status codes onto a fresh response that the
 * request creates. execute takes the body and headers from the request and posts them either once
 * or through a redirect-following loop. It then parses the returned bytes and reports any error
 * status before returning. The latest response lives in a field shared by all calls on the
 * instance, and setTransport must be called before execute.
 */
package com.callator.mobile.soap;

import android.content.Context;
import android.text.TextUtils;

import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.service.ErrorReporter;
import com.callator.mobile.soap.request.SoapRequest2;
import com.callator.mobile.soap.response.BaseSoapResponse;
import com.callator.mobile.utils.log.Logger2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SoapClient {

    private static final String LOG_TAG = SoapClient.class.getName();
    /**
     * Monitor held while the failure branches store their error response.
     */
    private final Object lock = new Object();
    /**
     * Latest result, kept between calls; execute reads it back for the timeout check and for its
     * return value.
     */
    private BaseSoapResponse response;
    /**
     * Set only through setTransport; execute uses it without a null check, so it must be set
     * first.
     */
    private Transport transport;
    private ErrorReporter errorReporter;
    @SuppressWarnings("unused")
    private Context context;

    public SoapClient(Context context) {
        // Built from the same context and used by reportError for every error status.
        this.errorReporter = new ErrorReporter(context);
        this.context = context;
    }

    public BaseSoapResponse execute(SoapRequest2<?> request, String url) {
        return execute(request, url, false);
    }

    /**
     * useFullErrorResponse picks postWithRedirects, which follows 308 redirects and lets the
     * transport hand back non-200 codes, over a single POST through sendWithHeaders, which fails
     * on anything but 200.
     */
    public BaseSoapResponse execute(SoapRequest2<?> request, String url, boolean useFullErrorResponse) {
        try {
            byte[] responseBytes = null;
            try {
                final String requestBody = request.getRequestBody();
                Logger2.debug(LOG_TAG, requestBody);

                final Map<String, String> headers = request.getHeaders();
                if (useFullErrorResponse) {
                    responseBytes = postWithRedirects(url, requestBody, headers);
                } else {
                    // The body is encoded as UTF-8 to match the charset declared in the content
                    // type.
                    responseBytes = transport.sendWithHeaders(requestBody.getBytes("UTF-8"),
                            url, "text/xml;charset=UTF-8", headers);
                }
            } catch (ConnectionException e) {
                // Connection failures and any other exception both yield ERR_CONN, carrying the
                // exception message, on a new response from the request.
                synchronized (lock) {
                    this.response = this.tagResponse(e.getMessage(), "ERR_CONN", request.newResponse());
                }
            } catch (Exception e) {
                synchronized (lock) {
                    this.response = this.tagResponse(e.getMessage(), "ERR_CONN", request.newResponse());
                }
            } finally {
                // Runs on success and failure alike, waking any thread waiting on this client's
                // own monitor.
                synchronized (this) {
                    notify();
                }
            }

            // Bytes mean the exchange succeeded: they are logged and parsed, replacing any stored
            // response. Null bytes with no stored response count as a timeout, e.g.
            // postWithRedirects returning null after a 308 with no Location header. The field
            // keeps values from earlier calls, so the timeout status is set only while nothing has
            // been stored yet.
            if (responseBytes != null) {
                Logger2.debug(LOG_TAG, new String(responseBytes));
                response = request.parseResponse(responseBytes);
            } else if (this.response == null) {
                //no response --> timeout
                this.response = this.tagResponse("error.client.timeout", "ERR_CONN_TIMEOUT", request.newResponse());
            }

        } catch (IOException e) {
            // These catches only see the parsing step, because the inner try catches every
            // exception from sending; parse failures become ERR_CLIENT with the badresponse
            // message key.
            Logger2.printStackTraceIfDebuggable(e);
            this.response = this.tagResponse("error.client.badresponse", "ERR_CLIENT", request.newResponse());
        } catch (ParserConfigurationException e) {
            Logger2.printStackTraceIfDebuggable(e);
            this.response = this.tagResponse("error.client.badresponse", "ERR_CLIENT", request.newResponse());
        } catch (SAXException e) {
            Logger2.printStackTraceIfDebuggable(e);
            this.response = this.tagResponse("error.client.badresponse", "ERR_CLIENT", request.newResponse());
        }

        //errors relevant to the SOAP call are reported
        reportError(this.response, url);
        return this.response;
    }

    /**
     * Posts the same body to url, then to each Location target, until a reply is 200, and returns
     * that body. A 308 with no headers or no Location list ends the loop with null, which execute
     * treats as a timeout. A 308 whose first Location is empty, and any other status, throws
     * ConnectionException with the numeric code as its message, e.g. "500". Redirects are followed
     * for as long as each reply is another 308 with a Location.
     */
    private byte[] postWithRedirects(String url, String soapRequest, Map<String, String> headers) throws ConnectionException, IOException {
        String redirectUrl = url;
        byte[] body = null;
        while (!TextUtils.isEmpty(redirectUrl)) {

            Logger2.debug(LOG_TAG, String.format("Sending SOAP request to %s", redirectUrl));

            // Passing true for full error responses keeps sendRequest from throwing on non-200
            // codes, so the switch below can inspect them.
            Transport.Response r = transport.send(soapRequest.getBytes("UTF-8"), redirectUrl, "text/xml;charset=UTF-8", headers, "POST", true, null);
            int code = r.getResponseCode();
            switch (code) {
                case HttpURLConnection.HTTP_OK: // exit because successful
                    Logger2.debug(LOG_TAG, "SOAP request successfully executed");
                    body = r.getBody();
                    redirectUrl = null;
                    break;
                case Transport.PERMANENT_REDIRECT_STATUS:
                    Map<String, List<String>> headerFields = r.getHeaders();
                    if ((headerFields != null) && !headerFields.isEmpty()) {
                        List<String> locations = headerFields.get(Transport.LOCATION_HEADER);
                        if ((locations != null) && !locations.isEmpty()) {
                            // Only the first Location value is used.
                            redirectUrl = locations.get(0);
                            if (!TextUtils.isEmpty(redirectUrl)) {
                                Logger2.debug(LOG_TAG, String.format("Redirecting to %s", redirectUrl));
                            } else {
                                Logger2.debug(LOG_TAG, "Got redirect without Location header value");
                                throw new ConnectionException(String.valueOf(code));
                            }
                        } else {
                            redirectUrl = null; // exit because cannot redirect
                        }
                    } else {
                        redirectUrl = null; // exit because cannot redirect
                    }
                    break;
                default: // exit because unknown error
                    Logger2.debug(LOG_TAG, "Unknown error");
                    throw new ConnectionException(String.valueOf(code));
            }
        }
        return body;
    }

    /**
     * Writes the code and message into the given response's status and returns that same object,
     * so callers can assign the result directly.
     */
    private BaseSoapResponse tagResponse(String message, String errorCode, BaseSoapResponse response) {
        response.getStatus().setCode(errorCode);
        response.getStatus().setMessage(message);
        return response;
    }

    /**
     * Auth is switched off on the Transport object itself, so SOAP calls send no Authorization
     * header and a 401 is not retried; the setting stays on that object after this call.
     */
    public void setTransport(Transport transport) {
        this.transport = transport;
        this.transport.setAuthEnabled(false);
    }

    public Transport getTransport() {
        return transport;
    }

    /**
     * ERR_CONN and ERR_CONN_TIMEOUT map to CONNECTION_ERROR, ERR_CLIENT maps to CLIENT_ERROR, and
     * any other error code maps to SERVER_ERROR. Null responses and non-error statuses are not
     * reported.
     */
    private void reportError(BaseSoapResponse response, String url) {

        if (response != null && response.getStatus().isError()) {
            String errorCode = response.getStatus().getCode();
            String errorMessage = response.getStatus().getMessage();

            if ("ERR_CONN".equals(errorCode) || "ERR_CONN_TIMEOUT".equals(errorCode)) {
                errorReporter.report("CONNECTION_ERROR", errorCode, errorMessage, url);
            } else if ("ERR_CLIENT".equals(errorCode)) {
                errorReporter.report("CLIENT_ERROR", errorCode, errorMessage, url);
            }  else {
                errorReporter.report("SERVER_ERROR", errorCode, errorMessage, url);
            }
        }
    }

}
