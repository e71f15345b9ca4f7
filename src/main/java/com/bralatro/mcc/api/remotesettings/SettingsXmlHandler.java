/*
 * Builds a table of Setting objects keyed by name from a SAX parse of a <settings> element that
 * holds <setting key="...">value</setting> children. Element text collects in mBuilder across
 * characters callbacks and is cleared at every closing tag, so each value is the text since the
 * previous closing tag. Element names are matched on localName without regard to letter case.
 * getSettings stays null until a <settings> element is seen.
 */
package com.bralatro.mcc.api.remotesettings;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is an XML parser which can handle the standard
 * settings XML format returned by the settings server
 * 
 *
 */
public class SettingsXmlHandler extends DefaultHandler {
	
	//*****************************************************************************
	//* Private Members
	//*****************************************************************************
	
	private Hashtable<String, Setting> mSettings = null;
	private StringBuilder mBuilder;
	private Setting mSetting = null;
	
	//*****************************************************************************
	//* Accessors and Mutators
	//*****************************************************************************
	
	public Hashtable<String, Setting> getSettings() {
		return mSettings;
	}
	
	//*****************************************************************************
	//* Other Methods
	//*****************************************************************************
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// The parser may deliver one element's text in several chunks.
		mBuilder.append(ch, start, length);		
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		mBuilder = new StringBuilder();
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		
		try {
			if (localName.equalsIgnoreCase("settings")) {
				// A further <settings> element starts a new table and drops the entries collected
				// so far.
				mSettings = new Hashtable<String, Setting>();
			} else if (localName.equalsIgnoreCase("setting")) {
				String key = getAttributeValue(attributes, "key");
				if (key != null) {
					mSetting = new Setting(key, (String)null);
				}
			}
		} catch (Exception e) {
			BralatroTools.logError(getClass().getName(), "<" + localName + "> " + e.toString());
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		
		try {
			if (localName.equalsIgnoreCase("setting")) {
				if (mSetting != null) {
					// Surrounding whitespace is trimmed, so "  42\n" becomes "42".
					mSetting.setValue(mBuilder.toString().trim());
				}
				if (mSettings != null) {
					// A repeated key replaces the earlier Setting.
					mSettings.put(mSetting.getKey(), mSetting);
				}
			}
			mBuilder.setLength(0);
		} catch (Exception e) {
			BralatroTools.logError(getClass().getName(), "</" + localName + "> " + e.toString());
		}
	}
	
	public String getAttributeValue(Attributes attributes, String name) {
		try {
			// Compares each attribute's qualified name without regard to letter case and returns
			// the first match's value; null when none match or reading the attributes throws.
			for (int c=0; c<attributes.getLength(); c++) {
				String attrName = attributes.getQName(c);
				if (attrName != null) {
					if (attrName.equalsIgnoreCase(name)) {
						return attributes.getValue(c);
					}
				}
			}
		} catch (Exception e) {
		}
		
		return null;
	}
	
}
