/*
 * Builds one usage report for the device: per-service-state usage records kept in a map, plus
 * running battery, screen-on and GPS-on timers. Each timer pairs a start field with a total field.
 * A start of 0 means no period is open, and each refresh call closes the open period into its
 * total before opening the next one. toXmlString renders the totals and the service records as XML
 * text. toByteArray and fromByteArray write and read one fixed field order, so the two must always
 * change together.
 */
package com.bralatro.mcc.api.datamonitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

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
import java.util.TimeZone;

@SuppressLint("UseValueOf") public class DataUsageReport implements BralatroStorable, Serializable {
	
	private static final long serialVersionUID = -9110814703819685491L;

	public final static String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Time the report was created; the copy constructor keeps it, and it is written out as
	 * start_date.
	 */
	public long mStartDate = 0;
	public String mUid;
	/**
	 * Each *StartTime field holds the time an open period began, or 0 while none is open; the
	 * matching *TotalTime field sums closed periods in the units of
	 * BralatroTools.currentTimeMillis.
	 */
	private long mBatteryDischargeStartTime = 0;
	private long mBatteryDischargeTotalTime = 0;
	/**
	 * Each *StartLevel field is the battery level when its period opened, and 0 means none. A
	 * period that opens at level 0 therefore never adds to its delta.
	 */
	private long mBatteryDischargeStartLevel = 0;
	private long mBatteryDischargeDelta = 0;
	private long mBatteryChargingStartTime = 0;
	private long mBatteryChargingTotalTime = 0;
	private long mBatteryChargingStartLevel = 0;
	private long mBatteryChargingDelta = 0;
	private long mBatteryFullStartTime = 0;
	private long mBatteryFullTotalTime = 0;
	/**
	 * -1 means unset. The first refreshBatteryState call sets it, and the XML writes -1 as 0.
	 */
	private int mBatteryStartLevel = -1;
	private long mScreenOnStartTime = 0;
	private long mScreenOnTotalTime = 0;
	private long mGpsOnStartTime = 0;
	private long mGpsOnTotalTime = 0;

	/**
	 * Keyed by service state; refreshServiceState stores each new record under the state it was
	 * built with.
	 */
	public Hashtable<Integer,ServiceStateUsage> mServiceUsages;

	/**
	 * Stamps the start date with the current time and leaves every timer closed.
	 */
	public DataUsageReport() {
		mServiceUsages = new Hashtable<Integer,ServiceStateUsage>();
		mStartDate = BralatroTools.currentTimeMillis();
		mBatteryDischargeStartTime = 0;
		mBatteryDischargeTotalTime = 0;
		mBatteryDischargeStartLevel = 0;
		mBatteryDischargeDelta = 0;
		mBatteryChargingStartTime = 0;
		mBatteryChargingTotalTime = 0;
		mBatteryChargingStartLevel = 0;
		mBatteryChargingDelta = 0;
		mBatteryFullStartTime = 0;
		mBatteryFullTotalTime = 0;
		mScreenOnTotalTime = 0;
		mScreenOnStartTime=0;
		mGpsOnTotalTime =0;
		mGpsOnStartTime = 0;
		mBatteryStartLevel = -1;
	}
	
    /**
     * Keeps closed totals but resets every open start time and start level to 0. Example: a source
     * with screen total 500 and a screen period open since 1000 gives a copy with total 500 and
     * isScreenOn() false.
     */
    public DataUsageReport(DataUsageReport dataUsage) {
    	mServiceUsages = new Hashtable<Integer,ServiceStateUsage>();
    	mStartDate = dataUsage.mStartDate;
    	mUid = dataUsage.mUid;
    	mBatteryDischargeStartTime = 0;
		mBatteryDischargeTotalTime = dataUsage.mBatteryDischargeTotalTime;
		mBatteryDischargeStartLevel = 0;
		mBatteryDischargeDelta = dataUsage.mBatteryDischargeDelta;
		mBatteryChargingStartTime = 0;
		mBatteryChargingTotalTime = dataUsage.mBatteryChargingTotalTime;
		mBatteryChargingStartLevel = 0;
		mBatteryChargingDelta = dataUsage.mBatteryChargingDelta;
		mBatteryFullStartTime = 0;
		mBatteryFullTotalTime = dataUsage.mBatteryFullTotalTime;
		mBatteryStartLevel = dataUsage.mBatteryStartLevel;
		mScreenOnTotalTime = dataUsage.mScreenOnTotalTime;
		mScreenOnStartTime=0;
		mGpsOnTotalTime =dataUsage.mGpsOnTotalTime;
		mGpsOnStartTime = 0;
		// Each record is rebuilt through the ServiceStateUsage copy constructor, so the copy's map
		// holds its own record objects rather than the source's.
		Enumeration<Integer> keys = dataUsage.mServiceUsages.keys();
		while (keys.hasMoreElements()) {
			Integer nextKeyHandle = keys.nextElement();
			ServiceStateUsage nextElement = dataUsage.mServiceUsages.get(nextKeyHandle);
			this.mServiceUsages.put(nextKeyHandle, new ServiceStateUsage(nextElement));
		}
	}
    
