package com.callator.mobile.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.WindowManager;

import com.callator.mobile.configuration.AppConfig;
import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.fragments.FullScreenFragmentListener;
import com.callator.mobile.sdk.fragments.ad.AbstractAdFragment;
import com.callator.mobile.sdk.fragments.ad.AnimatedGifFragment;
import com.callator.mobile.sdk.fragments.ad.ImageAdFragment;
import com.callator.mobile.sdk.fragments.ad.ShowAdContext;
import com.callator.mobile.sdk.fragments.ad.VideoAdFragment;
import com.callator.mobile.sdk.fragments.ad.WebmFragment;
import com.callator.mobile.sdk.fragments.survey.SurveyFragment;
import com.callator.mobile.sdk.service.ad.AdTriggerContext;
import com.callator.mobile.service.AdDeliveryHelper.AdCategory;
import com.callator.mobile.service.AdLogService;
import com.callator.mobile.service.AdService;
import com.callator.mobile.utils.log.Logger2;
import com.callator.mobile.utils.notification.NotificationUiHelper;

/**
 * Shows image, video, animated GIF and webm ads.
 */
public class AdActivity extends AbstractFragmentActivity implements FullScreenFragmentListener {
    static {
        // Same setting as the base class static block.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * An extra for ad local ID
     */
    public static final String EXTRA_AD_LOCAL_ID = "extra_ad_local_id";
    public static final String EXTRA_AD_TRIGGER_CONTEXT = "extra_ad_trigger_context";
    public static final String EXTRA_AD_OVERLAY = "extra_ad_overlay";
    public static final String EXTRA_AD_RATIO = "extra_ad_ratio";
    /**
     * An extra for gif name.
     */
    private static final String EXTRA_ANIMATED_GIF_NAME = "extra_animated_gif_name";
    /**
     * An extra for webm video.
     */
    private static final String EXTRA_WEBM_URL = "extra_webm_url";

    /**
     * Log tag
     */
    private static final String LOG_TAG2 = AdActivity.class.getName();

    /**
     * An AdService instance to show ads.
     */
    protected AdService adService;
    /**
     * An AdLogService instance to track ad views.
     */
    protected AdLogService adLogService;
    /**
     * An instance of SubscriberSettingsDao to access DB.
     */
    protected SubscriberSettingsDao subscriberSettingsDao;
    /**
     * These are static, so every AdActivity instance, and any subclass, shares the values from the
     * most recent onCreate.
     */
    private static int adOverlay;
    private static String adRatio;

    /**
     * A fragment to show image/media ads.
     */
    protected AbstractAdFragment adFragment = null;

    /**
     * A fragment to show animated GIF in.
     */
    protected AnimatedGifFragment gifFragment = null;

    /**
     * A fragment to show webm video in.
     */
    protected WebmFragment webmFragment = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getIntent().getExtras();
        // Missing keys fall back to 0 and "". getExtras() returns null when no extras exist, so a
        // bare launch intent throws here.
        adOverlay = data.containsKey(EXTRA_AD_OVERLAY) ? data.getInt(EXTRA_AD_OVERLAY) : 0;
        adRatio = data.containsKey(EXTRA_AD_RATIO) ? data.getString(EXTRA_AD_RATIO) : "";
    }

    @Override
    public void onAttachedToWindow() {
        // Makes the activity to show on top of the lock screen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    protected void afterViews() {

        adService = new AdService(this);
        adLogService = new AdLogService(this);
        subscriberSettingsDao = new SubscriberSettingsDao(this);

        if (!getIntent().hasExtra(AdActivity.EXTRA_AD_TRIGGER_CONTEXT)) {
            Logger2.warn(LOG_TAG2,
                    "EXTRA_AD_TRIGGER_CONTEXT is not present in the intent. No ad will be shown.");
        } else {
            AdTriggerContext adContext = getIntent().getParcelableExtra(AdActivity.EXTRA_AD_TRIGGER_CONTEXT);

            if (getIntent().hasExtra(AdActivity.EXTRA_AD_LOCAL_ID)) {
                // -1 is the fallback, and any id up to 0 is treated as invalid.
                long adLocalId = getIntent().getLongExtra(AdActivity.EXTRA_AD_LOCAL_ID, -1);
                // invalid ad id
                if (adLocalId <= 0)
                    finish();

                // finish() does not return, so an invalid id still reaches findAdById and showAd.
                showAd(adService.findAdById(adLocalId), adContext);

            } else if (getIntent().hasExtra(EXTRA_ANIMATED_GIF_NAME)) {

                showAnimatedGifFragment(getIntent().getStringExtra(EXTRA_ANIMATED_GIF_NAME));

            } else if (getIntent().hasExtra(EXTRA_WEBM_URL)) {

                showWebmFragment(getIntent().getStringExtra(EXTRA_WEBM_URL));

            }
        }
    }

