package com.callator.mobile.exception;

import com.callator.mobile.soap.response.BaseSoapResponse;

/**
 * The server answered a request with an error; holds the server's error code and message.
 */
public class ServerException extends Exception {

    private final String code;

    public ServerException(String code) {
        this(code, code);
    }

    public ServerException(BaseSoapResponse response) {
        this(response.getStatus().getCode(), response.getStatus().getMessage());
    }

    private ServerException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return "code: message", or the message alone when it is the code.
     */
    public String getCanonicalMessage() {
        String message = getMessage();
        return code == null || code.equals(message) ? message : code + ": " + message;
    }
}
