/*
 * Builds a VersionCheck from update-check XML by acting as the SAX callback target. startDocument
 * creates an empty VersionCheck and text buffer, characters appends text into the buffer, and
 * endElement copies the trimmed buffer into the matching field before clearing it. Fields are only
 * recorded after startElement has seen an updatecheck element, which sets mParentElement; the
 * closing updatecheck tag clears it again.
 */
package com.bralatro.mcc.api;

import com.bralatro.mcc.api.tools.BralatroTools;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VersionCheckXmlHandler extends DefaultHandler
{
	private static final String VERSION_CHECK = "updatecheck";
	private static final String TITLE = "header";
	private static final String MESSAGE = "message";
	private static final String URL = "link";
	private static final String VERSION = "version";
	private static final String YES_BUTTON = "yestext";
	private static final String NO_BUTTON = "notext";
	
	/**
	 * Returned unchanged by getParsedXmlVersion; none of the callbacks here assign it.
	 */
	private String mXmlVersion 			 = "";
	private VersionCheck mVersionCheck 	 = null;
	/**
	 * Holds "updatecheck" while the parser is inside that element and "" otherwise, so child tags
	 * are only read inside it.
	 */
	private String mParentElement 		 = "";
	/**
	 * Collects all text since the last end tag, including whitespace between tags, which is why
	 * each value is trimmed.
	 */
	private StringBuilder mBuilder;
	
	public VersionCheck getVersionCheck()
	{
		return mVersionCheck;
	}
	
	public String getParsedXmlVersion()
	{
		return mXmlVersion;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		super.characters(ch, start, length);
		mBuilder.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException
	{
		super.endDocument();
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		// Re-created for each parse, so a reused handler never carries fields from an earlier
		// document.
		mVersionCheck = new VersionCheck();
		mBuilder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes attributes) throws SAXException
	{
		super.startElement(uri, name, qName, attributes);
		try 
		{
			// This compares the local name, which the namespace-aware parser fills.
			if(name.equalsIgnoreCase(VERSION_CHECK))
			{
				mParentElement = name;
				// A second updatecheck element replaces the object, discarding the fields read
				// from the first one.
				mVersionCheck = new VersionCheck();
			}
		} 
		catch(Exception ex)
		{
			BralatroTools.logError(getClass().getName(), "<" + name + "> " + ex.toString());
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException
	{
		super.endElement(uri, localName, name);
		
		try 
		{
			if(mParentElement.equalsIgnoreCase(VERSION_CHECK))
			{
				if(localName.equalsIgnoreCase(TITLE))
				{
					if(mVersionCheck != null)
					{
						// Title and message are stored even when no text was seen, giving "",
						// while the later fields keep their previous value when the buffer is
						// empty.
						mVersionCheck.setTitle(mBuilder.toString().trim());
					}
				}
				else if(localName.equalsIgnoreCase(MESSAGE))
				{
					if(mVersionCheck != null)
					{
						mVersionCheck.setMessage(mBuilder.toString().trim());
					}
				}
				else if(localName.equalsIgnoreCase(URL))
				{
					if(mVersionCheck != null && mBuilder.length() > 0)
					{
						mVersionCheck.setUrl(mBuilder.toString().trim());
					}
				}
				else if(localName.equalsIgnoreCase(VERSION))
				{
					if(mVersionCheck != null && mBuilder.length() > 0)
					{
						mVersionCheck.setVersion(mBuilder.toString().trim());
					}
				}
				else if(localName.equalsIgnoreCase(YES_BUTTON))
				{
					if(mVersionCheck != null && mBuilder.length() > 0)
					{
						mVersionCheck.setYesButtonLabel(mBuilder.toString().trim());
					}
				}
				else if(localName.equalsIgnoreCase(NO_BUTTON))
				{
					if(mVersionCheck != null && mBuilder.length() > 0)
					{
						mVersionCheck.setNoButtonLabel(mBuilder.toString().trim());
					}
				}
				else if(localName.equalsIgnoreCase(VERSION_CHECK))
				{
					mParentElement = "";
				}
			}
			
			// Clearing after every end tag keeps one element's text from leaking into the next
			// value.
			mBuilder.setLength(0);
		}
		catch(Exception ex)
		{
			BralatroTools.logError(getClass().getName(), "</" + localName + "> " + ex.toString());
		}
	}

}
