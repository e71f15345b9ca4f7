package com.callator.mobile.sdk.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.callator.mobile.service.AdTriggerEventsService2;
import com.callator.mobile.utils.log.Logger2;

public class AdTriggerEventsService
	extends IntentService
{

	private static final String TAG = "AdTriggerEventsService";

	public AdTriggerEventsService()
	{
		super(TAG);
	}

	/**
	 * Fire-and-forget; the IntentService runs the work off the main thread and stops itself when
	 * done.
	 */
	public static void track(final Context context)
	{
		context.startService(new Intent(context, AdTriggerEventsService.class));
	}

	@Override
	protected void onHandleIntent(final Intent workIntent)
	{
		// Any failure is logged and dropped, so a failed send never crashes the service and is not
		// retried here.
		try
		{
			new AdTriggerEventsService2(this).sendTriggerEvents();
		}
		catch (Exception e)
		{
			Logger2.errorWithThrowable(TAG, e.getMessage(), e);
		}
	}

}
