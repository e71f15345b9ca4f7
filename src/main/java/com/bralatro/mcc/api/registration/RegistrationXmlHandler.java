package com.bralatro.mcc.api.registration;

import com.bralatro.mcc.api.tools.BralatroTools;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The xml parser handler. Stores the results as they are retrieved.
 *
 */
public class RegistrationXmlHandler extends DefaultHandler {
	
	private RegistrationResult mResult;
	private StringBuilder mBuilder;
	private String mXmlVersion = "";
	private String mGroup = "";
	
	/**
	 * Get the result object.
	 * @return The populated result object.
	 */
	public RegistrationResult getRegistrationResult() {
		return mResult;
	}
	
	
	/**
	 * Get the parsed xml version.
	 * @return The version attribute of the registration element.
	 */
	public String getParsedXmlVersion() {
		return mXmlVersion;
	}

	/**
     * Extracts the characters (not tags) from xml (between so and so...)
     */
    public void characters(char ch[], int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // SAX may deliver one element's text in several chunks, so they are appended until the end
        // tag.
        mBuilder.append(ch, start, length);
    }

    /**
     * Called when the xml ends.
     */
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    /**
     * Called at the very beginning of the xml.
     */
    public void startDocument() throws SAXException {
        super.startDocument();
        // The builder is created here, so the handler must receive startDocument before any text
        // or end tag.
        mBuilder = new StringBuilder();
    }

    /**
     * This procedure is called every time an xml tag is opened. For example
     * <registration>
     * < - - This is called before this '>' is finished.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        try {
        	// A new result is created on each registration element, so a later one replaces any
        	// earlier result.
        	if (localName.equalsIgnoreCase("registration")) {
        		mXmlVersion = attributes.getValue("version");
        		mResult = new RegistrationResult();
        		mGroup = localName;
        	}
        } catch (Exception ex) {
        	BralatroTools.logError(getClass().getName(), "<" + localName + "> " + ex.toString());
        }
    }

    /**
     * This tells us when we get to the end of a tag.
     * For example:
     * <message>Some text</message>
     * < - - We will be called here after we have got a hold of all the characters BEFORE the </message> element.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        try {
        		
    		// Check if we are inside a registration element
    		if (mGroup.equalsIgnoreCase("registration")) {
    			
    			// Write the data in the correct place
    			if (localName.equalsIgnoreCase("registration_id")) {
    				// The text includes any text of the element's children; a nested element's end
    				// clears it first.
    				mResult.setRegistrationId(mBuilder.toString().trim());
    			} else if (localName.equalsIgnoreCase("message")) {
    				mResult.setRegistrationMessage(mBuilder.toString().trim());
    			} else if (localName.equalsIgnoreCase("registration")) {
    				mGroup = "";
    			}
    		}
    		
    		// Clear the builder for the next tag
    		mBuilder.setLength(0);
        } catch (Exception ex) {
        	BralatroTools.logError(getClass().getName(), "</" + localName + "> " + ex.toString());
        }
    }
}
