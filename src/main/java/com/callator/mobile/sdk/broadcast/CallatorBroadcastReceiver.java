package com.callator.mobile.sdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callator.mobile.dao.schema.ScreenDbHelper;
import com.callator.mobile.utils.KillSwitchHelper;

/**
 * Base for receivers: skips the broadcast when ScreenDbHelper reports it or the kill switch is
 * on, otherwise delegates to onReceiveImpl.
 */
public abstract class CallatorBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ScreenDbHelper.checkAndUpdate(getClass().getSimpleName())) {
            return;
        }
        if (KillSwitchHelper.isApkBlocked()) {
            return;
        }
        onReceiveImpl(context, intent);
    }

    public abstract void onReceiveImpl(Context context, Intent intent);
}
