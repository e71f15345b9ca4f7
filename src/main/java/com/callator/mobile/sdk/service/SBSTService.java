/*
 * Sends per-SIM subscription details to a backend, but only when they differ from the last
 * successful send. track() gates starting the service on a resource flag, mandatory permissions
 * and the running flag. onHandleIntent builds the subscription list, turns it into two JSON forms,
 * hashes the raw form and compares it with the hash stored in the "sbspref" preferences.
 * postSubscriberUpdate sends the encoded form, and the hash is saved only after that send
 * succeeds. clear() deletes the stored hash so the next run sends again.
 */
package com.callator.mobile.sdk.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.callator.mobile.configuration.ConfigurationManager;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.permissions.CallatorPermissionConst;
import com.callator.mobile.sdk.permissions.CallatorPermissionUtil;
import com.callator.mobile.sdk.service.subscriber.SubscriberUpdateDetails;
import com.callator.mobile.sdk.service.subscriber.SubscriberUpdateDetailsSubscription;
import com.callator.mobile.sdk.service.subscriber.SubscriberUpdateHelper;
import com.callator.mobile.service.Subscription;
import com.callator.mobile.service.SubscriptionHelper;
import com.callator.mobile.soap.Transport;
import com.callator.mobile.utils.DeviceIds;
import com.callator.mobile.utils.FieldValueEncoder;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SBSTService extends IntentService {
	private static final String TAG = "SBSTService";
	private static final String PREFS_NAME = "sbspref";
	/**
	 * Preference key holding the int hash of the last raw JSON that was sent successfully.
	 */
	private static final String HASH_KEY = "jh";
	/**
	 * Set by track() before starting and cleared at the end of onHandleIntent, or by track() when
	 * starting fails; if the handler never reaches the end, later calls keep being skipped.
	 */
	private static final AtomicBoolean running = new AtomicBoolean(false);

	public SBSTService() {
		super("SBSTService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		List<Subscription> slist;
		// From API 22 the list comes from SubscriptionHelper, which may return several SIMs. Older
		// devices get at most one entry built from TelephonyManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			final SubscriptionHelper sh = new SubscriptionHelper();
			slist = sh.getAllSubscriptions(this);
		} else {
			slist = new ArrayList<Subscription>();
			final TelephonyManager telephonyManager =
					(TelephonyManager) this
							.getSystemService(Context.TELEPHONY_SERVICE);
			final String mccmnc = telephonyManager.getNetworkOperator();
			// getNetworkOperator is empty when the device is not registered on a network. The list
			// then stays empty and no update is made.
			if (!TextUtils.isEmpty(mccmnc)) {
				slist.add(new Subscription(
						Subscription.MATCH_TYPE.SIM_ID_AS_SLOT_IDX,
						0,
						"",
						mccmnc,
						0,
						"",
						DeviceIds.getDeviceId(),
						DeviceIds.getSubscriberId()));
			}
		}

		if (slist.size() > 0) {
			// Two parallel lists are built per subscription. oldUpdateDetails holds
			// FieldValueEncoder-encoded ids and is what gets sent. rawSlist holds plain ids and is
			// only hashed and logged. Both include uuid1 and uuid2 only when their resource flags
			// are on, so changing a flag changes the hash and triggers a resend.
			final SubscriberUpdateDetails oldUpdateDetails = new SubscriberUpdateDetails();
			final ArrayList<SubscriberUpdateDetailsSubscription> rawSlist = new ArrayList<SubscriberUpdateDetailsSubscription>();
			oldUpdateDetails.subscriptions = new ArrayList<SubscriberUpdateDetailsSubscription>();
			for (final Subscription s : slist) {
				final SubscriberUpdateDetailsSubscription subscriberUpdateDetailsSubscription = new SubscriberUpdateDetailsSubscription();
				subscriberUpdateDetailsSubscription.opCoId = s
						.getOpCoId();
				subscriberUpdateDetailsSubscription.slotIndex = s
						.getSlotIndex();
				if (this.getResources().getBoolean(
						R.bool.callator_enable_ext_sbs1)) {
					subscriberUpdateDetailsSubscription.uuid1 = FieldValueEncoder
							.encodeField("imsi", s.getImsi());
				}
				if (this.getResources().getBoolean(
						R.bool.callator_enable_ext_sbs2)) {
					subscriberUpdateDetailsSubscription.uuid2 = FieldValueEncoder
							.encodeField("imei", s.getImei());
				}
				oldUpdateDetails.subscriptions.add(subscriberUpdateDetailsSubscription);

				final SubscriberUpdateDetailsSubscription subscriberUpdateDetailsSubscription2 = new SubscriberUpdateDetailsSubscription();
				subscriberUpdateDetailsSubscription2.opCoId = s
						.getOpCoId();
				subscriberUpdateDetailsSubscription2.slotIndex = s
						.getSlotIndex();
				if (this.getResources().getBoolean(
						R.bool.callator_enable_ext_sbs1)) {
					subscriberUpdateDetailsSubscription2.uuid1 = s
							.getImsi();
				}
				if (this.getResources().getBoolean(
						R.bool.callator_enable_ext_sbs2)) {
					subscriberUpdateDetailsSubscription2.uuid2 = s.getImei();
				}
				rawSlist.add(subscriberUpdateDetailsSubscription2);
			}

			final Gson g = new Gson();

			final String rawJson = g.toJson(rawSlist);
			final String currentJson = g.toJson(oldUpdateDetails);

			// The hash comes from the raw JSON, so it changes only when the plain values or the
			// set of included fields change.
			final int hash = rawJson.hashCode();

			Logger2.debug(TAG, "Checking for JSON (unencrypted version): " + rawJson);

			final SharedPreferences prefs = getPrefs(this);
			if (this.isHashChanged(prefs, hash)) {
				Logger2.debug(TAG, "New hash, sending update... JSON (encrypted version): "
						+ currentJson);

				// The hash is saved only when the post succeeds, so a failed send is retried on
				// the next track() call.
				if (postSubscriberUpdate(currentJson)) {
					this.saveHash(prefs, hash);
				}
			} else {
				Logger2.debug(TAG, "Old hash, skipping update.");
			}
		} else {
			Logger2.debug(TAG, "Empty Slist, skipping update.");
		}
		// Clears the flag that track() set, letting a later track() start the service again.
		running.set(false);
	}

	private boolean postSubscriberUpdate(final String currentJson) {
		final String urlGetBearerToken = ConfigurationManager.getInstance()
				.getProperty2("url_identity_get_bearer_token");
		final String identitySecret = ConfigurationManager.getInstance()
				.getProperty2("identity_secret");
		final String subscriberUrlFormat = ConfigurationManager.getInstance()
				.getProperty2("subscriber_url_format");

		// All three configuration properties must be non-empty. Otherwise nothing is sent and
		// false keeps the old hash.
		if (!TextUtils.isEmpty(urlGetBearerToken) && !TextUtils.isEmpty(identitySecret)
				&& !TextUtils.isEmpty(subscriberUrlFormat)) {
			final SubscriberSettingsDao settingsDao = new SubscriberSettingsDao(this);
			final String deviceIdentifier = settingsDao.getSubscriberUuid();
			final String appUuid = settingsDao.getAppUuid();
			// The subscriber URL comes from the configured format string with the app UUID
			// substituted.
			final String urlUpdateSubscriber = String.format(subscriberUrlFormat, appUuid);

			final boolean success = SubscriberUpdateHelper.sendUpdateToServer(new Transport(this),
					urlGetBearerToken, identitySecret, urlUpdateSubscriber,
					deviceIdentifier, appUuid, currentJson);
			if (success) {
				Logger2.debug(TAG, "SBSupd has been sent to the backend");
			} else {
				Logger2.debug(TAG, "Could not send SBSupd to the backend");
			}
			return success;
		}

		return false;
	}

	private void saveHash(final SharedPreferences prefs, final int hash) {
		// commit writes synchronously; this runs on the IntentService worker thread.
		prefs.edit().putInt(HASH_KEY, hash).commit();
	}

	private boolean isHashChanged(final SharedPreferences prefs, final int hash) {
		// The contains check matters because getInt returns 0 for a missing key. Without it, a
		// first run whose raw JSON hashes to 0 would look unchanged and never be sent.
		return !prefs.contains(HASH_KEY)
				|| prefs.getInt(HASH_KEY, 0) != hash;
	}

	/**
	 * Three gates apply: the callator_enable_sbs flag, the mandatory permissions, and
	 * compareAndSet on running, which lets only one start through until onHandleIntent resets it.
	 * Missing permissions return silently.
	 */
	public static void track(final Context context) {
		if (context.getResources().getBoolean(
				R.bool.callator_enable_sbs)) {
			if (CallatorPermissionUtil.hasPermission(context, CallatorPermissionConst.MANDATORY_PERMISSIONS)) {
				if (running.compareAndSet(false, true)) {
					try {
						context.startService(new Intent(context, SBSTService.class));
					} catch (final RuntimeException e) {
						// If startService throws, the flag is reset so later calls are not
						// blocked, and the exception is rethrown.
						running.set(false);
						throw e;
					}
				} else {
					Logger2.debug(TAG, "Skipping SBST - in progress");
				}
			}
		} else {
			Logger2.debug(TAG, "Skipping SBST - disabled");
		}
	}

	private static SharedPreferences getPrefs(final Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void clear(final Context context) {
		if (context.getResources().getBoolean(
				R.bool.callator_enable_sbs)) {
			// Only when the feature is enabled; wiping the stored hash makes the next run send
			// unconditionally.
			getPrefs(context).edit().clear().commit();
		}
	}
}
