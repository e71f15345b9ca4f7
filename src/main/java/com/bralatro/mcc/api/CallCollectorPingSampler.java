/*
 * Runs as a background thread that repeatedly measures round-trip latency to the host of a given
 * URL and turns each batch of measurements into a MOS call-quality estimate. run uses the system
 * ping command, and performHttpPingSample is an alternative that times TCP connects to port 80.
 * Both wait mStartDelay once, then loop until mMaxDuration has passed or cancel clears isRunning.
 * Each pass skips measuring on slow mobile links without WiFi, fills a fresh mPingTimes list, and
 * then sleeps mPingInterval. calculateProgress then reduces the list to average ping and jitter,
 * scores it with calculateMos and reports to the listener.
 */
package com.bralatro.mcc.api;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class CallCollectorPingSampler extends Thread
{
    /**
     * Sent to ping as the -s payload size in bytes.
     */
    private static final int PING_PACKET_SIZE = 32;

    /**
     * Set true when a sampling method starts and cleared only by cancel; the loops check it
     * between steps, so a cancel takes effect at the next check.
     */
    private boolean isRunning = false;

	private Context mContext = null;
	private CallCollectorListener mListener = null;

	private long mPingInterval = 0;
	private long mStartDelay = 0;
	private long mMaxDuration = 0;
	private long mMaxSampleDuration = 0;
	private long mMaxPings = 0;
	private long mInterPingDelay = 0;

	/**
	 * Replaced by a new list at the start of every sample, so each score covers one sample only.
	 */
	private ArrayList<CallPingSample> mPingTimes = new ArrayList<CallPingSample>();
	
	private String mHost;
	private String mPath;
	
	/**
	 * Held in a field so cancel, running on another thread, can close it and abort a blocking
	 * connect.
	 */
	private Socket mSocket = null;
	
	private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;

    /**
     * Held in a field so cancel can destroy the process, which ends the blocking readLine loop
     * with end of stream.
     */
    private Process mPingProcess = null;

	/**
	 * All durations are in milliseconds, since they are compared with elapsedRealtime and divided
	 * by 1000 for ping's seconds options; maxPings is a count per sample.
	 */
	public CallCollectorPingSampler(Context context, long startDelay, long pingInterval, String url, long interPingDelay, long maxPings, long maxSampleDuration, long maxDuration)
	{
		super();
		
		mStartDelay = startDelay;
		mPingInterval = pingInterval;
		mMaxSampleDuration = maxSampleDuration;
		mMaxDuration = maxDuration;
		mInterPingDelay = interPingDelay;
		mMaxPings = maxPings;
		mContext = context;
		
		// If the URL cannot be parsed, the exception is swallowed and mHost and mPath stay null.
		try
		{
			URL newUrl = new URL(url);
			mHost = newUrl.getHost();
			mPath = newUrl.getPath();
		}
		catch (Exception ex)
		{
			
		}
	}
	
	public void setListener(CallCollectorListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * Clears the flag first so that loops woken by the interrupt or by closed I/O see it and exit.
	 * interrupt ends any sleep, and closing the socket or destroying the process unblocks a
	 * pending connect or read.
	 */
	public void cancel()
	{
		isRunning = false;
		
		interrupt();
		
		try
		{
			if (mOutputStream != null) mOutputStream.close();
		}
		catch (Exception e)
		{
			
		}
		
		try
		{
			if (mInputStream != null) mInputStream.close();
		}
		catch (Exception e)
		{
			
		}
		
		try
		{
			if (mSocket != null) mSocket.close();
		}
		catch (Exception e)
		{
			
		}

        try {
            if (mPingProcess != null) mPingProcess.destroy();
        }
        catch (Exception ex)
        {

        }
	}
	
	@Override
	public void run()
	{
        performIcmpPingSample();
	}

    public void performIcmpPingSample() {
        try {
            long startTime = SystemClock.elapsedRealtime();

            isRunning = true;

            // Stays false until the first pass, so the start delay is applied once per run, not
            // before every sample.
            boolean isFirstRun = false;

            // Only the first setup pings of the whole run are ignored
            int setupPingsIgnored = 0;

            while (isRunning && SystemClock.elapsedRealtime() - startTime < mMaxDuration) {
                if (!isFirstRun) {
                    isFirstRun = true;
                    try {
                        Thread.sleep(mStartDelay);
                    } catch (Exception ex) {

                    }
                }

                mPingTimes = new ArrayList<CallPingSample>();

                boolean slowMobileConnection = false;

                // GPRS, EDGE and unknown mobile types count as slow; any other type, or a
                // connected WiFi, allows sampling.
                int mobileConnectionType = BralatroNetworkTools
                        .getMobileDataConnectionType(mContext);

                if (mobileConnectionType == TelephonyManager.NETWORK_TYPE_GPRS
                        || mobileConnectionType == TelephonyManager.NETWORK_TYPE_EDGE
                        || mobileConnectionType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    slowMobileConnection = true;
                }

                // Skip pinging on slow mobile connections unless WiFi is connected
                if (BralatroNetworkTools.isWifiConnected(mContext)
                        || !slowMobileConnection) {
                    // Example: delays of 1000 ms, 10 pings and a 15000 ms sample limit give "ping
                    // -i 1.0 -c 10 -w 15.0 -s 32 host". ping itself enforces the count and the
                    // deadline.
                    mPingProcess = Runtime.getRuntime().exec("ping -i " + ((double) mInterPingDelay / 1000d) + " -c " + mMaxPings +  " -w " +  ((double) mMaxSampleDuration / 1000d) + " -s " + PING_PACKET_SIZE + " " + mHost);

                    if (mPingProcess != null) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(mPingProcess.getInputStream()));
                        String line;

                        int pingSuccess = 0;

                        // Sample elapsed times are relative to the process start. startTime is
                        // kept, so the mMaxDuration window checked by the outer loop is not
                        // restarted.
                        long sampleStartTime = SystemClock.elapsedRealtime();

                        // Blocks until ping prints a line, and ends when ping exits after -c
                        // replies or the -w deadline, or when cancel destroys it.
                        while ((line = br.readLine()) != null) {
                            long endTime = SystemClock.elapsedRealtime();

                            try {
                                int timeIndex = line.indexOf("time=");
                                if (timeIndex != -1) {
                                    String resultString = line.substring(timeIndex + 5);
                                    int resultIndex = resultString.indexOf("ms");
                                    if (resultIndex > -1) {
                                        // Ping reports fractional milliseconds, truncate to whole ms
                                        String timeString = resultString.substring(0, resultIndex).trim();
                                        // Example: "time=23.4 ms" leaves "23.4 " before "ms",
                                        // which parses to 23.4 and truncates to 23.
                                        int pingTime = (int)Double.parseDouble(timeString.trim());

                                        if (setupPingsIgnored < 2) {
                                            setupPingsIgnored++;

                                            BralatroTools.log(getClass().getName(), "MOS Ignoring setup ICMP ping: " + pingTime + " ms");
                                        } else {
                                            BralatroTools.log(getClass().getName(), "MOS ICMP Ping performed: " + pingTime + " ms");

                                            mPingTimes.add(new CallPingSample((int)(endTime - sampleStartTime), pingTime));

                                            pingSuccess++;
                                        }
                                    }
                                }
                            } catch (Exception ex) {

                            }
                        }
                    }
                }

                // After a cancel, no score is reported and there is no sleep.
                if (isRunning) {
                    calculateProgress();

                    try {
                        BralatroTools.log(getClass().getName(), "MOS ICMP Ping sample finished: sleeping");
                        // Gap measured from the end of one sample to the start of the next. An
                        // interrupt ends it early, and the loop then sees isRunning false.
                        Thread.sleep(mPingInterval);
                    } catch (Exception ex) {

                    }
                }
            }
        } catch (Exception e) {

        } finally {
            // Runs on every exit path, including exceptions, so the ping process does not outlive
            // the thread.
            try {
                if (mPingProcess != null) mPingProcess.destroy();
            }
            catch (Exception ex)
            {

            }
        }
    }
	
	/**
	 * Same outer loop as the ICMP variant, but each ping is the time taken to open a TCP
	 * connection to port 80; run does not call this method.
	 */
	public void performHttpPingSample()
	{
		try
		{
			long startTime = SystemClock.elapsedRealtime();
			
			isRunning = true;

            boolean isFirstRun = false;
			while (isRunning && SystemClock.elapsedRealtime() - startTime < mMaxDuration)
			{
                if (!isFirstRun) {
                    isFirstRun = true;
                    try {
                        Thread.sleep(mStartDelay);
                    } catch (Exception ex) {

                    }
                }

				boolean sampleDone = false;
				int pingSuccess = 0;
				
				mPingTimes = new ArrayList<CallPingSample>();

                // Reset on every sample, so the first two attempts of each sample are discarded.
                int setupPingsIgnored = 0;

                boolean slowMobileConnection = false;

                int mobileConnectionType = BralatroNetworkTools
                        .getMobileDataConnectionType(mContext);

                if (mobileConnectionType == TelephonyManager.NETWORK_TYPE_GPRS
                        || mobileConnectionType == TelephonyManager.NETWORK_TYPE_EDGE
                        || mobileConnectionType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    slowMobileConnection = true;
                }

				if (BralatroNetworkTools.isWifiConnected(mContext) || !slowMobileConnection)
				{
					// Start of this sample, used for the sample duration limit
					long pingStartTime = SystemClock.elapsedRealtime();
					
					// One connect attempt per pass until the sample reaches mMaxPings or exceeds
					// mMaxSampleDuration.
					while (!sampleDone && isRunning)
					{
						try
						{
			    		    mSocket = new Socket();
							
							long socketStartTime = SystemClock.elapsedRealtime();
			    		    // Blocks for at most 5000 ms. A timeout, refusal or unresolved host
			    		    // throws into the catch below.
			    		    mSocket.connect(new InetSocketAddress(mHost, 80), 5000);
							long socketEndTime = SystemClock.elapsedRealtime();

                            int pingTime = (int)(socketEndTime - socketStartTime);
                            if (setupPingsIgnored < 2) {
                                setupPingsIgnored++;

                                BralatroTools.log(getClass().getName(), "MOS Ignoring setup ping: " + pingTime + " ms");
                            } else {
                                BralatroTools.log(getClass().getName(), "MOS Ping performed: " + pingTime + " ms");

                                // The elapsed value here is counted from the start of the whole
                                // run, not from the start of the sample.
                                mPingTimes.add(new CallPingSample((int)(socketEndTime - startTime), pingTime));

                                pingSuccess++;
                            }
						}
						catch (Exception e)
						{
                            // Failures also use up the two setup slots. Later failures are stored
                            // with pingTime -1, which calculateProgress counts as lost.
                            if (setupPingsIgnored < 2) {
                                setupPingsIgnored++;

                                BralatroTools.log(getClass().getName(), "MOS Ignored setup ping: " + e.toString());
                            } else {
                                BralatroTools.log(getClass().getName(), "MOS Ping performed: " + e.toString());

                                mPingTimes.add(new CallPingSample((int)(SystemClock.elapsedRealtime() - startTime), -1));

                                // Failures count toward mMaxPings, so a sample ends after a fixed
                                // number of attempts whether or not they succeeded.
                                pingSuccess++;
                            }
						}
						finally
						{
							try
							{
								// A new socket is made for every attempt, so each one is closed
								// here.
								if (mSocket != null) mSocket.close();
							}
							catch (Exception e)
							{
								
							}
						}
						
						// Checked only after an attempt, so a 5 s connect can push a sample past
						// mMaxSampleDuration.
						if (pingSuccess == mMaxPings || SystemClock.elapsedRealtime() - pingStartTime > mMaxSampleDuration)
						{
							sampleDone = true;
						}
						else
						{
							// Not inside its own try, so an interrupt here reaches the outer catch
							// and ends the whole run.
							Thread.sleep(mInterPingDelay);
						}
					}
				}

				if (isRunning)
			    {
					calculateProgress();
		    	    
			    	try
			    	{
                        BralatroTools.log(getClass().getName(), "MOS Ping sample finished: sleeping");
			    	    
			    	    Thread.sleep(mPingInterval);
			    	}
			    	catch (Exception e)
			    	{
			    		
			    	}
			    }
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Averages the response times and their consecutive differences (jitter) over the valid
	 * samples, then scores them and notifies the listener.
	 */
	private void calculateProgress()
	{
		long totalJitter = 0;
        int jitterCount = 0;
		long previousPing = Long.MAX_VALUE;
		long totalPing = 0;
		long lostPackets = 0;
		
		for (int i = 0; i < mPingTimes.size(); i++)
		{
			CallPingSample ping = mPingTimes.get(i);

            if (ping != null) {
                // pingTime at or below zero counts as lost. This covers failures stored as -1 and
                // ICMP replies truncated to 0 ms.
                if (ping.pingTime > 0)
                {
                    // Long.MAX_VALUE marks that no valid sample has been seen yet, so the first
                    // one adds no jitter.
                    if (previousPing != Long.MAX_VALUE)
                    {
                        totalJitter = totalJitter + Math.abs(ping.pingTime - previousPing);
                    }
                    totalPing += ping.pingTime;
                    previousPing = ping.pingTime;
                    jitterCount++;
                }
                else
                {
                    lostPackets++;
                }
            }
		}
		
		// With no valid samples, nothing is logged and the listener is not called.
		if (jitterCount > 0)
        {
            long averageJitter = 0;
            if (jitterCount > 1)
            {
                // Divides by the number of differences. Example: pings 40, 60, 50 give differences
                // 20 and 10, so jitter is 30 / 2 = 15 and average ping is 150 / 3 = 50.
                averageJitter = totalJitter / (jitterCount - 1);
            }

            long averagePing = totalPing / jitterCount;

            // Loss is passed as 0, so the score depends on delay and jitter only.
            double score = calculateMos(averagePing, averageJitter, 0);

            BralatroTools.log(getClass().getName(), "Avg. Ping " + averagePing + " ms, Jitter " + averageJitter + " ms, MOS " + score);

            if (mListener != null)
            {
                mListener.callEventMosScoreCalculated(
                        score,
                        (int)averagePing,
                        (int)averageJitter);
            }
        }
	}
	
	/**
	 * Maps delay, jitter and loss percentage to a rating R by subtracting impairments from a base
	 * value, then maps R to a MOS of 1 or more using a cubic formula.
	 */
	private double calculateMos(long pingTime, long jitter, long percentageLost)
    {
		final double EMODEL_CONSTANT = 93.2d;
		
		double mos = 1;
		double rating = 0;
		double delay = 0;
		double price = 0;
		
		// Jitter counts double, plus 10 ms. Example: ping 50 and jitter 10 give 80, below 160, so
		// the delay impairment is 80 / 40 = 2; ping 200 and jitter 20 give 250, so it is (250 -
		// 120) / 10 = 13.
		price = (jitter * 2) + pingTime + 10;
        if (price < 160)
            delay = (price / 40) ;
        else
        	delay = ((price - 120) / 10);
        
        price = percentageLost * 2.5;
        
        rating = EMODEL_CONSTANT - delay - price;
        // Clamping at 0 makes both formula terms 0, so the lowest score is 1.
        rating = rating < 0 ? 0 : rating;
        
        // Example: R = 93.2 - 2 = 91.2 gives 1 + 3.192 + 0.000007 * 91.2 * 31.2 * 8.8 ≈ 4.37.
        mos = 1 + (0.035 * rating) + (0.000007 * rating * (rating - 60) * (100 - rating));
        
		return mos;
    }
	
	/**
	 * One measurement: elapsed is milliseconds since the reference start time, and pingTime is the
	 * response in milliseconds, or -1 for a failed connect.
	 */
	private class CallPingSample
	{
		public int pingTime = 0;
		public int elapsed = 0;

        public CallPingSample(int elapsedTime, int responseTime)
        {
            elapsed = elapsedTime;
            pingTime = responseTime;

        }

		@Override
		public String toString()
		{
			// Example output: "1500,42".
			return elapsed + "," + pingTime;
		}
	}
}
