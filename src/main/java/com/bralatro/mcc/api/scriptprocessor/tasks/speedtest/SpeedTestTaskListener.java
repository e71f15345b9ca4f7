package com.bralatro.mcc.api.scriptprocessor.tasks.speedtest;

import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;

/**
 * Progress of the download, upload and ping phases of a SpeedTestTask, called on the main thread.
 */
public interface SpeedTestTaskListener
{
	public abstract void downloadTaskStarted();
	public abstract void downloadTaskProgressUpdated(DownloadTestResult partialResult);
	public abstract void downloadTaskComplete(DownloadTestResult result);
	public abstract void downloadTaskError(Exception e, DownloadTestResult result);
	public abstract void downloadTaskTimedOut(DownloadTestResult result);

	public abstract void uploadTaskStarted();
	public abstract void uploadTaskProgressUpdated(UploadTestResult partialResult);
	public abstract void uploadTaskComplete(UploadTestResult result);
	public abstract void uploadTaskError(Exception e, UploadTestResult result);
	public abstract void uploadTaskTimedOut(UploadTestResult result);

	public abstract void pingTaskStarted();
	public abstract void pingTaskProgressUpdated(PingTestResult partialResult);
	public abstract void pingTaskComplete(PingTestResult result);
	public abstract void pingTaskError(Exception e, PingTestResult result);
	public abstract void pingTaskTimedOut(PingTestResult result);

	public abstract void speedTestTaskFinished();
}
