package com.callator.mobile.soap.request;

import com.callator.mobile.soap.response.BaseSoapResponse;

/**
 * A subscriber operation whose reply carries only a status and plain values.
 */
public class OperationRequest extends SoapRequest {

    private final String operation;

    public OperationRequest(String operation) {
        this.operation = operation;
    }

    public OperationRequest set(String name, Object value) {
        put(name, value);
        return this;
    }

    @Override
    protected String getOperation() {
        return operation;
    }

    @Override
    protected BaseSoapResponse newResponse() {
        return new BaseSoapResponse();
    }
}
