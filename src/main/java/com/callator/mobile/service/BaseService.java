package com.callator.mobile.service;

import android.content.Context;

import com.callator.mobile.configuration.ConfigurationManager;
import com.callator.mobile.exception.ServerException;
import com.callator.mobile.exception.SuspendedException;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.sdk.exception.TerminatedException;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.sdk.utils.SdkConfiguration;
import com.callator.mobile.soap.SoapClient;
import com.callator.mobile.soap.Transport;
import com.callator.mobile.soap.request.SoapRequest;
import com.callator.mobile.soap.request.SoapRequest2;
import com.callator.mobile.soap.response.BaseSoapResponse;
import com.callator.mobile.utils.log.Logger2;

/**
 * Base of the services that call the subscriber SOAP web service (configuration key
 * url_subscriber_ws).
 */
public abstract class BaseService {

    protected final Context context;
    protected final SubscriberSettingsDao subscriberSettings;
    protected final String appId;

    public BaseService(Context context) {
        this.context = context;
        this.subscriberSettings = new SubscriberSettingsDao(context);
        String id = null;
        try {
            id = new SdkConfiguration().getAppId();
        } catch (PackageManagerHelper.ApplicationInfoNotAvailableException e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
        this.appId = id;
    }

    /**
     * Turns an error status into its exception: ER0009F terminated, ER0011E suspended, a failed
     * connection (ERR_CONN, ERR_CONN_TIMEOUT) a ConnectionException, any other a ServerException.
     */
    protected void handleResponse(BaseSoapResponse response)
            throws ConnectionException, TerminatedException, SuspendedException, ServerException {
        if (response.getStatus().isError()) {
            String code = response.getStatus().getCode();
            if (TerminatedException.CODE.equals(code)) {
                throw new TerminatedException();
            } else if (SuspendedException.CODE.equals(code)) {
                throw new SuspendedException();
            } else if ("ERR_CONN".equals(code) || "ERR_CONN_TIMEOUT".equals(code)) {
                throw new ConnectionException(response.getStatus().getMessage());
            }
            throw new ServerException(response);
        }
    }

    protected BaseSoapResponse sendSoapRequest(SoapRequest2<?> request, boolean useFullErrorResponse) {
        SoapClient client = new SoapClient(context);
        client.setTransport(new Transport(context));
        return client.execute(request, ConfigurationManager.getInstance().getString("url_subscriber_ws"),
                useFullErrorResponse);
    }

    protected BaseSoapResponse sendActivation(SoapRequest2<SoapRequest> request) {
        return sendSoapRequest(request, true);
    }

    protected BaseSoapResponse sendAdvertisingIdActivation(SoapRequest2<SoapRequest> request) {
        return sendSoapRequest(request, true);
    }
}
