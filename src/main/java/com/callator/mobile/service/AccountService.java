package com.callator.mobile.service;

import android.content.Context;

import com.callator.mobile.exception.ServerException;
import com.callator.mobile.exception.SuspendedException;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.sdk.exception.TerminatedException;
import com.callator.mobile.soap.request.OperationRequest;
import com.callator.mobile.soap.request.SoapRequest2;

/**
 * Account operations of the subscriber.
 */
public class AccountService extends BaseService {

    public AccountService(Context context) {
        super(context);
    }

    public void deactivate() throws ServerException, ConnectionException {
        call("deactivate", 0);
    }

    public void enableEndOfCall() throws ServerException, ConnectionException {
        call("enableEndOfCall", 1);
    }

    public void disableEndOfCall() throws ServerException, ConnectionException {
        call("disableEndOfCall", 2);
    }

    /**
     * On success stores the account status the operation leads to: 0 not registered, 1 active,
     * 2 active with the end-of-call trigger disabled.
     */
    private void call(String operation, int accountStatus) throws ServerException, ConnectionException {
        OperationRequest request = new OperationRequest(operation).set("subscriberId", subscriberSettings.getSubscriberId());
        request.setAppId(appId);
        try {
            handleResponse(sendSoapRequest(new SoapRequest2<OperationRequest>(request), false));
            subscriberSettings.setAccountStatus(accountStatus);
        } catch (TerminatedException | SuspendedException e) {
            throw new ServerException(e.getMessage());
        }
    }
}