    /**
     * Expects bytes produced by toByteArray. A read failure is logged, not thrown.
     */
    public DataUsageReport(byte[] bytes) {
	    fromByteArray(bytes);
	}

	public long getStartDate() {
		return mStartDate;
	}
	
	private final static String REPORT_END = "</report>\n";
	private final static String REPORT_END_DATE_START = "<end_date>";
	private final static String REPORT_END_DATE_END = "</end_date>\n";
	private final static String REPORT_TIME_OFFSET_START = "<time_offset>";
	private final static String REPORT_TIME_OFFSET_END = "</time_offset>\n";
	private final static String REPORT_BATTERY_DISCHARGING_DELTA_START = "<discharging_delta>";
	private final static String REPORT_BATTERY_DISCHARGING_DELTA_END = "</discharging_delta>\n";
	private final static String REPORT_BATTERY_DISCHARGING_TIME_START = "<discharging_duration>";
	private final static String REPORT_BATTERY_DISCHARGING_TIME_END = "</discharging_duration>\n";
	private final static String REPORT_BATTERY_DISCHARGING_DELTA_INTERVAL_START = "<charging_delta>";
	private final static String REPORT_BATTERY_DISCHARGING_DELTA_INTERVAL_END = "</charging_delta>\n";
	private final static String REPORT_BATTERY_DISCHARGING_TIME_INTERVAL_START = "<charging_duration>";
	private final static String REPORT_BATTERY_DISCHARGING_TIME_INTERVAL_END = "</charging_duration>\n";
	private final static String REPORT_BATTERY_FULL_TIME_START = "<full_duration>";
	private final static String REPORT_BATTERY_FULL_TIME_END = "</full_duration>\n";
	private final static String REPORT_BATTERY_START_LEVEL_START = "<battery_start_level>";
	private final static String REPORT_BATTERY_START_LEVEL_END = "</battery_start_level>\n";
	private final static String REPORT_SCREEN_ON_TIME_START = "<screen_on_duration>";
	private final static String REPORT_SCREEN_ON_TIME_END = "</screen_on_duration>\n";
	private final static String REPORT_GPS_ON_TIME_START = "<gps_on_duration>";
	private final static String REPORT_GPS_ON_TIME_END = "</gps_on_duration>\n";


	// Report and service state
	public void refreshServiceState(Context context, int serviceState, GsmCellLocation cellLocation, int dataState, int dataType, DataMonitorNetworkInfo info, DataMonitorNetworkInfo info2, boolean roaming) {
		// One timestamp is taken so the refreshed record and every stopped record get the same
		// time.
		long now = BralatroTools.currentTimeMillis();
		int cid = 0;
		int lac = 0;
		// Without a cell location, cid and lac stay 0. On a non-LTE network only the low 16 bits
		// of cid are kept, so 0x12345678 becomes 0x5678. On LTE the full cid is kept and lac is
		// cleared.
		if (cellLocation != null) {
			cid = cellLocation.getCid();
			lac = cellLocation.getLac();
			int networkType = BralatroNetworkTools.getNetworkType(context,
					BralatroNetworkTools.getTelephonyManager(context));
			if (networkType != TelephonyManager.NETWORK_TYPE_LTE) {
				cid = cid & 0x0000ffff;
			} else {
				lac = 0;
			}
		}
		// A negative service state returns after the cell lookup and changes nothing.
		if (serviceState<0) {
			return;
		}
		// The record whose state matches is refreshed; every other record is stopped at now, so at
		// most one state stays active.
		Enumeration<Integer> keys = mServiceUsages.keys();
		boolean serviceFound = false;
		while (keys.hasMoreElements()) {
			Integer nextKeyHandle = keys.nextElement();
			ServiceStateUsage nextElement = mServiceUsages.get(nextKeyHandle);
			if (nextElement!=null) {
				if (nextElement.getServiceState() == serviceState) {
					nextElement.refreshServiceState(now, context, serviceState, cid, lac, dataState, dataType, info, info2, roaming);
					// Only one connection should be on at any particular time
					serviceFound = true;
				} else {
					nextElement.stopService(now);
				}
			}
		}
		// The first time a state is seen, a new record is created, refreshed with the same
		// arguments, and stored under that state.
		if (!serviceFound) {
			ServiceStateUsage newUsage = new ServiceStateUsage(serviceState);
			newUsage.refreshServiceState(now, context, serviceState, cid, lac, dataState, dataType, info, info2, roaming);
			mServiceUsages.put(new Integer(serviceState), newUsage);
		}
	}
	
