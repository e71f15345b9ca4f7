/*
 * Parses an XML string of messages into a list of ReportedProblemMessage objects through
 * ReportedProblemMessageXmlHandler. It uses a namespace-aware SAX factory with external entities
 * and external DTD loading disabled. The handler matches element local names, which the
 * namespace-aware setting fills in.
 */
package com.bralatro.mcc.api.reportedproblems;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReportedProblemMessageXmlParser
{
	/**
	 * A SAXException is logged and rethrown, while I/O and configuration failures are logged and
	 * give null instead of a list.
	 */
	public ArrayList<ReportedProblemMessage> parse(String reportedProblemersXml) throws SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		disableExternalEntities(factory);

		try
		{
			SAXParser parser = factory.newSAXParser();
			ReportedProblemMessageXmlHandler handler = new ReportedProblemMessageXmlHandler();
			InputSource is = new InputSource(new StringReader(reportedProblemersXml));
			parser.parse(is, handler);
			return handler.getMessages();
		}
        catch (SAXException e)
		{
		    BralatroTools.logException(this.getClass().getName(),e);
		    throw e;
		}
		catch (IOException e)
		{
		    BralatroTools.logException(this.getClass().getName(),e);
        }
		catch (ParserConfigurationException e)
		{
		    BralatroTools.logException(this.getClass().getName(),e);
        }
        return null;
	}

	/**
	 * Setting features one at a time lets the rest still apply when the parser implementation
	 * rejects one of them.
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
			    BralatroTools.logException(ReportedProblemMessageXmlParser.class.getName(),e);
			}
		}
	}
}
