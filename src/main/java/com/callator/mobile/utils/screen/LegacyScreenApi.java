/*
 * Reports whether the screen is on through the deprecated PowerManager.isScreenOn, the older
 * counterpart of isInteractive. It logs the answer under its own tag before returning it
 * unchanged.
 */
package com.callator.mobile.utils.screen;

import android.content.Context;
import android.os.PowerManager;

import com.callator.mobile.utils.log.Logger2;

/**
 * Implementation API for checking if screen is on, available prior
 * to Android 4.4W
 * 
 */
class LegacyScreenApi implements ScreenApi {
  
  private static final String TAG = "OldScreenApis";
  
  public LegacyScreenApi() {
  }
  
  @SuppressWarnings("deprecation")
  @Override
  public boolean isScreenInteractive(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    boolean isInteractive = powerManager.isScreenOn();

    Logger2.debug(TAG, String.format("isInteractive returns %b", isInteractive));
    return isInteractive;
  }

}
