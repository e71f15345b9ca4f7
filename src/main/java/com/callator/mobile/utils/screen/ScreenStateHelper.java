package com.callator.mobile.utils.screen;

import android.content.Context;
import android.os.Build;

/**
 * Tells whether the screen is on, choosing the screen API the platform level offers.
 */
public class ScreenStateHelper {

    public static final ScreenStateHelper instance = new ScreenStateHelper();

    private final ScreenApi screenApi = Build.VERSION.SDK_INT >= 20
            ? new InteractiveScreenApi() : new LegacyScreenApi();

    public boolean isInteractive(Context context) {
        return screenApi.isScreenInteractive(context);
    }

    /**
     * Static access to the same check.
     */
    public static class ScreenStateChecker {

        protected ScreenStateChecker() {
        }

        public static boolean isScreenOn(Context context) {
            return instance.isInteractive(context);
        }

        public static boolean isInteractive(Context context) {
            return instance.isInteractive(context);
        }

        public static boolean isScreenInteractive(Context context) {
            return instance.isInteractive(context);
        }
    }
}
