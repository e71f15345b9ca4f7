package com.callator.mobile.sdk.utils;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * Interpolators of the expand/collapse animations, chosen by a type number.
 */
public class ExpandableLayoutUtils {

    public static final int ACCELERATE_DECELERATE_INTERPOLATOR = 0;
    public static final int ACCELERATE_INTERPOLATOR = 1;
    public static final int DECELERATE_INTERPOLATOR = 5;
    public static final int LINEAR_INTERPOLATOR = 8;

    /**
     * @param interpolatorType one of the *_INTERPOLATOR constants; other values give the
     *                         accelerate-decelerate interpolator
     */
    public static TimeInterpolator createInterpolator(int interpolatorType) {
        switch (interpolatorType) {
            case ACCELERATE_INTERPOLATOR:
                return new AccelerateInterpolator();
            case DECELERATE_INTERPOLATOR:
                return new DecelerateInterpolator();
            case LINEAR_INTERPOLATOR:
                return new LinearInterpolator();
            default:
                return new AccelerateDecelerateInterpolator();
        }
    }
}
