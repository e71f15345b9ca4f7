package com.callator.mobile.sdk.views;

import android.content.Context;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * A star rating bar that reports the rating chosen by the user to a
 * {@link CallatorOnRatingBarInterface}.
 */
public class CallatorStarRatingBar extends AppCompatRatingBar implements RatingBar.OnRatingBarChangeListener {

    private CallatorOnRatingBarInterface ratingListener;

    public CallatorStarRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnRatingBarChangeListener(this);
    }

    public void setOnRatingListener(CallatorOnRatingBarInterface listener) {
        if (listener != null) {
            ratingListener = listener;
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (fromUser && ratingListener != null) {
            ratingListener.setRating(rating);
        }
    }
}
