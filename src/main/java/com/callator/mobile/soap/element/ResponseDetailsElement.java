package com.callator.mobile.soap.element;

import com.callator.mobile.soap.response.BaseSoapResponse;

import org.w3c.dom.Element;

/**
 * Status of a response. Codes ending in S (e.g. SC0001S) report success; codes starting with ER
 * (server errors such as ER0009F, and the client's own ERR_CONN, ERR_CONN_TIMEOUT, ERR_CLIENT)
 * report an error.
 */
public class ResponseDetailsElement {

    private String code;
    private String message;
    private String description;
    private String subscriberId;

    public void read(Element element) {
        code = BaseSoapResponse.text(element, "code");
        message = BaseSoapResponse.text(element, "message");
        description = BaseSoapResponse.text(element, "description");
        subscriberId = BaseSoapResponse.text(element, "subscriberId");
    }

    public boolean isError() {
        return code != null && code.startsWith("ER");
    }

    public boolean hasError() {
        return isError();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public String getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }

    public String getErrorDescription() {
        return description;
    }
}
