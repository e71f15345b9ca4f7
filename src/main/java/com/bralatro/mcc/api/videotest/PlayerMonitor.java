package com.bralatro.mcc.api.videotest;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A {@link PlayerMonitor} holds the metrics extracted from the video player used in a video test, such as
 * buffering time, buffer size, rebuffer counts, errors and video resolution. As the video player plays video
 * and fires listener events, the {@link PlayerMonitor} should be updated.
 */
public abstract class PlayerMonitor {

	private long mInitialBufferSize = 0;
	private long mInitialBufferingTime = 0;
	private long mTotalBufferingTime = 0;
	private long mSetupTime = 0;
	private String mErrorCode = null;
	private String mErrorReason = null;
	private String mUrl = null;
	private int mReBufferCount = 0;
	private int mResolution = 0;
	
	/**
	 * The size of the buffer used to prepare the video for playback
	 * @return The size of the buffer in bytes
	 */
	public long getInitialBufferSize() {
		return mInitialBufferSize;
	}

	/**
	 * Set the size of the buffer as used by the video test engine to prepare the video for playback
	 * @param initialBufferSize - The size of the buffer in bytes
	 */
	public void setInitialBufferSize(long initialBufferSize) {
		this.mInitialBufferSize = initialBufferSize;
	}

	/**
	 * The time taken to buffer before video playback is able to begin
	 * @return The time in milliseconds
	 */
	public long getInitialBufferingTime() {
		return mInitialBufferingTime;
	}

	/**
	 * Set the time taken to buffer before video playback is able to begin
	 * @param initialBufferingTime - The time in milliseconds
	 */
	public void setInitialBufferingTime(long initialBufferingTime) {
		this.mInitialBufferingTime = initialBufferingTime;
	}

	/**
	 * The total time spent re-buffering
	 * @return The time in milliseconds
	 */
	public long getTotalBufferingTime() {
		return mTotalBufferingTime;
	}

	/**
	 * Set the total time spent re-buffering
	 * @param totalBufferingTime - The time in milliseconds
	 */
	public void setTotalBufferingTime(long totalBufferingTime) {
		this.mTotalBufferingTime = totalBufferingTime;
	}

	/**
	 * The time taken for the connection test to receive a response
	 * @return The time in milliseconds
	 */
	public long getSetupTime() {
		return mSetupTime;
	}

	/**
	 * @return The error code associated with a failure
	 */
	public String getErrorCode() {
		return mErrorCode;
	}

	/**
	 * The video stream has errored, set the error code associated with the failure
	 * @param errorCode - The error code associated with the failure
	 */
	public void setErrorCode(String errorCode) {
		this.mErrorCode = errorCode;
	}

	/**
	 * @return The description of the error
	 */
	public String getErrorReason() {
		return mErrorReason;
	}

