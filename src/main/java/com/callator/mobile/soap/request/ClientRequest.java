package com.callator.mobile.soap.request;

/**
 * A request made on behalf of the client installation, before a subscriber exists.
 */
public abstract class ClientRequest extends SoapRequest {
}
