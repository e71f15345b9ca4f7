/*
 * Keeps outgoing messages as XML strings in a Hashtable keyed by event uid and date, shared
 * through one instance that loads its contents from a private file on first request. add
 * serializes a message with toXmlString and stores it, and save writes the table back or deletes
 * the file when the queue is empty. getMessagesXml wraps up to SEND_MAX_ROUTES entries in a
 * <messages> element, and removeUids drops entries by key. Every instance method except
 * getMessagesXml is synchronized.
 */
package com.bralatro.mcc.api.reportedproblems;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class ReportedProblemMessageQueue 
{
    private static String MESSAGE_QUEUE_FILENAME = "message_queue.ser";
    
    public static final int QUEUE_SIZE_LIMIT = 1000;
    public static final int SEND_MAX_ROUTES = 100;
    
    private static ReportedProblemMessageQueue mInstance = null;
    
    /**
     * The first call creates the instance and loads the saved messages. Later calls ignore the
     * context and return the same object.
     */
    public static synchronized ReportedProblemMessageQueue getInstance(Context context) 
    {
        if (mInstance == null)
        {
            mInstance = new ReportedProblemMessageQueue();
            mInstance.load(context);
        }
        return mInstance;
    }

    protected ReportedProblemMessageQueue() 
    {
        mMessages = new Hashtable<String,String>(); 
    }
    
    public static String getQueueFilename()
    {
        return MESSAGE_QUEUE_FILENAME;
    }
    
    private Hashtable<String,String> mMessages;
    
    public synchronized boolean isEmpty()
    {
        return mMessages.isEmpty() == true;
    }
    
    public synchronized int size()
    {
        return mMessages.size(); 
    }
    
    public synchronized void clear()
    {
        mMessages.clear();
    }
    
    public synchronized String add(Context context, ReportedProblemMessage item)
    {
        String xml = null;
        try
        {
            xml = item.toXmlString(); 
            // At QUEUE_SIZE_LIMIT entries the message is not stored, yet its XML is still
            // returned; null comes back only when an exception occurs.
            if (mMessages.size() < QUEUE_SIZE_LIMIT)
            {
                // The key is event uid, a dash and date, for example "e1-1700", so a second
                // message with the same event and date replaces the first.
                String uid = item.getEventUid() + "-" + item.getDate();
                mMessages.put(uid, xml);
                BralatroTools.log(this.getClass().getName(),"Added message " + uid + " to the message queue.");
            }
            else
            {
                BralatroTools.log(this.getClass().getName(),"Event queue full!");
            }
        }
        catch (Exception ex)
        {
            BralatroTools.logException(this.getClass().getName(),ex);
            xml = null;
        }

        return xml;
    }
    
    /**
     * An empty queue deletes the file instead of writing an empty table, so queueExists then
     * returns false.
     */
    public synchronized void save(Context context)
    {
        if (isEmpty())
        {
            FileTools.deletePrivateFile(context,getQueueFilename());
        }
        else
        {
            try
            {
                FileTools.saveObjectToPrivateFile(context,getQueueFilename(), mMessages, true);
            }
            catch (Exception ex)
            {
                BralatroTools.logException(this.getClass().getName(),ex);
            }
        }
    }
    
    public static boolean queueExists(Context context)
    {
        return FileTools.privateFileExists(context, getQueueFilename());
    }
    
    public synchronized void load(Context context)
    {
        try
        {
            if (FileTools.privateFileExists(context, getQueueFilename()))
            {
                Object o = FileTools.loadObjectFromPrivateFile(context,getQueueFilename());
                if(o==null) {
                    mMessages = new Hashtable<String, String>();
                } else {
                    // The cast is unchecked, so only a stored object that is not a Hashtable fails
                    // here. That ClassCastException falls to the handler below, which starts an
                    // empty queue without logging.
                    mMessages = (Hashtable<String, String>) o;
                }
            }
            else
            {
                mMessages = new Hashtable<String, String>();
            }
        }
        catch (ClassCastException ex)
        {
            mMessages = new Hashtable<String, String>();
        }
        catch (Exception ex)
        {
            BralatroTools.logException(this.getClass().getName(),ex);
            mMessages = new Hashtable<String, String>();
        }
    }
    
    /**
     * Returns the table's live key view, so later adds and removes show through it.
     */
    public synchronized Set<String> uidsSet()
    {
        return mMessages.keySet(); 
    }
    
    public synchronized Enumeration<String> uids()
    {
        return mMessages.keys(); 
    }
    
    public synchronized void removeUids(ArrayList<String> uids)
    {
        Iterator<String> itr = uids.iterator();
        while (itr.hasNext())
        {
            mMessages.remove(itr.next());
        }
    }
    
    public synchronized String getMessageXml(String uid)
    {
        return mMessages.get(uid);
    }
    
    /**
     * Entries follow Hashtable enumeration order, not insertion order. Each included key is
     * recorded in the result, so exactly those entries can be picked out afterwards. An empty
     * queue gives "<messages></messages>".
     */
    public ReportedProblemMessageQueueString getMessagesXml()
    {
        ReportedProblemMessageQueueString messagesXml = new ReportedProblemMessageQueueString("text/xml");
        StringBuffer sb = new StringBuffer();
        
        sb.append("<messages>");
        int count = 0;
        Enumeration<String> uids = mMessages.keys();
        while (uids.hasMoreElements())
        {
            String uid = uids.nextElement();
            sb.append(mMessages.get(uid));
            messagesXml.addUid(uid);
            count++;
            if (count == SEND_MAX_ROUTES)
            {
                break;
            }
        }
        sb.append("</messages>");
        messagesXml.setString(sb.toString());
        
        return messagesXml;
    }
}
