/*
 * Static entry point that a host app uses to drive the ad SDK. init must run first: it stores the
 * application context and optional host object in static fields and initializes the helpers. The
 * methods that take no Context (viewGallery, viewChangeProfile, viewAd, processPushMessage,
 * registerHostApplicationUsage, the opt-out trackers and displayInAppCampaign) read that stored
 * context. Most ad and account operations first read the stored account status and stop on
 * TERMINATED. For ads, getAd hands the host a public bundle, and the host then reports display,
 * click, rating and close through adLifeCycle. adLifeCycle updates the host's state bundle, saves
 * ad logs and returns the same bundle.
 */
package com.callator.mobile.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;

import com.callator.mobile.dao.AdsDao;
import com.callator.mobile.exception.AlreadyRegistredException;
import com.callator.mobile.exception.ServerException;
import com.callator.mobile.exception.SuspendedException;
import com.callator.mobile.model.Ad;
import com.callator.mobile.model.AdLog;
import com.callator.mobile.sdk.activity.AppTrackingConsentDialogActivity;
import com.callator.mobile.sdk.activity.MyOffersHistoryActivity;
import com.callator.mobile.sdk.activity.profile.ChangeProfileActivity;
import com.callator.mobile.sdk.dao.AdSystemSettingsDao;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.exception.AdvertisingIdException;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.sdk.exception.ServiceException;
import com.callator.mobile.sdk.exception.SimCardException;
import com.callator.mobile.sdk.exception.TerminatedException;
import com.callator.mobile.sdk.fragments.ad.AdUiHelper;
import com.callator.mobile.sdk.fragments.survey.SurveyUiHelper;
import com.callator.mobile.sdk.model.NamedObject;
import com.callator.mobile.sdk.model.ProfileAttribute;
import com.callator.mobile.sdk.model.SubscriberProfile;
import com.callator.mobile.sdk.permissions.CallatorPermission;
import com.callator.mobile.sdk.permissions.CallatorPermissionConst;
import com.callator.mobile.sdk.permissions.CallatorPermissionResponse;
import com.callator.mobile.sdk.permissions.CallatorPermissionResultCallback;
import com.callator.mobile.sdk.service.DownloadService;
import com.callator.mobile.sdk.service.LSService;
import com.callator.mobile.sdk.service.TrackingService;
import com.callator.mobile.sdk.service.ad.AdTrigger;
import com.callator.mobile.sdk.service.ad.ShowAdService;
import com.callator.mobile.sdk.service.gcm.MyGcmListenerService;
import com.callator.mobile.sdk.service.identity.AuthenticationManager;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.service.AdDeliveryHelper;
import com.callator.mobile.service.AdDeliveryHelper.AdCategory;
import com.callator.mobile.service.AdLogService;
import com.callator.mobile.service.AdService;
import com.callator.mobile.service.AdAlarmScheduler;
import com.callator.mobile.service.AutoregisterService;
import com.callator.mobile.service.AccountService;
import com.callator.mobile.service.DemographicsService;
import com.callator.mobile.service.SubscriberProfileService;
import com.callator.mobile.utils.DeviceIds;
import com.callator.mobile.utils.FieldValueEncoder;
import com.callator.mobile.utils.KillSwitchHelper;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Public API for host application to interact with CALLATOR SDK
 */
public class CallatorService {
	
	/**
	 * Log tag passed to every Logger2.debug call in this class.
	 */
	private static final String TAG = "CallatorService";
	
	/**
	 * Keys of the bundle built by createPublicAdBundle. The id is the ad's database id, read back
	 * by getAdForState from AD_STATE_BUNDLE_EXTRA_ID, which uses the same "id" string.
	 */
	public static final String AD_BUNDLE_EXTRA_ID = "id";
	static final String AD_BUNDLE_EXTRA_CATEGORY = "category";
	static final String AD_BUNDLE_EXTRA_HOTKEY = "hotkey";
	/**
	 * Resource keys and resource URIs are parallel arrays filled in one loop, so entry i of one
	 * belongs to entry i of the other.
	 */
	static final String AD_BUNDLE_EXTRA_RESOURCE_KEYS = "resource_keys";
	static final String AD_BUNDLE_EXTRA_RESOURCE_URIS = "resource_uris";
	
	/**
	 * Keys the host sets in the state bundle passed to adLifeCycle. The id is required and read as
	 * a long. When the trigger type is absent, SHOW_ME_THE_OFFER is used.
	 */
	public static final String AD_STATE_BUNDLE_EXTRA_ID = "id";
	public static final String AD_STATE_BUNDLE_EXTRA_TRIGGER_TYPE = "trigger_type";
	/**
	 * Set to true by recordAdView after the ad log has been saved.
	 */
	static final String AD_STATE_BUNDLE_EXTRA_CLOSE_AD = "close_ad";
	/**
	 * CLICKED_BY_USER is rejected unless this key is present. RATED_BY_USER requires the rating to
	 * be in the range 1 to 5.
	 */
	static final String AD_STATE_BUNDLE_EXTRA_CLICKED_RESOURCE_KEY = "clicked_resource_key";
	static final String AD_STATE_BUNDLE_EXTRA_RATING = "rating";
	