    @Override
    protected void onStart() {
        Logger2.info(LOG_TAG2, "Starting AdActivity.");
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Shows an animated GIF.
     *
     * @param gifName the animated gif name.
     */
    private void showAnimatedGifFragment(final String gifName) {
        // Plain showFragment ignores the intent's args; the gif name is handed over through a
        // method call instead.
        showFragment(AnimatedGifFragment.class.getName());
        // currentFragment is valid to cast here because showFragment sets it synchronously before
        // returning.
        gifFragment = (AnimatedGifFragment) currentFragment;
        gifFragment.showAnimatedGif(gifName);
    }

    /**
     * Shows a webm video.
     *
     * @param webmUrl the webm video url.
     */
    private void showWebmFragment(final String webmUrl) {
        showFragment(WebmFragment.class.getName());
        webmFragment = (WebmFragment) currentFragment;
        webmFragment.showWebm(webmUrl);
    }

    private void showAd(Ad ad, AdTriggerContext adContext) {
        if (null == ad) {
            // close activity immediately
            finish();
        } else {
            ShowAdContext showAdContext = new ShowAdContext(ad, adContext);
            showAdContext.setTimeout(ad.getTimeout());
            showAdContext.setEnableAdClick(true);
            showAdContext.setEnableOptoutButton(AppConfig.getInstance().isOptoutButtonEnabled());
            showAdContext.setShowTCs(AppConfig.getInstance().isShowTCs());
            showAdContext.setShowDeleteButton(false);
            // Relies on the intent carrying the show-fragment action and fragment class; otherwise
            // currentFragment keeps its previous value, which may be null, and the cast or the
            // showAd call fails.
            showInitFragment(); // creates the fragment for image/media ads.
            adFragment = (AbstractAdFragment) currentFragment;
            adFragment.showAd(showAdContext);
        }
    }

    /**
     * AdActivity's start method. Shows an image/media ad.
     *
     * @param context    A context to use.
     * @param adLocalId  The ID of the ad to show.
     * @param adCategory Ad category
     * @param adTriggerContext AdTriggerContext to use for delivery ads.
     */
    public static final void showAdActivity(final Context context, long adLocalId, AdCategory adCategory, String taxonomyId, AdTriggerContext adTriggerContext, int overlay, String ratio) {
        Bundle args = new Bundle();
        // The id is stored as a Serializable Long; on the receiving side it is read back with
        // getLongExtra.
        args.putSerializable(EXTRA_AD_LOCAL_ID, adLocalId);
        args.putParcelable(EXTRA_AD_TRIGGER_CONTEXT, adTriggerContext);
        args.putInt(EXTRA_AD_OVERLAY, overlay);
        args.putString(EXTRA_AD_RATIO, ratio);
        if (adCategory == AdCategory.SURVEY) {
            AbstractFragmentActivity.show(context, SurveyActivity.class, SurveyFragment.class, args,
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (adCategory == AdCategory.VIDEO) {
            // An overlay strictly between 0 and 100 selects the overlay activity; for example 50
            // picks OverlayAdActivity, while 0 or 100 picks AdActivity.
            Class toStart=(overlay>0&&overlay<100)?OverlayAdActivity.class:AdActivity.class;
            AbstractFragmentActivity.show(context, toStart, VideoAdFragment.class, args,
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (NotificationUiHelper.isNotificationType(taxonomyId)) {
            // Notification-type taxonomies are shown as a notification, not an activity; survey
            // and video categories are checked first, so they never reach this branch.
            NotificationUiHelper.showNotification(context, args);
        } else {
            Class toStart=(overlay>0&&overlay<100)?OverlayAdActivity.class:AdActivity.class;
            AbstractFragmentActivity.show(context, toStart, ImageAdFragment.class, args,
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
    }

    /**
     * AdActivity's start method. Shows an animated GIF.
     *
     * @param context     A context to use.
     * @param gifName     The name of the asset to show.
     * @param intentFlags Arbitrary flags to be pushed to the Intent.
     */
    public static final void showAnimatedGif(final Context context, String gifName, int intentFlags, AdTriggerContext adTriggerContext) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_ANIMATED_GIF_NAME, gifName);
        args.putParcelable(EXTRA_AD_TRIGGER_CONTEXT, adTriggerContext);
        // NEW_TASK is always added so this can start from a non-activity context.
        AbstractFragmentActivity.show(context, AdActivity.class, AnimatedGifFragment.class, args,
                Intent.FLAG_ACTIVITY_NEW_TASK | intentFlags);
    }

    /**
     * AdActivity's start method. Shows a webm video.
     *
     * @param context     A context to use.
     * @param webmUrl     The webm file URL.
     * @param intentFlags Arbitrary flags to be pushed to the Intent.
     */
    public static final void showWebm(final Context context, String webmUrl, int intentFlags, AdTriggerContext adTriggerContext) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_WEBM_URL, webmUrl);
        args.putParcelable(EXTRA_AD_TRIGGER_CONTEXT, adTriggerContext);
        AbstractFragmentActivity.show(context, AdActivity.class, WebmFragment.class, args,
                Intent.FLAG_ACTIVITY_NEW_TASK | intentFlags);
    }
}
