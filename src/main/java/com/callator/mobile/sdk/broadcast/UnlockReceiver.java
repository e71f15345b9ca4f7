/*
 * Handles unlock broadcasts. It always passes the event to ReceiverHelper under the unlock hook
 * tag. When the user is judged present and the account status is ACTIVE, it records an UNLOCK
 * trigger event and asks ShowAdService for the unlock ad. Presence comes from the keyguard state,
 * or, on API 21 and later with no secure lock, from whether the device is interactive.
 */
package com.callator.mobile.sdk.broadcast;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.callator.mobile.dao.AdTriggerEventsDao;
import com.callator.mobile.model.ad.trigger.events.AdTriggerEvent;
import com.callator.mobile.model.ad.trigger.events.AdTriggerEventType;
import com.callator.mobile.sdk.AccountStatus;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.service.ad.ShowAdService;
import com.callator.mobile.utils.log.Logger2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UnlockReceiver extends CallatorBroadcastReceiver {

    private static final String TAG = UnlockReceiver.class.getSimpleName();

    public UnlockReceiver() {
	}

	@Override
	public void onReceiveImpl(final Context context, final Intent intent) {
        new ReceiverHelper().handleHookEvent(context, ReceiverHelper.HOOK_SOURCE_UNLOCK_RECEIVER, null);

            // The ad logic runs only when isUserAbsent returns false; the hook call above runs
            // either way.
            if (!isUserAbsent(context)) {

                if (!CallatorService.getStatus(context).getAccountStatus().equals(AccountStatus.ACTIVE)) {
                    Logger2.info(TAG, "Account is not ACTIVE. Skipping event.");
                    return;
                }

                AdTriggerEventsDao eventsDao = new AdTriggerEventsDao(context);
                eventsDao.add(new AdTriggerEvent(AdTriggerEventType.UNLOCK));

                Logger2.debug(TAG, "Showing the ad now with unlock trigger");

                ShowAdService.showAdAfterUnlockEvent(context);
            }
	}

    /**
     * With a secure lock, the user counts as present once the keyguard no longer restricts input.
     * Without one on API 21 and later, the keyguard may never engage, so a non-interactive device
     * is treated as absent instead.
     */
    public boolean isUserAbsent(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isKeyguardRestricted = km.inKeyguardRestrictedInputMode();
        if (Build.VERSION.SDK_INT >= 21) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isScreenLockDisabled = isScreenLockDisabled(context);
            if (isScreenLockDisabled) {
                if (Build.VERSION.SDK_INT < 17) {
                    Logger2.debug(TAG, "No screen lock on android 3.0 - 4.1: User-presence will not be detected! Please switch to 'Swipe'");
                }
                return !pm.isInteractive();
            }
        }

        return isKeyguardRestricted;
    }

    /**
     * Starts from true. On API 23 and later the result is the negation of isDeviceSecure; below
     * that it calls the hidden LockPatternUtils.isLockScreenDisabled through reflection. An
     * InvocationTargetException from that call keeps the default true, and a null result becomes
     * false through the string conversion. Any other failure sets false, so isUserAbsent falls
     * back to the keyguard check.
     */
    private boolean isScreenLockDisabled(Context context) {
        boolean isLockScreenDisabled = true;

        if (Build.VERSION.SDK_INT >= 23) {
            KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(context.KEYGUARD_SERVICE);
            isLockScreenDisabled = !mKeyguardManager.isDeviceSecure();
        } else {
            try {
                Class lockUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
                Object lockUtils = lockUtilsClass.getConstructor(Context.class).newInstance(context);
                Method method = lockUtilsClass.getMethod("isLockScreenDisabled");

                // Handle the type of exception which
                // isLockScreenDisabled() method can throw i.e,
                // "java.lang.reflect.InvocationTargetException"
                try {
                    isLockScreenDisabled = Boolean.valueOf(String.valueOf(method.invoke(lockUtils)));
                } catch (InvocationTargetException invocationTargetException) {
                    Logger2.debug(TAG, "Expected exception with screen lock type equals 'None': " + invocationTargetException);
                }
            } catch (Exception e) {
                Logger2.debug(TAG, "Error detecting whether screen lock is disabled: " + e);
                e.printStackTrace();
                isLockScreenDisabled = false;
            }
        }

        return isLockScreenDisabled;
    }
}
