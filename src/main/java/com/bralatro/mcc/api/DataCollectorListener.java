/*
 * Callbacks a data collector fires when its data, service state, signal, cell, call state,
 * location or battery state changes.
 */
package com.bralatro.mcc.api;

import android.location.Location;

public interface DataCollectorListener
{
	public abstract void dataCollectorChanged();
	public abstract void dataCollectorServiceStateChanged();
	public abstract void dataCollectorSignalStrengthChanged();
	public abstract void dataCollectorCellChanged();
	public abstract void dataCollectorCallStateChanged(int state);
	public abstract void dataCollectorLocationChanged(Location location);
	public abstract void dataCollectorBatteryStateChanged();
}