	/**
	 * The status code picks which period to open, and the other two are closed into their totals.
	 * Example: discharging at time 10000 and level 80, then charging at 70000 and level 65, adds
	 * 60000 to the discharge time and 15 to the discharge delta, and opens charging at 70000 and
	 * level 65. Status codes not in the switch only set the start level.
	 */
	public void refreshBatteryState(int levelPct, int statusCode) {
		long now = BralatroTools.currentTimeMillis();
		
		// Only the level from the first call is kept.
		if (mBatteryStartLevel==-1) {
			mBatteryStartLevel = levelPct;
		}
		
		switch (statusCode) {
			case BatteryManager.BATTERY_STATUS_CHARGING: {
				// A repeated charging status keeps the original start, because a period only opens
				// while its start is 0.
				if (mBatteryChargingStartTime==0) {
					mBatteryChargingStartTime = now;
					mBatteryChargingStartLevel = levelPct;
				}
				
				// Refresh the full charged time
				if (now>0 && mBatteryFullStartTime>0) {
					if (mBatteryFullStartTime<now) {
						mBatteryFullTotalTime += now - mBatteryFullStartTime;
					}
				}
				mBatteryFullStartTime = 0;
				
				// Refresh the discharging time
				if (now>0 && mBatteryDischargeStartTime>0) {
					if (mBatteryDischargeStartTime<now) {
						mBatteryDischargeTotalTime += now - mBatteryDischargeStartTime;
					}
				}
				mBatteryDischargeStartTime = 0;
				
				// Refresh the discharging percentage
				if (mBatteryDischargeStartLevel>0) {
					long delta = mBatteryDischargeStartLevel - levelPct;
					if (delta>0) {
						mBatteryDischargeDelta += delta;
					}
				}
				mBatteryDischargeStartLevel = 0;
				break;
			}		
			// Not-charging is counted the same way as discharging.
			case BatteryManager.BATTERY_STATUS_DISCHARGING:	
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING : {
				if (mBatteryDischargeStartTime==0) {
					mBatteryDischargeStartTime = now;
					mBatteryDischargeStartLevel = levelPct;
				}
				
				// Refresh the full charged time
				if (now>0 && mBatteryFullStartTime>0) {
					if (mBatteryFullStartTime<now) {
						mBatteryFullTotalTime += now - mBatteryFullStartTime;
					}
				}
				mBatteryFullStartTime = 0;
				
				// Refresh the charging time
				if (now>0 && mBatteryChargingStartTime>0) {
					if (mBatteryChargingStartTime<now) {
						mBatteryChargingTotalTime += now - mBatteryChargingStartTime;
					}
				}
				mBatteryChargingStartTime = 0;
				
				// Refresh the charging percentage
				if (mBatteryChargingStartLevel>0) {
					long delta = levelPct - mBatteryChargingStartLevel;
					if (delta>0) {
						mBatteryChargingDelta += delta;
					}
				}
				mBatteryChargingStartLevel = 0;

				break;
			}
			// The full period tracks time only, so no level is recorded when it opens.
			case BatteryManager.BATTERY_STATUS_FULL : {
				if (mBatteryFullStartTime==0) {
					mBatteryFullStartTime = now;
				}
				
				// Refresh the charging time
				if (now>0 && mBatteryChargingStartTime>0) {
					if (mBatteryChargingStartTime<now) {
						mBatteryChargingTotalTime += now - mBatteryChargingStartTime;
					}
				}
				mBatteryChargingStartTime = 0;
				
				// Refresh the charging percentage
				if (mBatteryChargingStartLevel>0) {
					long delta = levelPct - mBatteryChargingStartLevel;
					if (delta>0) {
						mBatteryChargingDelta += delta;
					}
				}
				mBatteryChargingStartLevel = 0;	

				// Refresh the discharging time
				if (now>0 && mBatteryDischargeStartTime>0) {
					if (mBatteryDischargeStartTime<now) {
						mBatteryDischargeTotalTime += now - mBatteryDischargeStartTime;
					}
				}
				mBatteryDischargeStartTime = 0;
				
				// Refresh the discharging percentage
				if (mBatteryDischargeStartLevel>0) {
					long delta = mBatteryDischargeStartLevel - levelPct;
					if (delta>0) {
						mBatteryDischargeDelta += delta;
					}
				}
				mBatteryDischargeStartLevel = 0;

				break;
			}			
		}
		
	}
	
