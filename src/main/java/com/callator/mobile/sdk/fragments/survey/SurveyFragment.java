package com.callator.mobile.sdk.fragments.survey;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.HostApplication;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.activity.ThankYouActivity;
import com.callator.mobile.sdk.fragments.FullScreenFragmentInfo;
import com.callator.mobile.sdk.fragments.ad.AbstractImageAdFragment;
import com.callator.mobile.sdk.model.survey.ui.SurveyTheme;
import com.callator.mobile.sdk.model.survey.ui.SurveyThemeParent;
import com.callator.mobile.sdk.service.ad.AdTriggerContext;
import com.callator.mobile.sdk.utils.ResourcesHelper;
import com.callator.mobile.service.AdDeliveryHelper;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Shows a survey ad. It loads the theme, header, JSON-driven pages and background, sends a
 * submission on submit or on pause after interaction, and finishes the activity on failure.
 */
public class SurveyFragment extends AbstractImageAdFragment implements SurveyUiListener {
    private static final String TAG = SurveyFragment.class.getName();

    /** Bundle key - Survey definition JSON. */
    public static final String SURVEY_DEFINITION_KEY
            = "configs_surveyDefinition";

    /** Bundle key - Survey theme definition JSON. */
    public static final String SURVEY_THEME_DEFINITION_KEY
            = "configs_surveyThemeDefinition";

    /** Bundle key - Background image file. */
    public static final String BCK_IMAGE_FILE_KEY
            = "images_surveyBackground";

    /** Bundle key - Background image file for THANKYOU screen. */
    public static final String THANKYOU_BCK_IMAGE_FILE_KEY
            = "images_THANKYOUBCK";

    /** UI helper - handling of all pages, navigation buttons and data submission. */
    private SurveyUiHelper mSurveyUiHelper = null;

    private SurveyTheme mSurveyTheme;

    /** Whether the user clicked submit. */
    private boolean mIsSubmitClicked = false;

    /** A container for Back, Next and Submit buttons. */
    private View mPageNavigation = null;

    /** Background image view. */
    private ImageView mServerBckImageView = null;

    /** Background image file. */
    private File mServerBckImageFile = null;

    private Context mContext;

    private boolean mDisplayError = false;

