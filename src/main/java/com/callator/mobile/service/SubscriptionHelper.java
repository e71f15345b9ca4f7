package com.callator.mobile.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.callator.mobile.utils.DeviceIds;
import com.callator.mobile.utils.log.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the active SIM subscriptions (API 22+).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class SubscriptionHelper {

    private static final String TAG = "SubscriptionHelper";

    public List<Subscription> getAllSubscriptions(Context context) {
        List<Subscription> result = new ArrayList<Subscription>();
        try {
            List<SubscriptionInfo> infos = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
            if (infos != null) {
                for (SubscriptionInfo info : infos) {
                    result.add(new Subscription(Subscription.MATCH_TYPE.SIM_ID_AS_SLOT_IDX, info.getSimSlotIndex(),
                            String.valueOf(info.getCarrierName()), String.format("%03d%02d", info.getMcc(), info.getMnc()),
                            info.getSubscriptionId(), info.getIccId(), DeviceIds.getDeviceId(), DeviceIds.getSubscriberId()));
                }
            }
        } catch (SecurityException e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
        return result;
    }

    /**
     * @return the subscription of the latest call in the call log, or null when it can't be told
     */
    public Subscription findLastCallSubscription(Context context) {
        String accountId = null;
        try {
            Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[] { CallLog.Calls.PHONE_ACCOUNT_ID }, null, null, CallLog.Calls.DATE + " DESC");
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        accountId = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException e) {
            Logger2.debug(TAG, "No access to the call log");
        }
        if (accountId != null) {
            for (Subscription subscription : getAllSubscriptions(context)) {
                if (subscription.isAccount(accountId)) {
                    return subscription;
                }
            }
        }
        return null;
    }
}
