/*
 * Callback that receives either the endpoints found during speed test setup or an error message.
 */
package com.bralatro.mcc.api.speedtest;

public interface SpeedTestTaskInterface
{
	public void speedTestSetupFinished(String downloadURL, String downloadFile, String downloadPart, String uploadURL, String uploadFile, String pingURL, String pingHost);
	
	public void testError(String errorString);
}
