/*
 * Parses a script XML string into a TreeSet of tests ordered by their order attribute. Each call
 * uses a fresh namespace-aware SAX parser and a new ScriptProcessorXmlHandler, so no state carries
 * over between calls.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ScriptProcessorXmlParser {
	public ScriptProcessorXmlParser() {
		
	}
	
	
	public TreeSet<BaseTest> parse(String xml) throws SAXException {
		TreeSet<BaseTest> testList = null;
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser fill in localName, which is what the handler
		// matches element names on.
		factory.setNamespaceAware(true);

        SAXParser parser;
		try {
			parser = factory.newSAXParser();
			
			ScriptProcessorXmlHandler xmlHandler = new ScriptProcessorXmlHandler();
			parser.parse(new InputSource(new StringReader(xml)), xmlHandler);
	        testList = xmlHandler.getTestList();
		} catch (SAXException e) {
			BralatroTools.logException(getClass().getName(), e);
			throw e;
		} catch (IOException e) {
			BralatroTools.logException(getClass().getName(), e);
		} catch (ParserConfigurationException e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		        
        return testList;
	}
}
