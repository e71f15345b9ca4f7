/*
 * Accumulates one day's battery and screen statistics from repeated status samples: time and level
 * change while charging on AC, charging on USB, discharging, and sitting full, plus how often and
 * how long the screen was on. Each tracked state keeps a start timestamp and a start level, and a
 * zero start means the state is not open. Each updateBatteryInfo call closes the other states'
 * open intervals into their totals, then opens or extends the current state's interval. Totals
 * therefore grow by the gap between consecutive samples. The getElapsed methods add the still-open
 * interval up to now.
 */
package com.bralatro.mcc.api.batterymonitor;

import android.os.BatteryManager;

import java.io.Serializable;
import java.util.Calendar;

public class DailyBatteryUsage implements Serializable
{
	/**
	 * Serialized instances can be read back by this class only while this ID stays the same;
	 * changing it makes deserializing them fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -2291808069760043838L;

	/**
	 * Times are epoch milliseconds from System.currentTimeMillis and deltas are in battery level
	 * units; a start field of 0 marks that state as not open, so a stored start level of 0 is
	 * treated as not started on the next call.
	 */
	private long mStartDate = 0l,
			    mACChargingStartTime = 0l, mACTotalChargingTime = 0l,
			    mACChargingStartLevel = 0l, mACChargingDelta = 0l,
			    mUSBChargingStartTime = 0l, mUSBTotalChargingTime = 0l,
			    mUSBChargingStartLevel = 0l, mUSBChargingDelta = 0l,
			    mDischargingStartTime = 0l, mTotalDischargingTime = 0l,
			    mDischargingStartLevel = 0l, mDischargingDelta = 0l,
			    mFullChargedStartTime = 0l, mTotalFullChargedTime = 0l,
			    mScreenTurnedOnStartTime = 0l, mTotalScreenOnTime = 0l;
	
	/**
	 * State and power source stay -1 until the first updateBatteryInfo call, and they hold the raw
	 * BatteryManager values of the last sample.
	 */
	private int mNumberOfTimesScreenOn = 0, mCurrentBatteryLevel = 0, mCurrentBatteryState = -1;
	private int mCurrentPowerSource = -1, mCurrentTemperature = 0;

	public static final String MOBILE_CHARGING = "com.example.MOBILE_CHARGING";
	public static final String MOBILE_DISCHARGING = "com.example.MOBILE_DISCHARGING";
	public static final String MOBILE_FULL = "com.example.MOBILE_FULL";
	
	/**
	 * The day is an epoch-millisecond timestamp; it is read only by getDayOfMonth, getStartDate
	 * and toString.
	 */
	public DailyBatteryUsage(long day)
	{
		this.mStartDate = day;
	}
	
	/**
	 * Calendar.getInstance uses the device's default time zone, so the same stored timestamp can
	 * give a different day under another zone.
	 */
	public int getDayOfMonth()
	{
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(this.mStartDate);
		return mCalendar.get(Calendar.DAY_OF_MONTH);
	}
	
	
	/**
	 * Example: on at t=1000 with nothing open counts one switch-on and sets start 1000; on again
	 * at 4000 adds 3000 and restarts at 4000; off at 5000 adds 1000 for a total of 4000 and clears
	 * the start. Repeated "on" calls extend the interval without counting again.
	 */
	public void updateScreenInfo(boolean isScreenOn)
	{
		
		long mCurrentTime = System.currentTimeMillis();
		if (isScreenOn)
		{
			// Screen already counted as on: accumulate elapsed time, otherwise count a new switch-on
			if (this.mScreenTurnedOnStartTime > 0l)
			{
				// Only a positive gap is added, so a clock that stands still or moves backwards
				// adds nothing.
				if (mCurrentTime - this.mScreenTurnedOnStartTime > 0)
				{
					this.mTotalScreenOnTime += (mCurrentTime - this.mScreenTurnedOnStartTime);
				}
			}
			else
			{
				this.mNumberOfTimesScreenOn++;
			}
			
			// Restarting from now makes the next call add only the time since this one.
			this.mScreenTurnedOnStartTime = mCurrentTime;
		}
		else
		{
			// An "off" call while already off adds nothing and just keeps the start cleared.
			if (this.mScreenTurnedOnStartTime > 0l && mCurrentTime - this.mScreenTurnedOnStartTime > 0)
				this.mTotalScreenOnTime += (mCurrentTime - this.mScreenTurnedOnStartTime);
			this.mScreenTurnedOnStartTime = 0l;
		}
	}
	