	/**
	 * Holds the lifecycle name. It is parsed with AdLifecycle.valueOf, so it must match a constant
	 * exactly, for example "DISPLAYED".
	 */
	static final String AD_STATE_BUNDLE_EXTRA_LIFECYCLE = "ad_lifecycle";
	/**
	 * These flags are written only by adLifeCycle and its helpers, and they stop a transition from
	 * being applied twice to the same state bundle.
	 */
	static final String AD_STATE_BUNDLE_EXTRA_EVER_CLOSED = "ad_ever_closed";
	static final String AD_STATE_BUNDLE_EXTRA_EVER_DISPLAYED = "ad_ever_displayed";
	static final String AD_STATE_BUNDLE_EXTRA_EVER_ACTIONED = "ad_ever_actioned";
	/**
	 * Wall-clock UTC milliseconds, used as the ad log's view date. The uptime value below is used
	 * only to measure how long the ad was viewed.
	 */
	static final String AD_STATE_BUNDLE_EXTRA_DISPLAY_TIMESTAMP = "ad_display_timestamp";
	static final String AD_STATE_BUNDLE_EXTRA_DISPLAY_UPTIME_MS = "ad_display_uptime_ms";
	
	/**
	 * SharedPreferences key holding the epoch milliseconds of the host app's latest use, written
	 * by registerHostApplicationUsage.
	 */
	public static final String HOST_APP_LAST_USE = "host_app_inactive_days";
	
	/** Application context, set in init method. */
	private static Context appContext = null;

	/**
	 * Host callback object. It stays null when the one-argument init is used.
	 */
	private static HostApplication hostApplication = null;
	
	/**
	 * One time initialization of CALLATOR service
	 * @param appContext application context object
	 */
	public static void init(Context appContext) {
		// Same as the two-argument init with no host application object.
		init(appContext, null);
	}
	
	/**
	 * One time initialization of CALLATOR service
	 * @param appContext application context object
	 */
	public static void init(Context appContext, HostApplication hostApplication) {
		// Stores the application context rather than the caller's context, so a static field never
		// holds on to an Activity. Every helper below receives this same context.
		CallatorService.appContext = appContext.getApplicationContext();
		CallatorService.hostApplication = hostApplication;

		// The helpers are initialized in this order before the optional services at the end are
		// started.
		com.callator.mobile.sdk.utils.PackageManagerHelper.init(CallatorService.appContext);

		// Initialize Logger2, Configuration and DeviceIds classes
		com.callator.mobile.utils.log.Logger2.setContext(CallatorService.appContext);
		com.callator.mobile.configuration.Configuration.init(CallatorService.appContext);
		DeviceIds.init(CallatorService.appContext);
		
		FieldValueEncoder.setContext(CallatorService.appContext);
		
		com.callator.mobile.utils.notification.NotificationUiHelper.initialize(
				CallatorService.appContext);

		SurveyUiHelper.init(CallatorService.appContext);
		
		KillSwitchHelper.setContext(CallatorService.appContext);
		
		AuthenticationManager.init(CallatorService.appContext);
		
		AdAlarmScheduler.init(CallatorService.appContext);
		
		// Two SDK boolean resources decide the optional start-up steps.
		Resources resources = CallatorService.appContext.getResources();
		
		// init cell info manager
		if (resources.getBoolean(R.bool.callator_enable_cicl)) {
			// The cell info manager is initialized only when callator_enable_cicl is true.
			com.callator.mobile.features.cellinfo.CellInfoManager.getInstance().init(CallatorService.appContext);
		}
		
		// start LSService
		if(resources.getBoolean(R.bool.callator_enabled)) {
			// LSService starts only when callator_enabled is true. The same flag also gates
			// processPushMessage and requestPermissionsIfNeeded.
			LSService.startService(CallatorService.appContext);
		}
	}
	
	/**
	 * Retrieve application context
	 */
	public static Context getApplicationContext() {
		// Null until init has run.
		return appContext;
	}

	public static HostApplication getHostApplication() {
		return hostApplication;
	}

	/**
	 * Call to perform the device registration into the CALLATOR system using the Advertising ID.
	 * Terminated and suspended accounts are ignored; server errors are wrapped in a ServiceException.
	 *
	 * @param context The Android context
	 */
	public static void registerWithAdvertisingId(Context context) throws SimCardException, AdvertisingIdException,
			ConnectionException, ServiceException {

		// Uses a new registration service on every call. The other declared exceptions (SIM card,
		// advertising id, connection) come straight from the service.
		com.callator.mobile.service.registration.AdvertisingIdRegistrationService registrationService = new
				com.callator.mobile.service.registration.AdvertisingIdRegistrationService(context);
		try {
			registrationService.register();
		} catch (TerminatedException | SuspendedException e) {
		} catch (com.callator.mobile.exception.ServerException e) {
			throw new com.callator.mobile.sdk.exception.ServiceException(e);
		}
	}

	/**
	 * Call to deactivate the subscriber.
	 * 
	 * @param context
	 * @throws ConnectionException
	 * @throws ServiceException
	 */
	public static void deactivate(Context context) 
			throws ConnectionException, ServiceException {
			
			// A ServerException is wrapped in ServiceException. A ConnectionException passes
			// through unchanged.
			AccountService accountService =  new  AccountService(context);
			try {
				accountService.deactivate();
			} catch (ServerException e) {
				throw new ServiceException(e);
			}
		}
	