	/**
	 * Set the description of the error
	 * @param errorReason - The description of the error, this should be a human-readable error
	 */
	public void setErrorReason(String errorReason) {
		this.mErrorReason = errorReason;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * Set the URL used to start the video test
	 * @param url - The video stream URL used to start the test
	 * */
	public void setUrl(String url) {
		this.mUrl = url;
	}

	/**
	 * @return The number of re-buffers
	 */
	public int getRebufferCount() {
		return mReBufferCount;
	}

	/**
	 * Set the number of re-buffers during the video test
	 * @param reBufferCount - The number of re-buffers
	 */
	public void setRebufferCount(int reBufferCount) {
		this.mReBufferCount = reBufferCount;
	}

	/**
	 * Set the video resolution height in pixels e.g. 1080
	 * @param height - The video resolution height in pixels for e.g. 240, 360, 480, 720, 1080
	 * */
	public void setResolution(int height) {
		this.mResolution = height;
	}

	/**
	 * @return The video resolution height in pixels e.g. 1080
	 */
	public int getResolution() {
		return mResolution;
	}
	
	public void reset() {
		setInitialBufferingTime(0);
		setInitialBufferSize(0);
		setTotalBufferingTime(0);
		setRebufferCount(0);
		setUrl(null);
		// After a reset the error code is the literal "NO_ERROR", not null. The constructor's
		// initial value, by contrast, is null. The setup time is not cleared here.
		setErrorCode("NO_ERROR");
		setErrorReason(null);
		setResolution(0);
	}
	
	protected void logDebug(String tag, String message) {
		BralatroTools.log(tag, message);
	}
	
	protected void logInfo(String tag, String message) {
		BralatroTools.logInfo(tag, message);
	}
	
	protected void logError(String tag, String message) {
		BralatroTools.logError(tag, message);
	}
	
	protected void logException(String tag, Exception e) {
		BralatroTools.logException(tag, e);
	}

    /**
     * @param context
     * @return A url to use for testing throughput via a simple connection test to a url, or null if no such url is available.
     */
	public static String getConnectionTestUrl(Context context) {
		return null;
	}

    public ConnectionTestThread performConnectionTest(String url, boolean testThroughput, ConnectionTestListener listener) {
        ConnectionTestThread thread = new ConnectionTestThread(url, testThroughput, listener);
        thread.start();
        return thread;
    }


    /**
     * Runs one HTTP probe against a URL off the calling thread and reports the result on the main
     * looper. The setup time it measures is written back into the enclosing monitor, so a later
     * getSetupTime() reflects the last probe that got a response.
     */
    public class ConnectionTestThread extends Thread {
        public boolean mIsCancelled = false;

        public boolean testThroughput = false;
        public String url = null;
        public ConnectionTestListener listener = null;
        public HttpURLConnection con = null;

        public ConnectionTestThread(String url, boolean testThroughput, ConnectionTestListener listener) {
            this.url = url;
            this.testThroughput = testThroughput;
            this.listener = listener;
        }

        /**
         * Sets the flag before disconnecting, so a result runnable that runs after this point sees
         * the flag and skips the listener. Disconnecting from another thread can make the blocked
         * read or connect throw. That path ends in the catch block, whose posted runnable is also
         * suppressed by the flag.
         */
        public void cancel() {
            try {
                mIsCancelled = true;
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void run() {
            // The flag is cleared at start, so calling cancel() before the thread begins running
            // has no effect.
            mIsCancelled = false;
            // Every listener callback, including the error code and reason writes, happens on the
            // main thread, never on this worker.
            final Handler handler = new Handler(Looper.getMainLooper());
            InputStream is = null;
            final Bundle bundle = new Bundle();

            try {
                // Perform a connection to the Given URL
                long startTimestamp = SystemClock.elapsedRealtime();

                String logTag = this.getClass().getName();
                logDebug(logTag, "Testing connection to " + url);

                // This is a static switch that affects every HttpURLConnection in the process, not
                // just this one.
                HttpURLConnection.setFollowRedirects(true);
                con = (HttpURLConnection) (new URL(url)).openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                // A HEAD request only times the response. GET is needed when throughput is
                // measured, because the body is read.
                con.setRequestMethod(testThroughput ? "GET" : "HEAD");

                int resultCode = con.getResponseCode();
                String resultMessage = con.getResponseMessage();

                // The setup time covers connect plus the time until response headers arrive, on
                // the monotonic clock, so wall-clock changes cannot skew it.
                mSetupTime = SystemClock.elapsedRealtime() - startTimestamp;

                logDebug(logTag, "Response: " + resultCode + " " + resultMessage + " (" + mSetupTime + " ms)");

                // The cast to int is fine in practice: the 5 s connect and read timeouts keep the
                // value far below the int range.
                bundle.putInt(ConnectionTestListener.SETUP_TIME_EXTRA, (int)mSetupTime);

                // Only an exact 200 counts as success. Other 2xx codes and any 3xx left after
                // redirects are reported as CONNECTION_FAILED.
                if (resultCode == 200) {
                    // Perform a bandwidth test if requested
                    if (testThroughput && !mIsCancelled) {
                        try {
                            is = con.getInputStream();
                            int bufferSize = 8096;
                            byte[] buffer = new byte[bufferSize];
                            // The read stops at whichever comes first: 3 MiB (3 × 1024 × 1024
                            // bytes), 5000 ms, or end of stream. The limits are checked only after
                            // each read, so the total can go over by up to one buffer.
                            int test_max_bytes = 3145728;
                            int test_max_time = 5000;

                            long bytesTransferred = 0;
                            long bytesStartTimestamp = SystemClock.elapsedRealtime();
                            long elapsedMilliSeconds = 0;
                            long bandwidthBytes;

                            do {
                                long lastRead = is.read(buffer);
                                if (lastRead == -1) {
                                    break;
                                }
                                else {
                                    bytesTransferred += lastRead;
                                }

                                elapsedMilliSeconds = SystemClock.elapsedRealtime() - bytesStartTimestamp;

                            } while (elapsedMilliSeconds < test_max_time && bytesTransferred < test_max_bytes);

                            // Calculate bytes per second
                            if (elapsedMilliSeconds > 0) {
                                // Example: 3,145,728 bytes in 2,000 ms gives 3,145,728 × 1000 /
                                // 2000 = 1,572,864 bytes/s, which the log shows as 12,582 kbps.
                                bandwidthBytes = (bytesTransferred * 1000) / elapsedMilliSeconds;    // Bytes is a long, prevent int overflow
                                bundle.putLong(ConnectionTestListener.BANDWIDTH_EXTRA, bandwidthBytes);

                                logDebug(logTag, "Bandwidth: " + ((bandwidthBytes * 8) / 1000) + " kbps (" + bytesTransferred + " bytes in " + elapsedMilliSeconds + " ms, " + bandwidthBytes + " bytes/sec)");
                            }

                            is.close();
                            is = null;
                        } catch (Exception e) {
                            logException(this.getClass().getName(), e);
                        }
                    }

                    // Notify for success
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null && !mIsCancelled) {
                                listener.onConnectionTestResult(ConnectionTestListener.CONNECTION_SUCCESS, bundle);
                            }
                        }
                    });
                } else {
                    // Failed with resultCode, notify UI
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null && !mIsCancelled) {
                                mErrorCode = "videostreamv2_network_error";
                                mErrorReason = "Network Error";
                                listener.onConnectionTestResult(ConnectionTestListener.CONNECTION_FAILED, bundle);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                logException(this.getClass().getName(), e);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null && !mIsCancelled) {
                            mErrorCode = "videostreamv2_network_error";
                            mErrorReason = "Network Error";
                            listener.onConnectionTestResult(ConnectionTestListener.CONNECTION_FAILED, bundle);
                        }
                    }
                });
            } finally {
                // This closes the stream if the throughput read threw before it could close it.
                // disconnect() then releases the connection in every case.
                try {
                    if (is != null) {
                        is.close();
                        is = null;
                    }
                } catch (Exception e) {
                }

                if (con != null) {
                    con.disconnect();
                }
            }
        }
    }

	public interface ConnectionTestListener {
		public static int CONNECTION_SUCCESS = 0;
		public static int CONNECTION_FAILED = 1;

        public static String SETUP_TIME_EXTRA = "setup_time";
        public static String BANDWIDTH_EXTRA = "bandwidth";

        void onConnectionTestResult(int result, Bundle bundle);
	}

}
