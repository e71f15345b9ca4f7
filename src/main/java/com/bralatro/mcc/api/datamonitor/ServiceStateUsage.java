/*
 * Tracks the time spent in one phone service state and the data usage of each network seen while
 * in it, holding one CellDataUsage per mcc and mnc pair. refreshServiceState starts the service
 * timer if it is idle and refreshes the cell whose key matches. It also stops data connections on
 * every other cell, and adds a new cell when none matches. stopService closes the timer and stops
 * connections on all cells; both methods are synchronized on the instance. The state can be
 * written as XML or as bytes and rebuilt from bytes.
 */
package com.bralatro.mcc.api.datamonitor;

import android.content.Context;
import android.telephony.ServiceState;

import com.bralatro.mcc.api.tools.BralatroStorable;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class ServiceStateUsage implements BralatroStorable, Serializable {
	
	private static final long serialVersionUID = 3342911086196986557L;
	
	public int mServiceState;
	/**
	 * Keyed by "mcc_mnc", so cells with the same network but a different lac or cid share one
	 * entry.
	 */
	public Hashtable<String, CellDataUsage> mCellUsages = null;
	
	public long mTotalServiceTime;
	/**
	 * 0 means the service is not being timed; refreshServiceState sets it and stopService clears
	 * it.
	 */
	public long mStartServiceTime;

	public ServiceStateUsage(byte[] serviceStateUsage)
	{
		fromByteArray(serviceStateUsage);
	}
	
	public ServiceStateUsage(ServiceStateUsage serviceStateUsage)
	{
		mServiceState = serviceStateUsage.mServiceState;
		mCellUsages = new Hashtable<String, CellDataUsage>();
		
		mTotalServiceTime = serviceStateUsage.mTotalServiceTime;
		mStartServiceTime = serviceStateUsage.mStartServiceTime;
		
		// Each entry in the new table holds a new CellDataUsage built from the source's entry, so
		// the two tables are separate objects.
		Enumeration<String> keys = ((Hashtable<String, CellDataUsage>)serviceStateUsage.mCellUsages).keys();

		while (keys.hasMoreElements())
		{
			String key = new String(keys.nextElement());
			CellDataUsage value = serviceStateUsage.mCellUsages.get(key);
			mCellUsages.put(key, new CellDataUsage(value));
		}
	}
	
	public ServiceStateUsage(int serviceState)
	{
		mServiceState = serviceState;
		mCellUsages = new Hashtable<String, CellDataUsage>();
		
		mTotalServiceTime = 0;
		mStartServiceTime = 0;
	}
	
	public int getServiceState() {
		return mServiceState;
	}
	
	public synchronized void stopService(long time)
	{
		
		//only record total service time is start and stop are valid
		if (time > 0 && mStartServiceTime > 0
				&& mStartServiceTime < time)
		{
			// Elapsed time is added only when both times are positive and in order; for example, a
			// start of 1000 and a stop of 4000 add 3000, while a zero start adds nothing.
			mTotalServiceTime = mTotalServiceTime + (time - mStartServiceTime);	
		}
		//reset the start time to reset for the beginning
		mStartServiceTime = 0;
		
		//break down all the data connections
		Set<String> keySet =  mCellUsages.keySet();
		// Every cell has its data connections stopped with the same stop time, whether or not it
		// is the current one.
		Iterator<String> it = keySet.iterator();
		while (it.hasNext())
		{
			String key = (String)it.next();
			CellDataUsage value = mCellUsages.get(key);
			if (value != null)
			{
				value.stopAllDataConnections(time);
			}
		}
	}
	
	public synchronized void refreshServiceState(long time, Context context, int serviceState, int mcc, int mnc, int lac, int cid,
			DataMonitorNetworkInfo networkInfo, DataMonitorNetworkInfo secondaryNetworkInfo, boolean dataState)
	{
		// Only mcc and mnc form the key, so 310 and 260 give "310_260"; lac and cid are used only
		// when a new cell is created.
		String key = mcc+"_"+mnc;
		
		boolean validCell = false;
		
		//start timing the service if it is not already being timed
		if (mStartServiceTime == 0)
		{
			// The timer is started only when idle, so repeated refreshes keep the first start
			// time.
			mStartServiceTime = time;
		}
		
		//checking if the cell has already been added
		Enumeration<String> keys = mCellUsages.keys();

		// Every stored cell is visited: the matching one gets the new readings, and each of the
		// others has its connections stopped at this time.
		while (keys.hasMoreElements())
		{
		    String k = keys.nextElement();
		    
		    CellDataUsage value = mCellUsages.get(k);
		    if (value != null)
		    {
		    	if (k.equals(key))
			    {
			    	validCell = true;
			    	//add the new data into this cell
			        value.refreshCellConnection(time, context, networkInfo, secondaryNetworkInfo, dataState);
			    }
			    else
			    {
			    	//break down all the data connections
			        value.stopAllDataConnections(time);
			    }
		    }
		}
		
		// No stored cell matched the key, so a new one is refreshed and then stored under that
		// key.
		if (!validCell)
		{
			//create a new CellDataUsage for this cell
			CellDataUsage dc = new CellDataUsage(mcc, mnc, lac, cid);
			dc.refreshCellConnection(time, context, networkInfo, secondaryNetworkInfo, dataState);
			
			//add this new cell to the list of cells for this service state
			mCellUsages.put(key, dc);
		}
	}
	
	public CellDataUsage getCellDataUsage(int mcc, int mnc)
	{
		String key = mcc+"_"+mnc;
		// Returns null when no cell has been stored for that network.
		return mCellUsages.get(new String(key));
	}

	public Hashtable<String, CellDataUsage> getCellDataUsages() {
		return mCellUsages;
	}

	public String toXmlString(int indent) {
		
		StringBuilder b = new StringBuilder();
		
		//the service tag with its type attribute is set below
		b.append("<service ");
		b.append("type=\"");
		// Each listed state writes its type and total service time; the FLIGHT_MODE case, value 3,
		// writes no cells element.
		switch (mServiceState)
		{
			case ServiceState.STATE_EMERGENCY_ONLY:
			{
				b.append("EMERGENCY_ONLY");
				b.append("\"");
				b.append(">\n");
				
				b.append("<connection_time>" + mTotalServiceTime + "</connection_time>\n");
				b.append("<cells>\n");
				if (mCellUsages != null)
				{
					for (String key : mCellUsages.keySet())
					{
						// Each cell is written and then followed by an XML comment saying it is
						// empty.
						b.append(mCellUsages.get(key).toXmlString(indent));
						//Emergency only means there is no usable data connection in this service state
						b.append("<!--THIS IS EMPTY BECAUSE THERE IS NO DATA FOR EMERGENCY ONLY-->\n");
					}
				}
				b.append("</cells>\n");
				break;
			}
			case ServiceState.STATE_IN_SERVICE:
			{
				b.append("IN_SERVICE");
				b.append("\">\n");
				b.append("<connection_time>" + mTotalServiceTime + "</connection_time>\n");
				b.append("<cells>\n");
				if (mCellUsages != null)
				{
					for (String key : mCellUsages.keySet())
					{
						b.append(mCellUsages.get(key).toXmlString(indent));
					}		
				}
				b.append("</cells>\n");
				break;
			}
			case ServiceState.STATE_OUT_OF_SERVICE:
			{
				b.append("OUT_OF_SERVICE");
				b.append("\"");
				b.append(">\n");
				b.append("<connection_time>" + mTotalServiceTime + "</connection_time>\n");
				b.append("<cells>\n");
				if (mCellUsages != null)
				{
					for (String key : mCellUsages.keySet())
					{
						b.append(mCellUsages.get(key).toXmlString(indent));
					}		
				}
				b.append("</cells>\n");
				break;
			}
			case 3:
			{
				b.append("FLIGHT_MODE");
				b.append("\"");
				b.append(">\n");
				b.append("<connection_time>" + mTotalServiceTime + "</connection_time>\n");
				break;
			}
		}
		
		b.append("</service>\n");
		
		return b.toString();
	}
	
	@Override
	public byte[] toByteArray() {
		try
		{
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream das = new DataOutputStream(bas);
			
			// The layout is start time, total time, state and cell count, then for each cell its
			// key, byte length and bytes; fromByteArray reads in the same order.
			das.writeLong(mStartServiceTime);
			das.writeLong(mTotalServiceTime);
			das.writeInt(mServiceState);
			
			if (mCellUsages != null)
			{
				Set<String> keys = mCellUsages.keySet();
				das.writeInt(keys.size());
				for (String k : keys)
				{
					das.writeUTF(k);
					byte[] value = mCellUsages.get(k).toByteArray();
					das.writeInt(value.length);
					das.write(value);
				}
			}
			else
			{
				// A null table is written as zero cells, so reading it back gives an empty table.
				das.writeInt(0);
			}
			
			byte[] array = bas.toByteArray();
			return array;
		}
		catch(Exception e)
		{
			BralatroTools.logException(this.getClass().getName(),e);
		}
		return null;
	}
	@Override
	public void fromByteArray(byte[] array) {
		try
		{
			ByteArrayInputStream bas = new ByteArrayInputStream(array);
			DataInputStream das = new DataInputStream(bas);
			
			mStartServiceTime = das.readLong();
			mTotalServiceTime = das.readLong();
			mServiceState = das.readInt();
			
			int size = das.readInt();
			// A fresh table is always built here, so earlier entries are dropped before reading.
			mCellUsages = new Hashtable<String, CellDataUsage>(); 
			for (int i = 0; i < size; i++)
			{
				String k = das.readUTF();
				
				// The stored length tells how many bytes belong to this cell before the next key.
				int vl = das.readInt();
				byte[] value = new byte[vl];
				das.read(value);
				
				mCellUsages.put(k, new CellDataUsage(value));
			}
		}
		catch(Exception e)
		{
			// On failure, the table keeps the cells read so far.
			BralatroTools.logException(this.getClass().getName(),e);
		}
	}

}