	/**
	 * Statuses other than charging, discharging, not charging and full only refresh the
	 * current-reading fields. Charging from a plug that is neither AC nor USB skips both
	 * per-source blocks but still closes the discharging and full intervals.
	 */
	public void updateBatteryInfo(int status, int level, int pluggedPowerSource, int temperature)
	{	
		
		// These are stored before any branching, so the current-reading getters reflect the latest
		// sample whatever its status.
		this.mCurrentBatteryLevel = level;
		this.mCurrentBatteryState = status;
		this.mCurrentPowerSource = pluggedPowerSource;
		this.mCurrentTemperature = temperature;
		
		long mCurrentTime = System.currentTimeMillis();
		
		if (status == BatteryManager.BATTERY_STATUS_CHARGING)
		{
			if (pluggedPowerSource == BatteryManager.BATTERY_PLUGGED_AC)
			{
				// Example: a sample at level 50 opens AC charging; a sample ten minutes later at
				// level 55 adds 600000 ms to the AC time and 5 to the AC delta, then restarts both
				// marks from 55 and now.
				if (this.mACChargingStartTime==0l)
				{
					this.mACChargingStartTime = mCurrentTime;						
				}
				else
				{
					if (mCurrentTime - this.mACChargingStartTime > 0)
					{
						this.mACTotalChargingTime += (mCurrentTime - this.mACChargingStartTime);
					}					
					this.mACChargingStartTime = mCurrentTime;
				}
				
				if (this.mACChargingStartLevel==0l)
				{
					this.mACChargingStartLevel = level;						
				}
				else
				{
					// While charging, only rises in level are added to the delta.
					if (level - this.mACChargingStartLevel > 0)
					{
						this.mACChargingDelta += (level - this.mACChargingStartLevel);
					}					
					this.mACChargingStartLevel = level;
				}
				
				// Switching to AC closes any open USB interval, so the two sources never
				// accumulate time for the same sample gap.
				if (this.mUSBChargingStartTime>0l)
				{
					if (mCurrentTime - this.mUSBChargingStartTime > 0)
					{
						this.mUSBTotalChargingTime += (mCurrentTime - this.mUSBChargingStartTime);					
					}
					this.mUSBChargingStartTime = 0l;
				}
				
				if (this.mUSBChargingStartLevel>0l)
				{
					if (this.mUSBChargingStartLevel - level > 0)
					{
						this.mUSBChargingDelta += (this.mUSBChargingStartLevel - level);					
					}
					this.mUSBChargingStartLevel = 0l;
				}				
			}
			else if (pluggedPowerSource == BatteryManager.BATTERY_PLUGGED_USB)
			{
				if (this.mUSBChargingStartTime==0l)
				{
					this.mUSBChargingStartTime = mCurrentTime;						
				}
				else
				{
					if (mCurrentTime - this.mUSBChargingStartTime > 0)
					{
						this.mUSBTotalChargingTime += (mCurrentTime - this.mUSBChargingStartTime);
					}					
					this.mUSBChargingStartTime = mCurrentTime;
				}	
				
				if (this.mUSBChargingStartLevel==0l)
				{
					this.mUSBChargingStartLevel = level;						
				}
				else
				{
					if (level - this.mUSBChargingStartLevel > 0)
					{
						this.mUSBChargingDelta += (level - this.mUSBChargingStartLevel);
					}					
					this.mUSBChargingStartLevel = level;
				}
								
				if (this.mACChargingStartTime>0l)
				{
					if (mCurrentTime - this.mACChargingStartTime > 0)
					{
						this.mACTotalChargingTime += (mCurrentTime - this.mACChargingStartTime);
					}					
					this.mACChargingStartTime = 0l;					
				}
				
				if (this.mACChargingStartLevel>0l)
				{
					if (this.mACChargingStartLevel - level > 0)
					{
						this.mACChargingDelta += (this.mACChargingStartLevel - level);
					}					
					this.mACChargingStartLevel = 0l;					
				}
			}
			
			
			// Any charging sample closes the discharging interval, adding the level drop since its
			// last sample.
			if (this.mDischargingStartTime>0l)
			{
				if (mCurrentTime - this.mDischargingStartTime > 0)
				{
					this.mTotalDischargingTime += (mCurrentTime - this.mDischargingStartTime);
				}				
				this.mDischargingStartTime = 0l;					
			}
			
			if (this.mDischargingStartLevel>0l)
			{					
					if (this.mDischargingStartLevel - level > 0)
					{
						this.mDischargingDelta += (this.mDischargingStartLevel - level);
					}				
					this.mDischargingStartLevel = 0l;
			}
			
			// Charging also closes the full interval; full time is tracked without a level delta.
			if (this.mFullChargedStartTime>0l)
			{
				if (mCurrentTime - this.mFullChargedStartTime > 0)
				{
					this.mTotalFullChargedTime += (mCurrentTime - this.mFullChargedStartTime);
				}				
				this.mFullChargedStartTime = 0l;					
			}
		}
		else if ((status == BatteryManager.BATTERY_STATUS_DISCHARGING)||(status==BatteryManager.BATTERY_STATUS_NOT_CHARGING))
		{
			// NOT_CHARGING is grouped with DISCHARGING, so a plugged-in but idle battery counts as
			// discharging time.
			if (this.mDischargingStartTime==0l)
			{
					this.mDischargingStartTime = mCurrentTime;						
			}
			else
			{
					if (mCurrentTime - this.mDischargingStartTime > 0)
					{
						this.mTotalDischargingTime += (mCurrentTime- this.mDischargingStartTime);
					}					
					this.mDischargingStartTime = mCurrentTime;
			}
			
			if (this.mDischargingStartLevel==0l)
			{
				this.mDischargingStartLevel = level;						
			}
			else
			{
				// While discharging, only drops are added. Example: last level 80, now 77, so the
				// delta grows by 3 and 77 becomes the new mark.
				if (this.mDischargingStartLevel - level > 0)
				{
					this.mDischargingDelta += (this.mDischargingStartLevel - level);
				}					
				this.mDischargingStartLevel = level;
			}
				
			// Leaving a charging state closes the AC interval, adding any rise since its last AC
			// sample.
			if (this.mACChargingStartTime>0l)
			{
				if (mCurrentTime - this.mACChargingStartTime > 0)
				{
					this.mACTotalChargingTime += (mCurrentTime - this.mACChargingStartTime);
				}					
				this.mACChargingStartTime = 0l;					
			}
				
			if (this.mACChargingStartLevel>0l)
			{					
					if (level - this.mACChargingStartLevel > 0)
					{
						this.mACChargingDelta += (level - this.mACChargingStartLevel);
					}					
					this.mACChargingStartLevel = 0l;					
			}
			
			if (this.mUSBChargingStartTime>0l)
			{
				if (mCurrentTime - this.mUSBChargingStartTime > 0)
				{
					this.mUSBTotalChargingTime += (mCurrentTime - this.mUSBChargingStartTime);					
				}
				this.mUSBChargingStartTime = 0l;
			}
			
			if (this.mUSBChargingStartLevel>0l)
			{
				if (level - this.mUSBChargingStartLevel > 0)
				{
					this.mUSBChargingDelta += (level - this.mUSBChargingStartLevel);					
				}
				this.mUSBChargingStartLevel = 0l;
			}
				
			if (this.mFullChargedStartTime>0l)
			{
				if (mCurrentTime - this.mFullChargedStartTime > 0)
				{
					this.mTotalFullChargedTime += (mCurrentTime - this.mFullChargedStartTime);
				}				
				this.mFullChargedStartTime = 0l;					
			}
		}
		else if (status == BatteryManager.BATTERY_STATUS_FULL)
		{
			
			// The full state opens or extends only a time interval; the level is not tracked for
			// it.
			if (this.mFullChargedStartTime==0l)
			{
				this.mFullChargedStartTime = mCurrentTime;						
			}
			else
			{
				if (mCurrentTime - this.mFullChargedStartTime > 0)
				{
					this.mTotalFullChargedTime += (mCurrentTime - this.mFullChargedStartTime);
				}					
				this.mFullChargedStartTime = mCurrentTime;
			}
			
			// A full sample closes every charging and discharging interval, so only the full
			// interval stays open.
			if (this.mACChargingStartTime>0l)
			{
				if (mCurrentTime - this.mACChargingStartTime > 0)
				{
					this.mACTotalChargingTime += (mCurrentTime - this.mACChargingStartTime);
				}					
				this.mACChargingStartTime = 0l;					
			}
			
			if (this.mACChargingStartLevel>0l)
			{					
				if (level - this.mACChargingStartLevel > 0)
				{
					this.mACChargingDelta += (level - this.mACChargingStartLevel);
				}					
				this.mACChargingStartLevel = 0l;					
			}
			
			if (this.mUSBChargingStartTime>0l)
			{
				if (mCurrentTime - this.mUSBChargingStartTime > 0)
				{
					this.mUSBTotalChargingTime += (mCurrentTime - this.mUSBChargingStartTime);
				}					
				this.mUSBChargingStartTime = 0l;					
			}
			
			if (this.mUSBChargingStartLevel>0l)
			{					
				if (level - this.mUSBChargingStartLevel > 0)
				{
					this.mUSBChargingDelta += (level - this.mUSBChargingStartLevel);
				}					
				this.mUSBChargingStartLevel = 0l;					
			}
			
			if (this.mDischargingStartTime>0l)
			{
				if (mCurrentTime - this.mDischargingStartTime > 0)
				{
					this.mTotalDischargingTime += (mCurrentTime - this.mDischargingStartTime);
				}				
				this.mDischargingStartTime = 0l;					
			}
			
			if (this.mDischargingStartLevel>0l)
			{
				
					if (this.mDischargingStartLevel - level > 0)
					{
						this.mDischargingDelta += (this.mDischargingStartLevel - level);
					}				
					this.mDischargingStartLevel = 0l;
			}
		}
	}
	