	/**
	 * Call to enable or disable end-of-call offers.
	 */
	public static void setEndOfCallTriggerEnabled(Context context, boolean enabled) 
		throws ConnectionException, TerminatedException, ServiceException {
		
		// Checks the stored status before any account call, so a terminated account throws without
		// reaching AccountService.
		Status status = getStatus(context);
		if (status.getAccountStatus().equals(AccountStatus.TERMINATED)) {
			throw new TerminatedException();
		}
		
		AccountService accountService =  new  AccountService(context);
		try {
			if (enabled) {
				accountService.enableEndOfCall();
			} else {
				accountService.disableEndOfCall();
			}
		} catch (ServerException e) {
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Call to retrieve application status
	 * @return Status object
	 */
	public static Status getStatus(Context context) {
		// Reads the stored integer code and maps it through accountStatusFromCode. For example, 3
		// gives TERMINATED, while 4 or an unknown code gives NOT_REGISTERED.
		SubscriberSettingsDao systemSettingsDao = new SubscriberSettingsDao(context);
		int code = systemSettingsDao.getAccountStatus();

		// Returns a new holder on every call, with only the account status filled in.
		StatusHolder holder = new StatusHolder();
		holder.setAccountStatus(accountStatusFromCode(code));
		return holder;
	}
	
	/**
	 * Call to trigger the autoregister operation.
	 * @param context
	 */
	public static void autoRegisterIfNeeded(Context context) {
		// Delegates directly to AutoregisterService, without a status check in this class.
		AutoregisterService autoregisterService = new AutoregisterService();
		autoregisterService.autoregister(context);
	}
	
	/**
	 * Opens the offers history unless the account is terminated
	 * @param activity hosting activity
	 */
	public static void viewGallery(Activity activity) {
		// The weak reference lets the background thread run without keeping the activity alive. If
		// the activity is collected before the status check finishes, nothing opens.
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
		
		// The status is read on a new thread, and the activity is started on the activity's own UI
		// thread through runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// check account status
				AccountStatus status = getStatus(appContext).getAccountStatus();
				// return immediately if TERMINATED
				if (status.equals(AccountStatus.TERMINATED)) {
					return;
				}
				
				// access weak reference and notify the subscriber
				Activity activity = null;
				if (activityRef != null) {
					activity = activityRef.get();
				}
                if (activity != null) {
                	
                	final Activity activity2 = activity;
                    activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent showMyOffersHistoriApp = new Intent(activity2, 
									MyOffersHistoryActivity.class);
							// Request code 1. The result comes back to the given activity's
							// onActivityResult.
							activity2.startActivityForResult(showMyOffersHistoriApp, 1);
						}
                    });
                }
			}
		}).start();
	}
	
	/**
	 * Opens the "Change Profile" page unless the account is terminated
	 * @param activity hosting activity
	 */
	public static void viewChangeProfile(Activity activity) {
		// Follows the same thread and weak-reference pattern as viewGallery, but opens
		// ChangeProfileActivity.
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// check account status
				AccountStatus status = getStatus(appContext).getAccountStatus();
				// return immediately if TERMINATED
				if (status.equals(AccountStatus.TERMINATED)) {
					return;
				}
				
				// access weak reference and notify the subscriber
				Activity activity = null;
				if (activityRef != null) {
					activity = activityRef.get();
				}
                if (activity != null) {
                	
                	final Activity activity2 = activity;
                    activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
                	        ChangeProfileActivity.show(activity2);
						}
                    });
                }
			}
		}).start();
	}

	/**
	 * Call when subscriber selects "Show me the Offer" menu option
	 * @param context
	 */
	public static void viewAd(Context context) {
		// The cast picks the GetAdParams overload, so the ad is requested with no filters.
		viewAd(context, (GetAdParams)null);
	}
	
	/**
	 * Call when subscriber selects "Show me the Offer" menu option
	 * @param context
	 * @param params
	 */
	public static void viewAd(Context context, final GetAdParams params) {
		// Only a weak reference is kept. If the context is collected before the handler runs, null
		// is passed on to ShowAdService.
		final WeakReference<Context> contextRef = new WeakReference<Context>(context);
		
		// The handler is bound to the main looper, so the ad is always shown on the main thread,
		// whatever thread called viewAd.
		final Handler handler = new Handler(Looper.getMainLooper());
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// check account status
				AccountStatus status = getStatus(appContext).getAccountStatus();
				// return immediately if TERMINATED
				if (status.equals(AccountStatus.TERMINATED)) {
					// A terminated account returns quietly here, whereas getAd throws instead.
					return;
				}
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						Context context = contextRef == null ? null : contextRef.get();
						ShowAdService.showAdAfterShowMeTheOfferEvent(context, params);
					}
				});
			}
		}).start();
	}

	/**
	 * Returns an ad and prepares it to be interpretable by the host application.
	 * <p/>
	 * This method returns null if there is no ad or the ad is a survey.
	 *
	 * @param params params of the ad
	 * @return ad bundle if ad exists or null
	 */
	public static Bundle getAd(Context context, GetAdParams params)
			throws TerminatedException {
		return getAd(context, params, null);
	}

	/**
	 * Returns an ad and prepares it to be interpretable by the host application.
	 * <p/>
	 * This method returns null if there is no ad or the ad is a survey.
	 *
	 * @param context
	 * @param params params of the ad
	 * @param shareWithPackage name of package, with which all the resources (files etc.) will be shared
	 * @return ad bundle if ad exists or null
	 */
	public static Bundle getAd(Context context, GetAdParams params, String shareWithPackage)
			throws TerminatedException {
		// Throws before any ad is looked up when the stored status is TERMINATED.
		Status statusHolder = getStatus(context);
		if (statusHolder.getAccountStatus().equals(AccountStatus.TERMINATED)) {
			throw new TerminatedException();
		}

		Bundle result = null;

		AdService adService = new AdService(context);

		// Null params turn every filter into null and set allTagsMustMatch to false.
		Ad nextOffer = getNextOfferForParams(params, adService);
		if (nextOffer != null) {
			AdDeliveryHelper adHelper = new AdDeliveryHelper(context);
			AdDeliveryHelper.AdCategory adCategory = adHelper.getAdCategory(nextOffer);

			// When the next offer is a survey, null is returned even though an offer exists.
			if (adCategory != AdCategory.SURVEY) {
				// Surveys get no public ad bundle
				result = createPublicAdBundle(context, adHelper, nextOffer, adCategory,
						shareWithPackage);
			}
		}

		// Runs on every call, whether or not an ad bundle was produced.
		DownloadService.startService(context);

		return result;
	}

	/**
	 * Retrieve next eligible and available offer from the local repository
	 * @param params params of the offer
	 */
	private static Ad getNextOfferForParams(GetAdParams params, AdService adService) {
		// Each filter taken from params becomes null when params is null. allTagsMustMatch
		// defaults to false.
		Ad nextOffer = ShowAdService.getNextOffer(adService,
			params == null ? null : params.getPhoneNumber(),
			params == null ? null : params.getCallDuration(),
			params == null ? null : params.getCallDirection(),
			params == null ? null : params.getTags(),
			params == null ? false : params.getAllTagsMustMatch(),
			true);
		return nextOffer;
	}
	
	/**
	 * Lifecycle events the host reports. The string under AD_STATE_BUNDLE_EXTRA_LIFECYCLE must
	 * match one of these names.
	 */
	static enum AdLifecycle {
		DISPLAYED, 
		CLICKED_BY_USER,
		RATED_BY_USER,
		CLOSED
	}
	
	/**
	 * Should be called whenever an ad lifecycle event takes place
	 */
	public static Bundle adLifeCycle(Context context, Bundle state, boolean disableClickListener) throws TerminatedException {
		
		// A terminated account throws before the state bundle is read.
		Status statusHolder = getStatus(context);
		if (statusHolder.getAccountStatus().equals(AccountStatus.TERMINATED)) {
			throw new TerminatedException();
		}
		
		// A null, empty or id-less bundle is returned unchanged, so a null input comes back as
		// null.
		if(state == null || state.isEmpty() || !state.containsKey(AD_STATE_BUNDLE_EXTRA_ID)) {
			Logger2.debug(TAG, "adLifeCycle: Invalid / empty ad state bundle");
			return state;
		}
		
		// Each ever flag reads as false when absent, so a new bundle counts as blank.
		AdLifecycle lc = parseLifecycle(state.getString(AD_STATE_BUNDLE_EXTRA_LIFECYCLE));
		boolean displayed = state.getBoolean(AD_STATE_BUNDLE_EXTRA_EVER_DISPLAYED);
		boolean actioned = state.getBoolean(AD_STATE_BUNDLE_EXTRA_EVER_ACTIONED);
		boolean closed = state.getBoolean(AD_STATE_BUNDLE_EXTRA_EVER_CLOSED);
		
		// A blank or unknown lifecycle name leaves the state untouched.
		if(lc == null) {
			Logger2.debug(TAG, "adLifeCycle: Null LC");
			return state;
		}

		Logger2.debug(TAG, String.format("adLifeCycle: Processing lc:%s", lc.toString()));
		
		// DISPLAYED is accepted only on a blank state, and every other event only after a display
		// and before any action or close. For example, after DISPLAYED sets ever_displayed, a
		// valid CLICKED_BY_USER that is handled sets ever_actioned and the close flags, and a
		// later CLOSED is then rejected.
		switch(lc) {
		case DISPLAYED:
			// checkStateCondition sets ever_displayed itself on success. The timestamps are
			// written only for the first accepted display.
			if(checkStateCondition(displayed || actioned || closed, "state is not blank", state, lc, AD_STATE_BUNDLE_EXTRA_EVER_DISPLAYED)) {
				state.putLong(AD_STATE_BUNDLE_EXTRA_DISPLAY_TIMESTAMP, Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
				state.putLong(AD_STATE_BUNDLE_EXTRA_DISPLAY_UPTIME_MS, SystemClock.uptimeMillis());
			}
			break;
		case CLICKED_BY_USER:
			boolean keyPresented = state.containsKey(AD_STATE_BUNDLE_EXTRA_CLICKED_RESOURCE_KEY);
			// No success field is passed, because ever_actioned is set below only when the click
			// was actually handled.
			if(checkStateCondition(!displayed || actioned || closed || !keyPresented, "not displayed or already actioned or closed or has no res key", state, lc, null)) {
				if(handleAdClick(context, state, disableClickListener)) {
					state.putBoolean(AD_STATE_BUNDLE_EXTRA_EVER_ACTIONED, true);
				} else {
					Logger2.debug(TAG, "There is no click action on this ad");
				}
			}
			break;
		case RATED_BY_USER:
			// A missing rating reads as 0 and fails the 1 to 5 check.
			int rating = state.getInt(AD_STATE_BUNDLE_EXTRA_RATING, 0);
			boolean ratingPresented = rating >= 1 && rating <= 5;
			if(checkStateCondition(!displayed || actioned || closed || !ratingPresented, "not displayed or already actioned or closed or invalid rating", state, lc, null)) {
				if(handleAdRating(context, state, disableClickListener)) {
					state.putBoolean(AD_STATE_BUNDLE_EXTRA_EVER_ACTIONED, true);
				} else {
					Logger2.debug(TAG, "Could not rate ad");
				}
			}
			break;
		case CLOSED:
			// A close only records the view. ever_closed is set inside recordAdView, while
			// ever_actioned stays false.
			if(checkStateCondition(!displayed || actioned || closed, "not displayed or already actioned or closed", state, lc, null)) {
				// Just add an ad log record without click
				saveDefaultAdLog(context, state, disableClickListener);
			}
			break;
		default:
			// Every AdLifecycle constant has a case, so this branch runs only if a new constant is
			// added.
			Logger2.debug(TAG, "adLifeCycle: Default case, no update");
		}
		
		return state;
	}
	
	/**
	 * Records a view with no click data. Nothing is recorded if the stored id matches no ad.
	 */
	private static void saveDefaultAdLog(Context context, Bundle state, boolean disableClickListener) {
		Ad ad = getAdForState(context, state);
		if(ad != null) {
			AdService adService = new AdService(context);
			AdLog adLog = prepareAdLog(state, ad, adService);
			recordAdView(context, state, ad, adService, adLog, disableClickListener, /*clickBundle=*/null);
		} else {
			Logger2.debug(TAG, "saveDefaultAdLog: Could not find ad");
		}
	}
	
	/**
	 * Returns true only for an ad whose hot key equals "R". Otherwise no log is written and
	 * adLifeCycle leaves ever_actioned unset.
	 */
	private static boolean handleAdRating(Context context, Bundle state, boolean disableClickListener) {
		Ad ad = getAdForState(context, state);
		boolean result = false;
		
		if(ad != null) {
			if("R".equals(ad.getHotKey())) {
				AdService adService = new AdService(context);
				AdLog adLog = prepareAdLog(state, ad, adService);
				
				AdSystemSettingsDao adSystemSettingsDao = new AdSystemSettingsDao(context);
				
				// The rating has already passed the 1 to 5 check in adLifeCycle.
				int rating = state.getInt(AD_STATE_BUNDLE_EXTRA_RATING);
				AdUiHelper.handleRating(ad, adLog, rating, adService, adSystemSettingsDao);
				
				// Records the view after AdUiHelper.handleRating has processed the ad log.
				recordAdView(context, state, ad, adService, adLog, disableClickListener, /*clickBundle=*/null);
				
				result = true;
			} else {
				Logger2.debug(TAG, "handleAdRating: Not a rating ad");
			}
		} else {
			Logger2.debug(TAG, "handleAdRating: Could not find ad");
		}
		
		return result;
	}
	
	/**
	 * Returns whether AdUiHelper handled the click. The result decides whether adLifeCycle marks
	 * the state as actioned.
	 */
	private static boolean handleAdClick(Context context, Bundle state, boolean disableClickListener) {
		Ad ad = getAdForState(context, state);
		boolean result = false;
		
		if(ad != null) {
			AdService adService = new AdService(context);
			AdLog adLog = prepareAdLog(state, ad, adService);
			
			// click data, passed on to the ad log if the click is handled
    		Bundle clickBundle = new Bundle();

    		// Falls back to the SHOW_ME_THE_OFFER trigger value when the host gave no trigger
    		// type, the same way as recordAdView.
    		String triggerType = state.containsKey(AD_STATE_BUNDLE_EXTRA_TRIGGER_TYPE) ? 
					state.getString(AD_STATE_BUNDLE_EXTRA_TRIGGER_TYPE) : AdTrigger.SHOW_ME_THE_OFFER.getTriggerTypeValue();
    		
    		// adLog is saved before the click is handled
    		AdLogService adLogService = new AdLogService(context);
    		// The returned bundle is handed to handleClick, so this save has to come first.
    		Bundle saveBundle = adLogService.saveAdLog(adLog, ad, triggerType, new Bundle(), false);

			AdSystemSettingsDao adSystemSettingsDao = new AdSystemSettingsDao(context);
			SubscriberSettingsDao settings = new SubscriberSettingsDao(context);
			boolean handled = AdUiHelper.handleClick(context, disableClickListener, false, ad, adService,
					adSystemSettingsDao, settings, adLog, clickBundle, saveBundle);

    		// When the click is not handled, the view count, view duration and close flags are
    		// left untouched.
    		if (handled) {
          	  recordAdView(context, state, ad, adService, adLog, disableClickListener, clickBundle);
            }
    		
    		result = handled;
		} else {
			Logger2.debug(TAG, "handleAdClick: Could not find ad");
		}
		
		return result;
	}
	
	/**
	 * The view date comes from the display timestamp. If DISPLAYED was never processed, getLong
	 * returns 0 and the date is the epoch. Each call also adds the ad to the gallery.
	 */
	public static AdLog prepareAdLog(Bundle state, Ad ad, AdService adService) {
		// Display timestamp
		long displayTimestamp = state.getLong(AD_STATE_BUNDLE_EXTRA_DISPLAY_TIMESTAMP);
		
		// create adLog
		AdLog adLog = AdLog.createAdLog(ad, new Date(displayTimestamp));
		adLog.setAdSaved(false);
		// A date of save is set only for ads not yet saved, and it equals the view date.
		if(!ad.getSaved()) {
			adLog.setDateOfSave(adLog.getDateOfView());
		}
		
		adService.addToGallery(ad);
		
		return adLog;
	}
	
	/**
	 * View duration is current uptime minus the stored display uptime. For example, a display at
	 * 10,000 ms and a close at 14,500 ms gives 4,500 ms. Uptime does not move when the wall clock
	 * is changed.
	 */
	private static void recordAdView(Context context, Bundle state, Ad ad, AdService adService, AdLog adLog, boolean disableClickListener, Bundle clickBundle) {
		long stamp = state.getLong(AD_STATE_BUNDLE_EXTRA_DISPLAY_UPTIME_MS);
		long duration = SystemClock.uptimeMillis() - stamp;
		// update current ad
		ad.incrementView();
		adLog.setAdViewDuration(duration);
		
		adService.updateAd(ad);
		
		// An ad whose hot key is "R" and that has no hot key data gets "0" before the log is
		// saved.
		if (ad.getHotKey() != null && "R".equals(ad.getHotKey())) {
			if(adLog.getHotKeyData() == null) {
				adLog.setHotKeyData("0");
			}
		}
		
		// update ad log
		String triggerType = state.containsKey(AD_STATE_BUNDLE_EXTRA_TRIGGER_TYPE) ? 
				state.getString(AD_STATE_BUNDLE_EXTRA_TRIGGER_TYPE) : AdTrigger.SHOW_ME_THE_OFFER.getTriggerTypeValue();
		AdLogService adLogService = new AdLogService(context);
		// Saves the log with the click bundle, which is null for close and rating events.
		adLogService.saveAdLog(adLog, ad, triggerType, clickBundle);
		Logger2.debug(TAG, "AdLog saved.");
		
		// Close the ad
		state.putBoolean(AD_STATE_BUNDLE_EXTRA_CLOSE_AD, true);
		state.putBoolean(AD_STATE_BUNDLE_EXTRA_EVER_CLOSED, true);
		
		// When disableClickListener is true, the read grants that createPublicAdBundle may have
		// made are withdrawn. revokeUriPermission without a package name removes the grant from
		// all packages.
		if(disableClickListener) {
			revokeAdPermissions(context, ad);
		}
		
		AdUiHelper.setLastEventDateForGroupIfNeeded(context, ad, adLog.getDateOfView());
	}
	
	/**
	 * Rebuilds the same URI list as createPublicAdBundle, so the revoked URIs match the granted
	 * ones. Atomic-delivery ads produce no URIs.
	 */
	private static void revokeAdPermissions(Context context, Ad ad) {
		AdDeliveryHelper adHelper = new AdDeliveryHelper(context);
		AdCategory adCategory = adHelper.getAdCategory(ad);
		if (adCategory != null) {
			
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> paths = new ArrayList<String>();
			
			collectAdResources(context, adHelper, ad, adCategory, keys, paths);
			for (String path : paths) {
				Logger2.debug(TAG, String.format("Revoking permission granted for %s", path));
				context.revokeUriPermission(Uri.parse(path), Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
	}
	
	/**
	 * A missing id reads as 0. Callers treat a null result as "ad not found".
	 */
	public static Ad getAdForState(Context context, Bundle state) {
		AdsDao adsDao = new AdsDao(context);
		Ad ad = (Ad) adsDao.findById(state.getLong(AD_STATE_BUNDLE_EXTRA_ID));
		return ad;
	}
	
	/**
	 * cond describes the rejection case. When it is true, the method logs failureMsg and returns
	 * false. Otherwise it sets successField to true when one is given and returns true.
	 */
	private static boolean checkStateCondition(boolean cond, String failureMsg, Bundle state, AdLifecycle lc, String successField) {
		boolean result = true;
		
		if(cond) {
			Logger2.debug(TAG, String.format("adLifeCycle: %s: %s", lc.toString(), failureMsg));
			result = false;
		} else if(successField != null) {
			state.putBoolean(successField, Boolean.TRUE);
		}
		
		return result;
	}
	
	/**
	 * A blank name returns null. A name that is not an exact, case-sensitive constant name also
	 * returns null, with the stack trace logged only when debuggable.
	 */
	private static AdLifecycle parseLifecycle(String lc) {
		AdLifecycle result = null;
		
		if(!TextUtils2.isBlank(lc)) {
			try {
				result = AdLifecycle.valueOf(lc);
			} catch(IllegalArgumentException iae) {
				Logger2.printStackTraceIfDebuggable(iae);
			}			
		}
		
		return result;
	}
	
	/**
	 * Create a Bundle of an ad to be passed to the caller's application
	 * @param context
	 * @param ad
	 * @return
	 */
	public static Bundle createPublicAdBundle(Context context, AdDeliveryHelper adHelper, Ad ad, AdCategory adCategory, String shareWithPackage) {
		// The bundle always holds the id and category. The hot key is added only when it is not
		// blank, and the resource arrays only when resources exist.
		Bundle bundle = new Bundle();
		
		bundle.putLong(AD_BUNDLE_EXTRA_ID, ad.getId());
		bundle.putString(AD_BUNDLE_EXTRA_CATEGORY, adCategory.toString());
		
		String hotkey = ad.getHotKey();
		if(!TextUtils2.isBlank(hotkey)) {
			bundle.putString(AD_BUNDLE_EXTRA_HOTKEY, hotkey);
		}
		
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> paths = new ArrayList<String>();
		
		collectAdResources(context, adHelper, ad, adCategory, keys, paths);
		
		// Both arrays are written together and stay aligned by index.
		if(keys.size() > 0) {
			bundle.putStringArray(AD_BUNDLE_EXTRA_RESOURCE_KEYS, keys.toArray(new String[keys.size()]));
			bundle.putStringArray(AD_BUNDLE_EXTRA_RESOURCE_URIS, paths.toArray(new String[paths.size()]));
			
			// Each URI is granted read access for the named package. With a blank package, no
			// grant is made.
			if(!TextUtils2.isBlank(shareWithPackage)) {
				for (String path : paths) {
					Logger2.debug(TAG, String.format("Sharing %s with %s", path, shareWithPackage));
					context.grantUriPermission(shareWithPackage, Uri.parse(path), Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
		}
		
		return bundle;
	}
	
	/**
	 * Fill arrays with keys/ file uri's for every available resource from remote campaign
	 * @param context
	 * @param adHelper
	 * @param ad
	 * @param adCategory
	 * @param outKeys
	 * @param outPaths
	 */
	private static void collectAdResources(Context context,
			AdDeliveryHelper adHelper, Ad ad, AdCategory adCategory,
			ArrayList<String> outKeys, ArrayList<String> outPaths) {
		
		// Atomic-delivery categories add nothing, so both output lists stay empty.
		if (adCategory.isAtomicDelivery()) {
			// No extras for atomic delivery
		} else {
			// Map of the campaign's resource files by key
			Map<String, File> resourceFiles = adHelper.getCampaignResourceFiles(ad
					.getCampaignId());
			if (resourceFiles != null) {
				// Map iteration order decides the order of both lists, and each key is added
				// together with its URI.
				for (String key : resourceFiles.keySet()) {
					Uri uri = getResourceUri(context, resourceFiles.get(key));
					outKeys.add(key);
					outPaths.add(uri.toString());
				}
			}
		}
	}
	
	private static Uri getResourceUri(Context context, File file) {
		// The authority is the package name plus ".callator.files". It must match a FileProvider
		// declared in the manifest, otherwise getUriForFile throws.
		String authority = context.getPackageName() + ".callator.files";
		return FileProvider.getUriForFile(context, authority, file);
	}
	
	/**
	 * Fetch subscriber profile data from server.  Stored locally on the device.
	 * Get the stored profile data using {@link #getProfile(Context)}
	 * @param context
	 * @throws ServerException
	 * @throws SuspendedException
	 * @throws TerminatedException
	 * @throws ConnectionException 
	 */
	public static SubscriberProfile fetchProfile(Context context) throws 
		ServerException, SuspendedException, TerminatedException, ConnectionException {
		
		// Refreshes from the server and then reads the locally stored profile. An exception from
		// refreshProfile propagates before anything is read.
		SubscriberProfileService service = new SubscriberProfileService(context);
		service.refreshProfile();
		
		SubscriberSettingsDao settings = new SubscriberSettingsDao(context);
		SubscriberProfile profile = settings.getSubscriberProfile();
		
		return profile;
	}
	
	/**
	 * Call when host application's user updates subscriber profile
	 */
	public static void changeProfile(Context context, SubscriberProfile profile) throws 
		ServerException, SuspendedException, TerminatedException, ConnectionException {
		
		SubscriberProfileService service = new SubscriberProfileService(context);
		// The profile-updated flag is set only after saveProfile returns without throwing.
		service.saveProfile(profile);
		
		SubscriberSettingsDao settings = new SubscriberSettingsDao(context);
		settings.setProfileUpdated(true);
	}
	
	/**
	 * Get access to subscriber profile
	 */
	public static SubscriberProfile getProfile(Context context) {
		// Reads only the locally stored profile, with no server call.
		SubscriberSettingsDao systemSettingsDao = new SubscriberSettingsDao(context);
		return systemSettingsDao.getSubscriberProfile();
	}
	
	/**
	 * @throws AlreadyRegistredException 
	 * @throws ServerException 
	 */
	public static List<ProfileAttribute> fetchDemographics(Context context) throws AlreadyRegistredException, ServerException {
		
		DemographicsService service = new DemographicsService(context);
		// Returns the service's list directly, with no caching.
		List<ProfileAttribute> response = service.getDemographics();
		
		return response;
	}
	
	/**
	 * @throws AlreadyRegistredException 
	 * @throws ServerException 
	 */
	public static List<NamedObject> fetchStates(Context context) throws AlreadyRegistredException, ServerException {
		
		DemographicsService service = new DemographicsService(context);
		// Passes the service result straight through.
		List<NamedObject> response = service.getStates();
		
		return response;
	}
	
	/**
	 * @throws AlreadyRegistredException 
	 * @throws ServerException 
	 */
	public static List<NamedObject> fetchCities(Context context, long regionId) throws AlreadyRegistredException, ServerException {
		
		DemographicsService service = new DemographicsService(context);
		// The region id is boxed before being passed to the service.
		List<NamedObject> response = service.getCities(Long.valueOf(regionId));
		
		return response;
	}
	
	/**
	 * @throws ServerException 
	 */
	public static List<NamedObject> fetchInterests(Context context, List<NamedObject> dislikeInterests) throws ServerException {
		
		DemographicsService service = new DemographicsService(context);
		
		// Passes the caller's disliked interests to the service and returns its result as is.
		List<NamedObject> response = service.getInterests(dislikeInterests);
		return response;
	}
	
	/**
	 * Maps 1 to ACTIVE, 2 to DISABLED and 3 to TERMINATED. The codes 0, 4 and any other value give
	 * NOT_REGISTERED.
	 */
	private static AccountStatus accountStatusFromCode(int code) {
		AccountStatus accountStatus = AccountStatus.NOT_REGISTERED;
		switch (code) {
		case 1:
			accountStatus = AccountStatus.ACTIVE;
			break;
		case 2:
			accountStatus = AccountStatus.DISABLED;
			break;
		case 0:
			accountStatus = AccountStatus.NOT_REGISTERED;
			break;
		case 3:
			accountStatus = AccountStatus.TERMINATED;
			break;
		case 4:
			accountStatus = AccountStatus.NOT_REGISTERED;
			break;
		default:
			accountStatus = AccountStatus.NOT_REGISTERED;
			break;
		}
		return accountStatus;
	}

	/**
	 * Process push message data if the SDK is enabled
	 * @param data data from push message 
	 * @return whether the message was processed
	 */
	public static boolean processPushMessage(Bundle data) {
		boolean processed = false;
		
		// Reads the stored appContext, so init must run first. Returns false without processing
		// when the SDK is disabled.
		if(appContext.getResources().getBoolean(R.bool.callator_enabled)) {
			processed = MyGcmListenerService.processMessage(appContext, data);
		}

		return processed;
	}
	
	/**
	 * Shows the app tracking consent and then requests the SDK permissions
	 * that are not listed in the given array.
	 */
	public static void requestPermissionsIfNeeded(Context context, String[] permissions) {
		// A null context or a disabled SDK does nothing. Otherwise the consent dialog is shown
		// first, and permissions are requested from its result callback, whatever the result code.
		if(context != null && context.getApplicationContext().getResources().getBoolean(R.bool.callator_enabled)) {
			ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					super.onReceiveResult(resultCode, resultData);

					List<String> permissionsList = new ArrayList<>();
					// With a null array, every SDK permission is requested. Otherwise only those
					// not listed are requested. For example, if PERMISSIONS holds A, B and C and
					// the array holds B, then A and C are requested.
					String[] perms = CallatorPermissionConst.PERMISSIONS;
					if (permissions != null) {
						for (String perm : CallatorPermissionConst.PERMISSIONS) {
							if (!Arrays.asList(permissions).contains(perm)) {
								permissionsList.add(perm);
							}
						}
						perms = permissionsList.toArray(new String[permissionsList.size()]);
					}

					// Nothing is requested when every SDK permission was listed.
					if (perms != null && perms.length > 0) {
						String customTitle = "";
						String customRationale = "";
						// A fixed request code, with empty title and rationale strings.
						int permissionRequestCode = 123;
						CallatorPermission.getPermission(context, perms, permissionRequestCode, customTitle, customRationale)
							.enqueue(new CallatorPermissionResultCallback() {
								@Override
								public void onComplete(CallatorPermissionResponse response) {
									if (response.isGranted()) {
									}
								}
							});
					}
				}
			};

			// Shows the consent dialog. The permission request runs only when the dialog sends its
			// result to the receiver.
			AppTrackingConsentDialogActivity.showAppTrackingConsent(context, resultReceiver);
		}
    }
	
	/**
	 * Stores the time stamp of the host application's latest use.
	 */
	public static void registerHostApplicationUsage() {
		// Uses the stored context, so init must run first. commit writes synchronously.
		SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(CallatorService.getApplicationContext());
		SharedPreferences.Editor edit = pref.edit();
		Date date = new Date();
		edit.putLong(HOST_APP_LAST_USE, date.getTime());
		// Formats the date with the default locale pattern, used only in the log line.
		SimpleDateFormat format = new SimpleDateFormat();
		Logger2.debug(TAG, "Host app set date for inactive filter. ts: " + date.getTime() + " read format: " + format.format(date));
		edit.commit();
	}
	
	public static void afterHostAppOptOut(Long contractId, boolean confirmed) {
				
		Bundle args = new Bundle();
		// The campaign id is sent as a string. A null contractId becomes "null" through
		// String.valueOf.
		args.putString("campaignId", String.valueOf(contractId));
		args.putBoolean("acknowledged", confirmed);

		trackOptOut(args);
	}

	public static void afterHostAppOptOut(boolean confirmed) {

		Bundle args = new Bundle();
		// Same event as the other overload, but without a campaignId entry.
		args.putBoolean("acknowledged", confirmed);

		trackOptOut(args);
	}

	private static void trackOptOut(Bundle args) {

		// Both overloads report under the "optout_from_hostapp" event name using the stored
		// context.
		TrackingService.track(CallatorService.getApplicationContext(), "optout_from_hostapp", args);
	}

	public static void displayInAppCampaign(String campaignId) {
		// A null or empty id does nothing. A non-numeric id prints a stack trace and shows
		// nothing.
		if (!TextUtils.isEmpty(campaignId)) {
			try {
				long id = Long.valueOf(campaignId);
				displayInAppCampaign(id);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		}
	}
	
	public static void displayInAppCampaign(long campaignId) {
		// Uses the stored application context, so init must have run.
		AdUiHelper.validateAndShowInAppAd(getApplicationContext(), campaignId);
	}
}
