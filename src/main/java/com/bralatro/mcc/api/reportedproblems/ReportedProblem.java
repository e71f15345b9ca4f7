/*
 * Models one reported problem and the thread of messages attached to it, held in a Hashtable keyed
 * by message id. The location is kept as primitive fields, and getLocation rebuilds an android
 * Location from them. addMessage is where messages enter: it gives user messages decreasing
 * negative ids, strips a leading #TAG# that can close or reopen the ticket, and skips ids already
 * present. getMessageUids puts the ids in date order, and the counting and display methods walk
 * that order. mState (queued or sent) and mTicketState (open or closed) are separate fields.
 */
package com.bralatro.mcc.api.reportedproblems;

import android.location.Location;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class ReportedProblem implements Serializable
{
	private static final long serialVersionUID = 2664758890014626269L;

    public static final int PROBLEM_QUEUED = 0;
    public static final int PROBLEM_SENT = 1;
    
    public static final int REPORT_RECEIVED = 2;
    public static final int REPORT_READ = 3;
    public static final int REPORT_RECEIVED_EXTRA = 4;
    
    /**
     * These are values for mTicketState, kept apart from mState even though both start at 0.
     */
    public static final int REPORT_TICKET_OPEN = 0;
    public static final int REPORT_TICKET_CLOSED = 1;
    
    private String mUid;
    private String mMessage = "";
    private long mTimestamp;
    private int mProblemType;
    private int mState = PROBLEM_QUEUED;
    private String mTag;
    
    private double mLocationLat;
	private double mLocationLon;
	private float mLocationAccuracy;
	private long mLocationTimeStamp; 
	private String mExtras;
	private String mLocationProvider;
	
    private int mTicketState = REPORT_TICKET_OPEN;
    
    /**
     * -1 means no rating, and a REOPEN tag resets both ratings to -1.
     */
    private int mRating = -1;
    private int mRating2 = -1;
    
    private String mLocationString;
    
    /**
     * Keys are message ids: negative for user messages numbered in addMessage, otherwise whatever
     * id the message already carries.
     */
    private Hashtable<Long,ReportedProblemMessage> mReportedProblemMessages;
    
	/**
	 * mMessage is set to null here, so getUserMessage returns null for problems built this way.
	 * The user text lives only in the opening message, which gets id -1 and is stored unless the
	 * text is null or empty.
	 */
	public ReportedProblem(String uid, long timeStamp, int problemType, String userMessage, Location problemLocation)
	{
		mUid = uid;
		mTimestamp = timeStamp;
		mProblemType = problemType;
		mMessage = null;
		mState = PROBLEM_QUEUED;
		
		setLocation(problemLocation);
		
        mReportedProblemMessages = new Hashtable<Long, ReportedProblemMessage>();
        
        ReportedProblemMessage message = new ReportedProblemMessage(ReportedProblemMessage.MESSAGE_TYPE_MESSAGE,userMessage,timeStamp);
        message.setIsUserMessage(true);
        addMessage(message);
	}
	
	/**
	 * With a null DataCollection the uid stays null, the timestamp 0 and mMessage "", so the
	 * opening message is empty and addMessage does not store it.
	 */
	public ReportedProblem(DataCollection problem)
	{
		if (problem!=null)
		{
		    mUid = problem.getUid();
		    mMessage = problem.getString("message");
		    mProblemType = problem.getInt("event_subtype_id");
		    mTimestamp = problem.getLong("time_stamp");
		    setLocation(problem.getBestLocation());
		}
		mReportedProblemMessages = new Hashtable<Long, ReportedProblemMessage>();
        ReportedProblemMessage message = new ReportedProblemMessage(ReportedProblemMessage.MESSAGE_TYPE_MESSAGE,mMessage,mTimestamp);
        message.setIsUserMessage(true);
        addMessage(message);
	}
	
	/**
	 * A null location leaves the previously stored values unchanged.
	 */
	public void setLocation(Location location)
	{
		if (location!=null)
		{
		    mLocationLat = location.getLatitude();
		    mLocationLon = location.getLongitude();
		    mLocationAccuracy = location.getAccuracy();
		    mLocationTimeStamp = location.getTime();
		    mLocationProvider = location.getProvider();
		}
	}
	
	/**
	 * Builds a new Location on every call, and any exception while building it gives null. Before
	 * any setLocation, the coordinates are 0 and the provider is null.
	 */
	public Location getLocation()
	{
	    Location l = null;
	    try
	    {
            l = new Location(mLocationProvider);
            l.setLatitude(mLocationLat);
            l.setLongitude(mLocationLon);
            l.setAccuracy(mLocationAccuracy);
            l.setTime(mLocationTimeStamp);
	    }
	    catch (Exception ex)
	    {
	        l = null;
	    }
	    return l;
	}
	
	public String getUid()
	{
        return mUid;
	}
	
	public long getTimestamp()
	{
        return mTimestamp;
	}
	
	public void setTimestamp(long timestamp)
	{
		mTimestamp = timestamp;
	}
	
	public int getProblemType()
	{
        return mProblemType;
	}
	
	public void setProblemType(int problemType)
	{
		mProblemType = problemType;
	}
	
	public String getUserMessage()
	{
        return mMessage;
	}
	
	public int getState()
	{
        return mState;
	}
	
	public void setState(int state)
	{
		mState = state;
	}
	
    /**
     * Returns true when the message was stored, or when it carried a CLOSE, SPEEDTEST or REOPEN
     * tag, even if no text was left to store.
     */
    public boolean addMessage(ReportedProblemMessage message)
    {
        boolean added = false;
        if (message!=null)
        {       	
        	if (mReportedProblemMessages == null)
        	{
        		mReportedProblemMessages = new Hashtable<Long, ReportedProblemMessage>();
        	}
            if (message.isUserMessage())
            {
                // User ids count down from the lowest id present. On an empty thread
                // getLastUserMessageId returns 0, so the first user message gets -1 and the next
                // -2. The new id lies below every existing key, so the duplicate check below does
                // not reject it.
                message.setMessageId(getLastUserMessageId()-1);
            }
        	if (message.getMessage()!=null && message.getMessage().length()>0)
        	{
                String s = message.getMessage();
                
                // Strip off the tag
                if (s.charAt(0) == '#')
                {
                    // Example: "#CLOSE#Thanks" sets the tag CLOSE, closes the ticket and leaves
                    // "Thanks" as the text. "#CLOSE#" leaves empty text, so nothing is stored, yet
                    // the call returns true. Without a closing '#', s loses its first character
                    // but the message text is not changed.
                    s = s.substring(1);
                    int endTagPos = s.indexOf('#');
                    if (endTagPos >= 0)
                    {
                        String tag = s.substring(0, endTagPos);
                        // Tags are matched ignoring case. Any other tag is still recorded on the
                        // message but does not change the ticket or the return value.
                        if (tag != null && tag.length() > 0)
                        {
                            message.setTag(tag);
                            if (tag.equalsIgnoreCase("CLOSE"))
                            {
                                setTicketState(ReportedProblem.REPORT_TICKET_CLOSED);
                                added = true;
                            }
                            else if (tag.equalsIgnoreCase("SPEEDTEST"))
                            {
                                added = true;
                            }
                            else if (tag.equalsIgnoreCase("REOPEN"))
                            {
                                setTicketState(ReportedProblem.REPORT_TICKET_OPEN);
                                setRating(-1);
                                setRating2(-1);
                                added = true;
                            }
                        }
                        s = s.substring(endTagPos+1);
                        message.setMessage(s);
                    }
                }
                
                if (s.length() > 0)
                {
                    // An id already in the thread is skipped, so adding the same message twice
                    // returns false unless its tag counted.
                    if (mReportedProblemMessages.containsKey(message.getMessageId()) == false)
                    {
                        mReportedProblemMessages.put(message.getMessageId(),message);
                        // A message that carries its own location replaces the problem's location.
                        Location l = message.getLocation();
                        if (l != null)
                        {
                            setLocation(l);
                        }
                        added = true;
                    }
                }
        	}
        }
        return added;
    }
    
    public ReportedProblemMessage getMessage(long msgUid)
    {
        ReportedProblemMessage msg = null;
        
        try
        {
            if (mReportedProblemMessages == null)
                return null;
            msg = mReportedProblemMessages.get(msgUid);
        }
        catch (Exception ex) { }
        
        return msg;
    }

    /**
     * Each id is paired with the text date + "-" + |id| and the pairs are sorted by plain string
     * comparison; for example, date 1700 and id -2 give "1700-2". Returns null when there is no
     * table or anything throws.
     */
    public ArrayList<Long> getMessageUids()
    {
        ArrayList<Long> list = null;
        
        try
        {
            if (mReportedProblemMessages == null)
                return null;
            
            Hashtable<Long,String> orderTable = new Hashtable<Long, String>();      
            Enumeration<Long> keys = mReportedProblemMessages.keys();
            while (keys.hasMoreElements())
            {
                Long key = (Long) keys.nextElement();
                ReportedProblemMessage msg = (ReportedProblemMessage) mReportedProblemMessages.get(key);
                orderTable.put(key, msg.getDate() + "-" + Math.abs(key.longValue()));
            }
            
            // put it into an ArrayList
            List<Entry<Long, String>> messageIds = new ArrayList<Entry<Long, String>>(orderTable.entrySet());
            
            // sort it based on date then ID
            Collections.sort(messageIds, new Comparator<Entry<Long, String>>()
            {
                public int compare(Entry<Long, String> object1, Entry<Long, String> object2)
                {
                    return (object1.getValue().compareTo(object2.getValue()));
                }
            });
            
            // convert to a list of long values excluding the strings
            list = new ArrayList<Long>(); 
            Iterator<Entry<Long, String>> itr = messageIds.iterator();
            while (itr.hasNext())
            {
                list.add(itr.next().getKey());
            }
        }
        catch (Exception ex)
        {
            list = null;
        }
        
        return list;    
    }
    
    /**
     * Returns true only if at least one message went from unread to read.
     */
    public boolean setAllMessagesRead()
    {
        boolean changed = false;
        if (mReportedProblemMessages != null)
        {
            Enumeration<ReportedProblemMessage> elements = mReportedProblemMessages.elements();
            while (elements.hasMoreElements())
            {
                ReportedProblemMessage rpm = elements.nextElement();
                if (rpm != null && rpm.isUnread())
                {
                    changed = true;
                    rpm.setUnread(false);
                }
            }
        }
        return changed;
    }
    
    /**
     * Messages are listed in getMessageUids order and numbered from 0.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("UID: " + mUid + " Date:" + BralatroTools.utcToTimestamp(mTimestamp) + "\n");
        sb.append("Type: " + mProblemType + " State: " + mState + "\n");
        sb.append("Ticket State: " + mTicketState + "\n");
        sb.append("-- Operator Messages --\n");
        if (mReportedProblemMessages == null)
        {
            sb.append("\nNo messages");
        }
        else
        {
            int msgNum = 0;
            ArrayList<Long> uids = getMessageUids();
            Iterator<Long> itr = uids.iterator();
            while (itr.hasNext())
            {
                ReportedProblemMessage msg = mReportedProblemMessages.get(itr.next());
                sb.append("\nMessage: " + msgNum + " ID:" + msg.getMessageId() + " Date:" + msg.getDate() + " Type:" + msg.getType() + " Subtype:" + msg.getSubtype());
                sb.append("\n" + msg.getMessage() + "\n");
                msgNum++;
            }
        }
                
        return sb.toString();
    }
    
    public void setTicketState(int ticketState)
    {
        mTicketState = ticketState;
    }
    
    public int getTicketState()
    {
        return mTicketState;
    }
    
    public boolean isClosed()
    {
        return (mTicketState == REPORT_TICKET_CLOSED ? true : false);
    }
    
    /**
     * Counts unread messages that are not user messages. User messages never count, even though
     * they start unread.
     */
    public int getUnreadMessages()
    {
        int msgNum = 0;
        ArrayList<Long> uids = getMessageUids();
        Iterator<Long> itr = uids.iterator();
        while (itr.hasNext())
        {
            ReportedProblemMessage msg = mReportedProblemMessages.get(itr.next());
            if (msg.isUnread() && msg.isUserMessage() == false)
            {
                msgNum++;
            }
        }
        return msgNum;
    }
    
    /**
     * Returns the smallest id in the thread, or 0 when no id is below 0. addMessage subtracts one
     * from this value to number the next user message.
     */
    public long getLastUserMessageId()
    {
        long lowestMessageId = 0;
        ArrayList<Long> uids = getMessageUids();
        Iterator<Long> itr = uids.iterator();
        while (itr.hasNext())
        {
            long messageId = itr.next().longValue();
            if (messageId < lowestMessageId)
                lowestMessageId = messageId;
        }

        return (lowestMessageId);     
    }
    
    /**
     * This is the difference between BralatroTools.currentTimeMillis and mTimestamp, so a
     * timestamp in the future gives a negative age.
     */
    public long getAge()
    {
        long now = BralatroTools.currentTimeMillis();
        long age = now - mTimestamp;
        return age;
    }
    
    public int getRating()
    {
        return mRating;
    }
    
    public void setRating(int rating)
    {
        mRating = rating;
    }
    
    public int getRating2()
    {
        return mRating2;
    }
    
    public void setRating2(int rating)
    {
        mRating2 = rating;
    }
    
    public void setLocationString(String locationString)
    {
        mLocationString = locationString;
    }
    
    public String getLocationString()
    {
        return mLocationString;
    }
    
    public void setTag(String tag)
    {
    	mTag = tag;
    }
    
    public String getTag()
    {
    	return mTag;
    }

	public String getExtras() {
		return mExtras;
	}

	public void setExtras(String mExtras) {
		this.mExtras = mExtras;
	}
}
