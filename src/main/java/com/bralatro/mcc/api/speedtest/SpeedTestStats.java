/*
 * Mutable holder for the results of one speed measurement: average and peak speed, transferred
 * size, duration, technology type, URL, whether several threads were used, and the speed samples
 * as a JSON array.
 */
package com.bralatro.mcc.api.speedtest;

import org.json.JSONArray;

public class SpeedTestStats
{
    public long speedAvg		= 0L;
    public long speedMax		= 0L;
    public long size			= 0L;
    public long duration        = 0L;
    public int technologyType	= 0;
    public String technologyTypeString	= null;
    public String url			= null;
    public boolean multithreaded = false;
	public JSONArray speedSamples = null;
    
    public SpeedTestStats()
    {	
    }
    
    /**
     * Sets only the speed and technology fields; size, duration, url, multithreaded and
     * speedSamples keep their defaults.
     */
    public SpeedTestStats(long speedAvg, long speedMax, int technologyType, String technologyTypeString)
    {
    	this.speedAvg = speedAvg;
    	this.speedMax = speedMax;
    	this.technologyType = technologyType;
    	this.technologyTypeString = technologyTypeString;
    }
    
    /**
     * Copies every field; speedSamples is copied by reference, so both objects share one
     * JSONArray.
     */
    public SpeedTestStats(SpeedTestStats o)
    {
        this.speedAvg = o.speedAvg;
        this.speedMax = o.speedMax;
        this.size = o.size;
        this.duration = o.duration;
        this.technologyType = o.technologyType;
        this.technologyTypeString = o.technologyTypeString;
        this.url = o.url;
        this.multithreaded = o.multithreaded;
		this.speedSamples = o.speedSamples;
    }
}
