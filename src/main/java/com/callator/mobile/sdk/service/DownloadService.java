package com.callator.mobile.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.callator.mobile.android.service.AbstractService;
import com.callator.mobile.exception.ServerException;
import com.callator.mobile.exception.SuspendedException;
import com.callator.mobile.sdk.exception.TerminatedException;
import com.callator.mobile.service.DownloadService2;
import com.callator.mobile.utils.KillSwitchHelper;
import com.callator.mobile.utils.log.Logger2;

/**
 * Service that downloads ad messages.
 */
public class DownloadService
	extends AbstractService
{

	// boolean parameters
	private static final String DOWNLOAD_NOW_EXTRA = "downloadNow";

	// broadcast channel for received messages
	public static final String FORCE_DOWNLOAD_EVENT = "requestProcessed";
	public static final String FORCE_DOWNLOAD_MESSAGE = "downloadMessage";

	// download progress handler
	private static Handler progressHandler;

	// notification of download message
	public static final String DOWNLOAD_NOTIFICATION = "downloadNotification";

	// logging tag
	protected static final String TAG = DownloadService.class.getName();

	/**
	 * Broadcast channel for received messages
	 */
	protected LocalBroadcastManager broadcaster;

	public static Handler getProgressHandler()
	{
		return progressHandler;
	}

	public static void setProgressHandler(Handler progressHandler)
	{
		DownloadService.progressHandler = progressHandler;
	}

	/**
	 * Runs on a worker thread started in onStartCommand. Terminated and suspended accounts end the
	 * service via sayGoodbye; the progress dialog is always dismissed.
	 */
	public void download(boolean downloadNow)
	{
		if (KillSwitchHelper.isApkBlocked())
		{
			return;
		}
		DownloadService2 downloader = new DownloadService2(this);
		try
		{
			if (downloadNow)
			{
				downloader.downloadTriggers();
			}
			else
			{

				downloader.downloadAds();
			}
		}
		catch (ServerException e)
		{
			// Server errors are only logged, so the caller sees the same result as an empty
			// download.
			Logger2.info(TAG, e.getCanonicalMessage());
		}
		catch (TerminatedException e)
		{
			sayGoodbye(e.getCode(), handleActivationError(e.getCode()));
		}
		catch (SuspendedException e)
		{
			sayGoodbye(e.getCode(), handleActivationError(e.getCode()));
		}
		finally
		{
			dismissProgressAndRefresh();
		}
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Logger2.info(TAG, "Download - destroy download service");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Every start spawns a new thread, so repeated starts can run downloads concurrently.
	 * START_NOT_STICKY means a killed service is not restarted with a null intent.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		super.onStart(intent, startId);
		// A null intent yields a plain ad download and no UI notification.
		final boolean downloadNow = intent != null && intent.getBooleanExtra(DOWNLOAD_NOW_EXTRA, false);
		final boolean requestProcessed = intent != null && intent.getBooleanExtra(FORCE_DOWNLOAD_EVENT, false);
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				Logger2.info(TAG, "Download - starting background thread");
				download(downloadNow);
				Logger2.info(TAG, "Download - stop background thread");
				if (requestProcessed)
				{
					notifyRefreshUi(DOWNLOAD_NOTIFICATION);
				}
			}

		}).start();

		return Service.START_NOT_STICKY;
	}

	/**
	 * Request pending ad data is started.
	 */
	public final static void startService(Context context)
	{
		Intent startServ = new Intent(context, DownloadService.class);
		startServ.putExtra(DOWNLOAD_NOW_EXTRA, false);
		context.startService(startServ);
	}

	/**
	 * Request pending ad data is started.
	 */
	public final static void startServiceWithTryDownloadNow(Context context)
	{
		Intent startServ = new Intent(context, DownloadService.class);
		startServ.putExtra(DOWNLOAD_NOW_EXTRA, true);
		context.startService(startServ);
	}

	/**
	 * Request pending ad data is started.
	 */
	public final static void startServiceForceDownload(Context context)
	{
		Intent startServ = new Intent(context, DownloadService.class);
		startServ.putExtra(DOWNLOAD_NOW_EXTRA, true);
		startServ.putExtra(FORCE_DOWNLOAD_EVENT, true);
		context.startService(startServ);
	}

	/**
	 * Return {@link #progressHandler}
	 */
	@Override
	protected Handler getHandler()
	{
		return progressHandler;
	}

	/*
	 * Trigger UI refresh
	 * @param message Optional message that is sent to the UI, in case <code>null</code> message is given it won't be sent.
	 */
	public void notifyRefreshUi(String message)
	{
		Intent intent = new Intent(FORCE_DOWNLOAD_EVENT);
		if (message != null)
		{
			intent.putExtra(FORCE_DOWNLOAD_MESSAGE, message);
		}
		broadcaster.sendBroadcast(intent);
	}

}
