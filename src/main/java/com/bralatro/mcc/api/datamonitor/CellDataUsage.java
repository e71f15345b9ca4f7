/*
 * Tracks time spent on one radio cell, identified by cell id, LAC, MCC and MNC, and keeps one
 * DataInterfaceUsage for each mobile technology name seen while on that cell. On each network
 * update, refreshCellConnection starts the cell timer if it is idle and works out the current
 * technology name. It then forwards the update to that technology's entry and stops every other
 * entry. stopAllDataConnections closes the cell timer and stops all entries. The state round-trips
 * through toByteArray and fromByteArray and is rendered by toXmlString, each of which delegates to
 * DataInterfaceUsage for the entries.
 */
package com.bralatro.mcc.api.datamonitor;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroStorable;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class CellDataUsage implements BralatroStorable, Serializable {
	
	private static final long serialVersionUID = -9111020955122141856L;

	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Written first by toByteArray; writeUTF rejects null, so setUid(null) makes serialization log
	 * an exception and return null.
	 */
	public String mUid = "";
	
	/**
	 * Start of the open cell period in the caller's timestamp units; 0 means no period is open,
	 * and refreshCellConnection sets it only while it is 0.
	 */
	public long mCellStartTime;
	
	/**
	 * Sum of closed cell periods; only stopAllDataConnections adds to it.
	 */
	public long mTotalCellTime;
	
	public int mCellID;
	
	public int mLacInfo;
	
	public int mMCCInfo;
	
	public int mMNCInfo;
	
	/**
	 * Keyed by a technology name from DataUsage.NETWORK_TYPES, or "Unknown", so there is at most
	 * one entry per name.
	 */
	public Hashtable<String, DataInterfaceUsage> mMobileTechnologyUsage;
	
	public CellDataUsage(int cellId, int lacInfo, int mccInfo, int mncInfo) {
		mCellID = cellId;
		mLacInfo = lacInfo;
		mMCCInfo = mccInfo;
		mMNCInfo = mncInfo;
		mTotalCellTime = 0;
		mCellStartTime = 0;
		
		mMobileTechnologyUsage = new Hashtable<String, DataInterfaceUsage>();
	}
	
	/**
	 * Deep copy: each technology entry is cloned through DataInterfaceUsage's copy constructor, so
	 * refreshing the copy leaves the source's entries unchanged; the source table must be
	 * non-null.
	 */
	public CellDataUsage(CellDataUsage copy) {
		mUid = copy.mUid;
		mCellStartTime = copy.mCellStartTime;
		mTotalCellTime = copy.mTotalCellTime;
		mCellID = copy.mCellID;
		mLacInfo = copy.mLacInfo;
		mMCCInfo = copy.mMCCInfo;
		mMNCInfo = copy.mMNCInfo;
		mMobileTechnologyUsage = new Hashtable<String, DataInterfaceUsage>();
		
		Enumeration<String> enumKeys = copy.mMobileTechnologyUsage.keys();
		while (enumKeys.hasMoreElements()) {
			//Copy the key
			String oldType = enumKeys.nextElement();
			String newType = new String(oldType);
			
			DataInterfaceUsage oldValue = copy.mMobileTechnologyUsage.get(oldType);
			DataInterfaceUsage newValue = new DataInterfaceUsage(oldValue);
			
			mMobileTechnologyUsage.put(newType, newValue);
		}
	} 
	
	/**
	 * Fields are filled only by fromByteArray; if decoding fails before the table is rebuilt,
	 * mMobileTechnologyUsage stays null.
	 */
	public CellDataUsage(byte[] data) {
		fromByteArray(data);
	}

	/** Method to stop the time for the cellid. Every technology used in this cellid
	 *  will also be stopped.
	 *  
	 * @param timestamp time at which the cell connection ends
	 */
	public synchronized void stopAllDataConnections(long timestamp) {
		// Only a valid open period is added: start 1000 and stop 4000 add 3000, while a
		// non-positive or earlier timestamp, or no open period, adds nothing.
		if ((timestamp > 0) && (mCellStartTime > 0) && (mCellStartTime < timestamp)) {
			mTotalCellTime += (timestamp - mCellStartTime);
		}
				
		// Cleared even when nothing was added, so the next refreshCellConnection opens a new
		// period.
		mCellStartTime = 0;
		
		Set<String> keys = mMobileTechnologyUsage.keySet();
		for (String type : keys) {
			DataInterfaceUsage mobileDataUsage = mMobileTechnologyUsage.get(type);
			
			if (mMobileTechnologyUsage != null) {
				mobileDataUsage.stopInterfaceConnection(timestamp);
			}
		}
	}
	
	public synchronized void refreshCellConnection(long timestamp, Context context, DataMonitorNetworkInfo mobileConnection, DataMonitorNetworkInfo wifiConnection, boolean stopMobileData) {			
		int networkSubtype = 0;
		String subtypeStr = "Unknown";
		if (mobileConnection != null) {
			networkSubtype = mobileConnection.getSubtype();
		}
		
		// A subtype of 0 or out of range falls back to the telephony network type, which is
		// accepted from 0 upward; if neither index fits, the name stays "Unknown".
		if ((networkSubtype > 0) && (networkSubtype < DataUsage.NETWORK_TYPES.length)) {
			subtypeStr = DataUsage.NETWORK_TYPES[networkSubtype];
		} else {
			TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(context);
			int netType = BralatroNetworkTools.getNetworkType(context, tm);
			if ((netType >= 0) && (netType < DataUsage.NETWORK_TYPES.length)) {
				subtypeStr = DataUsage.NETWORK_TYPES[ netType ];
			}
		}
		
		// The cell timer opens on the first refresh after construction or a stop, even when
		// mobileConnection is null.
		if (mCellStartTime == 0) {
			mCellStartTime = timestamp;
		} 
		
		// Without a mobile connection the technology entries are left untouched.
		if (mobileConnection != null) {
						
			boolean subtypeCatched = false;
			Enumeration<String> keys = mMobileTechnologyUsage.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				DataInterfaceUsage mobileDataUsage = mMobileTechnologyUsage.get(key);
				
				if (mobileDataUsage != null) {
				
					// Only the entry for the current technology is refreshed and every other one
					// is stopped; with entries EDGE and HSPA and current HSPA, EDGE is stopped and
					// HSPA refreshed.
					if (key.equals(subtypeStr)) {
						mobileDataUsage.refreshMobileConnection(timestamp, context, mobileConnection, wifiConnection, stopMobileData);
						subtypeCatched = true;
					} else {
						mobileDataUsage.stopInterfaceConnection(timestamp);
					}
				}
				
			}
			
			// First time this technology is seen on the cell: the new entry starts its timer at
			// timestamp and gets the same refresh, and it is added only after the enumeration has
			// finished.
			if (subtypeCatched == false) {
								
				DataInterfaceUsage mobileTech = null;
				mobileTech = new DataInterfaceUsage(timestamp, subtypeStr, context);			
				mobileTech.refreshMobileConnection(timestamp, context, mobileConnection, wifiConnection, stopMobileData);
				mMobileTechnologyUsage.put(subtypeStr, mobileTech);	
				
			}
		}		
		
	}
	
	
	public DataInterfaceUsage getMobileTechnolgyUsage(String type) {
		return mMobileTechnologyUsage.get(type);
	}
	
	/**
	 * Returns the live table, not a copy, so changes made through it affect this cell.
	 */
	public Hashtable<String, DataInterfaceUsage> getMobileTechnolgyUsages() {
		return mMobileTechnologyUsage;
	}
	
	public synchronized String getUid() {
		return mUid;
	}
	
	
	public synchronized void setUid(String uid) {
		mUid = uid;
	}
	
	/**
	 * type is passed unchanged to each technology's toXmlString; connection_time holds only closed
	 * periods, not the open one.
	 */
	public String toXmlString(int type) {
		
		StringBuilder result = new StringBuilder();
	
		result.append("<cell");
		result.append(" cid=\"" + this.mCellID + "\"");
		result.append(" lac=\"" + this.mLacInfo + "\"");
		result.append(" mcc=\"" + this.mMCCInfo + "\"");
		result.append(" mnc=\"" + this.mMNCInfo + "\"");
		result.append(">\n");
		
		result.append("<connection_time>" + this.mTotalCellTime + "</connection_time>\n");
		
		result.append("<technologies>\n");
		
		if (mMobileTechnologyUsage != null) {
			Set<String> keys = mMobileTechnologyUsage.keySet();
			for (String key : keys) {
				result.append(((DataInterfaceUsage)mMobileTechnologyUsage.get(key)).toXmlString(type));
			}
		}
		
		result.append("</technologies>\n");
		result.append("</cell>\n");

		return result.toString();		
	}
	
	@Override
	public byte[] toByteArray() {
		byte[] result = null;
		
		try {			 
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(bos);
			
			// Field order must match fromByteArray exactly; any exception is logged and the method
			// returns null.
			os.writeUTF(mUid);					
			os.writeLong(mCellStartTime);
			os.writeLong(mTotalCellTime);
			os.writeInt(mCellID);
			os.writeInt(mLacInfo);
			os.writeInt(mMCCInfo);
			os.writeInt(mMNCInfo);
			
			// A null table is written as count 0, which reads back as an empty table.
			if (mMobileTechnologyUsage != null) {
				Set<String> keys = mMobileTechnologyUsage.keySet();
				os.writeInt(keys.size());
				
				for (String key : keys) {
					os.writeUTF(key);
					byte[] usage = ((DataInterfaceUsage)mMobileTechnologyUsage.get(key)).toByteArray();
					// Each entry is length-prefixed so the reader knows how many bytes to hand to
					// DataInterfaceUsage(byte[]).
					os.writeInt(usage.length);
					os.write(usage);
				}
			} else {
				os.writeInt(0);
			}
									
			result = bos.toByteArray();
		} catch (Exception e) {			
			BralatroTools.logException(getClass().getName(), e);
		}
		
		return result;
	}

	
	@Override
	public void fromByteArray(byte[] data) {
		try {		
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream is = new DataInputStream(bis);
				
			// On failure the exception is logged, and fields read before it keep their new values.
			mUid = is.readUTF();
			mCellStartTime = is.readLong();
			mTotalCellTime = is.readLong();
			mCellID = is.readInt();
			mLacInfo = is.readInt();
			mMCCInfo = is.readInt();
			mMNCInfo = is.readInt();
			
			int length = is.readInt();
			// Replaces any previous table, so only entries present in data remain.
			mMobileTechnologyUsage = new Hashtable<String, DataInterfaceUsage>();
			
			for (int i=0; i<length; i++) {
				String type = is.readUTF();
				byte[] usage = new byte[is.readInt()];
				is.read(usage);
				mMobileTechnologyUsage.put(type, new DataInterfaceUsage(usage));
			}									
		} catch (Exception e) {			
			BralatroTools.logException(getClass().getName(), e);
		}
		
	}
	
}
