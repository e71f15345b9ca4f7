/*
 * Holds one message in a problem report's thread: its text, date, type and subtype, sender, event
 * uid, numeric id, read flag, an optional tag and an optional location. Only messages marked with
 * setIsUserMessage are written out by toXmlString. The XML handler fills incoming messages through
 * the setters.
 */
package com.bralatro.mcc.api.reportedproblems;

import android.location.Location;
import android.location.LocationManager;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

public class ReportedProblemMessage implements Serializable
{
	private static final long serialVersionUID = 9010156937213333901L;

	/**
	 * These are values for mType; ReportedProblem builds its opening message with
	 * MESSAGE_TYPE_MESSAGE.
	 */
	public static final String MESSAGE_TYPE_HEADER = "header";
    public static final String MESSAGE_TYPE_PHONE_SIGNAL = "phone signal";
    public static final String MESSAGE_TYPE_MESSAGE = "message";
    public static final String MESSAGE_TYPE_SERVICE_AVAILABILITY = "service availability";
    public static final String MESSAGE_TYPE_SERVING_SITE = "serving site";
    public static final String MESSAGE_TYPE_USERS = "other customer reports";
    public static final String MESSAGE_TYPE_BROADCAST = "broadcast";
    public static final String MESSAGE_TYPE_PLANNED_COVERAGE = "planned coverage";
    public static final String MESSAGE_TYPE_BATTERY = "battery";
    
    public static final String MESSAGE_SUBTYPE_NORMAL = "normal";
    public static final String MESSAGE_SUBTYPE_WARNING = "warning";
    
    /**
     * Fields start as empty strings and zeros, but the setters accept null, so the getters can
     * return null after parsing.
     */
    private long mDate = 0;
    private String mMessage = "";
    private String mType = "";
    private String mSubtype = "";
    private String mSender = ""; 
    private String mTag     = "";
    private String mEventUid = "";
    /**
     * ReportedProblem uses this as its map key, and it assigns negative ids to user messages.
     */
    private long mMessageId = 0;
    /**
     * A new message counts as unread until setUnread(false) is called.
     */
    private boolean mUnread = true;
    private boolean mUserMessage = false;
    
    private double mLatitude = 0;
    private double mLongitude = 0;
    private int mAccuracy = 0;

    public ReportedProblemMessage()
    {
    }
    
    public ReportedProblemMessage(String type, String message, long date)
    {
        mType = type;
        mMessage = message;
        mDate = date;
    }
    
    public void setIsUserMessage(boolean userMessage)
    {
        mUserMessage = userMessage;
    }
    
    public boolean isUserMessage()
    {
        return mUserMessage;
    }
    
    public long getDate()
    {
        return mDate;
    }
    
    public void setDate(long date)
    {
        mDate = date;
    }
    
    public String getMessage()
    {
        return mMessage;
    }
    
    public void setMessage(String message)
    {
        mMessage = message;
    }
    
    public String getType()
    {
        return mType;
    }
    
    public void setType(String type)
    {
        mType = type;
    }
    
    public String getSubtype()
    {
        return mSubtype;
    }
    
    public void setSubtype(String subtype)
    {
        mSubtype = subtype;
    }
    
    public String getSender()
    {
        return mSender;
    }
    
    public void setSender(String sender)
    {
        mSender = sender;
    }

	public String getEventUid() 
	{
		return mEventUid;
	}
	
	public void setEventUid(String eventUid) 
	{
		this.mEventUid = eventUid;
	}
	
	public long getMessageId()
	{
		return mMessageId;
	}
	
	public void setMessageId(long id)
	{
		mMessageId = id;
	}
    
    public boolean isUnread()
    {
        return mUnread;
    }
    
    public void setUnread(boolean unread)
    {
        mUnread = unread;
    }
    
    /**
     * Accuracy is kept as a whole number and handed to Location as a float in getLocation.
     */
    public void setLocation(double latitude, double longitude, int accuracy)
    {
        mLatitude = latitude;
        mLongitude = longitude;
        mAccuracy = accuracy;
    }
    
    /**
     * A latitude or longitude of exactly 0 counts as unset, so a point on the equator or the prime
     * meridian returns null. The result always uses the GPS provider name and carries no time.
     */
    public Location getLocation()
    {
        Location l = null;
        if (mLatitude != 0 && mLongitude != 0)
        {
            l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(mLatitude);
            l.setLongitude(mLongitude);
            l.setAccuracy(mAccuracy);
        }
        return l;
    }
    
    public String toString()
    {
        return mMessage + " Date:" + BralatroTools.utcToTimestamp(mDate) + " EventUID:" + mEventUid + " MessageID:" + mMessageId;
    }
    
    /**
     * Non-user messages give an empty string. The body goes through makeXmlSafe, while the event
     * uid is inserted as given. The utcdate and eventuid attribute names match those the XML
     * handler reads.
     */
    public String toXmlString()
    {
        StringBuffer s = new StringBuffer();
        if (mUserMessage)
        {
            s.append("<message utcdate=\"" + mDate + "\" eventuid=\"" + mEventUid + "\">");
            s.append(BralatroTools.makeXmlSafe(mMessage));
            s.append("</message>");
        }
        return s.toString();
    }

    public void setTag(String tag)
    {
    	mTag = tag;
    }
    
    public String getTag()
    {
    	return mTag;
    }
}