	/**
	 * Turning on while already on closes the current span and restarts at now, so repeated on
	 * events never count the same time twice. Turning off closes the span and marks the screen
	 * off.
	 */
	public void refreshScreenOn(boolean isScreenOn) {
		long now = BralatroTools.currentTimeMillis();
		if (isScreenOn) {
			if (mScreenOnStartTime > 0 && mScreenOnStartTime<now) {
				mScreenOnTotalTime = mScreenOnTotalTime + (now - mScreenOnStartTime);
			}
			mScreenOnStartTime = now;
		} else {
			if (mScreenOnStartTime > 0 && mScreenOnStartTime<now) {
				mScreenOnTotalTime = mScreenOnTotalTime + (now - mScreenOnStartTime);
			}
			mScreenOnStartTime = 0;
		}
	}
	
	/**
	 * Adds the open span to the total but leaves the start time set, so isScreenOn() stays true.
	 */
	public void stopScreenTiming() {
		long now = BralatroTools.currentTimeMillis();
		if (mScreenOnStartTime > 0 && mScreenOnStartTime<now) {
			mScreenOnTotalTime = mScreenOnTotalTime + (now - mScreenOnStartTime);
		}
	}
	
	
	/**
	 * GPS timing follows the same open and close rules as the screen timer in refreshScreenOn.
	 */
	public void refreshGpsOn(boolean isGpsOn) {
		long now = BralatroTools.currentTimeMillis();
		if (isGpsOn) {
			if (mGpsOnStartTime > 0 && mGpsOnStartTime<now) {
				mGpsOnTotalTime = mGpsOnTotalTime + (now - mGpsOnStartTime);
			}
			mGpsOnStartTime = now;
		} else {
			if (mGpsOnStartTime > 0 && mGpsOnStartTime<now) {
				mGpsOnTotalTime = mGpsOnTotalTime + (now - mGpsOnStartTime);
			}
			mGpsOnStartTime = 0;
		}
	}
	
	/**
	 * Adds the open GPS span but leaves the start time set, so isGpsOn() stays true.
	 */
	public void stopGpsTiming() {
		long now = BralatroTools.currentTimeMillis();
		if (mGpsOnStartTime > 0 && mGpsOnStartTime<now) {
			mGpsOnTotalTime = mGpsOnTotalTime + (now - mGpsOnStartTime);
		}
	}
	
	/**
	 * Closes any open charging, discharging and full periods and adds them
	 * to the collected stats.
	 */
	public void stopBatteryCollection(int levelPct) {		
		// levelPct closes the level deltas. Example: charging opened at 40 and stopped at 55 adds
		// 15, while a discharge period is credited only if the level fell.
		long now = BralatroTools.currentTimeMillis();


		if (mBatteryChargingStartTime > 0 && mBatteryChargingStartTime<now) {
			mBatteryChargingTotalTime = mBatteryChargingTotalTime + (now - mBatteryChargingStartTime);
		}
		mBatteryChargingStartTime = 0;
		
		if (mBatteryChargingStartLevel>0) {
			long delta = levelPct - mBatteryChargingStartLevel;
			if (delta>0) {
				mBatteryChargingDelta += delta;
			}
			mBatteryChargingStartLevel=0;
		}

		if (mBatteryDischargeStartTime > 0 && mBatteryDischargeStartTime<now) {
			mBatteryDischargeTotalTime = mBatteryDischargeTotalTime + (now - mBatteryDischargeStartTime);
		}
		mBatteryDischargeStartTime = 0;

		if (mBatteryDischargeStartLevel>0) {
			long delta = mBatteryDischargeStartLevel - levelPct;
			if (delta>0) {
				mBatteryDischargeDelta += delta;
			}
			mBatteryDischargeStartLevel=0;
		}

		if (mBatteryFullStartTime > 0 && mBatteryFullStartTime<now) {
			mBatteryFullTotalTime = mBatteryFullTotalTime + (now - mBatteryFullStartTime);
		}
		mBatteryFullStartTime = 0;

	}

