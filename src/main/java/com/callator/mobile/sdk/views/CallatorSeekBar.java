/*
 * Draws a seek bar with a value sign above it: a bitmap rendered from a vector drawable, tinted
 * and labelled with the current progress plus a minimum taken from the view's tag. Only the
 * constructors taking attributes or a theme create that bitmap and the rects, point and paint used
 * with it; when the bitmap is null, onMeasure and onDraw fall back to the platform seek bar.
 * onMeasure makes the view taller by the bitmap height, and onDraw places the bar below that band,
 * then draws the bar, the sign at the progress position, its text and the thumb. setThemeStyles
 * overrides the sign colours and text size, and resource defaults are used for any left unset.
 */
package com.callator.mobile.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.callator.mobile.sdk.model.survey.ui.SurveyTheme;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

public class CallatorSeekBar extends AppCompatSeekBar {

	private Bitmap labelBackground;
	private Paint labelBackgroundPaint;
	private Paint labelTextPaint;
	private Rect barBounds;
	private Rect labelTextRect;
	private Point labelPos;
	/**
	 * Measured height and width from the platform measure pass, taken before the sign height is
	 * added; onDraw uses them to size the bar.
	 */
	int barHeight;
	int viewWidth;
	float progressPosX;
	int labelOffset;
	int thumbX;
	private Drawable progressDrawable;
	private Drawable thumbDrawable;

	private SurveyTheme mTheme;
	private static final String TAG = CallatorSeekBar.class.getSimpleName();
	private Integer signBackgroundBorderColor;
	private Integer signBackgroundColor;
	private Integer signTextColor;
	private Integer signTextSize;
	private Integer signBorderSize;

	public CallatorSeekBar(Context context) {
		super(context);
	}

