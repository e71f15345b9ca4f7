/*
 * Parses an update-check XML string into a VersionCheck using VersionCheckXmlHandler. SAX errors
 * are logged and rethrown to the caller, while I/O and parser-configuration errors are logged and
 * yield null.
 */
package com.bralatro.mcc.api;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class VersionCheckXmlParser
{
	public VersionCheck parse(String xmlString) throws SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handler matches on the local-name arguments, which are only filled when the parser
		// is namespace-aware.
		factory.setNamespaceAware(true);

		// Do not resolve external entities in the downloaded XML
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			// A parser that rejects either feature is logged and parsing still proceeds.
			BralatroTools.logException(getClass().getName(), e);
		}

		SAXParser parser;
		try {
			parser = factory.newSAXParser();
		
			VersionCheckXmlHandler handler = new VersionCheckXmlHandler();
			parser.parse(new InputSource(new StringReader(xmlString)), handler);
			
			// After a successful parse this is the object created in startDocument.
			return handler.getVersionCheck();
		}
		catch (SAXException e)
		{
			BralatroTools.logException(getClass().getName(), e);
			throw e;
		} 
		catch (IOException e)
		{
			BralatroTools.logException(getClass().getName(), e);
		} 
		catch (ParserConfigurationException e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}

		return null;

	}
}
