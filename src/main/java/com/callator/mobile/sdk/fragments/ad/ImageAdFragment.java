/*
 * Displays an image ad inside its host activity, optionally shrunk into an overlay, along with a
 * rating bar, a styled call-to-action button and touch tracking. onAttach reads the overlay size
 * and aspect ratio from the activity intent. initUi then resolves the image file, lays out the
 * overlay, loads the image and configures rating, in that order. afterShowAd later adds the
 * call-to-action button. Once that button exists, isValidViewToClickOn accepts clicks only from it
 * and onTouch stops recording touch coordinates. mAd, addToShowContext, eventProperties and
 * openAdImage are inherited from the base class.
 */
package com.callator.mobile.sdk.fragments.ad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.model.survey.ui.SurveyTheme;
import com.callator.mobile.sdk.views.CallatorFaceRatingBar;
import com.callator.mobile.sdk.views.CallatorOnRatingBarInterface;
import com.callator.mobile.sdk.views.CallatorStarRatingBar;
import com.callator.mobile.service.AdDeliveryHelper;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ImageAdFragment
        extends AbstractImageAdFragment
        implements View.OnTouchListener, CallatorOnRatingBarInterface {

    /**
     * Rate types compared case-insensitively against the ad's rate type to decide which rating bar
     * stays visible.
     */
    public static final String STAR    = "STAR";
    public static final String SMILEY  = "SMILEY";
    /**
     * Key passed with the campaign id to AdDeliveryHelper.getResourceFile to locate the ad's image
     * file.
     */
    public static final String IMAGE_FILE_KEY = "images_SINGLE";

    private static final String TAG = ImageAdFragment.class.getName();

    /**
     * Application context assigned in initUi; it is null before that call.
     */
    private Context context;

    /* Accommodate having a different call to action button from the default */
    private Button callToActionButton;

    /**
     * Width divided by height, used when the intent carries no ratio; height is computed as width
     * / ratio, so this value makes the overlay taller than it is wide.
     */
    private static final float DEFAULT_ASPECT_RATIO = 0.5625F;

    /**
     * Margin between the overlay and the screen edges.
     */
    private static final String MARGIN_DIMEN = "5dp";

    /**
     * Position of the overlay on one axis, mapped from the ad's alignment codes: 1 gives START, 2
     * gives END and any other code gives MIDDLE.
     */
    private enum Alignment {
        START, MIDDLE, END;
    }

    /**
     * Overlay width as a percent of the display width; it is 0 when the extra is absent, and only
     * values strictly between 0 and 100 produce an overlay.
     */
    private int overlayPercent;
    /**
     * Aspect ratio as text, parsed with Float.parseFloat in layoutOverlay; null selects
     * DEFAULT_ASPECT_RATIO.
     */
    private String aspectRatio;

    /**
     * Resolved in initUi; it may be null or point to a file that does not exist, and
     * getImageFileInputStream reports both cases as FileNotFoundException.
     */
    protected File mImageFile = null;

    //Prevents handling the same click twice from touch events
    private boolean clickHandled = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Values come from the activity's intent extras, not from the fragment arguments, and the
        // extras bundle is dereferenced directly, so the launching intent must carry extras.
        Bundle args = activity.getIntent().getExtras();

        overlayPercent = args.containsKey("extra_ad_overlay") ? args.getInt("extra_ad_overlay") : 0;
        aspectRatio = args.containsKey("extra_ad_ratio") ? args.getString("extra_ad_ratio") : null;
    }

    /**
     * mImageFile is resolved first because getImageFileInputStream depends on it; after that the
     * overlay is laid out, the image is loaded and the rating views are configured.
     */
    @Override
    protected void initUi() {
        context = getActivity().getApplicationContext();

        AdDeliveryHelper helper = new AdDeliveryHelper(context);
        mImageFile = helper.getResourceFile(mAd.getCampaignId(), IMAGE_FILE_KEY);

        Logger2.debug(TAG, String.format("mImageFile: %s, exists: %b", mImageFile == null? "null" : mImageFile.toString(), (mImageFile != null? mImageFile.exists() : false)));

        setupOverlayIfNeeded();

        setupImage();

        setupRating();
    }

    /**
     * Opens the image only when the file is set and exists; otherwise it throws, so callers get an
     * exception instead of a stream for a missing file.
     */
    @Override
    protected FileInputStream getImageFileInputStream()
            throws FileNotFoundException {

        if (mImageFile != null && mImageFile.exists()) {
            return new FileInputStream(mImageFile);
        }
        throw new FileNotFoundException("Can not open image file, invalid variable value");
    }

    /**
     * Shows the rating layout only when the ad's hot key is "R" and toggles the vendor logo from a
     * boolean resource. It then hides whichever rating bar does not match the rate type. When the
     * ad is shown from the gallery, the remaining bar is disabled instead of wired to setRating. A
     * rate type matching neither constant leaves both bars visible.
     */
    protected void setupRating() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            boolean isRating = "R".equals(mAd.getHotKey());

            activity.findViewById(R.id.callator_rating_layout).setVisibility(isRating? View.VISIBLE : View.GONE);

            /* Accommodate icon in rating slider */
            ((RelativeLayout) activity.findViewById(R.id.vendor_logo)).setVisibility(getResources().getBoolean(R.bool.callator_enable_rating_logo)? View.VISIBLE : View.GONE);

            if (isRating) {
                CallatorFaceRatingBar faceRB = (CallatorFaceRatingBar) activity.findViewById(R.id.callator_rating_face_ratingbar);
                CallatorStarRatingBar starRB = (CallatorStarRatingBar) activity.findViewById(R.id.callator_rating_star_ratingbar);

                // The rate type is read from addToShowContext's ad, while the hot key above comes
                // from mAd.
                String ratingType = addToShowContext.getAd().getRateType();

                if (ratingType.equalsIgnoreCase(SMILEY)) {
                    /* when invoked from AdGallery, user can't rate ads*/
                    if(mIsShownFromGallery) {
                        faceRB.setEnabled(false);
                    } else {
                        faceRB.setOnRatingListener(this);
                    }

                    starRB.setVisibility(View.GONE);
                }
                if (ratingType.equalsIgnoreCase(STAR)) {
                    /* when invoked from AdGallery, user can't rate ads*/
                    if(mIsShownFromGallery ) {
                        starRB.setEnabled(false);
                    } else {
                        starRB.setOnRatingListener(this);
                    }
                    faceRB.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Click and touch listeners are attached only when ad clicks are enabled. The view is made
     * visible even if no bitmap was loaded. clickHandled is reset so that a touch can trigger one
     * click on the fresh image.
     */
    protected void setupImage() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            final ImageView imageView = (ImageView) activity.findViewById(R.id.img_ad);
            if (mIsAdClickEnabled) {
                imageView.setOnClickListener(this);
                imageView.setOnTouchListener(this);
            }

            /*
             * Load image via stream.
             */
            image = openAdImage();
            if (image != null) {
                imageView.setImageBitmap(image);
            }
            imageView.setVisibility(View.VISIBLE);
            clickHandled = false;
        }
    }

    /**
     * Only a percent strictly between 0 and 100 changes the root; 0 (no extra) or 100 and above
     * leaves the full-screen layout untouched.
     */
    protected void setupOverlayIfNeeded() {
        if(overlayPercent > 0 && overlayPercent < 100) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FrameLayout root = (FrameLayout) activity.findViewById(R.id.callator_ad_root);

                Alignment horizontalAlignment = Alignment.MIDDLE, verticalAlignment = Alignment.MIDDLE;
                if(mAd.getAlignmentX() == 1) {
                    horizontalAlignment = Alignment.START;
                } else if(mAd.getAlignmentX() == 2) {
                    horizontalAlignment = Alignment.END;
                }

                if(mAd.getAlignmentY() == 1) {
                    verticalAlignment = Alignment.START;
                } else if(mAd.getAlignmentY() == 2) {
                    verticalAlignment = Alignment.END;
                }

                layoutOverlay(root, overlayPercent, aspectRatio, horizontalAlignment, verticalAlignment);
            }
        }
    }

    /**
     * Sizes the overlay from the display width. For example, a 1080x1920 display at 50% with the
     * default ratio gives width 540 and height round(540/0.5625) = 960. A centred overlay gets
     * fixed layout params; any other alignment positions the content by padding the root instead
     * of resizing it.
     */
    private void layoutOverlay(FrameLayout view, int overlayPercent, String aspectRatio, Alignment horizontalAlignment, Alignment verticalAlignment) {
        float ratio = aspectRatio == null? DEFAULT_ASPECT_RATIO : Float.parseFloat(aspectRatio);

        Display display = getActivity().getWindowManager().getDefaultDisplay();

        Point size = null;
        int width, height, fullWidth, fullHeight;
        // Display.getSize is available from API 13; older versions fall back to getWidth and
        // getHeight.
        if(Build.VERSION.SDK_INT >= 13) {
            size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;

            fullWidth  = size.x;
            fullHeight = size.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();

            fullWidth = display.getWidth();
            fullHeight = display.getHeight();
        }

        float percent = ((float)overlayPercent)/100;
        width = Math.round(width * percent);
        height = Math.round(width/ratio);

        // For example, a 1080x1600 display at 90% gives width 972 and height 1728. With a 72px
        // status bar that exceeds 1528, so height becomes round(1600*0.95) = 1520 and width
        // becomes round(1520*0.5625) = 855.
        if(height > (fullHeight - getStatusBarHeight())) { //Height too big try 95% of height and scaling
            height = Math.round(fullHeight * 0.95f);
            width = Math.round(height * ratio);
        }

        if(horizontalAlignment == Alignment.MIDDLE && verticalAlignment == Alignment.MIDDLE) { //Simple case to centre
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            view.setLayoutParams(params);
        } else {
            int margin = SurveyTheme.getPixelDimension(MARGIN_DIMEN, getResources().getDisplayMetrics());

            // Leftover space on each axis, with the vertical space excluding the status bar. START
            // puts the margin before the overlay and the rest after it, END does the reverse, and
            // MIDDLE splits the space evenly using integer division, so one pixel is dropped when
            // the space is odd.
            int horizontalSpace = fullWidth - width, verticalSpace = fullHeight - getStatusBarHeight() - height;
            int paddingLeft = 0, paddingRight, paddingTop = 0, paddingBottom;

            //Set horizontal positioning value
            if(horizontalAlignment == Alignment.START) {
                paddingLeft = margin;
                paddingRight = horizontalSpace - paddingLeft;
            } else if(horizontalAlignment == Alignment.END) {
                paddingRight = margin;
                paddingLeft = horizontalSpace - paddingRight;
            } else {
                paddingRight = paddingLeft = horizontalSpace/2;
            }

            //Set vertical positioning value
            if(verticalAlignment == Alignment.START) {
                paddingTop = margin;
                paddingBottom = verticalSpace - paddingTop;
            } else if(verticalAlignment == Alignment.END) {
                paddingBottom = margin;
                paddingTop = verticalSpace - paddingBottom;
            } else {
                paddingBottom = paddingTop = verticalSpace/2;
            }

            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }


        FragmentActivity activity = getActivity();
        if(activity != null) {
            Resources resources = getResources();

            // Both resource integers are percents compared as fractions, so a value of 40 means
            // 0.40. The header and footer are hidden when the ratio is above one threshold or the
            // overlay percent is below the other.
            int sizePercent = resources.getInteger(R.integer.callator_remove_ad_controls_below_size_percent);
            int ratioPercent = resources.getInteger(R.integer.callator_remove_ad_controls_above_aspect_ratio_percent);
            boolean hide = ratio > (((float)ratioPercent)/100) || percent < (((float)sizePercent)/100);

            //Hide the ad controls for overlays that are too small or too wide
            if(hide) {
                activity.findViewById(R.id.ad_view_header).setVisibility(View.GONE);
                activity.findViewById(R.id.ad_view_footer).setVisibility(View.GONE);
            }
        }

        //allow tapping outside the overlayed ad to close it
        ((View) view.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ImageAdFragment.this.addToShowContext.isShowedFromGallery()) {
                    getActivity().finish();
                } else {
                    ImageAdFragment.this.notifyCloseMeRequest();
                }
            }
        });
    }

    /**
     * Runs after the base class shows the ad. It hides the footer for "R" hot-key ads shown
     * outside the gallery, then sets up the call-to-action button. It does nothing when the
     * activity, context or ad is missing.
     */
    @Override
    protected void afterShowAd() {
        super.afterShowAd();
        FragmentActivity activity = getActivity();
        if (activity != null && addToShowContext != null && addToShowContext.getAd() != null) {
            boolean isRating = "R".equals(addToShowContext.getAd().getHotKey());
            boolean isFromGallery = addToShowContext.isShowedFromGallery();
            if (isRating && !isFromGallery) {
                activity.findViewById(R.id.ad_view_footer).setVisibility(View.GONE);
            }

            /* Add call to action button if its text is not blank */
            setupCallToActionButton(activity, addToShowContext.getAd());
        }

    }

    /**
     * Only non-blank button text creates the button, and assigning callToActionButton switches
     * isValidViewToClickOn and onTouch into button-only mode. The colour, text colour, size and
     * font are each applied only when the ad supplies a value.
     */
    private void setupCallToActionButton(FragmentActivity activity, Ad ad) {
        String buttonText = ad.getButtonText();
        boolean hasCallToActionButton = !TextUtils2.isBlank(buttonText);
        if (hasCallToActionButton) {
            callToActionButton = (Button) activity.findViewById(R.id.ad_action_button);
            callToActionButton.setText(buttonText);
            callToActionButton.setVisibility(View.VISIBLE);

            //Style colour based on Ad data
            if (!TextUtils2.isBlank(ad.getCallToActionButtonColour())) {
                // The button background is cast to GradientDrawable, so the layout must give the
                // button that kind of background for recolouring to work.
                GradientDrawable drawable =  (GradientDrawable) callToActionButton.getBackground();
                drawable.setColor(parseColor(ad.getCallToActionButtonColour()));
                callToActionButton.setBackgroundDrawable(drawable);
            }

            //Apply the correct text colour if its in the Ad
            if (!TextUtils2.isBlank(ad.getCallToActionButtonTextColour())) {
                callToActionButton.setTextColor(parseColor(ad.getCallToActionButtonTextColour()));
            }

            //Apply correct font size
            int fontSize = 0;
            if (ad.getCallToActionButtonTextSize() != null && !ad.getCallToActionButtonTextSize().isEmpty()) {
                //convert string into pixel dimention
                fontSize = SurveyTheme.getPixelDimension(ad.getCallToActionButtonTextSize(), getResources().getDisplayMetrics());
            }

            // The size is computed in pixels and applied as pixels, so density is applied once.
            if (fontSize != 0) {
                callToActionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }

            //Correct font name
            if (!TextUtils2.isBlank(ad.getCallToActionButtonFontName())) {
                Typeface currentFont = Typeface.create(ad.getCallToActionButtonFontName(), Typeface.NORMAL);
                callToActionButton.setTypeface(currentFont);
            }

            // only click on button
            callToActionButton.setOnClickListener(this);
        }
    }


    @Override
    protected boolean isValidViewToClickOn(View view) {
        //Go ahead if there is no button needed or if this is the button is clicked
        return callToActionButton == null || view == callToActionButton;
    }

    /**
     * Rating-bar callback that forwards the chosen rating to the inherited onSetRating.
     */
    @Override
    public void setRating(float rating) {
        onSetRating(rating);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when that resource
     * is not found.
     */
    public int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Stores the view's class name, size and rounded touch coordinates in the feedback bundle
     * under "cattr", and does nothing if any argument is null.
     */
    protected void addClickPropertiesToTrackingEvent(View v, MotionEvent event, Bundle feedback) {
        if (feedback != null && v != null && event != null) {
            int xCoordinate = Math.round(event.getX());
            int yCoordinate = Math.round(event.getY());

            String className = v.getClass().getSimpleName();
            int    width     = v.getWidth();
            int    height    = v.getHeight();

            //Set cattr to have the form cattr="ImageView,300,189,113,353"
            String cattr = String.format("%s,%d,%d,%d,%d",
                    className,
                    width,
                    height,
                    xCoordinate,
                    yCoordinate);

            Logger2.debug(TAG, String.format("onTouch: cattr=%s", cattr));

            feedback.putString("cattr", cattr);
        }
    }

    /**
     * Hook deciding whether onTouch also performs the click; this class returns false, which
     * leaves clicks to the click listener.
     */
    protected boolean doClickFromTouch() {
        return false;
    }

    /**
     * Each touch event (down, move, up) overwrites cattr while there is no call-to-action button
     * and eventProperties is set. Because doClickFromTouch returns false here, onTouch returns
     * false and the event continues to the click listener. clickHandled limits any touch-triggered
     * click to one per setupImage.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;

        Bundle feedbackProperties = eventProperties;
        //Only track touches when there is no call to action button
        if (callToActionButton == null && feedbackProperties != null) {

            event.getAction();
            addClickPropertiesToTrackingEvent(v, event, feedbackProperties);
            if (doClickFromTouch() && !clickHandled) {
                clickHandled = true;
                handled = true;
                onClick(v);
            }
        }

        return handled;
    }
}
