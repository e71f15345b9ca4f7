/*
 * Parses a registration XML string into a RegistrationResult using a namespace-aware SAX parser
 * that has external entities turned off where the parser supports it. Parse events go to a new
 * RegistrationXmlHandler, whose result is read once parsing ends. Malformed XML is logged and
 * rethrown, while read and setup failures are logged and yield null.
 */
package com.bralatro.mcc.api.registration;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RegistrationXmlParser {

    public RegistrationXmlParser() {
    }

    public RegistrationResult parse(String xml) throws SAXException {

        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setNamespaceAware(true);
        // Has to run before newSAXParser, since factory features only apply to parsers created
        // after they are set.
        disableExternalEntities(saxParserFactory);

        try {
            SAXParser parser = saxParserFactory.newSAXParser();
            // Each call gets its own handler, so no handler state is shared between parses.
            RegistrationXmlHandler handler = new RegistrationXmlHandler();
            parser.parse(new InputSource(new StringReader(xml)), handler);
            return handler.getRegistrationResult();
        } catch (SAXException e) {
            BralatroTools.logException(this.getClass().getName(), e);
            throw e;
        } catch (IOException e) {
            BralatroTools.logException(this.getClass().getName(), e);
        } catch (ParserConfigurationException e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }

        // Reached only after an IOException or ParserConfigurationException was logged.
        return null;

    }

    // Stops the parser from resolving external entities; parsers without these features keep their defaults
    private static void disableExternalEntities(SAXParserFactory saxParserFactory) {
        try {
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // feature not supported by this parser
        }
    }

}
