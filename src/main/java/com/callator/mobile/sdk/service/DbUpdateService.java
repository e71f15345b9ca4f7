package com.callator.mobile.sdk.service;

import android.app.IntentService;
import android.content.Intent;

import com.callator.mobile.dao.schema.ScreenDbHelper;
import com.callator.mobile.sdk.AccountStatus;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.Status;
import com.callator.mobile.utils.log.Logger2;

public class DbUpdateService
	extends IntentService
{

	private static final String TAG = "DbUpdateService";
	private static final String LOG_TAG = TAG;

	public DbUpdateService()
	{
		super("DbUpdateService");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Reading the status opens the database, which runs any pending schema upgrade here
		// instead of on a caller's thread.
		if (!ScreenDbHelper.isUpToDate())
		{
			Logger2.debug(LOG_TAG, "Touching DB...");
			long startTs = System.currentTimeMillis();
			Status status = CallatorService.getStatus(this);
			long endTs = System.currentTimeMillis();
			AccountStatus accountStatus = status.getAccountStatus();
			// Logs the state once more so the log shows whether the touch brought the database up
			// to date.
			Logger2.debug(LOG_TAG, String.format("Done. isDbUpToDate=%b, accountStatus=%s (took %d ms)",
					ScreenDbHelper.isUpToDate(), accountStatus.name(), (endTs - startTs)));
		}
	}

}
