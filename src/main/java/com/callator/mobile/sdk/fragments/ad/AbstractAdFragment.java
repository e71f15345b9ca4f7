/*
 * Shows one ad full screen and records how it was viewed, dismissed or engaged with, while
 * subclasses draw the ad itself through showAdContent. showAd may arrive before the view exists;
 * in that case it only stores the context, and onViewCreated replays it once the services are
 * built and initFinished is set. Each showAd first finishes any previous ad through endShowing,
 * which saves the view count, the visible time and an ad log, then clears ad, adLog and
 * eventProperties. A Handler timeout closes the ad after a set number of seconds, and clicks,
 * terms, favourite and opt-out changes cancel it. onStop adds the time visible since onResume
 * before finishing the ad.
 */
package com.callator.mobile.sdk.fragments.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.callator.mobile.model.Ad;
import com.callator.mobile.model.AdLog;
import com.callator.mobile.model.DeferredCampaignInfo;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.activity.MyOffersHistoryActivity;
import com.callator.mobile.sdk.activity.TermsActivity;
import com.callator.mobile.sdk.dao.AdSystemSettingsDao;
import com.callator.mobile.sdk.dao.CommonSettingsDao;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.dialogs.YesNoDialogBuilder;
import com.callator.mobile.sdk.dialogs.YesNoDialogListener;
import com.callator.mobile.sdk.fragments.FullScreenFragment;
import com.callator.mobile.sdk.fragments.FullScreenFragmentInfo;
import com.callator.mobile.sdk.fragments.profile.OptOutFragmentListener;
import com.callator.mobile.sdk.listener.ExpandableLayoutListenerAdapter;
import com.callator.mobile.sdk.service.ad.AdTrigger;
import com.callator.mobile.sdk.service.ad.AdTriggerContext;
import com.callator.mobile.sdk.views.ExpandableLinearLayout;
import com.callator.mobile.service.AdLogService;
import com.callator.mobile.service.AdService;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

import java.io.File;
import java.util.Date;

public abstract class AbstractAdFragment extends FullScreenFragment implements View.OnClickListener, OptOutFragmentListener{

	/**
	 * Multiplier that turns the timeout from the context, given in seconds, into the millisecond
	 * delay that Handler.postDelayed expects.
	 */
	private static final long SECOND_IN_MILLIS = 1000L;
	private static final String TAG = AbstractAdFragment.class.getSimpleName();
    /** key for telling the fragment the campaignid **/
    public static final String OPT_OUT_CAMPAIGN_ID = "opt_out_campaign_id";
    /**
     * Argument key for the opt-out child fragment; true asks it to hide its checkbox.
     */
    public static final String OPT_OUT_HIDE_CHECKBOX = "opt_out_hide_checkbox";
    /**
     * Argument key for the opt-out child fragment that says whether terms and conditions are
     * shown.
     */
    public static final String OPT_OUT_SHOW_TANDC = "opt_out_show_tandc";

    protected AdSystemSettingsDao adSystemSettingsDao;

    protected SubscriberSettingsDao subscriberSettingsDao;

    protected AppCompatImageButton cancelAdButton;

    protected AppCompatImageButton termsButton;

    protected AppCompatImageButton postponeAdButton;

	/**
	 * Uptime millis stamped in onResume; marks the start of the current visible interval.
	 */
	private long viewDuration;

	/**
	 * Running total of visible time in millis, grown in onStop and written into the ad log by
	 * endShowing.
	 */
	private long allViewDuration;

	/**
	 * Set only after the services exist; showAd does nothing but store its context until then.
	 */
	private volatile boolean initFinished = false;

    /**
     * Holds the current context, or the pending one, so onViewCreated can replay a showAd that
     * arrived early.
     */
    protected volatile ShowAdContext addToShowContext;

    private OptOutOnAdFragment optOutFragment;

    protected CommonSettingsDao settingsDao;
	
    protected AdService adService;
    
    protected AdLogService adLogService;
    
