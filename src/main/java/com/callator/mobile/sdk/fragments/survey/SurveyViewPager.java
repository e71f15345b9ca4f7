package com.callator.mobile.sdk.fragments.survey;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * Survey pages change only through the Back/Next buttons, which validate the page first, so
 * swiping is switched off.
 */
public class SurveyViewPager extends ViewPager {

    public SurveyViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
