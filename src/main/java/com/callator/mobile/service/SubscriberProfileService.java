package com.callator.mobile.service;

import android.content.Context;

import com.callator.mobile.exception.ServerException;
import com.callator.mobile.exception.SuspendedException;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.sdk.exception.TerminatedException;
import com.callator.mobile.sdk.model.SubscriberProfile;
import com.callator.mobile.soap.request.OperationRequest;
import com.callator.mobile.soap.request.SoapRequest2;
import com.callator.mobile.soap.response.BaseSoapResponse;
import com.google.gson.Gson;

/**
 * Reads and saves the subscriber profile on the server; the profile travels as JSON and the
 * fetched one is kept in SubscriberSettingsDao.
 */
public class SubscriberProfileService extends BaseService {

    public SubscriberProfileService(Context context) {
        super(context);
    }

    public void refreshProfile() throws ServerException, SuspendedException, TerminatedException, ConnectionException {
        BaseSoapResponse response = call(new OperationRequest("getProfile"));
        subscriberSettings.setSubscriberProfile(response.getValue("profile"));
    }

    public void saveProfile(SubscriberProfile profile)
            throws ServerException, SuspendedException, TerminatedException, ConnectionException {
        call(new OperationRequest("saveProfile").set("profile", new Gson().toJson(profile)));
    }

    private BaseSoapResponse call(OperationRequest request)
            throws ServerException, SuspendedException, TerminatedException, ConnectionException {
        request.setAppId(appId);
        request.set("subscriberId", subscriberSettings.getSubscriberId());
        BaseSoapResponse response = sendSoapRequest(new SoapRequest2<OperationRequest>(request), false);
        handleResponse(response);
        return response;
    }
}