	public CallatorSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Creating the sign bitmap here is what turns on the custom measure and draw paths.
		this.labelBackground = getBitmapFromVectorDrawable(getContext(), R.drawable.callator_ic_sign_slider);
		this.barBounds = new Rect();
		this.labelTextRect = new Rect();
		this.labelPos = new Point();
		this.labelBackgroundPaint = new Paint();
	}

	public CallatorSeekBar(Context context, SurveyTheme theme) {
		super(context);
		this.labelBackground = getBitmapFromVectorDrawable(getContext(), R.drawable.callator_ic_sign_slider);
		this.barBounds = new Rect();
		this.labelTextRect = new Rect();
		this.labelPos = new Point();
		this.mTheme = theme;
		this.labelBackgroundPaint = new Paint();
	}

	public CallatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		// Leaves the sign bitmap null, so this instance measures and draws like a plain seek bar.
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Renders the drawable at its intrinsic width and height into a new ARGB_8888 bitmap and
	 * returns it.
	 */
	public static Bitmap getBitmapFromVectorDrawable(Context context, int vectorDrawableId) {
		Drawable drawable = AppCompatDrawableManager.get().getDrawable(context, vectorDrawableId);

		// Below API 21 the drawable is wrapped through DrawableCompat and mutated, so its state is
		// not shared with other users of the same resource.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			drawable = DrawableCompat.wrap(drawable).mutate();
		}

		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With a sign bitmap 40 pixels tall and a measured height of 48, the view reports 88, so
		// the sign fits above the bar.
		if (labelBackground != null) {
			this.viewWidth = getMeasuredWidth();
			this.barHeight = getMeasuredHeight();
			setMeasuredDimension(viewWidth, barHeight + this.labelBackground.getHeight());
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {

		if (labelBackground != null) {

			// Set bounds for progress and thumb drawable
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// The bar spans the measured width minus the start and end padding; before API 17
				// left and right padding are used instead.
				this.barBounds.left = getPaddingStart();
				this.barBounds.right = this.barBounds.left +
						this.viewWidth - getPaddingEnd() - getPaddingStart();
			} else {
				this.barBounds.left = getPaddingLeft();
				this.barBounds.right = this.barBounds.left +
						this.viewWidth - getPaddingRight() - getPaddingLeft();
			}
			// The bar starts below the sign band, and its bottom subtracts both vertical paddings
			// from the height measured earlier.
			this.barBounds.top = labelBackground.getHeight() + getPaddingTop();
			this.barBounds.bottom = this.barBounds.top + this.barHeight - getPaddingBottom() - getPaddingTop();

			// Compute label position from the current progress
			this.progressPosX = this.barBounds.left +
					((float) getProgress() / (float) getMax()) * this.barBounds.width();
			// With left 16, width 200, progress 30 and max 100, progressPosX is 76; a 40 pixel
			// wide sign gives labelOffset 20 and labelPos.x 56, centring the sign over the
			// progress point.
			this.labelOffset = this.labelBackground.getWidth() / 2;
			this.labelPos.x = (int) this.progressPosX - this.labelOffset;
			this.labelPos.y = getPaddingTop();

			progressDrawable = getProgressDrawable();
			progressDrawable.setBounds(barBounds.left, barBounds.top, barBounds.right, barBounds.bottom);
			progressDrawable.draw(canvas);

			int minValue = 0;
			try {
				// The tag is expected to be an Integer minimum; a null tag or one of another type
				// throws here, is logged and leaves minValue at 0.
				minValue = (Integer) getTag();
			} catch (Exception e) {
				Logger2.debug(TAG, "Wrong parsing value for minimum slider value: " + getTag());
			}

			// Progress 30 with a tag of 5 shows 35 on the sign.
			String labelText = Integer.toString(getProgress() + minValue);

			labelTextPaint = setTextPaint();
			labelTextPaint.getTextBounds(labelText, 0, labelText.length(), labelTextRect);

			// SRC_IN replaces the colour of the sign's opaque pixels with the theme colour, or
			// with the resource colour when no theme colour was set, keeping the sign's shape.
			labelBackgroundPaint.setColorFilter(new PorterDuffColorFilter(
					this.signBackgroundColor != null ? this.signBackgroundColor :
							getResources().getColor(R.color.callator_slider_sign_background_color),
					PorterDuff.Mode.SRC_IN));
			// After the sign is drawn, its text is centred horizontally on it using the measured
			// text bounds, with the text baseline at the sign's vertical middle.
			canvas.drawBitmap(labelBackground, labelPos.x, labelPos.y, labelBackgroundPaint);

			// Draw label text
			canvas.drawText(labelText, labelPos.x + (labelBackground.getWidth() / 2) - (labelTextRect.width() / 2),
					labelPos.y + labelBackground.getHeight() / 2,
					labelTextPaint);

			// Draw thumb drawable
			thumbX = (int) this.progressPosX - getThumbOffset();
			// The thumb is drawn only from API 16, where getThumb is available. It is drawn at its
			// intrinsic size, with its left edge at progressPosX minus the thumb offset and its
			// top at the bar top.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				thumbDrawable = getThumb();
				thumbDrawable.setBounds(thumbX, barBounds.top,
						thumbX + thumbDrawable.getIntrinsicWidth(),
						barBounds.top + thumbDrawable.getIntrinsicHeight());
				thumbDrawable.draw(canvas);
			}

		} else {
			// Without the sign bitmap the platform draws the bar and thumb as usual.
			super.onDraw(canvas);
		}
	}

	/**
	 * Builds a new anti-aliased paint on each draw, taking the theme text colour and size when set
	 * and the resource values otherwise.
	 */
	private TextPaint setTextPaint() {
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(this.signTextColor != null ? this.signTextColor
				: getResources().getColor(R.color.callator_survey_slider_label_text_color));
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setTextSize(this.signTextSize != null ? this.signTextSize
				: getResources().getDimensionPixelSize(R.dimen.callator_survey_slider_label_text_size));
		return textPaint;
	}

	public void setThemeStyles(SurveyTheme theme) {
		// Which values to copy is decided from the argument, and the values are read from it too.
		if (theme != null) {
			// Each field is overwritten only when the theme supplies it, so earlier values survive
			// a partial theme; sizes are converted to pixels with the current display metrics.
			if (theme.slider_sign_text_color != null) {
				this.signTextColor = SurveyTheme.getColor(theme.slider_sign_text_color);
			}
			if (theme.slider_sign_background_color != null) {
				this.signBackgroundColor = SurveyTheme.getColor(theme.slider_sign_background_color);
			}
			if (theme.slider_sign_border_color != null) {
				this.signBackgroundBorderColor = SurveyTheme.getColor(theme.slider_sign_border_color);
			}
			if (theme.slider_sign_text_size != null) {
				this.signTextSize = SurveyTheme.getPixelDimension(theme.slider_sign_text_size,
						getResources().getDisplayMetrics());
			}
			if (theme.slider_sign_border_size != null) {
				this.signBorderSize = SurveyTheme.getPixelDimension(theme.slider_sign_border_size,
						getResources().getDisplayMetrics());
			}
		}
		// Redraws even for a null theme, which changes nothing.
		invalidate();
	}
}
