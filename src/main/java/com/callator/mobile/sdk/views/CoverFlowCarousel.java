package com.callator.mobile.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * A horizontal strip of items that centres the selected one.
 */
public class CoverFlowCarousel extends Gallery {

    public CoverFlowCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
