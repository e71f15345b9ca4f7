/*
 * Reports whether the device is interactive through PowerManager.isInteractive and logs the
 * answer. @TargetApi only silences lint and does not guard the call, so this implementation needs
 * API level 20 or higher at run time.
 */
package com.callator.mobile.utils.screen;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.PowerManager;

import com.callator.mobile.utils.log.Logger2;

/**
 * Implementation of API for checking if screen is on, available since Android 4.4W
 * 
 */
class InteractiveScreenApi implements ScreenApi {
  
  private static final String TAG = "NewScreenApis";
  
  public InteractiveScreenApi() {
  }
  
  @Override
  @TargetApi(20)
  public boolean isScreenInteractive(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    boolean isInteractive = powerManager.isInteractive();
    
    Logger2.debug(TAG, String.format("isInteractive returns %b", isInteractive));
    return isInteractive;
  }
  
}
