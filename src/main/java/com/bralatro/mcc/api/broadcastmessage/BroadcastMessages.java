/*
 * Keeps the process-wide list of received broadcast messages and the highest message id seen,
 * persisted as two serialized private files. getInstance creates the single instance on first use
 * and loads both files. All methods are synchronized on that instance, so the fetch thread and
 * other callers do not interleave changes. Changes stay in memory until save is called.
 */
package com.bralatro.mcc.api.broadcastmessage;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;

public class BroadcastMessages {
	private static final String BROADCAST_MESSAGES_FILENAME = "broadcast_messages.ser";
	private static final String BROADCAST_MESSAGES_HIGHEST_MESSAGE_ID_FILENAME = "highest_broadcast_message_id.ser";
	
	private static BroadcastMessages mInstance = null;
	
	private ArrayList<BroadcastMessage> mBroadcastMessages;
	/**
	 * Raised by add, reset to 0 by clear, and restored by load; it is -1 after a load when no id
	 * file exists.
	 */
	private long mHighestBroadcastMessageId = 0L;
	
	protected BroadcastMessages() {
		mBroadcastMessages = new ArrayList<BroadcastMessage>();
	}
	
	public final static synchronized BroadcastMessages getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new BroadcastMessages();
			mInstance.load(context);
		}
		
		return mInstance;
	}
	
	public synchronized boolean isEmpty() {
		return mBroadcastMessages.isEmpty();
	}
	
	public synchronized int size() {
		return mBroadcastMessages.size();
	}
	
	/**
	 * Resets memory only; the files keep their old contents until save is called.
	 */
	public synchronized void clear() {
		mBroadcastMessages.clear();
		mHighestBroadcastMessageId = 0;
	}
	
	/**
	 * An out-of-range index returns null instead of throwing; remove behaves the same way and
	 * leaves the list unchanged.
	 */
	public synchronized BroadcastMessage get(int i) {
		BroadcastMessage broadcastMessage;
		
		try {
			broadcastMessage = mBroadcastMessages.get(i);
		} catch (Exception e) {
			broadcastMessage = null;
		}
		
		return broadcastMessage;
	}
	
	public synchronized BroadcastMessage remove(int i) {
		BroadcastMessage broadcastMessage;
		
		try {
			broadcastMessage = mBroadcastMessages.get(i);
			mBroadcastMessages.remove(i);
		} catch (Exception e) {
			broadcastMessage = null;
		}
		
		return broadcastMessage;
	}
	
	public synchronized boolean add(BroadcastMessage broadcastMessage) {
		boolean added = true; 
		
		if (broadcastMessage == null) {
			added = false;
		} else {
			// Only a larger id raises the mark; for example, adding ids 5 then 3 leaves it at 5.
			// The list stores a copy made with the copy constructor, so later changes to the
			// caller's object are not seen here.
			if (broadcastMessage.getId() > mHighestBroadcastMessageId)
				mHighestBroadcastMessageId = broadcastMessage.getId();

			mBroadcastMessages.add(new BroadcastMessage(broadcastMessage));
		}
		
		return added;
	}
	
	public synchronized void setDisplayed(int index, boolean displayed) {
		try {
			mBroadcastMessages.get(index).setDisplayed(displayed);
		} catch (Exception e) {}
	}
	
	public synchronized void removeDisplayedMessages() {
		try {
			for (int i=0 ; i < mBroadcastMessages.size() ; i++) {
				if (mBroadcastMessages.get(i).hasBeenDisplayed()) {
					mBroadcastMessages.remove(i);
					// Removing an entry shifts later entries down, so the index steps back to
					// recheck the same slot. For example, with displayed flags [true, true,
					// false], both leading entries are removed and the false one remains.
					i--;
				}
			}
		} catch (Exception e) {}
	}
	
	public synchronized long getHighestMessageId() {
		return mHighestBroadcastMessageId;
	}
	
	public synchronized void save(Context context) {
		try {
			FileTools.saveObjectToPrivateFile(context, BROADCAST_MESSAGES_FILENAME, mBroadcastMessages, true);
			FileTools.saveObjectToPrivateFile(context, BROADCAST_MESSAGES_HIGHEST_MESSAGE_ID_FILENAME, mHighestBroadcastMessageId, true);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public synchronized void load(Context context) {
		try {
			if (FileTools.privateFileExists(context, BROADCAST_MESSAGES_FILENAME)) {
				Object object = FileTools.loadObjectFromPrivateFile(context, BROADCAST_MESSAGES_FILENAME);
				if (object == null) mBroadcastMessages = new ArrayList<BroadcastMessage>();
				else mBroadcastMessages = (ArrayList<BroadcastMessage>) object;
			} else {
				mBroadcastMessages = new ArrayList<BroadcastMessage>();
			}

			if (FileTools.privateFileExists(context, BROADCAST_MESSAGES_HIGHEST_MESSAGE_ID_FILENAME)) {
				Object object = FileTools.loadObjectFromPrivateFile(context, BROADCAST_MESSAGES_HIGHEST_MESSAGE_ID_FILENAME);
				if (object == null) mHighestBroadcastMessageId = 0l;
				else mHighestBroadcastMessageId = (Long) object;
			} else {
				// A missing id file yields -1, while a file holding null yields 0.
				mHighestBroadcastMessageId = -1l;
			}
		} catch (ClassCastException cce) {
			// Stored data has an unexpected type
			mBroadcastMessages = new ArrayList<BroadcastMessage>();
			// A stored object of the wrong type resets both the list and the id, even if the list
			// had already loaded, so no partly loaded state is kept.
			mHighestBroadcastMessageId = 0l;
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			mBroadcastMessages = new ArrayList<BroadcastMessage>();
			mHighestBroadcastMessageId = 0l;
		}
	}
}
