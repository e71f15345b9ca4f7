package com.callator.mobile.sdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.callator.mobile.dao.AdGroupDao;
import com.callator.mobile.dao.AdsDao;
import com.callator.mobile.model.Ad;
import com.callator.mobile.model.ad.trigger.AdTriggerType;
import com.callator.mobile.sdk.AccountStatus;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.activity.AdActivity;
import com.callator.mobile.sdk.dao.CommonSettingsDao;
import com.callator.mobile.sdk.service.ad.AdTriggerContext;
import com.callator.mobile.sdk.utils.PersistanceService;
import com.callator.mobile.service.AdDeliveryHelper;
import com.callator.mobile.service.AdService;
import com.callator.mobile.utils.KillSwitchHelper;
import com.callator.mobile.utils.log.Logger2;

import java.util.ArrayList;
import java.util.List;

public class CampaignHelperService
	extends IntentService
{

	public static final String BROADCAST_EVENT_REFRESH_AD_LIST_DISPLAY = "refreshAdListDisplay";
	public static final String COMMAND_DISPLAY_IN_APP_CAMPAIGN = "dic";
	public static final String COMMAND_TERMINATE_CAMPAIGNS = "tcs";
	public static final String EXTRA_KEY_COMMAND = "cmd";
	public static final String EXTRA_KEY_CAMPAIGN_IDS = "cids";

	private static final String TAG = "CampaignHelperService";
	private static final String LOG_TAG = TAG;

	public CampaignHelperService()
	{
		super("CampaignHelperService");
	}

	/**
	 * Dispatches on the "cmd" extra; an intent with no extras, or with an unknown command, does
	 * nothing.
	 */
	@Override
	protected void onHandleIntent(final Intent blockingIntent)
	{
		if (KillSwitchHelper.isApkBlocked())
		{
			return;
		}
		if (blockingIntent == null || blockingIntent.getExtras() == null || blockingIntent.getExtras().isEmpty())
		{
			return;
		}
		if (COMMAND_TERMINATE_CAMPAIGNS.equals(blockingIntent.getStringExtra(EXTRA_KEY_COMMAND)))
		{
			terminateCampaigns(blockingIntent);
		}
		else if (COMMAND_DISPLAY_IN_APP_CAMPAIGN.equals(blockingIntent.getStringExtra(EXTRA_KEY_COMMAND)))
		{
			// In-app campaigns are shown only to a logged-in user whose account is not terminated.
			if (new PersistanceService(this).isUserLogged() && !CallatorService.getStatus(this).getAccountStatus().equals(AccountStatus.TERMINATED))
			{
				showInAppCampaign(blockingIntent);
			}
		}
	}

	private void showInAppCampaign(Intent blockingIntent)
	{
		String campaignIdsStr = blockingIntent.getStringExtra(EXTRA_KEY_CAMPAIGN_IDS);
		if (TextUtils.isEmpty(campaignIdsStr))
		{
			return;
		}
		List<Long> campaignIds = parseCampaignIds(campaignIdsStr);
		// Exactly one id is accepted; several ids show nothing.
		if (campaignIds.isEmpty() || campaignIds.size() != 1)
		{
			return;
		}
		AdsDao adsDao = new AdsDao(this);
		long campaignId = campaignIds.get(0);
		Ad ad = getAdFromCache(adsDao, campaignId);
		if (null == ad || !isInAppOnly(ad))
		{
			Logger2.debug(LOG_TAG, String.format("Campaign not found or not in-app only %s", campaignId));
			return;
		}
		Logger2.debug(LOG_TAG, String.format("Showing campaign %s", campaignId));
		AdService adService = new AdService(this);
		AdTriggerContext adTriggerContext = AdTriggerContext.valueOfShowAdAfterShowMeTheOfferEvent();
		AdActivity.showAdActivity(getApplicationContext(), ad.getId(), adService.getAdCategory(ad), ad.getDisplayFormat(),
				adTriggerContext, ad.getOverlaySize(), ad.getRatio());
	}

	private boolean isInAppOnly(Ad ad)
	{
		List<AdTriggerType> adTriggerTypes = ad.getAdTriggerTypes();
		// True only when the ad has a single trigger type whose value is 8.
		return adTriggerTypes.size() == 1 ? 8 == adTriggerTypes.get(0).getValue() : false;
	}

	private void terminateCampaigns(Intent blockingIntent)
	{
		String campaignIdsStr = blockingIntent.getStringExtra(EXTRA_KEY_CAMPAIGN_IDS);
		if (TextUtils.isEmpty(campaignIdsStr))
		{
			return;
		}
		// Holds the download lock so that deleting ads and cleaning resources cannot interleave
		// with a running download.
		synchronized (AdService.DOWNLOAD_LOCK)
		{
			List<Long> campaignIds = parseCampaignIds(campaignIdsStr);
			if (campaignIds.isEmpty())
			{
				return;
			}

			AdsDao db = new AdsDao(this);
			AdDeliveryHelper helper = new AdDeliveryHelper(this);
			AdGroupDao adGroupDao = new AdGroupDao(this);
			CommonSettingsDao commonSettingsDao = new CommonSettingsDao(this);

			// Failing records go first, then the ads, then downloads are re-planned and unused
			// resources cleaned, so the cleanup sees the ads already gone.
			helper.removeFailingRecordsForCampaigns(campaignIds);

			terminateAds(campaignIdsStr, db);

			AdService.removeUnusedAdGroups(db, helper, adGroupDao, commonSettingsDao);

			helper.cleanupResources();

			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_EVENT_REFRESH_AD_LIST_DISPLAY));
		}
	}

	/**
	 * Throws NumberFormatException on a non-numeric or blank entry, e.g. "1,,2" fails on the empty
	 * middle part.
	 */
	private List<Long> parseCampaignIds(final String campaignIdsStr)
	{
		List<Long> result = new ArrayList<Long>();
		if (!TextUtils.isEmpty(campaignIdsStr))
		{
			String[] ids = campaignIdsStr.split(",");
			if (ids != null && ids.length > 0)
			{
				for (String next : ids)
				{
					result.add(Long.valueOf(next));
				}
			}
		}
		return result;
	}

	/**
	 * Each id is looked up on its own; ids with no cached ad are skipped.
	 */
	private void terminateAds(final String campaignIdsStr, AdsDao db)
	{
		if (!TextUtils.isEmpty(campaignIdsStr))
		{
			String[] ids = campaignIdsStr.split(",");
			if (ids == null || ids.length <= 0)
			{
				return;
			}
			for (String id : ids)
			{
				Ad ad = getAdFromCache(db, id);
				if (ad != null)
				{
					Logger2.debug(TAG, String.format("Terminating campaign %s", id));
					db.deleteAd(ad);
				}
			}
		}
	}

	/**
	 * Returns cached {@link Ad} with given campaign id.
	 * Returns null if no such ad is found.
	 */
	public static Ad getAdFromCache(AdsDao db, String campaignId)
	{
		return getAdFromCache(db, Long.valueOf(campaignId).longValue());
	}

	/**
	 * Returns cached {@link Ad} with given campaign id.
	 * Returns null if no such ad is found.
	 */
	public static Ad getAdFromCache(AdsDao db, long campaignId)
	{
		// When several ads share the campaign id, the first one the DAO returns is used.
		List<Long> campaignIds = new ArrayList<Long>();
		campaignIds.add(campaignId);
		List<Ad> foundAds = db.findByCampaignIds(campaignIds);
		if (foundAds == null || foundAds.size() <= 0)
		{
			return null;
		}
		return foundAds.get(0);
	}

}