	protected AdLog adLog;

    /**
     * Set by an ad click or by postpone; AbstractImageAdFragment reads it to skip scheduling a
     * reminder.
     */
    protected boolean adClickedDoNotUseReminder = false;

	private Ad ad;

    /**
     * Extra event fields such as presentationId, dismissWithX and dismissWithDelay, passed to
     * saveAdLog. It is null between ads, so click handlers that check it ignore input after
     * endShowing.
     */
    protected Bundle eventProperties;

    protected Button deleteButton;

	/**
	 * Non-null only while a timeout is pending; removeAdTimeoutHandler sets it back to null.
	 */
	protected Handler adTimeoutHandler;

    @Override
    protected int getLayoutId() {
        return R.layout.callator_fragment_ad;
    }

    @Override
    public FullScreenFragmentInfo getFragmentInfo(Context ctx) {
        FullScreenFragmentInfo fullScreenFragmentInfo = new FullScreenFragmentInfo();
        fullScreenFragmentInfo.setActionBarVisible(false);
        return fullScreenFragmentInfo;
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        cancelAdButton = (AppCompatImageButton) view.findViewById(R.id.cancel_ad);
        termsButton = (AppCompatImageButton) view.findViewById(R.id.callator_terms_button);
        postponeAdButton = (AppCompatImageButton) view.findViewById(R.id.postpone_ad);

		Logger2.info(TAG, "Creating " + this.getClass().getName());
		// The services need the activity context, so they are built here, before initFinished lets
		// showAd use them.
		adService = new AdService(getActivity());
		adLogService = new AdLogService(getActivity());
		settingsDao = new CommonSettingsDao(getActivity());
		adSystemSettingsDao = new AdSystemSettingsDao(getActivity());
        subscriberSettingsDao = new SubscriberSettingsDao(getActivity());
        initFinished = true;

        // Replays a showAd call that came in before the view was created.
        if (addToShowContext != null) {
            showAd(addToShowContext);
        }
	}
	
	public void showAd(ShowAdContext addToShowContext) {

        this.addToShowContext = addToShowContext;

		if (initFinished) {

            // The previous ad must be saved and cleared before its fields are overwritten, or its
            // log would be lost.
            endShowing();

            ad = addToShowContext.getAd();
            adLog = AdLog.createAdLog(addToShowContext.getAd());
            eventProperties = new Bundle();


            String presentationId = addToShowContext.getAdTriggerContext().getPresentationId();
            if (!TextUtils.isEmpty(presentationId)) {
                eventProperties.putString("presentationId", presentationId);
            }

            adLog.setAdSaved(addToShowContext.isShowedFromGallery());

            if (shouldSaveToGallery()) {
                // Only the first save sets a date: an ad not yet saved gets its view date as its
                // save date, then it is added to the gallery.
                if (! ad.getSaved()) {
                    //first time saved
                    adLog.setDateOfSave(adLog.getDateOfView());
                }
                adService.addToGallery(ad);
            }

            AdUiHelper.setLastEventDateForGroupIfNeeded(CallatorService.getApplicationContext(), ad, adLog.getDateOfView());

            // Subclass content is drawn before the shared controls are wired.
            showAdContent(addToShowContext.getAd(), addToShowContext.getAdTriggerContext());
            if(hasAdControls()) {
                // With the footer enabled the opt-out controls are set up; with it disabled the
                // whole footer is hidden.
                boolean adFooterEnable = getResources().getBoolean(R.bool.callator_ad_footer_enable);
                initCancelAdButton();
                initTermsButton(addToShowContext.getAd());
                initHelpToast(addToShowContext.getAd());
                if (adFooterEnable) {
                    initOptOutButtonIfNeeded(addToShowContext);
                } else {
                    getActivity().findViewById(R.id.ad_view_footer).setVisibility(View.GONE);
                }
                // The flag is a Boolean that may be null, and null counts as disabled.
                if(ad.isAdDelayTimerEnabled() != null && ad.isAdDelayTimerEnabled()) {
                    initPostponeAdButton();
                }
            }
            // The timeout starts only after content and controls exist.
            startTimeoutOnShowAd();

			// Runs only when the footer is disabled, so the opt-out child fragment can be added
			// even then without repeating the footer block above.
			if(hasAdControls() && !getResources().getBoolean(R.bool.callator_ad_footer_enable)) {
				initOptOutButtonIfNeeded(addToShowContext);
			}
            afterShowAd();
        }
	}

