/*
 * Shows five toggle buttons inflated from a layout as a one-to-five face rating. A click on any
 * button goes to onClick, which reads the digit after the underscore in the clicked view's
 * resource name. It checks every child up to that index, unchecks the rest, stores the index plus
 * one as the rating and passes the same value to the registered listener. The rating stays 0 until
 * the first click, and setEnabled switches the container and all five buttons together.
 */
package com.callator.mobile.sdk.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.callator.sdk.R;

public class CallatorFaceRatingBar extends LinearLayout implements View.OnClickListener {

    private ToggleButton positiveButton;
    private ToggleButton positiveFullButton;
    private ToggleButton neutralButton;
    private ToggleButton negativeButton;
    private ToggleButton negativeFullButton;
    /**
     * Holds the last clicked index plus one, so 1 to 5 after a click and 0 before any.
     */
    private float rating;
    private CallatorOnRatingBarInterface ratingListener;

    public CallatorFaceRatingBar(Context context) {
        super(context);
        initViews(context);
    }

    public CallatorFaceRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // The buttons must exist before the lookups below, so inflation comes first; the fields
        // are then bound by id, with index 0 as the most negative face.
        inflate(context, R.layout.callator_face_rating_bar, this);
        negativeFullButton = (ToggleButton) findViewById(R.id.ratingbutton_0);
        negativeButton = (ToggleButton) findViewById(R.id.ratingbutton_1);
        neutralButton = (ToggleButton) findViewById(R.id.ratingbutton_2);
        positiveButton = (ToggleButton) findViewById(R.id.ratingbutton_3);
        positiveFullButton = (ToggleButton) findViewById(R.id.ratingbutton_4);

        updateButtonBackgrounds();
        setOnClickListener();
    }

    // Update button backgrounds; the theme-aware getDrawable overload is used from API level 21.
    private void updateButtonBackgrounds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            negativeFullButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.callator_button_negative_full, null));
            negativeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.callator_button_negative, null));
            neutralButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.callator_button_neutral, null));
            positiveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.callator_button_positive, null));
            positiveFullButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.callator_button_positive_full, null));
        } else {
            negativeFullButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.callator_button_negative_full));
            negativeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.callator_button_negative));
            neutralButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.callator_button_neutral));
            positiveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.callator_button_positive));
            positiveFullButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.callator_button_positive_full));
        }
    }

    /**
     * Routes all five buttons to this view's onClick; called once from initViews.
     */
    public void setOnClickListener() {
        negativeFullButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        positiveFullButton.setOnClickListener(this);
    }

    public void setOnRatingListener(CallatorOnRatingBarInterface listener) {
        // A null argument is ignored, so a listener that is already set cannot be cleared this
        // way.
        if (listener != null) {
            ratingListener = listener;
        }
    }

    @Override
    public void onClick(View v) {
        // For the button with id ratingbutton_3, the element after the first underscore is 3 and
        // resourceNumber becomes 3.0; this relies on the digit being the second
        // underscore-separated part of the full resource name.
        String id = getResources().getResourceName(v.getId());
        float resourceNumber = Float.parseFloat(id.split("_")[1]);
        int childNum = getChildCount();
        for (int i = 0; i < childNum; i++) {
            // Child i is cast to ToggleButton and treated as the button for index i, so the
            // children must be those buttons in index order.
            ToggleButton button = (ToggleButton) getChildAt(i);
            // With resourceNumber 3, children 0 to 3 are checked and child 4 is unchecked, filling
            // the faces up to the clicked one.
            if (i <= resourceNumber) {
                button.setChecked(true);
            } else {
                button.setChecked(false);
            }
        }
        // Number of ToggleButton starts from 0
        // Indices 0..4 map to ratings 1..5.
        rating = resourceNumber + 1f;
        if (ratingListener != null) {
            // The listener gets the same value as rating, here 4 for index 3.
            ratingListener.setRating(resourceNumber + 1f);
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);

        // Each child button follows the value passed.
        negativeFullButton.setEnabled(isEnabled);
        negativeButton.setEnabled(isEnabled);
        neutralButton.setEnabled(isEnabled);
        positiveButton.setEnabled(isEnabled);
        positiveFullButton.setEnabled(isEnabled);
    }

    /**
     * Returns 0 until a button has been clicked; changing the enabled state does not change it.
     */
    public float getRating() {
        return rating;
    }
}
