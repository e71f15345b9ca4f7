/*
 * Turns a settings XML string into a Hashtable of Setting objects keyed by string, using a SAX
 * parser fed from a StringReader and a SettingsXmlHandler that collects the result. Before any
 * parser is built, the factory is made namespace-aware and loading of external entities and
 * external DTDs is switched off.
 */
package com.bralatro.mcc.api.remotesettings;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SettingsXmlParser
{
    /**
     * Malformed XML is logged and then rethrown as a SAXException. Read or parser-setup failures
     * are only logged and return null, so callers must handle both outcomes.
     */
    public Hashtable<String, Setting> parse(String settingsXml) throws SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        disableExternalEntities(factory);

        try
        {
            SAXParser parser = factory.newSAXParser();
            SettingsXmlHandler handler = new SettingsXmlHandler();
            InputSource is = new InputSource(new StringReader(settingsXml));
            parser.parse(is, handler);
            return handler.getSettings();
        }
        catch (SAXException e)
        {
            BralatroTools.logException(this.getClass().getName(), e);
            throw e;
        }
        catch (IOException e)
        {
            BralatroTools.logException(this.getClass().getName(), e);
        }
        catch (ParserConfigurationException e)
        {
            BralatroTools.logException(this.getClass().getName(), e);
        }
        return null;
    }

    /**
     * Each feature is set in its own try, so a parser that rejects one still gets the others
     * turned off. A rejection is logged and the parser is built anyway.
     */
    private static void disableExternalEntities(SAXParserFactory factory)
    {
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features)
        {
            try
            {
                factory.setFeature(feature, false);
            }
            catch (Exception e)
            {
                BralatroTools.logException(SettingsXmlParser.class.getName(), e);
            }
        }
    }
}
