package com.callator.mobile.soap.request;

import com.callator.mobile.soap.response.BaseSoapResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Body of a SOAP operation: its name, its child elements in order, and the response type it
 * expects. Null values are left out.
 */
public abstract class SoapRequest {

    private final StringBuilder xml = new StringBuilder();
    /** HTTP headers sent with the request. */
    protected final Map<String, String> headers = new HashMap<String, String>();

    protected void put(String name, Object value) {
        if (value != null) {
            open(name);
            xml.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            close(name);
        }
    }

    protected void open(String name) {
        xml.append("<c:").append(name).append('>');
    }

    protected void close(String name) {
        xml.append("</c:").append(name).append('>');
    }

    public void setAppId(String appId) {
        put("appId", appId);
    }

    public void setSubscriberInfo(String subscriberId, String installationState) {
        put("subscriberId", subscriberId);
        put("installationState", installationState);
    }

    protected abstract String getOperation();

    protected abstract BaseSoapResponse newResponse();

    String getBodyXml() {
        return xml.toString();
    }
}
