package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;

import java.util.ArrayList;

/**
 * Progress of a VideoDownloadThread. Times are in ms, sizes in bytes.
 */
public interface VideoDownloadThreadListener
{
	public abstract void videoDownloadThreadStarted(VideoDownloadThread thread, String url);
	public abstract void videoDownloadThreadReceivedResponse(VideoDownloadThread thread, String url, long setupTime);
	public abstract void videoDownloadThreadDownloadProgressUpdated(VideoDownloadThread thread, long bytes, long elapsedTime);
	public abstract void videoDownloadThreadFinished(VideoDownloadThread thread, String url, int bytes, long setupTime, long duration,
			ArrayList<TimedDataChunk> chunks, ArrayList<VideoDownloadThread.DownloadProgress> progress);
	public abstract void videoDownloadThreadFinishedWithError(VideoDownloadThread thread, String url, Exception e);
}
