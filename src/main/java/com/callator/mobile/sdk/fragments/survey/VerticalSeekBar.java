/*
 * Draws and handles a seek bar turned on its side so that it runs bottom to top. The overrides
 * work as a set: measuring, sizing and drawing all swap width and height and then rotate the
 * canvas, so the superclass lays itself out as if horizontal. Touch input is mapped from the
 * vertical Y coordinate to progress and can be adjusted by an optional validator before it is
 * applied.
 */
package com.callator.mobile.sdk.fragments.survey;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.callator.mobile.sdk.views.CallatorSeekBar;

/**
 * A SeekBar that can be placed vertically instead of horizontally. The slider increases from bottom to top.
 */
public class VerticalSeekBar extends CallatorSeekBar {

    /**
     * Optional hook that can replace the progress computed from a touch; when null the raw touch
     * progress is used.
     */
    private TouchProgressValidator mTouchProgressValidator;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are passed to the superclass swapped, so it sizes its track along the
        // view's vertical extent.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measured with swapped specs, so its result is swapped back to give this
        // view a tall shape.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees and shifting left by the view height makes the superclass's
        // horizontal drawing land inside the view, with its start at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the vertical drag; the block is lifted
                // again on ACTION_UP.
                getParent().requestDisallowInterceptTouchEvent(true);
                setProgressOnTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressOnTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                setProgressOnTouch(event);
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }

    private void setProgressOnTouch(MotionEvent event) {
        // Y grows downwards, so it is inverted: with max 100, height 400 and y 100 the progress is
        // 100 - 25 = 75, the top edge gives max and the bottom gives 0.
        int progress = getMax() - (int) (getMax() * event.getY() / getHeight());

        if (mTouchProgressValidator != null) {
            progress = mTouchProgressValidator.onTouchProgress(progress);
        }
        setProgress(progress);

        // Re-applies the swapped size to the superclass after the progress change.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    public void setTouchProgressValidator(TouchProgressValidator touchProgressValidatorCallback) {
        mTouchProgressValidator = touchProgressValidatorCallback;
    }

    public interface TouchProgressValidator {
        /**
         * @param progress progress to validate
         * @return valid progress to set by touch
         */
        int onTouchProgress(int progress);
    }
}