    protected void startTimeoutOnShowAd(){
        startTimeout();
    }

	/**
	 * The handler is cleared first, so with the timeout disabled none is posted. For example, a
	 * timeout of 30 gives 30 * 1000 = 30000 ms, computed as a long because the constant is a long.
	 */
	protected void startTimeout() {
		adTimeoutHandler = null;
		final boolean enableAdTimeout = addToShowContext.isEnableAdTimeout();
		Logger2.debug(TAG, String.format("startTimeout: enabled=%b",
				enableAdTimeout));
		if (enableAdTimeout) {
			final int timeout = addToShowContext.getTimeout();
			Logger2.debug(TAG, String.format("startTimeout: timeout=%d secs",
					timeout));
			adTimeoutHandler = new Handler();
			adTimeoutHandler.postDelayed(closeAd(),
					timeout * SECOND_IN_MILLIS);
		}
	}

	/**
	 * Subclasses return false to skip the cancel, terms, help toast, opt-out and postpone setup in
	 * showAd.
	 */
	protected boolean hasAdControls() {
		return true;
	}

    protected void afterShowAd(){
        //to hide CALLATOR icon
		FragmentActivity activity = getActivity();
		if (activity != null) {
			View icon = activity.findViewById(R.id.ad_callator_icon);
			// The header icon is hidden only when it is present in the layout and the header-logo
			// flag is false.
			boolean logoEnableOnHeader = activity.getResources().getBoolean(R.bool.callator_display_ad_header_logo);
			if (icon != null && !logoEnableOnHeader) {
				icon.setVisibility(View.GONE);
			}
		}
    }

    /**
     * Subclasses return false to keep showAd from adding the ad to the gallery.
     */
    protected boolean shouldSaveToGallery() {
        return true;
    }

    @Override
	public void onPause() {
		super.onPause();
		Logger2.info(TAG, "Ad Paused");
	}

	@Override
	public void onStop() {
		super.onStop();

		Logger2.info(TAG, "Ad Stopped");
		// Adds time only while an ad is showing. For example, resumed at uptime 10000 and stopped
		// at 16500 adds 6500 ms before endShowing writes the total.
		if (ad != null) {
			allViewDuration += SystemClock.uptimeMillis() - viewDuration;
			endShowing();
		}

		// A stopped fragment always asks to be closed, whether or not an ad was showing.
		notifyCloseMeRequest();

	}

	@Override
	public void onResume() {
		Logger2.info(TAG, "Ad Resume");
		super.onResume();
		viewDuration = SystemClock.uptimeMillis();
		// An ad that was already finished, or never set, is not shown again on resume; the
		// fragment asks to close instead.
		if(ad == null) {
			notifyCloseMeRequest();
		}
	}
	
	@Override
	public void optOutCheckedChanged(boolean isChecked) {
		// Touching the opt-out control cancels the timeout, so the ad does not close while the
		// user decides.
		removeAdTimeoutHandler();
	}

