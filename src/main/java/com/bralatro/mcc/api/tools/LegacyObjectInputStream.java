/*
 * Lets Java-serialized data written under old class names be read back into the current classes.
 * Each class descriptor read from the stream is checked against CLASS_MAPPING, and a matching old
 * name is swapped for its new one before the stream resolves the class. Names not in the table
 * pass through unchanged.
 */
package com.bralatro.mcc.api.tools;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;

public class LegacyObjectInputStream extends ObjectInputStream
{
	/**
	 * Each row pairs an old fully qualified name (index 0) with its replacement (index 1);
	 * matching is exact and case-sensitive.
	 */
	public static final String[][] CLASS_MAPPING = 
	{
		{"com.bralatro.datalogger.core.batterymanager.BatteryMonitor", "com.bralatro.mcc.api.batterymonitor.BatteryMonitor"},
		{"com.bralatro.datalogger.core.batterymanager.DailyBatteryUsage", "com.bralatro.mcc.api.batterymonitor.DailyBatteryUsage"},
		{"com.bralatro.datalogger.core.registration.RegistrationDetails", "com.bralatro.mcc.api.registration.RegistrationDetails"},
		{"com.bralatro.datalogger.core.types.DataCollection", "com.bralatro.mcc.api.types.DataCollection"},
		{"com.bralatro.datalogger.core.types.NeighbouringCell", "com.bralatro.mcc.api.types.NeighbouringCell"},
		{"com.bralatro.datalogger.core.types.NeighbouringCellList", "com.bralatro.mcc.api.types.NeighbouringCellList"},
		{"com.bralatro.datalogger.core.types.AlertEvent", "com.bralatro.mcc.api.types.AlertEvent"},
		{"com.bralatro.datalogger.core.reportedproblems.ReportedProblem", "com.bralatro.mcc.api.reportedproblems.ReportedProblem"},
		{"com.bralatro.datalogger.core.reportedproblems.ReportedProblemMessage", "com.bralatro.mcc.api.reportedproblems.ReportedProblemMessage"},
		{"com.bralatro.datalogger.core.routetracker.RecordedRoute", "com.bralatro.mcc.api.routetracker.RecordedRoute"},
		{"com.bralatro.datalogger.core.routetracker.RecordedRoutePoint", "com.bralatro.mcc.api.routetracker.RecordedRoutePoint"},
	};
	
	public LegacyObjectInputStream(InputStream in) throws IOException
	{
		super(in);
	}

	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException ,ClassNotFoundException 
	{
		// This descriptor carries the class name recorded when the data was written, not the
		// current one.
		ObjectStreamClass osc = super.readClassDescriptor();
		
		try
		{			
			String className = osc.getName();
			
			// Linear scan over the table, once per class descriptor in the stream.
			for (int i=0; i < CLASS_MAPPING.length; i++)
			{
				if (className.equals(CLASS_MAPPING[i][0]))
				{
					Log.i(getClass().getName(), "Converting " + CLASS_MAPPING[i][0] + " -> " + CLASS_MAPPING[i][1]);
					
					String newName = CLASS_MAPPING[i][1];
		    
					try 
					{
						// Rewrite the descriptor's private class name so the old serialized data maps to the new class
						Field f = osc.getClass().getDeclaredField("className");
						f.setAccessible(true);
						f.set(osc, newName);
					} 
					catch (Exception e) 
					{
						Log.e(getClass().getName(), "Error", e);
						// The private field is not available here; use the local descriptor of the new class instead
						osc = ObjectStreamClass.lookup(Class.forName(newName));
					}
					// Only the first matching row is applied.
					break;
				}
			}
		} catch (Exception e)
		{ }
		// If the fallback lookup throws, the outer catch swallows it and the descriptor is
		// returned with its old name.
		return osc;
	}
}