	/**
	 * Every record is stopped with one shared timestamp; the records themselves stay in the map.
	 */
	public void stopAllConnections() {
		long now = BralatroTools.currentTimeMillis();
		Enumeration<Integer> keys = mServiceUsages.keys();
		while (keys.hasMoreElements()) {
			Integer nextKeyHandle = keys.nextElement();
			ServiceStateUsage nextElement = mServiceUsages.get(nextKeyHandle);
			if (nextElement!=null) {
				nextElement.stopService(now);
			}
		}
	}
	
	/**
	 * The uid element holds the imei argument, not mUid. end_date is the time of the call, and
	 * time_offset is the default zone's offset in milliseconds at this moment.
	 */
	public String toXmlString(String imei) {
		final StringBuilder xml = new StringBuilder();

		xml.append("<report>\n");
		xml.append("<start_date>" + mStartDate + "</start_date>\n");
		xml.append(REPORT_END_DATE_START + BralatroTools.currentTimeMillis() + REPORT_END_DATE_END);
		java.util.TimeZone tz = java.util.TimeZone.getDefault();
		int offset = tz.getOffset(System.currentTimeMillis());
		xml.append(REPORT_TIME_OFFSET_START + offset + REPORT_TIME_OFFSET_END);
		xml.append("<uid>" + imei + "</uid>\n");
		xml.append(REPORT_BATTERY_DISCHARGING_DELTA_START + mBatteryDischargeDelta + REPORT_BATTERY_DISCHARGING_DELTA_END);
		// Negative totals are written as 0 so the report never shows a negative duration.
		xml.append(REPORT_BATTERY_DISCHARGING_TIME_START + (mBatteryDischargeTotalTime<0 ? "0" : mBatteryDischargeTotalTime) + REPORT_BATTERY_DISCHARGING_TIME_END);
		xml.append(REPORT_BATTERY_DISCHARGING_DELTA_INTERVAL_START + mBatteryChargingDelta + REPORT_BATTERY_DISCHARGING_DELTA_INTERVAL_END);
		xml.append(REPORT_BATTERY_DISCHARGING_TIME_INTERVAL_START + (mBatteryChargingTotalTime<0 ? "0" : mBatteryChargingTotalTime) + REPORT_BATTERY_DISCHARGING_TIME_INTERVAL_END);
		xml.append(REPORT_BATTERY_FULL_TIME_START + (mBatteryFullTotalTime<0 ? "0" : mBatteryFullTotalTime) + REPORT_BATTERY_FULL_TIME_END);
		xml.append(REPORT_BATTERY_START_LEVEL_START + (mBatteryStartLevel<0 ? "0" : mBatteryStartLevel) + REPORT_BATTERY_START_LEVEL_END);
		xml.append(REPORT_SCREEN_ON_TIME_START + (mScreenOnTotalTime<0 ? "0" : mScreenOnTotalTime) + REPORT_SCREEN_ON_TIME_END);
		xml.append(REPORT_GPS_ON_TIME_START + (mGpsOnTotalTime<0 ? "0" : mGpsOnTotalTime) + REPORT_GPS_ON_TIME_END);

		xml.append("<services>\n");
		
		// Output each of the service usages
		if (mServiceUsages!=null) {
			// Services come out in the Hashtable's enumeration order, which is not sorted by
			// state.
			Enumeration<Integer> keys = mServiceUsages.keys();	        	
			while (keys.hasMoreElements()) {
				Integer nextKeyHandle = keys.nextElement();
				int nextKey = nextKeyHandle.intValue();
				ServiceStateUsage nextElement = mServiceUsages.get(nextKeyHandle);
				// Each record writes its own XML and is given its key.
				xml.append(nextElement.toXmlString(nextKey));
			}
		}

		xml.append("</services>\n");
		xml.append(REPORT_END);
		
		return xml.toString();
	}
	