    private void initTermsButton(final Ad ad) {
        FragmentActivity activity = getActivity();
        AppCompatImageButton termsButton = (AppCompatImageButton) activity.findViewById(R.id.callator_terms_button);
        // The terms path is relative to the app's files directory; the button is shown only if
        // that file exists.
        final File termsFile = new File(activity.getFilesDir(), ad.getTermsPath());
        boolean termsFileExists = termsFile.exists();
        termsButton.setVisibility(termsFileExists ? View.VISIBLE : View.GONE);
        if (termsFileExists) {
            termsButton.setClickable(true);
            termsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening terms cancels the timeout so the ad is still there when the user
                    // returns.
                    removeAdTimeoutHandler();

                    FragmentActivity activity = getActivity();
                    Intent intent = new Intent(activity, TermsActivity.class);
                    intent.putExtra("extra_url_to_load", "file://" + termsFile.getAbsolutePath());
                    activity.startActivity(intent);
                }
            });
        }
    }

	private void initOptOutButtonIfNeeded(ShowAdContext addToShowContext) {
		final View optOutContainer = getActivity().findViewById(R.id.callator_opt_out_fragment_container);
        final ExpandableLinearLayout expandableLayout = (ExpandableLinearLayout) getActivity().findViewById(R.id.expandableLayout);
        final View unsubscribeHolder = getActivity().findViewById(R.id.unsubscribe_holder);
        View unsubscribeHolderForClick = getActivity().findViewById(R.id.unsubscribe_holder);
        final ImageView expandIcon = (ImageView) unsubscribeHolderForClick.findViewById(R.id.expand_more);

        // When true, the opt-out checkbox is hidden for ads that contain an in-app trigger.
        boolean enableInAppOptout = getResources().getBoolean(R.bool.callator_hide_opt_out_for_in_app_interstitial_ads);

		// The global hide flag wins; the in-app rule is checked only when the global flag is
		// false.
		boolean disableOptout = getResources().getBoolean(R.bool.callator_hide_opt_out_for_ads);
		if (!disableOptout) {
			disableOptout = addToShowContext.getAd().containInAppTrigger() && enableInAppOptout;
		}

		// When true, terms are always hidden, whatever the context's isShowTCs says.
		boolean disableOptoutTandC = getResources().getBoolean(R.bool.callator_hide_tandc_for_ads_permanently);

		final boolean finalDisableOptoutTandC = disableOptoutTandC;

		// The child opt-out fragment is added only when the context enables it; otherwise both the
		// container and the unsubscribe holder are hidden.
		if (addToShowContext.isEnableOptoutButton()) {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			optOutFragment = new OptOutOnAdFragment();

			Bundle b = new Bundle();
			b.putLong(OPT_OUT_CAMPAIGN_ID, ad.getCampaignId());
			b.putBoolean(OPT_OUT_HIDE_CHECKBOX, disableOptout);
			if(finalDisableOptoutTandC) {
			    b.putBoolean(OPT_OUT_SHOW_TANDC, false);
            } else {
                b.putBoolean(OPT_OUT_SHOW_TANDC, addToShowContext.isShowTCs());
            }
			optOutFragment.setArguments(b);
            optOutFragment.setOptOutFragmentListener(this);
			ft.add(R.id.callator_opt_out_fragment_container, optOutFragment);
			ft.commit();
			optOutContainer.setVisibility(View.VISIBLE);
            expandableLayout.initLayout(true);
            unsubscribeHolderForClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the unsubscribe row opens or closes the expandable opt-out area.
                    expandableLayout.toggle();
                }
            });
            expandableLayout.setListener(new ExpandableLayoutListenerAdapter(){
                @Override
                public void onPreOpen() {
                    // On API 11 and later the expand icon turns from 0 to 180 degrees; older
                    // versions swap the drawable instead.
                    if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						createRotateAnimator(expandIcon, 0f, 180f).start();
					}
					else {
                        expandIcon.setImageResource(R.drawable.callator_ic_expand_more_white);
					}
                }

                @Override
                public void onPreClose() {
                    if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						createRotateAnimator(expandIcon, 180f, 0f).start();
					}
					else {
                        expandIcon.setImageResource(R.drawable.callator_ic_expand_less_white);
					}
                }
            });
		} else {
			optOutContainer.setVisibility(View.GONE);
            unsubscribeHolder.setVisibility(View.GONE);
		}
	}

	private void onFavouriteButtonCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The hint toast is shown only while the persisted tap count returned here is below 5.
        int tap = settingsDao.incrementAndGetFavouriteButtonTaps();
        if (tap < 5) {
            Toast.makeText(getActivity(), R.string.callator_favourite_button_tap, Toast.LENGTH_LONG).show();
        }

        adService.setFavourite(ad, isChecked);
        removeAdTimeoutHandler();
    }

    private void initCancelAdButton() {
        cancelAdButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A click after endShowing, when ad or eventProperties is null, does nothing.
                // Gallery views finish the activity; other views ask to close, and endShowing logs
                // the dismissWithX flag when the fragment stops.
                if(ad != null && eventProperties != null) {
                    eventProperties.putBoolean("dismissWithX", true);
                    if(addToShowContext.isShowedFromGallery()) {
                        getActivity().finish();
                    } else {
                        notifyCloseMeRequest();
                    }
                }
            }
        });

    }

    /**
     * Postpone stores a deferred campaign stamped with the current time and sets
     * adClickedDoNotUseReminder, so no reminder is scheduled for this view.
     */
    private void initPostponeAdButton() {
        postponeAdButton.setVisibility(View.VISIBLE);
        postponeAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ad != null && eventProperties != null) {
                    adClickedDoNotUseReminder = true;
                    eventProperties.putBoolean("dismissWithDelay", true);
                    showCustomToast(getResources().getString(R.string.callator_ad_delay_confirmation),
                            Toast.LENGTH_LONG );
                    DeferredCampaignInfo delayedCampaign = new DeferredCampaignInfo(ad.getCampaignId(),
                            new Date().getTime(), true);
                    adService.storeDeferredCampaign(delayedCampaign);
                    notifyCloseMeRequest();
                }
            }
        });
    }

    /**
     * The tap-to-engage hint applies when the ad has no button text but does have a hot key. It is
     * counted, and offered while the count is below 5, with the config flag passed along to
     * showToastMessage. The display count grows on every call.
     */
    private void initHelpToast(Ad ad) {
        boolean shouldShowToast = getResources().getBoolean(R.bool.callator_ad_image_tap_to_engage_toast);

        // check if we need to show tap to engage
		if (TextUtils.isEmpty(ad.getButtonText())
				&& ad.getHotKey() != null && ad.getHotKey().length() > 0) {
			final int tap = settingsDao.incrementAndGetTapToEngage();
			if (tap < 5) {
				showToastMessage(getResources().getString(
						R.string.callator_tap_to_engage), shouldShowToast);
			}

		}
        adSystemSettingsDao.incremenetAndGetAdDisplayCount();
    }

	/**
	 * On yes, the ad is unsaved and unfavourited and persisted, the offers history opens with
	 * CLEAR_TOP, and this fragment asks to close.
	 */
	private void showDeleteConfirmDialog() {
		final int titleResource = R.string.callator_dialog_confirm_delete_title;
		final int messageResource = R.string.callator_dialog_confirm_delete_message;

		final YesNoDialogBuilder builder = new YesNoDialogBuilder(getActivity(),
				titleResource, messageResource);

		showYesNoDialog(new YesNoDialogListener() {

			@Override
			public void onYesClicked() {
				ad.setFavourite(false);
				ad.setSaved(false);

				adService.updateAd(ad);

				// open my offers
				Intent intent = new Intent(getActivity(),
						MyOffersHistoryActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				notifyCloseMeRequest();
			}

			@Override
			public void onNoClicked() {
				// do nothing
			}
		}, builder);

	}

    /**
     * removeCallbacksAndMessages(null) drops every pending post on this handler; calling it again
     * is harmless because of the null check.
     */
    protected void removeAdTimeoutHandler() {
		if (adTimeoutHandler != null) {
			Logger2.debug(TAG, "Removing ad timeout.");
			adTimeoutHandler.removeCallbacksAndMessages(null);
			adTimeoutHandler = null;
		}
	}

	/**
	 * Each call returns a new Runnable; it only asks for the fragment to close.
	 */
	public Runnable closeAd() {
		return new Runnable() {

			@Override
			public void run() {
				Logger2.info(TAG, "Ad timeout - closing.");
				notifyCloseMeRequest();
			}
		};
	}

    /**
     * With displayError true nothing is saved, but the fields are still cleared and the timeout
     * removed, so a later call is a no-op.
     */
    private void endShowing() {
		if (ad != null) {

            if (!displayError()) {
                Logger2.info(TAG, "Saving ad and adlog");
                ad.incrementView();
                adLog.setAdViewDuration(allViewDuration);
                adService.updateAd(ad);
                // Hot key "R" ads with no hot key data are logged with "0".
                if (ad.getHotKey() != null && ad.getHotKey().equals("R")) {
                    if (adLog.getHotKeyData() == null) {
                        adLog.setHotKeyData("0");
                    }
                }
                AdTrigger adTrigger = getAdTrigger();
                // A gallery view logs the GALLERY trigger instead of the trigger from the context.
                boolean showedFromGallery = addToShowContext == null ? false : addToShowContext.isShowedFromGallery();
                adLogService.saveAdLog(adLog, ad, showedFromGallery ? AdTrigger.GALLERY.getTriggerTypeValue() : adTrigger.getTriggerTypeValue(), eventProperties);
            }
            ad = null;
            adLog = null ;
            eventProperties = null;
            removeAdTimeoutHandler();
		}
	}

    /**
     * Subclasses return true to skip saving the view in endShowing.
     */
    protected boolean displayError(){
        return false;
    }

    /**
     * Returns null when there is no context or no trigger context.
     */
    private AdTrigger getAdTrigger() {
        return addToShowContext == null || addToShowContext.getAdTriggerContext() == null ? null
                : addToShowContext.getAdTriggerContext().getAdTrigger();
    }

    /**
     * Handling rating click
     *
     * @param rating rate value
     */
    protected void onSetRating(float rating) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The rating is cut to an int before handling, so 4.5 becomes 4; the activity then
            // finishes.
            String ratingStr = AdUiHelper.handleRating(ad, adLog, (int) rating, adService, adSystemSettingsDao);
            Toast.makeText(activity,
                    getResources().getString(R.string.callator_your_rating_is) + ratingStr, Toast.LENGTH_SHORT)
                    .show();

            activity.finish();
        }
    }

    protected abstract void showAdContent(Ad ad, AdTriggerContext adTriggerContext);

    /**
	 * For all click events on the ad views
	 */
    @Override
	public void onClick(View view) {
        // Any accepted click cancels the timeout and blocks the reminder. A valid view then saves
        // a log stub with a null log and an empty bundle, and its result goes to
        // AdUiHelper.handleClick.
        FragmentActivity activity = getActivity();
        if (ad != null && activity != null && eventProperties != null) {
            removeAdTimeoutHandler();
            adClickedDoNotUseReminder = true;
            // for all clicks
            if (isValidViewToClickOn(view)) {

                AdTrigger adTrigger = getAdTrigger();
                boolean showedFromGallery = addToShowContext == null ? false : addToShowContext.isShowedFromGallery();
                Bundle adLogStub = adLogService.saveAdLog(null, ad,
                        showedFromGallery ? AdTrigger.GALLERY.getTriggerTypeValue() : adTrigger.getTriggerTypeValue(),
                        new Bundle(), false);

                AdUiHelper.handleClick(activity, false, true, ad, adService, adSystemSettingsDao,
                        subscriberSettingsDao, adLog, eventProperties, adLogStub);

            }
        }
	}

    /**
     * Subclasses override this to filter which views count as an engagement click.
     */
    protected boolean isValidViewToClickOn(View view) {
        return true;
    }

	@Override
	public void onFavoriteButtonChanged(CompoundButton buttonView,
			boolean isChecked) {
		onFavouriteButtonCheckedChanged(buttonView, isChecked);
	}
}
