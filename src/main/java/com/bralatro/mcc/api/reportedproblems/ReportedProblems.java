package com.bralatro.mcc.api.reportedproblems;

import android.content.Context;
import android.location.Location;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class ReportedProblems {

	private static ReportedProblems mInstance = null;

	private static final String REPORTED_PROBLEMS_FILENAME = "reported_problems.ser";
	private static final String REPORTED_PROBLEMS_HIGHEST_MESSAGE_ID_FILENAME = "highest_message_id.ser";
	
	private long mHighestMessageId = 0;
	
	private Hashtable<String, ReportedProblem> mReportedProblems = new Hashtable<String, ReportedProblem>();

	protected ReportedProblems() {

	}

	/**
	 * Lazily creates the shared instance and loads saved problems on first use only; later
	 * contexts are ignored.
	 */
	public final static synchronized ReportedProblems getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ReportedProblems();
			mInstance.loadReportedProblems(context);
		}
		return mInstance;
	}


	public synchronized boolean isEmpty() {
		return mReportedProblems.isEmpty();
	}

	public synchronized int size() {
		return mReportedProblems.size();
	}

	public synchronized void clear() {
		mReportedProblems.clear();
		// Resets the id to 0; the files keep the old data until saveReportedProblems is called.
		mHighestMessageId = 0;
	}

	public synchronized ReportedProblem get(String uid) {
		ReportedProblem reportedProblem = null;

		try
		{
			reportedProblem = mReportedProblems.get(uid);
		}
		catch (Exception e) { 
		}

		return reportedProblem;
	}
	
	/**
	 * Returns problem UIDs ordered by timestamp, newest first when descending is true. Entries
	 * with a null value are skipped, and on an exception the partly built list is returned.
	 */
	public synchronized ArrayList<String> getSortedUids(boolean descending) {
		ArrayList<String> sortedUids = new ArrayList<String>();
		
		// Create two local lists, one with the time stamps and the other with the UIDs
		ArrayList<Long> sortableTimeStampList = new ArrayList<Long>();
		
		try
		{
			// Loop over all reported problems, sorting them into order according to 
			// whether ascending or descending is required
			Enumeration<String> uidEnumeration = mReportedProblems.keys();
			while (uidEnumeration.hasMoreElements()) {
				String uid = uidEnumeration.nextElement();
				ReportedProblem reportedProblem = mReportedProblems.get(uid);
				if (reportedProblem != null)
				{
					long timeStamp = reportedProblem.getTimestamp();

					// Always add the first entry
					if (sortedUids.isEmpty())
					{
						sortedUids.add(uid);
						sortableTimeStampList.add(timeStamp);
						continue;
					}
					
					// Loop over all current entries searching for the best place in the list to add the 
					// new entry (timestamp)
					boolean insertSuccessful = false;
					// Insertion sort: each new timestamp goes in at the first position where it
					// should precede the current entry, so the list stays ordered after every
					// step. Cost is quadratic in the number of problems.
					for (int i=0; i<sortedUids.size(); i+=1)
					{
						long currentTimeStamp = sortableTimeStampList.get(i);
						// Ties go before existing equal entries, so problems sharing a timestamp
						// end up in reverse of enumeration order.
						if ((descending && currentTimeStamp <= timeStamp)||
							(!descending && currentTimeStamp >= timeStamp))
						{
							sortableTimeStampList.add(i, timeStamp);
							sortedUids.add(i, uid);
							insertSuccessful = true;
							break;
						}
					}
					
					// Reached when no existing entry should follow the new one, e.g. descending
					// with existing 300 and 200 and new 100: it goes last.
					if (!insertSuccessful)
					{
						// Add to the end of the list
						sortableTimeStampList.add(timeStamp);
						sortedUids.add(uid);						
					}
				}
			}
		}
		catch (Exception e) { BralatroTools.logException(getClass().getName(), e); }
		
		return sortedUids;
	}

	/**
	 * Add a reported problem built from a DataCollection
	 * @param reportedProblemDataCollection
	 * @return
	 */
	public synchronized boolean add(DataCollection reportedProblemDataCollection)
	{
		boolean addSuccess = false;

		if (reportedProblemDataCollection == null)
		{
			addSuccess = false;
		}
		else
		{
			String eventUid = reportedProblemDataCollection.getUid();
			String message = reportedProblemDataCollection.getString("message");
			int eventSubtypeId = reportedProblemDataCollection.getInt("event_subtype_id");
			long timeStamp = reportedProblemDataCollection.getLong("time_stamp");
			Location location = reportedProblemDataCollection.getBestLocation();
			ReportedProblem reportedProblem = new ReportedProblem(eventUid, timeStamp, eventSubtypeId, message, location);
			// Keyed by event UID, so a second collection with the same UID replaces the earlier
			// problem and its messages.
			mReportedProblems.put(eventUid, reportedProblem);
			addSuccess = true;
		}

		return addSuccess;
	}
	
	/**
	 * Add a ReportedProblem object to the collection
	 * @param reportedProblem
	 * @return
	 */
	public synchronized boolean add(ReportedProblem reportedProblem)
	{
		boolean addSuccess = false;

		if (reportedProblem == null)
		{
			addSuccess = false;
		}
		else
		{
			mReportedProblems.put(reportedProblem.getUid(), reportedProblem);
			addSuccess = true;
		}

		return addSuccess;
	}

	/**
	 * Set the state for all reported problems that match the incoming list of UIDs
	 * @param state
	 * @param incomingUids
	 * @return
	 */
	public synchronized boolean setStatus(int state, ArrayList<String> incomingUids)
	{
		boolean statusChanged = false;

		if (incomingUids != null)
		{
			for (String uid : incomingUids)
			{
				ReportedProblem reportedProblem = mReportedProblems.get(uid);
				if (reportedProblem != null)
				{
					int currentState = reportedProblem.getState();
					// Only real changes are reported, so a true result means at least one problem
					// changed state.
					if (state != currentState)
					{
						reportedProblem.setState(state);
						statusChanged = true;
					}
				}
			}
		}

		return statusChanged;
	}
	
	public synchronized boolean setStatus(int state, String uid)
	{
		boolean statusChanged = false;
		ReportedProblem reportedProblem = mReportedProblems.get(uid);
		if (reportedProblem != null)
		{
			int currentState = reportedProblem.getState();
			if (state != currentState)
			{
				reportedProblem.setState(state);
				statusChanged = true;
			}
		}

		return statusChanged;
	}

	/**
	 * Saves the ReportedProblems HashTable and the highest message id to private files
	 */
	public synchronized void saveReportedProblems(Context context)
	{
		try {
			FileTools.saveObjectToPrivateFile(context, REPORTED_PROBLEMS_FILENAME, mReportedProblems, true);
			FileTools.saveObjectToPrivateFile(context, REPORTED_PROBLEMS_HIGHEST_MESSAGE_ID_FILENAME, mHighestMessageId, true);
		}
		catch (Exception e) { 
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	/*
	 * Attempts to load the ReportedProblems HashTable from a private file and stores values in ReportedProblems object.
	 * Also loads and sets the highest message id.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void loadReportedProblems(Context context)
	{
		try  
		{
			if (FileTools.privateFileExists(context, REPORTED_PROBLEMS_FILENAME))
			{
				Object obj = FileTools.loadObjectFromPrivateFile(context, REPORTED_PROBLEMS_FILENAME);
				if (obj == null)
				{
					mReportedProblems = new Hashtable<String, ReportedProblem>();
				}
				else
				{
					mReportedProblems = (Hashtable<String, ReportedProblem>) obj;
				}
			}
			else
			{
				mReportedProblems = new Hashtable<String, ReportedProblem>();
			}
			if (FileTools.privateFileExists(context, REPORTED_PROBLEMS_HIGHEST_MESSAGE_ID_FILENAME))
			{
				Object obj = FileTools.loadObjectFromPrivateFile(context, REPORTED_PROBLEMS_HIGHEST_MESSAGE_ID_FILENAME);
				if (obj == null)
				{
					mHighestMessageId = 0;
				}
				else
				{
					// Unboxing cast: a stored object that is not a Long throws ClassCastException
					// and resets both fields below.
					mHighestMessageId = (long)obj;
				}
			}
			else
			{
				// A missing id file sets -1, unlike the 0 used for a null or unreadable file, so
				// callers can tell "never saved" from "reset".
				mHighestMessageId = -1;
			}
		}
		catch (ClassCastException cce)
		{
			mReportedProblems = new Hashtable<String, ReportedProblem>();
			mHighestMessageId = 0;
		}
		catch (Exception e) { 
			BralatroTools.logException(getClass().getName(), e);
			mReportedProblems = new Hashtable<String, ReportedProblem>();
			mHighestMessageId = 0;
		}
	}
	
	public synchronized boolean addMessage(ReportedProblemMessage message)
	{
		boolean isSet = false;
		
		if (message == null)
		{
			isSet = false;
		}
		else
		{
			String eventUid = message.getEventUid();
			// Only server messages move the highest id forward; user messages never change it. It
			// is raised even when no problem with this UID is held.
			if (message.getMessageId() > mHighestMessageId && !message.isUserMessage())
			{
				mHighestMessageId = message.getMessageId();
			}
			ReportedProblem reportedProblem = mReportedProblems.get(eventUid);
			if (reportedProblem != null)
			{
				isSet = reportedProblem.addMessage(message);
			}
		}
		
		return isSet;
	}

	public synchronized boolean setMessagesRead(String eventUid)
	{
		boolean isSet = false;
		ReportedProblem reportedProblem = mReportedProblems.get(eventUid);
		if (reportedProblem != null)
		{
			isSet = reportedProblem.setAllMessagesRead();
		}
		return isSet;
	}
	
	public synchronized long getHighestMessageId() {
		return mHighestMessageId;
	}
	
	/**
	 * Only moves forward: a lower or equal id is ignored. Use setHighestMessageIdForced to lower
	 * it.
	 */
	public synchronized void setHighestMessageId(long highestMessageId) {
		if (highestMessageId > mHighestMessageId)
		{
			mHighestMessageId = highestMessageId;
		}
	}
	
	public synchronized void setHighestMessageIdForced(long highestMessageId) {
		mHighestMessageId = highestMessageId;
	}
	
	@Override
	public synchronized String toString() {
		StringBuilder networkStatusesString = new StringBuilder();

		Enumeration<String> reportedProblemEnumerator = mReportedProblems.keys();
		while (reportedProblemEnumerator.hasMoreElements())
		{
			String eventUid = reportedProblemEnumerator.nextElement();
			ReportedProblem reportedProblem = mReportedProblems.get(eventUid);
			// Each problem followed by a newline, in hash-table order.
			networkStatusesString.append(reportedProblem.toString() + "\n");
		}

		return networkStatusesString.toString();
	}
}
