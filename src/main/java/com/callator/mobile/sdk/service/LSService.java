/*
 * Keeps a screen on/off broadcast receiver registered for as long as this service is alive.
 * onCreate registers a CallatorLockScreenTrigger on the application context for ACTION_SCREEN_ON
 * and ACTION_SCREEN_OFF, and onDestroy unregisters it. startService only launches the service, and
 * START_STICKY asks the system to recreate it after it is killed, which runs onCreate and
 * re-registers the receiver.
 */
package com.callator.mobile.sdk.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.callator.mobile.android.service.AbstractService;
import com.callator.mobile.sdk.broadcast.adtriggers.CallatorLockScreenTrigger;
import com.callator.mobile.utils.log.Logger2;

/**
 * Lockscreen service.
 */
public class LSService extends AbstractService {

  private static final String TAG = LSService.class.getSimpleName();

  /**
   * Screen on/off broadcasts reach only receivers registered at runtime, so this receiver exists
   * only while the service does.
   */
  private CallatorLockScreenTrigger mLockScreenTrigger;
  private Binder mBinder;

  /**
   * Starts up the lock screen service.
   */
  public static final void startService(Context context) {
    Intent intent = new Intent(context, LSService.class);
    context.startService(intent);
  }

  @Override
  public IBinder onBind(Intent arg0) {
    return mBinder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    registerLockScreenReceiver();
    mBinder = new Binder();
  }

  @Override
  protected Handler getHandler() {
    // No UI Handler is used by this service.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterLockScreenReceiver();
  }

  private void registerLockScreenReceiver() {
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    mLockScreenTrigger = new CallatorLockScreenTrigger();
    if (mLockScreenTrigger != null) {
      this.getApplicationContext().registerReceiver(mLockScreenTrigger, filter);
    }
  }

  private void unregisterLockScreenReceiver() {
    if (mLockScreenTrigger != null) {
      try {
        // The receiver was registered on the application context, so it is unregistered from that
        // same context. Any exception here, such as the receiver already being unregistered, is
        // only logged.
        this.getApplicationContext().unregisterReceiver(mLockScreenTrigger);
      } catch (Exception e) {
        Logger2.debug(TAG, "Not registered LockScreenReciver or it's null");
      }
    }
  }
}
