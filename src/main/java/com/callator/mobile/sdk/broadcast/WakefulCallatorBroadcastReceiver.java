/*
 * Base receiver whose final onReceive screens every broadcast before a subclass sees it. It
 * returns when ScreenDbHelper.checkAndUpdate, given the subclass's simple name, returns true, or
 * when the kill switch is active; otherwise it calls onReceiveImpl.
 */
package com.callator.mobile.sdk.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.callator.mobile.dao.schema.ScreenDbHelper;
import com.callator.mobile.utils.KillSwitchHelper;

public abstract class WakefulCallatorBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
	public final void onReceive(Context context, Intent intent) {
        if (ScreenDbHelper.checkAndUpdate(getClass().getSimpleName())) {
            return;
        }

		if (KillSwitchHelper.isApkBlocked()) {
			return; // emergency kill switch
		}
		
		onReceiveImpl(context, intent);
	}

    /**
     * Implemented by subclasses to handle the received broadcast
     */
    protected abstract void onReceiveImpl(final Context context, final Intent intent);
}
