/*
 * Keeps a rolling history of DailyBatteryUsage records keyed by each record's start timestamp,
 * plus the record for the current day. updateBatteryInfo is fed battery status readings; it stamps
 * the time of each status change, and when the day of month differs from the current record's day
 * it archives that record and starts a new one. The rate methods divide total time by total
 * percentage change across archived days and the current day. Screen events go only to the current
 * record.
 */
package com.bralatro.mcc.api.batterymonitor;

import android.os.BatteryManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;

public class BatteryMonitor implements Serializable
{
	/**
	 * Changing this makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 3325930964231594799L;

	private String mTechnology = null;
	
	private long mLatestChargeStartTime = 0;
	private long mLatestDischargeStartTime = 0;
	private long mLatestFullStartTime = 0;
	
	/**
	 * Starts at -1 so the first update always counts as a status change and stamps a start time.
	 */
	private int mStatus = -1;
	
	private DailyBatteryUsage 				 mCurrentDailyBatteryUsage;
	/**
	 * Keys are start times in milliseconds, so sorting them gives chronological order.
	 */
	private Hashtable<Long, DailyBatteryUsage> mBatteryDataCollection;
	
	public BatteryMonitor()
	{
		long timeStamp = System.currentTimeMillis();
		mCurrentDailyBatteryUsage = new DailyBatteryUsage(timeStamp);
		mBatteryDataCollection = new Hashtable<Long, DailyBatteryUsage>();
	}