	/**
	 * The open interval is added on the fly without changing any field, so repeated calls never
	 * double count. Example: a total of 600000 ms with AC open for 120000 ms returns 720000.
	 */
	public long getElapsedACChargingTime()
	{
		if (this.mACChargingStartTime>0l)
		    return (this.mACTotalChargingTime + (System.currentTimeMillis() - this.mACChargingStartTime));
		else
			return (this.mACTotalChargingTime);
	}
	
	public long getElapsedUSBChargingTime()
	{
		if (this.mUSBChargingStartTime>0l)
		    return (this.mUSBTotalChargingTime + (System.currentTimeMillis() - this.mUSBChargingStartTime));
		else
			return (this.mUSBTotalChargingTime);
	}
	
	public long getElapsedDischargingTime()
	{
		if (this.mDischargingStartTime>0l)
		    return (this.mTotalDischargingTime + (System.currentTimeMillis() - this.mDischargingStartTime));
		else
			return (this.mTotalDischargingTime);
	}
	
	public long getElapsedFullTime()
	{
		if (this.mFullChargedStartTime>0l)
		    return (this.mTotalFullChargedTime + (System.currentTimeMillis() - this.mFullChargedStartTime));
		else
			return (this.mTotalFullChargedTime);
	}
	
	public long getStartDate()
	{
		return this.mStartDate;
	}
	
