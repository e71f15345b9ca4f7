package com.callator.mobile.service;

import android.content.Context;

import com.callator.mobile.exception.AlreadyRegistredException;
import com.callator.mobile.exception.ServerException;
import com.callator.mobile.sdk.model.NamedObject;
import com.callator.mobile.sdk.model.ProfileAttribute;
import com.callator.mobile.soap.request.OperationRequest;
import com.callator.mobile.soap.request.SoapRequest2;
import com.callator.mobile.soap.response.BaseSoapResponse;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the profile choices (demographics, states, cities, interests) offered by the server. Each
 * reply holds item elements with an id and a name. ER1015F means the profile is already set.
 */
public class DemographicsService extends BaseService {

    public DemographicsService(Context context) {
        super(context);
    }

    public List<ProfileAttribute> getDemographics() throws AlreadyRegistredException, ServerException {
        List<ProfileAttribute> result = new ArrayList<ProfileAttribute>();
        for (Element item : request(new OperationRequest("getDemographics"))) {
            result.add(new ProfileAttribute(id(item), BaseSoapResponse.text(item, "name")));
        }
        return result;
    }

    public List<NamedObject> getStates() throws AlreadyRegistredException, ServerException {
        return named(request(new OperationRequest("getStates")));
    }

    public List<NamedObject> getCities(Long regionId) throws AlreadyRegistredException, ServerException {
        return named(request(new OperationRequest("getCities").set("regionId", regionId)));
    }

    public List<NamedObject> getInterests(List<NamedObject> dislikedInterests) throws ServerException {
        OperationRequest request = new OperationRequest("getInterests");
        for (NamedObject interest : dislikedInterests) {
            request.set("dislikedInterestId", interest.getId());
        }
        try {
            return named(request(request));
        } catch (AlreadyRegistredException e) {
            throw new ServerException(e.getMessage());
        }
    }

    private List<Element> request(OperationRequest request) throws AlreadyRegistredException, ServerException {
        request.setAppId(appId);
        request.set("subscriberId", subscriberSettings.getSubscriberId());
        BaseSoapResponse response = sendSoapRequest(new SoapRequest2<OperationRequest>(request), false);
        if (response.getStatus().isError()) {
            if ("ER1015F".equals(response.getStatus().getCode())) {
                throw new AlreadyRegistredException(response.getStatus().getMessage());
            }
            throw new ServerException(response);
        }
        return BaseSoapResponse.children(response.getElement(), "item");
    }

    private static Long id(Element item) {
        return Long.valueOf(BaseSoapResponse.text(item, "id"));
    }

    private static List<NamedObject> named(List<Element> items) {
        List<NamedObject> result = new ArrayList<NamedObject>();
        for (Element item : items) {
            result.add(new NamedObject(id(item), BaseSoapResponse.text(item, "name")));
        }
        return result;
    }
}
