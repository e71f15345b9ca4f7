package com.callator.mobile.sdk.service.ad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.callator.mobile.features.callinfo.CallDirection;
import com.callator.mobile.features.callinfo.CallInfo;
import com.callator.mobile.utils.log.Logger2;

/**
 * Started on each phone state change: follows the call state and, when a call ends, shows the
 * end-of-call ad for it. Number and direction come from the call log when it can be read.
 */
public class EOCService extends IntentService {

    private static final String TAG = "EOCService";

    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static long callStart;

    public EOCService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int state = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
        synchronized (EOCService.class) {
            if (state == TelephonyManager.CALL_STATE_OFFHOOK && lastState != TelephonyManager.CALL_STATE_OFFHOOK) {
                callStart = System.currentTimeMillis();
            } else if (state == TelephonyManager.CALL_STATE_IDLE && lastState == TelephonyManager.CALL_STATE_OFFHOOK) {
                ShowAdService.showAdAfterEoc(this, readLastCall(System.currentTimeMillis() - callStart));
            }
            lastState = state;
        }
    }

    private CallInfo readLastCall(long duration) {
        String number = null;
        CallDirection direction = CallDirection.BOTH;
        try {
            Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE }, null, null, CallLog.Calls.DATE + " DESC");
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        number = cursor.getString(0);
                        direction = cursor.getInt(1) == CallLog.Calls.OUTGOING_TYPE ? CallDirection.OUTGOING
                                : CallDirection.INCOMING;
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException e) {
            Logger2.debug(TAG, "No access to the call log");
        }
        return new CallInfo(number, duration, direction);
    }
}