	/**
	 * The plain totals count only gaps closed by update calls and leave out the time since the
	 * last sample; the getElapsed methods include it.
	 */
	public long getTotalACChargedTime()
	{
		return this.mACTotalChargingTime;
	}
	
	public long getACChargingDelta()
	{
		return this.mACChargingDelta;
	}
	
	public long getTotalUSBChargedTime()
	{
		return this.mUSBTotalChargingTime;
	}
	
	public long getUSBChargingDelta()
	{
		return this.mUSBChargingDelta;
	}
	
	public long getTotalDischargedTime()
	{
		return this.mTotalDischargingTime;
	}
	
	public long getDischargingDelta()
	{
		return this.mDischargingDelta;
	}
	
	public long getTotalFullTime()
	{
		return this.mTotalFullChargedTime;
	}
	
	/**
	 * These return the raw values from the last updateBatteryInfo call, or the field defaults
	 * before any call.
	 */
	public int getBatteryLevel()
	{
		return this.mCurrentBatteryLevel;
	}

	public int getBatteryState()
	{
		return this.mCurrentBatteryState;
	}
	
	public int getCurrentPowerSource()
	{
		return this.mCurrentPowerSource;
	}
	
	public int getTemperature()
	{
		return this.mCurrentTemperature;
	}
	
	public int getNumberOfTimesScreenON()
	{
		return this.mNumberOfTimesScreenOn;
	}
	
	/**
	 * The running screen-on period since the last updateScreenInfo call is not included.
	 */
	public long getTotalTimeScreenON()
	{
		return this.mTotalScreenOnTime;
	}
	
	/**
	 * Comma-separated, in this order: start date, the discharging, AC and USB deltas, the
	 * discharging, AC and USB times, then full time; screen figures and current readings are left
	 * out.
	 */
	public String toString()
	{
		StringBuilder mSb = new StringBuilder();
		
		mSb.append(mStartDate);
		mSb.append(", ");
		mSb.append(mDischargingDelta);
		mSb.append(", ");
		mSb.append(mACChargingDelta);
		mSb.append(", ");
		mSb.append(mUSBChargingDelta);
		mSb.append(", ");
		
		mSb.append(mTotalDischargingTime);
		mSb.append(", ");
		mSb.append(mACTotalChargingTime);
		mSb.append(", ");
		mSb.append(mUSBTotalChargingTime);
		mSb.append(", ");
		
		mSb.append(mTotalFullChargedTime);
		
		return mSb.toString();
	}
	
	
}
