/*
 * Submits stored survey responses to the backend with PUT requests by overriding
 * AbstractSubmissionService hooks. These hooks fetch and remove records through AdStorageHelper,
 * supply the record's stored JSON as the payload and perform the request. The request URL joins a
 * configured base URL with the record's response URI and response id. A response code other than
 * 200 or 201 becomes a Transport.RequestException chosen from the first error code in the response
 * body.
 */
package com.callator.mobile.sdk.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.callator.mobile.configuration.ConfigurationManager;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.sdk.model.survey.error.SurveyErrorResponse;
import com.callator.mobile.soap.Transport;
import com.callator.mobile.utils.log.Logger2;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Service to submit survey responses (answers) to backend.
 */
public class SurveySubmissionService extends AbstractSubmissionService {

  private static final String TAG = "SurveySubmissionService";

  /**
   * The url to send survey responses to.
   */
  public static final String PROP_URL_SURVEY_RESPONSE_BASE = "url_survey_response_base";

  // error code to error class map
  private static final HashMap<String, Class<? extends Transport.RequestException>> errorClassMap =
      new HashMap<String, Class<? extends Transport.RequestException>>() {
        {
          put("error.survey.instance.not.found",
              Transport.PermanentParentException.class);
          put("error.unauthorized.token.expired",
              Transport.TransientRequestException.class);
          put("error.unauthorized.token.device.mismatch",
              Transport.PermanentAccountException.class);
          put("error.resource.access.denied",
              Transport.PermanentRequestException.class);
          put("error.survey.response.not.processed",
              Transport.TransientRequestException.class);
          put("error.survey.invalid.question.ids",
              Transport.PermanentRequestException.class);
          put("error.survey.invalid.answer",
              Transport.PermanentRequestException.class);
          put("error.authentication.token.failure",
              Transport.ReregisterWithCounterException.class);
          put("error.app.sleep", Transport.KillSwitchException.class);
        }
      };

  private static final Transport.RequestSigner authSigner = new Transport.RequestSigner() {
    @Override
    public String format(String endPoint, long time, String appUuid, String deviceId,
        String subscriberId, String token) {

      // For example, appUuid "a", deviceId "d", subscriberId "s" and token "t" give:
      // CALLATOR_DEVICE_V1 credential="a/d/s/survey", token="t".
      return String.format("CALLATOR_DEVICE_V1 credential=\"%s/%s/%s/survey\", token=\"%s\"",
          appUuid, deviceId, subscriberId, token);
    }
  };

  @Override
  protected String getTag() {
    return TAG;
  }

  @Override
  protected void removeSubmissionRecord(Context context, AdStorageHelper adStorage,
      Bundle recordBundle, boolean resendAllowed) {

    // The resendAllowed flag is passed through to storage unchanged.
    adStorage.removeSurveyResponseRecord(context, recordBundle, resendAllowed);
  }

  @Override
  protected Bundle getNextSubmissionRecord(AdStorageHelper adStorage, Context context) {
    return adStorage.getFistSurveyResponseRecord(context);
  }

  @Override
  protected String getDataString(Bundle recordBundle, Date payloadTime) {
    // The payload is the JSON string stored under "json"; Bundle.getString gives null if the
    // record lacks it.
    return recordBundle.getString("json");
  }

