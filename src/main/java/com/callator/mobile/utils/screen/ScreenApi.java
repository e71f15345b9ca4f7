package com.callator.mobile.utils.screen;

import android.content.Context;

/**
 * Tells whether the screen is on and interactive, by the API the platform level offers.
 */
interface ScreenApi {

    boolean isScreenInteractive(Context context);
}
