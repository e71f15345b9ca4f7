package com.callator.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.callator.mobile.exception.ServerException;
import com.callator.mobile.exception.SuspendedException;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.sdk.exception.TerminatedException;
import com.callator.mobile.soap.request.ClientRequest;
import com.callator.mobile.soap.request.SoapRequest2;
import com.callator.mobile.soap.response.BaseSoapResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * The status of a SOAP reply decides what a service call throws: the account states have their own
 * exceptions, failed connections are connection errors, any other error code a server error.
 */
@RunWith(RobolectricTestRunner.class)
public class SoapErrorMappingTest {

    private static final String REPLY = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<s:Body><r:enableEndOfCallResponse xmlns:r=\"urn:callator:subscriber\">"
            + "<r:status><r:code>%s</r:code><r:message>%s</r:message></r:status>"
            + "</r:enableEndOfCallResponse></s:Body></s:Envelope>";

    private final BaseService service = new BaseService(RuntimeEnvironment.getApplication()) {
    };

    private static BaseSoapResponse reply(String code, String message) throws Exception {
        SoapRequest2<ClientRequest> request = new SoapRequest2<ClientRequest>(new ClientRequest() {
            @Override
            protected String getOperation() {
                return "enableEndOfCall";
            }

            @Override
            protected BaseSoapResponse newResponse() {
                return new BaseSoapResponse();
            }
        });
        return request.parseResponse(String.format(REPLY, code, message).getBytes(StandardCharsets.UTF_8));
    }

    private Exception thrownFor(String code, String message) throws Exception {
        try {
            service.handleResponse(reply(code, message));
        } catch (TerminatedException | SuspendedException | ConnectionException | ServerException e) {
            return e;
        }
        return null;
    }

    @Test
    public void successStatusPasses() throws Exception {
        assertEquals(null, thrownFor("SC0001S", "ok"));
    }

    @Test
    public void accountStatesAndConnectionFailuresHaveTheirOwnErrors() throws Exception {
        assertEquals(TerminatedException.class, thrownFor("ER0009F", "terminated").getClass());
        assertEquals(SuspendedException.class, thrownFor("ER0011E", "suspended").getClass());
        Exception connection = thrownFor("ERR_CONN_TIMEOUT", "timed out");
        assertEquals(ConnectionException.class, connection.getClass());
        assertEquals("timed out", connection.getMessage());
    }

    @Test
    public void otherErrorCodesAreServerErrorsWithCodeAndMessage() throws Exception {
        Exception e = thrownFor("ER1019F", "blocked");
        if (!(e instanceof ServerException)) {
            fail("expected a server error, got " + e);
        }
        assertEquals("ER1019F: blocked", ((ServerException) e).getCanonicalMessage());
    }
}
