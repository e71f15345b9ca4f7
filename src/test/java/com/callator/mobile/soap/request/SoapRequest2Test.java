package com.callator.mobile.soap.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callator.mobile.soap.element.ResponseDetailsElement;
import com.callator.mobile.soap.response.RegistrationResponse;

import org.junit.Test;
import org.xml.sax.SAXException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SoapRequest2Test {

    private static final String REPLY = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<s:Body><r:registerAdvertisingIdResponse xmlns:r=\"urn:callator:subscriber\">%s"
            + "</r:registerAdvertisingIdResponse></s:Body></s:Envelope>";

    private static RegistrationResponse reply(String content) throws Exception {
        SoapRequest2<ClientRequest> request = new SoapRequest2<ClientRequest>(new ClientRequest() {
            @Override
            protected String getOperation() {
                return "registerAdvertisingId";
            }

            @Override
            protected com.callator.mobile.soap.response.BaseSoapResponse newResponse() {
                return new RegistrationResponse();
            }
        });
        return (RegistrationResponse) request.parseResponse(String.format(REPLY, content).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void successReplyGivesSubscriberAndPackages() throws Exception {
        RegistrationResponse response = reply("<r:status><r:code>SC0001S</r:code></r:status>"
                + "<r:subscriberId> 42 </r:subscriberId>"
                + "<r:packageList><r:package>a.b</r:package><r:package>c.d</r:package></r:packageList>");

        assertFalse(response.getStatus().isError());
        assertEquals("42", response.getSubscriberId());
        assertEquals(Arrays.asList("a.b", "c.d"), response.getPackageList());
    }

    @Test
    public void serverErrorCodeIsAnErrorWithItsSubscriber() throws Exception {
        RegistrationResponse response = reply("<r:status><r:code>ER0009F</r:code><r:message>terminated</r:message>"
                + "<r:subscriberId>7</r:subscriberId></r:status>");

        assertTrue(response.getStatus().isError());
        assertTrue(response.getStatus().hasError());
        assertEquals("ER0009F", response.getStatus().getErrorCode());
        assertEquals("7", response.getStatus().getSubscriberId());
        assertNull(response.getSubscriberId());
    }

    @Test
    public void clientTaggedCodesAreErrors() {
        ResponseDetailsElement status = new ResponseDetailsElement();
        status.setCode("ERR_CONN_TIMEOUT");
        assertTrue(status.isError());
        status.setCode(null);
        assertFalse(status.isError());
    }

    @Test(expected = SAXException.class)
    public void replyWithoutSoapBodyIsRejected() throws Exception {
        new SoapRequest2<OperationRequest>(new OperationRequest("getStates"))
                .parseResponse("<html>Bad gateway</html>".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void requestValuesAreEscapedInsideTheOperation() {
        OperationRequest request = new OperationRequest("getCities").set("name", "a<b&c").set("none", null);
        String body = new SoapRequest2<OperationRequest>(request).getRequestBody();

        assertTrue(body.contains("<c:getCities><c:name>a&lt;b&amp;c</c:name></c:getCities>"));
        assertEquals("urn:callator:subscriber/getCities",
                new SoapRequest2<OperationRequest>(request).getHeaders().get("SOAPAction"));
    }
}
