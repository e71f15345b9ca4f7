/*
 * SAX callbacks that build ReportedProblemMessage objects from <message> elements found inside a
 * <messages> element. startDocument resets the list and the text buffer, and startElement reads a
 * message's attributes into mCurrentMessage and clears the buffer. characters gathers the body
 * text, and endElement stores that text and appends the message. mGroup records whether parsing is
 * inside <messages>, and mHighestExternalId tracks the largest message id seen.
 */
package com.bralatro.mcc.api.reportedproblems;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReportedProblemMessageXmlHandler extends DefaultHandler
{
    private static final String MESSAGE = "message";
    private static final String MESSAGES = "messages";

    /**
     * Created fresh in startDocument, so it is null until a parse begins.
     */
    private ArrayList<ReportedProblemMessage> mMessages;

    private StringBuilder mBuilder;

    /**
     * Set to "messages" on the opening tag and cleared on its closing tag. endElement keeps a
     * message only while this field holds that value.
     */
    private String mGroup = "";
    /**
     * Starts at 0 and is not reset by startDocument, so a reused handler carries it over between
     * documents. Ids of 0 or below never raise it.
     */
    private long mHighestExternalId = 0;
    
    private ReportedProblemMessage mCurrentMessage;

    public ArrayList<ReportedProblemMessage> getMessages() 
    {
        return mMessages;
    }
    
    public long getHighestExternalId()
    {
        return mHighestExternalId;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException 
    {
        super.characters(ch, start, length);
        // SAX may deliver one text node over several calls, so the pieces are appended rather than
        // assigned.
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

        mMessages = new ArrayList<ReportedProblemMessage>();
        mBuilder = new StringBuilder();
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes atts) throws SAXException 
    {
        super.startElement(uri, localName, name, atts);

        try
        {
            // localName is compared here, which the namespace-aware parser fills.
            if (localName.equalsIgnoreCase(MESSAGES)) 
            {
                mGroup = MESSAGES;
            } 
            else if (localName.equalsIgnoreCase(MESSAGE)) 
            {
                // Missing attributes come back as null and are stored as null on the message,
                // replacing its empty-string defaults.
                String messageIdStr 	= atts.getValue("id");
                String eventUidStr 		= atts.getValue("eventuid");
                String dateStr 			= atts.getValue("utcdate");
                String senderStr 		= atts.getValue("source");
                String messageTypeStr 	= atts.getValue("type");
                String messageSubtypeStr= atts.getValue("subtype");
                
                // A missing or unparsable utcdate leaves the date at 0, and the id below behaves
                // the same way.
                long date = 0;
                if (dateStr != null && dateStr.length() > 0)
                {
                    try
                    {
                        date = Long.parseLong(dateStr);
                    }
                    catch (Exception ex) { }
                }

                long messageId = 0;
                if (messageIdStr != null && messageIdStr.length() > 0)
                {
                    try
                    {
                        messageId = Long.parseLong(messageIdStr);
                    }
                    catch (Exception ex) { }
                }

                if (messageId > mHighestExternalId)
                {
                    mHighestExternalId = messageId;
                }
                
                mCurrentMessage = new ReportedProblemMessage();
                
                {
	                mCurrentMessage.setMessageId(messageId);
	                mCurrentMessage.setEventUid(eventUidStr);
	                mCurrentMessage.setSender(senderStr);
	                mCurrentMessage.setDate(date);
	                mCurrentMessage.setType(messageTypeStr);
	                mCurrentMessage.setSubtype(messageSubtypeStr);
                }
                
                // location if it is set
                {
	                String latitudeStr = atts.getValue("latitude");
	                String longitudeStr = atts.getValue("longitude");
	                String accuracyStr = atts.getValue("accuracy");
	                // All three attributes must be present and parse. Otherwise the location stays
	                // at 0,0, which getLocation reports as no location.
	                if (latitudeStr != null & longitudeStr != null & accuracyStr != null )
	                {
	                    try 
	                    {
	                        double latitude = Double.parseDouble(latitudeStr);
	                        double longitude = Double.parseDouble(longitudeStr);
	                        int accuracy = Integer.parseInt(accuracyStr);
	                        mCurrentMessage.setLocation(latitude, longitude, accuracy);
	                    }
	                    catch (Exception ex) { }
	                }
                }
                
                // Clearing here drops any text gathered before the message began, such as
                // whitespace between elements.
                mBuilder.setLength(0);
            }
        }
        catch (Exception ex)
        {
            // Errors are logged and swallowed, so one bad element does not stop the rest of the
            // document.
            BralatroTools.logError(this.getClass().getName(), "<" + localName + "> " + ex.toString());
        }
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException 
    {
        super.endElement(uri, localName, name);

        try
        {
            // A <message> outside <messages> is still built by startElement but is never added
            // here.
            if (mGroup.equals(MESSAGES)) 
            {
                if (localName.equalsIgnoreCase(MESSAGE)) 
                {
                    if (mCurrentMessage!=null)
                    {
                        mCurrentMessage.setMessage(mBuilder.toString());
                    	mMessages.add(mCurrentMessage);
                    }
                } else if (localName.equalsIgnoreCase(MESSAGES))
                {
                    mGroup = "";
                }
            }

            // The buffer is cleared after every closing tag, so text from one element cannot leak
            // into the next message's body.
            mBuilder.setLength(0);
        }
        catch (Exception ex)
        {
            BralatroTools.logError(this.getClass().getName(), "</" + localName + "> " + ex.toString());
        }
    }
}