	public boolean updateBatteryInfo(int status, // BatteryManager.EXTRA_STATUS 
					   	 int level,  // BatteryManager.EXTRA_LEVEL 
					   	 int temperature, // BatteryManager.EXTRA_TEMPERATURE  
					   	 int voltage, // BatteryManager.EXTRA_VOLTAGE
					   	 String technology) // BatteryManager.EXTRA_TECHNOLOGY
	{
		boolean dateHasChanged = false;
		
		Calendar cal = Calendar.getInstance();

		mTechnology = technology;

		// Charging at level 100 is treated as full, so the full start time is stamped rather than
		// the charge start time.
		if(status == BatteryManager.BATTERY_STATUS_CHARGING && level == 100)
		{
			status = BatteryManager.BATTERY_STATUS_FULL;
		}
		
		// Start times change only on a transition; repeated updates with the same status keep the
		// original time.
		if (mStatus != status)
		{
			mStatus = status;
			if (mStatus == BatteryManager.BATTERY_STATUS_CHARGING)
			{
				mLatestChargeStartTime = System.currentTimeMillis();
			}
			else if (mStatus == BatteryManager.BATTERY_STATUS_DISCHARGING || mStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
			{
				mLatestDischargeStartTime = System.currentTimeMillis();
			}
			else if (mStatus == BatteryManager.BATTERY_STATUS_FULL)
			{
				mLatestFullStartTime = System.currentTimeMillis();
			}
		}
		

		// Keep only the last 30 days worth of data
		if (mBatteryDataCollection.size() == 30)
		{
			// Remove the oldest
			removeOldestBatteryDataCollection();
		}

		// Only the day-of-month field is compared, for example 14 against 15.
		if (cal.get(Calendar.DAY_OF_MONTH) != mCurrentDailyBatteryUsage.getDayOfMonth())
		{
			dateHasChanged = true;
			
			// update battery last info before reset
			mCurrentDailyBatteryUsage.updateBatteryInfo(status, level, temperature, voltage);
			// put replaces any record already stored under the same start time.
			mBatteryDataCollection.put(Long.valueOf(mCurrentDailyBatteryUsage.getStartDate()), mCurrentDailyBatteryUsage);

			// Start a fresh record for the new day
			resetBatteryInfo();
		}

		// Update battery usage
		mCurrentDailyBatteryUsage.updateBatteryInfo(status, level, temperature, voltage);
		
		return dateHasChanged;
	}

	public void updateScreenState(boolean isOn)
	{
		mCurrentDailyBatteryUsage.updateScreenInfo(isOn);	
	}

	public DailyBatteryUsage getCurrentDailyBatteryUsage()
	{
		return mCurrentDailyBatteryUsage;
	}

	public Hashtable<Long, DailyBatteryUsage> getBatteryDataCollection()
	{
		// Returns the live table, so changes made by callers alter this monitor's history.
		return mBatteryDataCollection;
	}

	// helper function to sort stored DailyBatteryUsage
	private ArrayList<Long> getSortedKeys()
	{
		ArrayList<Long> keyList = new ArrayList<Long>(mBatteryDataCollection.keySet());
		Collections.sort(keyList);
		return keyList;
	}

	public String printDataCollection()
	{
		String collection = "";

		// Rows come out in ascending start-time order; the current day's record is not printed.
		ArrayList<Long> keyList = getSortedKeys();
		ListIterator<Long> sortedKeys = keyList.listIterator();

		collection = collection + "DateTimestamp"
									+ " | " + "DischargeDelta" 
									+ " | " + "ChargeDelta(AC)" 
									+ " | " + "ChargeDelta(USB)"  
									+ " | " + "TotalDischargeTime" 
									+ " | " + "TotalChargeTime(AC)" 
									+ " | " + "TotalChargeTime(USB)" 
									+ " | " + "TotalFullTime" 
									+ " |\t" + "Temperature" 
									+ " | " + "Technology" 
									+ "NumberOfTimesON" 
									+ " | " + "TotalScreenONTime"
									+ "\n\n";
		
		while (sortedKeys.hasNext())
		{
			DailyBatteryUsage currentBatteryUsage = mBatteryDataCollection.get(sortedKeys.next());
			collection = collection
						+ currentBatteryUsage.getStartDate()
						+ " \t " + currentBatteryUsage.getDischargingDelta() 
						+ " \t " + currentBatteryUsage.getACChargingDelta()
						+ " \t " + currentBatteryUsage.getUSBChargingDelta()
						+ " \t " + currentBatteryUsage.getTotalDischargedTime() 
						+ " \t " + currentBatteryUsage.getTotalACChargedTime()
						+ " \t " + currentBatteryUsage.getTotalUSBChargedTime()
						+ " \t " + currentBatteryUsage.getTotalFullTime()
						+ "\t " + currentBatteryUsage.getTemperature()
						+ "\t " + currentBatteryUsage.getNumberOfTimesScreenON()
						+ "\t " + currentBatteryUsage.getTotalTimeScreenON()
						+ "\t " + mTechnology
						+ "\n";
		
		}
		return collection;
	}
	
	public int getACTotalChargeDelta()
	{
		int totalChargeDelta = 0;
		
		Enumeration<Long> keyList = mBatteryDataCollection.keys();
		Long key = null;
		DailyBatteryUsage batteryUse;
		while (keyList.hasMoreElements()) {
			key = keyList.nextElement();
			batteryUse = mBatteryDataCollection.get(key);
			totalChargeDelta += batteryUse.getACChargingDelta();
		}
		
		// The current day is added after the archived days, so the total includes data still being
		// collected.
		totalChargeDelta += mCurrentDailyBatteryUsage.getACChargingDelta();
		
		return totalChargeDelta;
	}
	
	public float getACChargeRateOfMonth() 
	{
		long totalChargeDelta = 0;
		long totalTime = 0;
		
		Enumeration<Long> keyList = mBatteryDataCollection.keys();
		Long key = null;
		DailyBatteryUsage batteryUse;
		while (keyList.hasMoreElements()) {
			key = keyList.nextElement();
			batteryUse = mBatteryDataCollection.get(key);
			long timeSpent = batteryUse.getTotalACChargedTime();
			long percentage = batteryUse.getACChargingDelta();
			// Archived days are only counted when both time and percentage are positive, while the
			// current day below is added unconditionally.
			if (timeSpent > 0 && percentage > 0)
			{
				totalChargeDelta += percentage;
				totalTime += timeSpent;
			}
		}
		
		totalTime += mCurrentDailyBatteryUsage.getTotalACChargedTime();
		totalChargeDelta += mCurrentDailyBatteryUsage.getACChargingDelta();
		
		// The division is done on longs before the cast, so the fraction is lost; for example,
		// 1000 time units over 3 percent gives 333.0. The result is 0 when there is no positive
		// charge delta.
		return (totalChargeDelta > 0) ? (float)(totalTime/totalChargeDelta) : 0;
	}
	
	public float getUSBChargeRateOfMonth() 
	{
		long totalChargeDelta = 0;
		long totalTime = 0;
		
		Enumeration<Long> keyList = mBatteryDataCollection.keys();
		Long key = null;
		DailyBatteryUsage batteryUse;
		while (keyList.hasMoreElements()) {
			key = keyList.nextElement();
			batteryUse = mBatteryDataCollection.get(key);
			long timeSpent = batteryUse.getTotalUSBChargedTime();
			long percentage = batteryUse.getUSBChargingDelta();
			if (timeSpent > 0 && percentage > 0)
			{
				totalChargeDelta += percentage;
				totalTime += timeSpent;
			}
		}
		
		totalTime += mCurrentDailyBatteryUsage.getTotalUSBChargedTime();
		totalChargeDelta += mCurrentDailyBatteryUsage.getUSBChargingDelta();
		
		return (totalChargeDelta > 0) ? (float)(totalTime/totalChargeDelta) : 0;
	}

	public float getDischargeRateOfLastDay()
	{
		ArrayList<Long> keyList = getSortedKeys();
		// Only the newest archived day is used; the current record is excluded. The result is 0
		// when nothing is archived or that day's delta is not positive.
		if (keyList.size() > 0)
		{
			Long key = keyList.get(keyList.size()-1);
			DailyBatteryUsage lastBatteryUse = mBatteryDataCollection.get(key);
			long percentage = lastBatteryUse.getDischargingDelta();
			long timeSpent = lastBatteryUse.getTotalDischargedTime();

			if (percentage > 0)
			{
				// Integer division as in the monthly rates; for example, 7,200,000 over 4 percent
				// gives 1,800,000.0.
				return (float)(timeSpent/percentage);
			}
		}
		return 0;
	}

	public float getDischargeRateOfMonth()
	{
		long totalDischargePercentage = 0;
		long totalTimeSpent = 0;
		
		Enumeration<Long> keyList = mBatteryDataCollection.keys();
		Long key = null;
		DailyBatteryUsage batteryUse;
		while (keyList.hasMoreElements()) {
			key = keyList.nextElement();
			batteryUse = mBatteryDataCollection.get(key);
			long timeSpent = batteryUse.getTotalDischargedTime();
			long percentage = batteryUse.getDischargingDelta();
			if (timeSpent > 0 && percentage > 0)
			{
				totalDischargePercentage += percentage;
				totalTimeSpent += timeSpent;
			}
		}
		
		totalTimeSpent += mCurrentDailyBatteryUsage.getTotalDischargedTime();
		totalDischargePercentage += mCurrentDailyBatteryUsage.getDischargingDelta();
		
		return (totalDischargePercentage > 0) ? (float)(totalTimeSpent/totalDischargePercentage) : 0;
	}

	public int getOverallCollectedDataSize()
	{
		// Counts archived days only, not the current record.
		return mBatteryDataCollection.size();
	}
	
	private void resetBatteryInfo()
	{
		long timeStamp = System.currentTimeMillis();
		// restart object
		mCurrentDailyBatteryUsage = new DailyBatteryUsage(timeStamp);
	}

	/**
	 * Requires a non-empty table, because get(0) would throw on an empty key list; it is only
	 * called when the size is 30.
	 */
	private void removeOldestBatteryDataCollection()
	{
		ArrayList<Long> keyList = getSortedKeys();
		Long oldestKey = keyList.get(0);
		mBatteryDataCollection.remove(oldestKey);
	}

	public String getTechnology()
	{
		return mTechnology;
	}
	
	/**
	 * Stays 0 until a charging status has been seen; the other two start times behave the same
	 * way.
	 */
	public long getLastChargeStartTime()
	{
		return mLatestChargeStartTime;
	}
	
	public long getLastDischargeStartTime()
	{
		return mLatestDischargeStartTime;
	}
	
	public long getLastFullStartTime()
	{
		return mLatestFullStartTime;
	}

}