    /**
     * Everything here runs only for an AppCompatActivity, because the header needs the support
     * action bar; otherwise the fragment shows nothing and reports no error.
     */
    @Override
    protected void showAdContent(Ad mAd, AdTriggerContext triggerContext) {
        this.mAd = mAd;
        // UI and data init.
        // Get context.
        final FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            // The application context is kept so the thank-you screen can be started after the
            // activity is finishing.
            mContext = activity.getApplicationContext();
            // Show survey root layout as it is hidden by default.
            findViewById(activity, "callator_survey_layout").setVisibility(View.VISIBLE);

            // Try to display background image from server, if fails use default background image container.
            displayBackgroundImage(activity, mAd);

            // The theme is loaded before the action bar and page UI are built, since both read it;
            // null means default resources are used.
            mSurveyTheme = getThemeObject(activity, mAd);

            // Set up the action bar with the survey theme.
            SurveyActionBarHelper.setupActionBar((AppCompatActivity) activity, mSurveyTheme);
            // Remember page navigation once.
            mPageNavigation = findViewById(activity, "callator_survey_page_navigation");

            // Get UI JSON reader, falling back to the legacy location if needed.
            Reader jsonReader = null;
            // The downloaded definition is tried first and the legacy content path second; any
            // exception leaves the helper null, which is handled below.
            try {
                jsonReader = getJsonReader(activity, mAd);
                if (jsonReader == null) {
                    // Default json file couldn't be found or read, try using the legacy pathing.
                    Logger2.debug(TAG,"Falling back to using the legacy JSON location");
                    jsonReader = getLegacyJsonReader(activity, mAd);
                }

                if (jsonReader != null) {
                    // Initialize and add UI to a content layout.
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    display.getMetrics(displayMetrics);
                    mSurveyUiHelper = new SurveyUiHelper(
                            activity,
                            activity.getLayoutInflater(),
                            displayMetrics,
                            this,
                            (ViewGroup) findViewById(activity, "callator_survey_content"),
                            findViewById(activity, "callator_survey_button_back"),
                            findViewById(activity, "callator_survey_button_next"),
                            findViewById(activity, "callator_survey_button_submit"),
                            jsonReader,
                            mSurveyTheme,
                            getCorrelationId(triggerContext),
                            null);
                    mSurveyUiHelper.addSurveyUi();
                } else{
                    Logger2.debug(TAG,"Could not create JSON reader");
                }
            } catch (Exception e) {
                Logger2.printStackTraceIfDebuggable(e);
            }

            // A missing reader, a failed parse or pages that were not added all end the survey the
            // same way: the error flag is set and the activity is finished.
            if (mSurveyUiHelper == null || !mSurveyUiHelper.isUiAdded()) {
                Logger2.debug(TAG,"No SurveyUiHelper created or UI not added (logs above), finishing activity.");
                // Signal the error and close the survey.
                mDisplayError = true;
                activity.finish();
            }
        }
    }

    @Override
    protected void initUi() {
        // No UI similar to ad to initialise.
    }

    @Override
    protected boolean displayError() {
        // Read by the base class; it is true only after showAdContent failed to build the survey
        // UI.
        return mDisplayError;
    }

    /**
     * Try to display background image from server.
     * @param mAd Ad object.
     */
    private void displayBackgroundImage(final FragmentActivity activity,
                                        final Ad mAd) {

        // Exactly one of the two background stubs is inflated, so each stub is inflated at most
        // once per display.
        if (!displayServerBackgroundImage(activity, mAd)) {
            // Fall back to built in view to display background.
            ((ViewStub) (activity.findViewById(R.id.callator_img_survey_background_stub)))
                    .inflate();
            Logger2.debug(TAG, "displayBackgroundImage: Using static background image container");
        } else {
            Logger2.debug(TAG, "displayBackgroundImage: Using server background image");
        }
    }

    /**
     * Try to display downloaded background image from server, if any.
     *
     * @param activity Activity.
     * @param ad Ad to display.
     *
     * @return True - server background image is to be used. False
     * otherwise.
     */
    private boolean displayServerBackgroundImage(final FragmentActivity activity,
                                                 final Ad ad) {
        boolean result = false;

        // Try to get downloaded resource.
        String resourceKey = BCK_IMAGE_FILE_KEY;
        // The background file is stored in a field because getImageFileInputStream, called through
        // openAdImage, reads it from there.
        mServerBckImageFile = (new AdDeliveryHelper(activity.getApplicationContext()))
                .getResourceFile(ad.getCampaignId().longValue(), resourceKey);

        boolean fileExists = (mServerBckImageFile != null) && mServerBckImageFile.exists();
        Logger2.debug(TAG,
                String.format("displayServerBackgroundImage: mServerBckImageFile: %s, exists: %b",
                        mServerBckImageFile == null ? "null" : mServerBckImageFile.toString(),
                        fileExists));
        // Decide where to decode/set background image.
        if (fileExists) {
            // Create view.
            ViewStub stub = (ViewStub) activity.findViewById(R.id.callator_img_survey_server_background_stub);
            // The server image view is inflated whenever the file exists, and true is returned
            // even if decoding gives no bitmap, so the static background is then not used.
            mServerBckImageView = (ImageView) stub.inflate();

            // Set background image.
            image = openAdImage();
            if (image != null) {
                mServerBckImageView.setImageBitmap(image);
            }

            result = true;
        }

        return result;
    }

    @Override
    protected FileInputStream getImageFileInputStream() throws FileNotFoundException {
        // Only valid after displayServerBackgroundImage has set the field; any other case throws
        // FileNotFoundException, as the base class contract expects.
        if ((mServerBckImageFile != null) && mServerBckImageFile.exists()) {
            // Use server provided file.
            return new FileInputStream(mServerBckImageFile);
        }
        throw new FileNotFoundException("Can not open server bck image file, invalid variable value");
    }

    /**
     * Use call uuid (if any).
     *
     * @return String representation of call uuid or null if there is none
     * available.
     */
    private String getCorrelationId(final AdTriggerContext triggerContext) {
        String result = null;
        // Returns null when the trigger has no call UUID, and the survey helper is then built
        // without a correlation id.
        final UUID correlationId = triggerContext.getCallUUID();
        if (correlationId == null) {
            // No correlation id, walk away.
            Logger2.debug(TAG, "getCorrelationId: Call UUID not found");
        } else {
            result = correlationId.toString();
            Logger2.debug(TAG, "getCorrelationId: Call UUID = " + result);
        }
        return result;
    }

    /**
     * Use old content path for creating the JSON reader.
     *
     * @param context Application context.
     * @param ad Ad containing location of JSON definition.
     *
     * @return JSON reader instance or null (unable to create).
     */
    private Reader getLegacyJsonReader(final Context context, final Ad ad) {
        String assetName = ad.getContentPath();
        Logger2.debug(TAG, String.format("getLegacyJsonReader(%s)", assetName));
        Reader result = null;
        FileInputStream stream = null;
        try {
            // The legacy location is a private app file named by the ad's content path, not a
            // per-campaign resource file.
            stream = context.openFileInput(assetName);
            Reader r = new InputStreamReader(stream);
            result = r;
        } catch (final Exception e) {
            Logger2.debug(TAG, String.format("Can not create legacy reader for: %s", assetName));
            Logger2.printStackTraceIfDebuggable(e);
            // On failure any opened stream is closed, and null is returned so the caller can try
            // another source or give up.
            if (result != null) {
                try {
                    result.close();
                } catch (final IOException ie) {
                    Logger2.printStackTraceIfDebuggable(ie);
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (final IOException ie) {
                    Logger2.printStackTraceIfDebuggable(ie);
                }
            }
            result = null;
        }
        return result;
    }

    /**
     * Get the downloaded survey JSON reference and build the JSON reader.
     *
     * @param context Application context.
     * @param ad Ad containing location of JSON definition.
     *
     * @return JSON reader instance or null (unable to create).
     */
    private Reader getJsonReader(final Context context, final Ad ad) {
        String assetName = ad.getContentPath();
        Logger2.debug(TAG, String.format("getJsonReader(%s)", assetName));
        Reader result = null;
        FileInputStream stream = null;
        try {
            // Returns null without an exception when the campaign has no survey definition file,
            // which lets the caller fall back to the legacy path.
            File file = (new AdDeliveryHelper(context))
                    .getResourceFile(ad.getCampaignId().longValue(), SURVEY_DEFINITION_KEY);
            boolean fileExists = (file != null) && file.exists();
            Logger2.debug(TAG, String.format("getJsonReader: surveyDefinitionFile: %s, exists: %b", file == null ? "null" : file.toString(), fileExists));
            if (fileExists) {
                stream = new FileInputStream(file);
                Reader r = new InputStreamReader(stream);
                result = r;
            }
        } catch (final Exception e) {
            Logger2.debug(TAG, String.format("Can not create reader for: %s", assetName));
            Logger2.printStackTraceIfDebuggable(e);
            if (result != null) {
                try {
                    result.close();
                } catch (final IOException ie) {
                    Logger2.printStackTraceIfDebuggable(ie);
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (final IOException ie) {
                    Logger2.printStackTraceIfDebuggable(ie);
                }
            }
            result = null;
        }
        return result;
    }

    /**
     * Get the downloaded survey Theme JSON reference and decode the theme.
     *
     * @param context Context.
     * @param ad Ad containing location of JSON definition.
     *
     * @return Survey theme or null (unable to read or decode).
     */
    private SurveyTheme getThemeObject(final Context context, final Ad ad) {
        // Decode errors are caught in the inner block, so a malformed theme gives null rather than
        // aborting the survey.
        String assetName = ad.getContentPath();
        Logger2.debug(TAG, String.format("getThemeJsonReader(%s)", assetName));
        Reader reader = null;
        FileInputStream stream = null;
        SurveyTheme result =null;
        try {
            File file = (new AdDeliveryHelper(context))
                    .getResourceFile(ad.getCampaignId().longValue(), SURVEY_THEME_DEFINITION_KEY);
            boolean fileExists = (file != null) && file.exists();
            Logger2.debug(TAG, String.format("getThemeJsonReader: surveyThemeDefinitionFile: %s, exists: %b", file == null ? "null" : file.toString(), fileExists));
            // On the success path the reader is not closed here; it is closed only when the outer
            // catch runs.
            if (fileExists) {
                stream = new FileInputStream(file);
                reader = new InputStreamReader(stream);
                Gson gson = new Gson();
                try {
                    SurveyThemeParent parent = gson.fromJson(reader,SurveyThemeParent.class);
                    // Only the definition member of the parsed wrapper is used; a wrapper without
                    // it still gives null.
                    if(parent != null)
                        result = parent.definition;
                } catch (final Exception e){
                    Logger2.debug(TAG, String.format("Can not decode theme for: %s", assetName));
                    e.printStackTrace();
                }
            }
        } catch (final Exception e) {
            Logger2.debug(TAG, String.format("Can not create theme reader for: %s", assetName));
            Logger2.printStackTraceIfDebuggable(e);
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException ie) {
                    Logger2.printStackTraceIfDebuggable(ie);
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (final IOException ie) {
                    Logger2.printStackTraceIfDebuggable(ie);
                }
            }
            result = null;
        }
        return result;
    }


    /**
     * Find a view using helper method.
     *
     * @param resourceId Resource id to find.
     *
     * @return View or null if not existing.
     */
    private View findViewById(final FragmentActivity activity,
                              final String resourceId) {
        // Use resources helper to look up the id by name.
        return activity.findViewById(ResourcesHelper.getId(activity, resourceId));
    }

    /**
     * Back first moves to the previous survey page; the fragment lets the back press through only
     * when the helper declines it or was never created.
     */
    @Override
    public boolean allowBackPressed() {
        //try to navigate back first, until there are more views to navigate
        //otherwise allow back press (to close survey view)
        return mSurveyUiHelper == null || !mSurveyUiHelper.onBackPressed();
    }

    /**
     * Override. If user did interact with the survey (touch event)
     * send a partial submission (if no submission click is made).
     */
    @Override
    public void onPause() {
        Logger2.debug(TAG, String.format("onPause()"));
        // A response is sent only if the user touched the survey and did not already submit;
        // "auto" marks this non-click submission.
        if (mSurveyUiHelper != null && mSurveyUiHelper.didUserInteract()) {
            Logger2.debug(TAG, String.format("onPause: User did interact with the survey UI (already submitted: %b)", mIsSubmitClicked));
            if (!mIsSubmitClicked) {
                // Send (possibly) partial response.
                Logger2.debug(TAG, String.format("onPause: Submitting (possibly partial) response"));
                mSurveyUiHelper.submitResponse("auto");
            }
            // After any interaction, pausing ends the survey by finishing the activity, so an
            // interrupted survey is not resumed.
            super.onPause();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        } else {
            Logger2.debug(TAG, String.format("onPause: Skipping partial submission, no survey interaction recorded"));
            super.onPause();
        }
    }

    // ------------- UI listener implementation section

    @Override
    public void onSetSurveyTitle(final CharSequence surveyTitle) {
        FragmentActivity activity = getActivity();
        if (activity != null && !TextUtils.isEmpty(surveyTitle)) {
            // Assumes the layout contains callator_survey_title; empty titles leave it hidden.
            TextView title = (TextView) findViewById(activity, "callator_survey_title");
            title.setVisibility(View.VISIBLE);
            title.setText(surveyTitle);
        }
    }

    @Override
    public void onSurveySubmitClicked() {
        // Set before anything else so a pause triggered by finish() does not send a second,
        // automatic submission.
        mIsSubmitClicked = true;
        recordAdClick();
        showThankYouIfNecessary();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Record an ad click event.
     */
    private void recordAdClick() {
        adService.incrementClicks(mAd);
        adSystemSettingsDao.incremenetAndGetAdTotalClicksCount();
        // The action date is recorded only once, for the first click.
        if (adLog != null && adLog.getDateOfAction() == null) {
            adLog.setDateOfAction(new Date());
        }
    }

    @Override
    public void onSurveyUserInteraction() {
        Logger2.debug(TAG, String.format("onSurveyUserInteraction()"));
        // There is some user interaction (e.g. click, swipe, etc.) remove
        // any predefined timeout.
        removeAdTimeoutHandler();
    }

    @Override
    public void onShowPageNavigationBar(final boolean visible) {
        // Navigation can only be hidden through this callback; a true value never makes it visible
        // again.
        if ((mPageNavigation != null) && !visible) {
            mPageNavigation.setVisibility(View.GONE);
        }
    }

    @Override
    public Map<String, Object> onSupplySurveySubmissionAttributes() {
        // Returns null when there is no host application; otherwise the host decides the extra
        // attributes from the campaign id and tags.
        Map<String, Object> result = null;
        HostApplication hostApplication = CallatorService.getHostApplication();
        if (hostApplication != null) {
            // Notify.
            String adTags = mAd.getHumanReadableTags();
            result = hostApplication.onSupplySurveySubmissionAttributes(
                    String.valueOf(mAd.getCampaignId()),
                    adTags
            );
        }
        return result;
    }

    // --------------- utility methods section

    @Override
    protected boolean shouldSaveToGallery() {
        // Survey can not be saved to gallery.
        return false;
    }

    /**
     * Augment the superclass behavior: hide ad view controls.
     */
    @Override
    protected void afterShowAd() {
        super.afterShowAd();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Survey has its own controls, hide...
            findViewById(activity, "ad_view_controls").setVisibility(View.GONE);
        }
    }

    /**
     * Survey fragment does not have any controls for ad (everything inside ad is content).
     *
     * @return False.
     */
    @Override
    protected boolean hasAdControls() {
        // No controls survey is always content.
        return false;
    }

    @Override
    public FullScreenFragmentInfo getFragmentInfo(Context ctx)
    {
        FullScreenFragmentInfo fragmentInfo = new FullScreenFragmentInfo();
        // The action bar must stay visible because the survey header is drawn in it.
        fragmentInfo.setActionBarVisible(true);
        return fragmentInfo;
    }

    private void showThankYouIfNecessary() {
        File file = (new AdDeliveryHelper(mContext.getApplicationContext()))
                .getResourceFile(mAd.getCampaignId().longValue(), THANKYOU_BCK_IMAGE_FILE_KEY);
        boolean fileExists = (file != null) && file.exists();
        Logger2.debug(TAG, String.format("showThankYouIfNecessary: THANKYOU_BCK_IMAGE_FILE_KEY: %s, exists: %b", file == null ? "null" : file.toString(), fileExists));

        // The thank-you screen is optional and shows only when its background image was downloaded
        // for this campaign.
        if (fileExists) {
            Intent thankYouIntent = new Intent(mContext, ThankYouActivity.class);
            thankYouIntent.putExtra("image_file", file.getAbsolutePath());
            if (mSurveyTheme != null) {
                thankYouIntent.putExtra("theme", mSurveyTheme);
            }

            // It is started from the application context while this activity finishes, so the
            // flags must allow a launch from outside an activity.
            thankYouIntent.setFlags(344031232);

            mContext.startActivity(thankYouIntent);
        }
    }
}
