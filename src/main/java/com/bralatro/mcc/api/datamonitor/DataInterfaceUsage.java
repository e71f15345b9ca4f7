/*
 * Records one mobile technology's time on a cell. It keeps a DataUsage for each network type
 * (mobile and WiFi) in mDataUsages, plus a separate DataUsage for periods with no mobile data.
 * refreshMobileConnection starts the technology timer if it is idle and lazily creates the mobile
 * and WiFi records. From the current connection state it drives their disabled, availability and
 * connection start/stop calls, and it starts or stops the no-data record. stopInterfaceConnection
 * adds the open period to the total and stops every record. The object serializes through
 * toByteArray and fromByteArray and renders through toXmlString, delegating to DataUsage for each
 * record.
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

public class DataInterfaceUsage implements BralatroStorable, Serializable {
	
	private static final long serialVersionUID = -7738840001416029881L;
	
	/**
	 * Kept outside mDataUsages and created with type NETWORK_NO_DATA; it times the periods when
	 * the mobile connection is reported unavailable.
	 */
	public DataUsage mNoDataUsage;
		
	public String mCurrentMobileConnectionType;
	
	/**
	 * Start of the open technology period; 0 means closed.
	 */
	public long mStartTechnologyTime;
	
	public long mTotalTechnologyTime;
		
	/**
	 * Keyed by DataUsage network type constants; refreshMobileConnection only adds
	 * NETWORK_TYPE_MOBILE and NETWORK_TYPE_WIFI.
	 */
	public Hashtable<Integer, DataUsage> mDataUsages;
	
	public DataInterfaceUsage(byte[] data) {
		fromByteArray(data);
	}
	
	/**
	 * Deep copy of the no-data record and of each map entry; the source's mNoDataUsage and
	 * mDataUsages must be non-null, and Integer keys are reused because Integer is immutable.
	 */
	public DataInterfaceUsage(DataInterfaceUsage copy) {
		mCurrentMobileConnectionType = copy.mCurrentMobileConnectionType;
		mStartTechnologyTime = copy.mStartTechnologyTime;
		mTotalTechnologyTime = copy.mTotalTechnologyTime;
		mNoDataUsage = new DataUsage(copy.mNoDataUsage);
		mDataUsages = new Hashtable<Integer, DataUsage>();
		Enumeration<Integer> key = copy.mDataUsages.keys();
		while (key.hasMoreElements()) {
			Integer type = key.nextElement();
			DataUsage value = copy.mDataUsages.get(type);
			DataUsage newValue = new DataUsage(value);
			mDataUsages.put(type, newValue);
		}	
	} 
	
	
	/**
	 * The technology timer opens at timestamp; the map starts empty and its entries are created by
	 * the first refreshMobileConnection.
	 */
	public DataInterfaceUsage(long timestamp, String type, Context ctx) {				
		mCurrentMobileConnectionType = type;
		mStartTechnologyTime = timestamp;
		mNoDataUsage = new DataUsage(DataUsage.NETWORK_NO_DATA, mCurrentMobileConnectionType);
		mDataUsages = new Hashtable<Integer, DataUsage>();
	}
	
	public synchronized void refreshMobileConnection(long timestamp, Context ctx, DataMonitorNetworkInfo mobileConnection, DataMonitorNetworkInfo wifiConnection, boolean stopMobileData) {
		if (mStartTechnologyTime == 0) {
			mStartTechnologyTime = timestamp;
		} 

		if (mobileConnection != null) {
			DataUsage mobileDataUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_MOBILE);
			// The mobile record is created once and labelled by the resolved subtype name (default
			// "UNKNOWN"); later refreshes reuse it even if the subtype changes.
			if (mobileDataUsage == null) {
				
				int networkSubtype = mobileConnection.getSubtype();
				String subtypeStr = "UNKNOWN";
				
				if ((networkSubtype > 0) && (networkSubtype < DataUsage.NETWORK_TYPES.length)) {
					subtypeStr = DataUsage.NETWORK_TYPES[networkSubtype];
				} else {
					TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(ctx);
					int netType = BralatroNetworkTools.getNetworkType(ctx, tm);
					if ((netType >= 0) && (netType < DataUsage.NETWORK_TYPES.length)) {
						subtypeStr = DataUsage.NETWORK_TYPES[netType];
					}
				}
				
				mobileDataUsage = new DataUsage(DataUsage.NETWORK_TYPE_MOBILE, subtypeStr);
				mDataUsages.put(DataUsage.NETWORK_TYPE_MOBILE, mobileDataUsage);									
			} 
			
			// On every refresh, stopMobileData false calls disabledStart and true calls
			// disabledStop on the mobile record.
			if (stopMobileData == false) {
				mobileDataUsage.disabledStart(timestamp);
			} else {
				mobileDataUsage.disabledStop(timestamp);
			}
			
			// An unavailable network ends both the availability and the connection periods.
			if (mobileConnection.isAvailable()) {
				mobileDataUsage.availabilityStart(timestamp);
				if (mobileConnection.isConnected()) {
					mobileDataUsage.connectionStart(timestamp, ctx, DataUsage.NETWORK_TYPE_MOBILE);
				} else {
					mobileDataUsage.connectionStop(timestamp, DataUsage.NETWORK_TYPE_MOBILE);	
				}
			} else {
				mobileDataUsage.availabilityStop(timestamp);
				mobileDataUsage.connectionStop(timestamp, DataUsage.NETWORK_TYPE_MOBILE);
			}
			
		} else {
			// Mobile connection gone: an existing record's availability and connection periods are
			// ended, and its disabled state is left as it was.
			DataUsage mobileDataUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_MOBILE);
			if (mobileDataUsage != null) {
				mobileDataUsage.availabilityStop(timestamp);	
				mobileDataUsage.connectionStop(timestamp, DataUsage.NETWORK_TYPE_MOBILE);
			}
		}
		
		if (wifiConnection != null) {
							
			DataUsage wifiDataUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_WIFI);
			if (wifiDataUsage == null) {
				// Labelled "WIFI" rather than with a subtype name.
				wifiDataUsage = new DataUsage(DataUsage.NETWORK_TYPE_WIFI, "WIFI");
				mDataUsages.put(DataUsage.NETWORK_TYPE_WIFI, wifiDataUsage);									
			} 
			// WiFi availability comes from the device's WiFi enabled state via
			// BralatroNetworkTools; only the connected flag is read from wifiConnection.
			if (BralatroNetworkTools.isWifiEnabled(ctx)) {
				wifiDataUsage.availabilityStart(timestamp);
				
				if (wifiConnection.isConnected()) {
					wifiDataUsage.connectionStart(timestamp, ctx, DataUsage.NETWORK_TYPE_WIFI);
				} else {
					wifiDataUsage.connectionStop(timestamp, DataUsage.NETWORK_TYPE_WIFI);	
				}
				
			} else {
				wifiDataUsage.availabilityStop(timestamp);
				wifiDataUsage.connectionStop(timestamp, DataUsage.NETWORK_TYPE_WIFI);
			}
		} else {
			DataUsage wifiDataUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_WIFI);
			if (wifiDataUsage != null) {
				wifiDataUsage.availabilityStop(timestamp);	
				wifiDataUsage.connectionStop(timestamp, DataUsage.NETWORK_TYPE_WIFI);
			}
		}
		
		// No-data time runs while a mobile connection exists but is unavailable; when
		// mobileConnection is null the no-data record keeps its current state.
		if (mobileConnection != null) {			
			if (mobileConnection.isAvailable() == false) {
				mNoDataUsage.connectionStart(timestamp, ctx, DataUsage.NETWORK_NO_DATA);					
			} else {
				mNoDataUsage.connectionStop(timestamp, DataUsage.NETWORK_NO_DATA);					
			}
		}
	}
	
	public synchronized void stopInterfaceConnection(long timestamp) {
		// Same accumulation as the cell timer: start 2000 and stop 2500 add 500, otherwise nothing
		// is added, and the start is reset to 0 either way.
		if ((timestamp > 0) && (mStartTechnologyTime > 0) && (mStartTechnologyTime < timestamp)) {
			mTotalTechnologyTime += timestamp - mStartTechnologyTime;
		}
		
		mStartTechnologyTime = 0;
		
		Set<Integer> keys = mDataUsages.keySet();
		for (Integer key: keys) {
			DataUsage mobileDataUsage = mDataUsages.get(key);
			if (mobileDataUsage != null) {
				mobileDataUsage.availabilityStop(timestamp);
				// Each record is stopped with its own type from getTypeMobile, and its disabled
				// period is ended too, unlike the null-connection branches of
				// refreshMobileConnection.
				mobileDataUsage.connectionStop(timestamp, mobileDataUsage.getTypeMobile());
				mobileDataUsage.disabledStop(timestamp);
			}				
		}
		
		mNoDataUsage.connectionStop(timestamp, DataUsage.NETWORK_NO_DATA);
	}
	
	/**
	 * Returns 0 while no WiFi record exists; the mobile getters below behave the same for the
	 * mobile record.
	 */
	public long getWiFiTotalDownload() {
		long result = 0;
		DataUsage wifi = mDataUsages.get(DataUsage.NETWORK_TYPE_WIFI);
		if (wifi != null) {
			result += wifi.getTotalDownload();
		}
		return result;
	}
	
	public long getWiFiTotalUpload() {
		long result = 0;
		DataUsage wifi = mDataUsages.get(DataUsage.NETWORK_TYPE_WIFI);
		if (wifi != null) {
			result += wifi.getTotalUpload();
		}
		return result;
	}
	
	public long getMobileTotalDownload() {
		long result = 0;
		DataUsage mobile = mDataUsages.get(DataUsage.NETWORK_TYPE_MOBILE);
		if (mobile != null) {
			result += mobile.getTotalDownload();
		}
		return result;
	}
	
	public long getMobileTotalUpload() {
		long result = 0;
		DataUsage mobile = mDataUsages.get(DataUsage.NETWORK_TYPE_MOBILE);
		if (mobile != null) {
			result += mobile.getTotalUpload();
		}
		return result;
	}
	
	public Hashtable<Integer, DataUsage> getDataUsages() {
		return mDataUsages;
	}
	
	public DataUsage getNoDataUsage() {
		return mNoDataUsage;
	}
	
	public String toXmlString(int type) {		
		StringBuilder result = new StringBuilder();
	
		result.append("<technology type=\"" + mCurrentMobileConnectionType + "\">\n");
		result.append("<connection_time>" + mTotalTechnologyTime + "</connection_time>\n");
						
		// Adds the no-data record's getCurrentElapsedTime to its getTotalConnectionTime, while
		// connection_time above holds only closed technology periods.
		result.append("<no_data_time>");
		long noConnectioTime = 0;
		if (getNoDataUsage() != null) {
			noConnectioTime += (getNoDataUsage().getTotalConnectionTime() + getNoDataUsage().getCurrentElapsedTime());
		}
		result.append(Long.toString(noConnectioTime) + "</no_data_time>\n");
		
		result.append("<data_connections>\n");
		
		// type 0 lists every record and type 1 skips the mobile and no-data keys, so a map with
		// mobile and WiFi gives only the WiFi record; any other type leaves data_connections
		// empty.
		if (type == 0) {
			if (mDataUsages != null) {
				Set<Integer> keys = mDataUsages.keySet();
				for (Integer key : keys) {
					result.append(mDataUsages.get(key).toXmlString(type));	
				}
			}
		}
		
		if (type == 1) {
			if (mDataUsages != null) {
				Set<Integer> keys = mDataUsages.keySet();
				for (Integer key : keys) {
					if ((key != DataUsage.NETWORK_TYPE_MOBILE) && (key != DataUsage.NETWORK_NO_DATA)) {
						result.append(mDataUsages.get(key).toXmlString(type));
					}
				}
			}			
		}	
		
		result.append("</data_connections>\n");
		result.append("</technology>\n");

		return result.toString();		
	}
	
	public String getMobileConnectionType() {
		return mCurrentMobileConnectionType;
	}
	
	@Override
	public byte[] toByteArray() {
		byte[] result = null;
		
		try {			 
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(bos);
			
			byte[] data = null;
			
			// Layout: type name, start, total, the length-prefixed no-data bytes (length 0 when
			// null), the entry count, then key, length and bytes for each entry. fromByteArray
			// reads in this order, and any exception is logged and returns null.
			os.writeUTF(mCurrentMobileConnectionType);
			os.writeLong(mStartTechnologyTime);
			os.writeLong(mTotalTechnologyTime);
			
			if (mNoDataUsage != null) {
			    data = mNoDataUsage.toByteArray();
				os.writeInt(data.length);
				os.write(data);
			} else {
				os.writeInt(0);
			}
					
			if (mDataUsages != null) {
				Set<Integer> keys = mDataUsages.keySet();
				
				os.writeInt(keys.size());
				for (Integer key : keys) {
					os.writeInt(key);
					data = mDataUsages.get(key).toByteArray();
					os.writeInt(data.length);
					os.write(data);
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
		// On failure the exception is logged; fields decoded before it keep their new values, and
		// the rest keep their old ones, which are null when called from the byte-array
		// constructor.
		try {		
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream is = new DataInputStream(bis);
				
			mCurrentMobileConnectionType = is.readUTF();
			mStartTechnologyTime = is.readLong();
			mTotalTechnologyTime = is.readLong();
			
			int length = is.readInt();
			// A zero length means no no-data record was stored, so a fresh one is built to keep
			// mNoDataUsage non-null after a successful read.
			if (length > 0) {
				byte[] usage = new byte[length];
				is.read(usage);
				mNoDataUsage = new DataUsage(usage);
			} else {
				mNoDataUsage = new DataUsage(DataUsage.NETWORK_NO_DATA, mCurrentMobileConnectionType);
			}
			
			length = is.readInt();
			// Replaces the previous map, so only entries from data remain.
			mDataUsages = new Hashtable<Integer, DataUsage>();
			
			for (int i=0; i<length; i++) {
				Integer key = is.readInt();
				byte[] usage = new byte[is.readInt()];
				is.read(usage);
				
				mDataUsages.put(key, new DataUsage(usage));
			}
			
		} catch (Exception e) {			
			BralatroTools.logException(getClass().getName(),e);
		}
		
	}
	
}
