package com.callator.mobile.soap.request;

import com.callator.mobile.soap.response.BaseSoapResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * SOAP 1.1 envelope around one operation: writes the request and reads the operation's response
 * element (the first element in the Body) into the response type of the request.
 */
public class SoapRequest2<T extends SoapRequest> {

    static final String NAMESPACE = "urn:callator:subscriber";
    private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

    private final T request;

    public SoapRequest2(T request) {
        this.request = request;
    }

    public String getRequestBody() {
        String operation = request.getOperation();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NAMESPACE + "\" xmlns:c=\"" + NAMESPACE + "\">"
                + "<soapenv:Header/><soapenv:Body><c:" + operation + ">" + request.getBodyXml()
                + "</c:" + operation + "></soapenv:Body></soapenv:Envelope>";
    }

    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>(request.headers);
        headers.put("SOAPAction", NAMESPACE + "/" + request.getOperation());
        return headers;
    }

    public BaseSoapResponse newResponse() {
        return request.newResponse();
    }

    public BaseSoapResponse parseResponse(byte[] bytes) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
        Node body = document.getElementsByTagNameNS(SOAP_NAMESPACE, "Body").item(0);
        if (body == null) {
            throw new SAXException("No SOAP Body");
        }
        Node content = body.getFirstChild();
        while (content != null && content.getNodeType() != Node.ELEMENT_NODE) {
            content = content.getNextSibling();
        }
        if (content == null) {
            throw new SAXException("Empty SOAP Body");
        }
        BaseSoapResponse response = newResponse();
        response.read((Element) content);
        return response;
    }
}
