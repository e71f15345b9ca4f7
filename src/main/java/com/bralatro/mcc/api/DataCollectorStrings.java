/*
 * Turns numeric telephony, network, SIM and battery codes into display strings by using each code
 * as an index into a fixed array. Each getter bounds-checks the index and falls back to a text
 * such as "Unknown (n)" for codes the tables do not cover. The array order must therefore match
 * the numeric codes, and inserting or reordering entries shifts every later mapping. Network
 * connection state is the one value mapped by direct comparison instead of by index.
 */
package com.bralatro.mcc.api;

import android.net.NetworkInfo;

public class DataCollectorStrings
{	
	private static final String[] CALL_STATES = 
		{
			"idle",
			"ringing",
			"off_hook"
		};
	private static final String[] DATA_DIRECTIONS = {
		"No traffic",
		"Receiving data",
		"Sending data",
		"Sending & receiving data",
		"Data connection active, physical link down"
	};
	private static final String[] CONNECTION_STATES = {
		"disconnected",
		"connecting",
		"connected",
		"suspended"
	};
	/**
	 * Index is the network type code. Example: 13 gives "LTE", and 16 is past the end, so
	 * getNetworkTypeString returns "Unknown (16)".
	 */
	private static final String[] NETWORK_TYPES = {
		"Unknown",
		"GPRS",
		"EDGE",
		"UMTS",
		"CDMA",
		"EVDO rev. 0",
		"EVDO rev. A",
		"1xRTT",
		"HSDPA",
		"HSUPA",
		"HSPA",
		"iDen",
		"EVDO rev. B",
		"LTE",
        "eHRPD",
        "HSPAP"
	};
    /**
     * Public, so callers index it directly, and no bounds check is applied to such access.
     */
    public static final String[] NETWORK_CONNECTION_TYPES = {
            "Mobile",
            "WIFI",
            "Mobile (MMS)",
            "Mobile (SUPL)",
            "Mobile (DUN)",
            "Mobile (HIPRI)",
            "WIMAX",
            "Bluetooth",
            "Dummy",
            "Ethernet"
    };
	private static final String[] SIM_STATES = 
	{
		"unknown",
		"absent",
		"pin_required",
		"puk_required",
		"network_locked",
		"ready"
	};
	private static final String[] SERVICE_STATES =
	{
		"in_service",
		"out_of_service",
		"emergency_only",
		"telephony_off"
	};
	
	private static final String[] BATTERY_STATUS = 
	{
		"error",
		"unknown",
		"charging",
		"discharging",
		"not_charging",
		"full"
	};
	
	/**
	 * Out-of-range values map to "Unplugged", with a capital letter unlike the table entries, and
	 * not to an "Unknown (n)" text.
	 */
	private static final String[] BATTERY_AC_STATUS ={
		"unplugged",
		"ac_power",
		"usb"
	};
    
    /**
     * Public for direct indexing. Its getter returns "UNKNOWN" without the code for values outside
     * the table.
     */
    public static final String[] PREFERRED_NETWORK_MODES = {
            "GSM_WCDMA",
            "GSM_ONLY",
            "WCDMA_ONLY",
            "GSM_UMTS",
            "CDMA",
            "CDMA_NO_EVDO",
            "EVDO_NO_CDMA",
            "GLOBAL",
            "LTE_CDMA_EVDO",
            "LTE_GSM_WCDMA",
            "LTE_CDMA_EVDO_GSM_WCDMA",
            "LTE_ONLY",
            "LTE_WCDMA"
    };
	
	/**
	 * Negative codes and codes at or past the array length return "Unknown (state)", for example
	 * "Unknown (3)" for a fourth state.
	 */
	public static String getCallStateString(int state)
	{
		String value = "Unknown (" + state + ")";
		if ((state >= 0) && (state < CALL_STATES.length))
		{
			value = CALL_STATES[state];
		}
		return value;
	}
	
	public static String getDataDirectionString(int direction)
	{
		String value = "Unknown (" + direction + ")";
		if ((direction >= 0) && (direction < DATA_DIRECTIONS.length))
		{
			value = DATA_DIRECTIONS[direction];
		}
		return value;
	}
	
	public static String getDataConnectionStateString(int state)
	{
		String value = "Unknown (" + state + ")";
		if ((state >= 0) && (state < CONNECTION_STATES.length)) 
		{
			value = CONNECTION_STATES[state];
		}
		return value;
	}
	
	public static String getNetworkTypeString(int type)
	{
		String value = "Unknown (" + type + ")";
		if ((type >= 0) && (type < NETWORK_TYPES.length))
		{
			value = NETWORK_TYPES[type];
		}
		return value;
	}
	
	public static String getSimStateString(int state)
	{
		String value = "Unknown (" + state + ")";
		if ((state >= 0) && (state < SIM_STATES.length))
		{
			value = SIM_STATES[state];
		}
		return value;
	}
	
	public static String getServiceStateString(int state)
	{
		String value = "Unknown (" + state + ")";
		if ((state >= 0) && (state < SERVICE_STATES.length))
		{
			value = SERVICE_STATES[state];
		}
		return value;
	}
	
	public static String getBatteryStateString(int state)
	{
		String value = "Unknown (" + state + ")";
		if ((state >= 0) && (state < BATTERY_STATUS.length))
		{
			value = BATTERY_STATUS[state];
		}
		return value;
	}
	
	public static String getBatteryACStatusString(int value)
	{
		String stringValue = "Unplugged";
		
		if ((value >= 0) && (value < BATTERY_AC_STATUS.length))
		{
			stringValue = BATTERY_AC_STATUS[value];
		}
		
		return stringValue;
	}
	
	/**
	 * The state must be non-null, since equals is called on it. Any state not matched below, such
	 * as UNKNOWN, yields "disconnected".
	 */
	public static String getNetworkInfoStateString(NetworkInfo.State state)
	{
		String stateString = "disconnected";
		if (state.equals(NetworkInfo.State.CONNECTED))
		{
			stateString = "connected";
		}
		else if (state.equals(NetworkInfo.State.CONNECTING))
		{
			stateString = "connecting";
		}
		else if (state.equals(NetworkInfo.State.DISCONNECTING))
		{
			stateString = "disconnecting";
		}
		else if (state.equals(NetworkInfo.State.SUSPENDED))
		{
			stateString = "suspended";
		}
		else if (state.equals(NetworkInfo.State.DISCONNECTED))
		{
			stateString = "disconnected";
		}
		return stateString;
	}
	
	/**
	 * Unlike the other getters, an out-of-range mode yields a bare "UNKNOWN" without the number.
	 */
	public static String getPreferredNetworkModeString(int mode)
	{
		if (mode < PREFERRED_NETWORK_MODES.length && mode >= 0)
		{
			return PREFERRED_NETWORK_MODES[mode];
		}
		else
		{
			return "UNKNOWN";
		}
	}
}