  /**
   * Perform the survey response request.
   *
   * This method is blocking, when made it will take some time to return, depending on traffic.
   *
   * @param recordBundle the stored survey response record
   * @param transportData response content
   * @param payloadTime the time of the payload
   * @throws Transport.RequestException thrown when something goes wrong with the request
   */
  @Override
  protected void executeSubmissionRequest(Bundle recordBundle, byte[] transportData,
      Date payloadTime) throws Transport.RequestException {

    Map<String, String> headers = new HashMap<String, String>();

    String correlationID = recordBundle.getString("correlationid");
    // The correlation header is added only when the record has a non-empty correlation id.
    if (!TextUtils.isEmpty(correlationID)) {
      headers.put("x-correlation-id", correlationID);
    }

    // used to build url
    String responseUri = recordBundle.getString("responseuri");
    String surveyResponseId = recordBundle.getString("responseid");

    try {

      // buildResponseUrl is evaluated before sending, so an invalid URL throws before any network
      // call is made.
      Transport.Response response = mTransport.send(transportData, buildResponseUrl(
              ConfigurationManager.getInstance().getProperty2(PROP_URL_SURVEY_RESPONSE_BASE),
              responseUri, surveyResponseId), "application/json", headers, "PUT",
          true, null);

      int responseCode = response.getResponseCode();
      String errCodeStr = null;

      // Only 200 and 201 count as success, so any other code, even 204, goes through error
      // handling.
      if (responseCode != 200 && responseCode != 201) {
        // parse error response
        try {
          String errBodyStr = new String(response.getBody(), "UTF-8");
          Gson g = new Gson();
          SurveyErrorResponse errorBody = g.fromJson(errBodyStr, SurveyErrorResponse.class);
          // Only the first error code is used; a missing body object or an empty error list leaves
          // it null.
          errCodeStr = (errorBody == null || errorBody.errors == null
              || errorBody.errors.size() <= 0) ? null : errorBody.errors.get(0).code;
        } catch (JsonSyntaxException e) {
          Logger2.printStackTraceIfDebuggable(e);
        } catch (UnsupportedEncodingException e) {
          Logger2.printStackTraceIfDebuggable(e);
        }

        // handle errors
        Logger2.debug(TAG, String.format("Error handling for respc:%d, errc:%s",
            responseCode, errCodeStr));

        // This branch always ends by throwing the mapped exception.
        throw mAdDeliveryHelper.createRequestException(errorClassMap, errCodeStr);
      } else {
        // all OK
        Logger2.debug(TAG, "Successful request");
      }
    } catch (ConnectionException e) {
      // Auth failures map to TransientRetryLaterRequestException and other connection problems to
      // TransientRequestException.
      if (e.isAuthFailure()) {
        Logger2.debug(TAG, "Auth did not work out. Skipping backoff-retry, will try next time...");
        throw new Transport.TransientRetryLaterRequestException();
      } else {
        // No auth failure, try later
        Logger2.debug(TAG, "Connectivity problem, let's try later...");
        throw new Transport.TransientRequestException();
      }
    } catch (IllegalArgumentException e) {
      // Invalid URL
      Logger2.debug(TAG, "Unable to create response URI, invalid item");
      // Raised when buildResponseUrl finds a null or empty part.
      throw new Transport.PermanentRequestException();
    }
  }

  // builds url from parts using only one '/' delimiter
  private String buildResponseUrl(String... urlParts) throws IllegalArgumentException {
    String url = null;

    for (String urlPart : urlParts) {
      String trimmedPart = trimSlashes(urlPart);

      if (TextUtils.isEmpty(trimmedPart)) {
        throw new IllegalArgumentException();
      } else if (url == null) {
        // first
        url = trimmedPart;
      } else {
        // following
        url = url + "/" + trimmedPart;
      }
    }

    // Reached only when no parts are passed at all.
    if (url == null) {
      throw new IllegalArgumentException();
    }

    return url;
  }

  // trims slashes from the beginning and end of the string if this is not an empty string
  private String trimSlashes(String str) {
    // At most one leading and one trailing slash are removed, and a single "/" is left as it is.
    // For example, "//a//" becomes "/a/" and still passes the emptiness check in buildResponseUrl.
    if (!TextUtils.isEmpty(str)) {
      if (str.length() > 1 && str.startsWith("/")) {
        str = str.substring(1);
      }

      int lastIndex = str.length();

      if (lastIndex > 1 && str.endsWith("/")) {
        str = str.substring(0, --lastIndex);
      }
    }

    return str;
  }
}
