/*
 * Describes one quest: its id, title, text, type and theme, a circular area given by latitude,
 * longitude and radius, a test script, completion and debug flags, points, and a list of result
 * JSON strings. Instances come either from a server JSON object or as copies of another quest.
 * CompletedQuests stores copies and uses isRoute to decide when to make RouteQuest copies. The
 * isAvailable overloads test whether a position lies within the area, and getLocation turns the
 * centre into a Location.
 */
package com.bralatro.mcc.api.quest;

import android.location.Location;
import android.location.LocationManager;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Quest implements Serializable
{
	private static final long serialVersionUID = -6367258243903664495L;

	private String mId;
	private String mTitle;
	private String mDescription;
	private String mCompletionMessage;
	private String mType;
	private String mTheme;
	/**
	 * The value stays -1 when the JSON has no themeid key.
	 */
	private int mThemeId = -1;
	private double mLatitude;
	private double mLongitude;
	private int mRadius;
	private String mTestScript;
	private boolean mIsDebugQuest = false;
	private boolean mCompleted = false;
	private int mPoints;
	
	private ArrayList<String> mResultsJsonStrings;
	
	/**
	 * Copies field by field, including a fresh list holding the result strings, so adding results
	 * to the copy leaves the source list unchanged. Exceptions are swallowed, so a failure
	 * part-way through leaves the later fields at their defaults.
	 */
	public Quest(Quest aQuest)
	{
		try
		{
			mId = aQuest.getId();
			mTitle = aQuest.getTitle();
			mDescription = aQuest.getDescription();
			mCompletionMessage = aQuest.getCompletionMessage();
			mType = aQuest.getType();
			mTheme = aQuest.getTheme();
			mThemeId = aQuest.getThemeId();
			mLatitude = aQuest.getLatitude();
			mLongitude = aQuest.getLongitude();
			mRadius = aQuest.getRadius();
			mTestScript = aQuest.getTestScript();
			mCompleted = aQuest.hasBeenCompleted();
			mIsDebugQuest = aQuest.isDebugQuest();
			mPoints = aQuest.getPoints();
			mResultsJsonStrings = new ArrayList<String>();
			for (int a=0; a<aQuest.getNumResults(); a++)
			{
				mResultsJsonStrings.add(aQuest.getResultsJsonString(a));
			}
		}
		catch (Exception e) { }
	}
	
	/**
	 * Each key is read only if it is present, so missing keys keep the field defaults. The results
	 * list is created last, after every key has been read. A value of the wrong type throws, the
	 * exception is swallowed, and the remaining fields and the results list are left unset.
	 */
	public Quest(JSONObject questJson)
	{
		try
		{
			if (questJson.has("id"))
			{
				mId = questJson.getString("id");
			}
			if (questJson.has("title"))
			{
				mTitle = questJson.getString("title");
			}
			if (questJson.has("description"))
			{
				mDescription = questJson.getString("description");
			}
			if (questJson.has("completion_message"))
			{
				mCompletionMessage = questJson.getString("completion_message");
			}
			if (questJson.has("type"))
			{
				// The type is stored in lower case, so later comparisons do not depend on the
				// server's casing.
				mType = questJson.getString("type").toLowerCase();
			}
			if (questJson.has("latitude"))
			{
				mLatitude = questJson.getDouble("latitude");
			}
			if (questJson.has("longitude"))
			{
				mLongitude = questJson.getDouble("longitude");
			}
			if (questJson.has("radius"))
			{
				mRadius = questJson.getInt("radius");
			}
			if (questJson.has("test_script"))
			{
				mTestScript = questJson.getString("test_script");
			}
			if (questJson.has("completed"))
			{
				mCompleted = questJson.getBoolean("completed");
			}
			if (questJson.has("is_debug_quest"))
			{
				mIsDebugQuest = questJson.getBoolean("is_debug_quest");
			}
			if (questJson.has("points"))
			{
				mPoints = questJson.getInt("points");
			}
			if (questJson.has("theme"))
			{
				mTheme = questJson.getString("theme");
			}
			if (questJson.has("themeid"))
			{
				mThemeId  = questJson.getInt("themeid"); 
			}
			mResultsJsonStrings = new ArrayList<String>();
		}
		catch (Exception e) { }
	}
	
	public boolean isAvailable(Location l)
	{
		if (l == null) return false;
		return isAvailable(l.getLatitude(), l.getLongitude(), 0);
	}
	
	public boolean isAvailable(Location l, int radius)
	{
		if (l == null) return false;
		return isAvailable(l.getLatitude(), l.getLongitude(), radius);
	}
	
	public boolean isAvailable(double latitude, double longitude)
	{
		return isAvailable(latitude, longitude, 0);
	}
	
	/**
	 * Uses Location.distanceBetween to get the distance in metres from the given point to the
	 * quest centre. A positive radius overrides the quest's own, and zero or a negative value
	 * falls back to it. For example, with a quest radius of 200 and a point 150 m away, a radius
	 * of 0 gives true, while the same point with a radius of 100 gives false.
	 */
	public boolean isAvailable(double latitude, double longitude, int radius)
	{
		float[] rets = new float[1];
		Location.distanceBetween(latitude, longitude, mLatitude, mLongitude, rets);
		
		radius = (radius>0) ? radius : mRadius;
		
		if (rets[0] != Float.NaN)
		{
			if (rets[0] <= radius)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}
	
	public String getId()
	{
		return mId;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public String getDescription()
	{
		return mDescription;
	}
	
	public String getType()
	{
		return mType;
	}
	
	public double getLatitude()
	{
		return mLatitude;
	}
	
	public double getLongitude()
	{
		return mLongitude;
	}
	
	public int getRadius()
	{
		return mRadius;
	}
	
	public String getTheme()
	{
		return mTheme;
	}
	
	public boolean isRoute()
	{
		// A type of roi, in any case, marks a route quest. A null type throws here, because
		// equalsIgnoreCase is called on it.
		return getType().equalsIgnoreCase("roi");
	}
	
	public boolean isDebugQuest()
	{
		return mIsDebugQuest;
	}
	
	public Location getLocation()
	{
		Location objLocation = null;
		
		try
		{
			// The result carries the quest centre with the GPS provider name, an accuracy of 1 m,
			// the current time, and zero altitude, bearing and speed.
			objLocation = new Location(LocationManager.GPS_PROVIDER);
			objLocation.setLatitude(mLatitude);
			objLocation.setLongitude(mLongitude);
			objLocation.setAccuracy(1.0f);
			objLocation.setTime(System.currentTimeMillis());
			objLocation.setAltitude(0);
			objLocation.setBearing(0.0f);
			objLocation.setSpeed(0.0f);
		}
		catch (Exception e)
		{
			objLocation = null;
		}
		return objLocation;
	}
	
	public String getTestScript()
	{
		return mTestScript;
	}
	
	public boolean hasBeenCompleted()
	{
		return mCompleted;
	}
	
	public void setCompleted(boolean b)
	{
		mCompleted = b;
	}
	
	public int getNumResults()
	{
		return mResultsJsonStrings.size();
	}
	
	public void addResultsJsonString(String jsonString)
	{
		mResultsJsonStrings.add(jsonString);
	}
	
	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public String getResultsJsonString(int index)
	{
		String jsonString = null;
		try
		{
			jsonString = mResultsJsonStrings.get(index);
		}
		catch (Exception e) {}
		return jsonString;
	}
	
	public int getPoints()
	{
		return mPoints;
	}
	
	public String getCompletionMessage()
	{
		return mCompletionMessage;
	}
	
	public int getThemeId()
	{
		return mThemeId;
	}
	
	public String toString()
	{
		return "ID:"+mId+"  TITLE:"+mTitle+"  DESC:"+mDescription+"  TYPE:"+mType+" LAT:"+mLatitude+" LON: "+mLongitude+" RADIUS:"+mRadius; 
	}
}