	public String getUid() {
		return mUid;
	}
	
	public void setUid(String uid) {
		this.mUid = uid;
	}
	
	/**
	 * True while a screen-on period is open, that is while its start time is non-zero.
	 */
	public boolean isScreenOn() {
		if(mScreenOnStartTime>0)
			return true;
		return false;
	}
	
	public boolean isGpsOn() {
		if(mGpsOnStartTime>0)
			return true;
		return false;
	}

	/**
	 * Returns null for a state that has never been refreshed.
	 */
	public ServiceStateUsage getServiceStateUsage(int serviceState) {
		return mServiceUsages.get(new Integer(serviceState));
	}

	/**
	 * Returns the live map, so changes through it alter this report.
	 */
	public Hashtable<Integer,ServiceStateUsage> getServiceStateUsages() {
		return mServiceUsages;
	}

	@Override
	public byte[] toByteArray() {
		byte[] returnValue = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos      = new DataOutputStream(bos);
		
			dos.writeUTF(mUid);
			dos.writeLong(mStartDate);
			dos.writeLong(mBatteryDischargeStartTime);
			dos.writeLong(mBatteryDischargeTotalTime);
			dos.writeLong(mBatteryDischargeStartLevel);
			dos.writeLong(mBatteryDischargeDelta);
			dos.writeLong(mBatteryChargingStartTime);
			dos.writeLong(mBatteryChargingTotalTime);
			dos.writeLong(mBatteryChargingStartLevel);
			dos.writeLong(mBatteryChargingDelta);
			dos.writeLong(mBatteryFullStartTime);
			dos.writeLong(mBatteryFullTotalTime);
			dos.writeInt(mBatteryStartLevel);
			dos.writeLong(mScreenOnStartTime);
			dos.writeLong(mScreenOnTotalTime);
			
			// A null map is written as a count of 0, which fromByteArray reads back as an empty
			// map.
			if (mServiceUsages!=null) {
				Set<Integer> keys = mServiceUsages.keySet();
				dos.writeInt(keys.size());
				for (Integer nextKeyHandle : keys) {
					dos.writeInt(nextKeyHandle.intValue());
					byte[] stateUsage = mServiceUsages.get(nextKeyHandle).toByteArray();
					dos.writeInt(stateUsage.length);
					dos.write(stateUsage);
				}
			} else {
				dos.writeInt(0);
			}
			dos.writeLong(mGpsOnStartTime);
			dos.writeLong(mGpsOnTotalTime);

			returnValue = bos.toByteArray();

		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			
		}
		return returnValue;
	}

	@Override
	public void fromByteArray(byte[] bytes) {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			DataInputStream dis      = new DataInputStream(bis);

			mUid = dis.readUTF();
			mStartDate = dis.readLong();
			mBatteryDischargeStartTime = dis.readLong();
			mBatteryDischargeTotalTime = dis.readLong();
			mBatteryDischargeStartLevel = dis.readLong();
			mBatteryDischargeDelta = dis.readLong();
			mBatteryChargingStartTime = dis.readLong();
			mBatteryChargingTotalTime = dis.readLong();
			mBatteryChargingStartLevel = dis.readLong();
			mBatteryChargingDelta = dis.readLong();
			mBatteryFullStartTime = dis.readLong();
			mBatteryFullTotalTime = dis.readLong();
			mBatteryStartLevel = dis.readInt();
			mScreenOnStartTime = dis.readLong();
			mScreenOnTotalTime = dis.readLong();
			
			// A count of 0 or less leaves the new map empty.
			int mapCount = dis.readInt();		
			mServiceUsages = new Hashtable<Integer,ServiceStateUsage>();
			if (mapCount>0) {
				for (int count=0;count<mapCount;count++) {
					Integer nextKeyHandle = dis.readInt();
					int len = dis.readInt();
					// Each record's bytes are sized by its stored length and handed to the
					// ServiceStateUsage byte constructor.
					byte[] stateUsage = new byte[len];
					dis.read(stateUsage);
					ServiceStateUsage usage = new ServiceStateUsage(stateUsage);
					mServiceUsages.put(nextKeyHandle, usage);
				}
			}
			// The GPS values sit after the service records, so they are read only once every
			// record has been consumed.
			mGpsOnStartTime = dis.readLong();
			mGpsOnTotalTime = dis.readLong();

			
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			
		}
	}
	
	
}
