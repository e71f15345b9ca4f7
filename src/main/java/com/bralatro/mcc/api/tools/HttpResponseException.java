/*
 * IOException that keeps the HTTP status code; status 404 with error "Not Found" gives the message
 * "404 Not Found".
 */
package com.bralatro.mcc.api.tools;

import java.io.IOException;

public class HttpResponseException extends IOException {
    private static final long serialVersionUID = -3753609447535297802L;
    private final int statusCode;

    public HttpResponseException(int status, String error) {
        super(status + " " + error);
        statusCode = status;
    }

    public int getStatusCode() {
       return statusCode;
    }
}
