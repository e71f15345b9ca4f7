/*
 * Stores ads in the AdDelivery table of the local SQLite database and maps them to and from Ad
 * objects. Each ad's day parts and triggers live in the DayPart and AdTriggers tables, and its
 * content and terms are written as app-private files. Writes go through toContentValues and reads
 * go through convertFromCursor, and most list queries then call loadDetails to attach day parts
 * and triggers to each ad. The eligibility and remaining-impression queries weigh total views left
 * (frequency minus viewed) and today's views against each ad's limits; today's views are counted
 * from unsaved AdLog rows since the start of the day. Deleting an ad also removes its triggers,
 * files and first deferred campaign entry, cancels its notifications and informs the alarm
 * scheduler.
 */
package com.callator.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callator.mobile.model.Ad;
import com.callator.mobile.model.DayPart;
import com.callator.mobile.model.DeferredCampaignInfo;
import com.callator.mobile.model.ad.trigger.AdTriggerType;
import com.callator.mobile.sdk.model.DataObject;
import com.callator.mobile.service.AdAlarmScheduler;
import com.callator.mobile.service.AdDeliveryHelper;
import com.callator.mobile.soap.element.AdDeliveryElement;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;
import com.callator.mobile.utils.notification.NotificationUiHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

/**
 * access to the ads stored in the local database
 */

public class AdsDao extends BaseDao {

	// common
	private static final String VIEWED_TODAY = "viewed_today";
	/**
	 * Column names of the AdDelivery table. convertFromCursor looks columns up by these strings
	 * and toContentValues writes under them, so each must match the stored schema exactly as
	 * spelled here.
	 */
	private static final String LAST_SEEN ="last_seen";
	private static final String FAVOURITE = "favourite";
	private static final String OFFER_TEXT = "offer_text";
	private static final String CONSENT_MESSAGE = "consent_message";
	private static final String SMS_BODY = "sms_body";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String RADIUS = "radius";
	private static final String MAX_CLICKS = "max_clicks";
	private static final String CURRENT_CLICKS = "current_clicks";
	private static final String TRIGGER_TYPE = "trigger_type";
	private static final String TIMEOUT = "timeout";
	private static final String SKIP_TIMEOUT = "skip_timeout";
	private static final String CAMPAIGN_TYPE = "campaign_type";
	private static final String TAGS = "tags";
	private static final String REQAPPS = "reqapps";
	private static final String REQAPPS_NEG = "reqapps_neg";
	private static final String CORRELATION_ID = "correlation_id";
	private static final String BUTTON_TEXT = "button_text";
	private static final String RATE_TYPE = "rate_type";
	private static final String CTA_BUTTON_COLOUR = "call_to_action_button_colour";
	private static final String CTA_BUTTON_TEXT_COLOUR = "call_to_action_button_text_colour";
	private static final String CTA_BUTTON_TEXT_SIZE = "call_to_action_button_text_size";
	private static final String CTA_BUTTON_FONT_NAME = "call_to_action_button_font_name";
	private static final String DISPLAY_FORMAT = "ad_display_format";
    public static final String HOTKEY = "hotkey";
    private static final String NOTIFICATION_HEADER = "notification_header";
	private static final String NOTIFICATION_SUBTEXT = "notification_subtext";
    private static final String AD_GROUP_ID = "ad_group_id";
    private static final String MUTE_AVAILABLE = "mute_available";
    private static final String MUTE_BUTTON_BACKGROUND_COLOR = "mute_button_background_color";
    private static final String MUTE_BUTTON_FONT_NAME = "mute_button_font_name";
    private static final String MUTE_BUTTON_FONT_SIZE = "mute_button_font_size";
    private static final String MUTE_BUTTON_TEXT = "mute_button_text";
    private static final String UNMUTE_BUTTON_TEXT = "unmute_button_text";
    private static final String MUTE_BUTTON_CONTENT_COLOR = "mute_button_content_color";
    private static final String STARTS_MUTED = "starts_muted";
    private static final String REFERRER = "referrer";
    private static final String TIME_AVAILABLE = "time_available";
    private static final String OVERLAY_SIZE= "overlay_size";
    private static final String RATIO = "ratio";
    private static final String AD_DELAY_TIMER_ENABLED = "ad_delay_timer_enabled";
    private static final String ALIGNMENT_X = "alignmentx";
    private static final String ALIGNMENT_Y = "alignmenty";
    private static final String OPEN_TYPE = "open_type";
    private static final String REMINDER_NOTIFICATION_ENABLED = "reminder_notification_enabled";
    private static final String LAST_TIME_REMINDER_SET = "last_time_reminder_set";

	// receipt
	private static final String AD_ID = "ad_id";
	/**
	 * Receipt columns: ad_id is the id given by the delivery, which is distinct from the local _id
	 * row key; type holds the ad type string.
	 */
	private static final String TYPE = "type";
	
	// campaign
	private static final String CAMPAIGN_ID = "campaidn_id";
	/**
	 * Campaign columns. content_path holds the file name that addWithContent writes with
	 * openFileOutput and that deleteAd removes with deleteFile.
	 */
	private static final String CONTENT_PATH = "content_path";
	private static final String COUPON_EXPIRE_DATE = "coupon_expire_date";

	// delivery slot
	private static final String DAILY_LIMIT = "daily_limit";
	/**
	 * Delivery-slot columns: the start_date and end_date window in epoch milliseconds, the daily
	 * and total view limits, the weekday flags stored as 0 or 1, and the saved and priority flags.
	 */
	private static final String IS_DEFAULT ="is_default";
	private static final String DELIVERY_ID = "delivery_id";
	private static final String END_DATE = "end_date";
	private static final String FREQUENCY = "frequency";
	private static final String HOTKEY_DATA = "hotkey_data";
    private static final String HOTKEY_DATA2 = "hotkey_data2";
	private static final String PRIORITY = "priority";
	private static final String SAVED = "saved";
	private static final String SHOW_ALL_DAY = "show_all_day";
	private static final String SHOW_ON_FRIDAY = "show_on_friday";
	private static final String SHOW_ON_MONDAY = "show_on_moday";
	private static final String SHOW_ON_SATURDAY = "show_on_saturday";
	private static final String SHOW_ON_SUNDAY = "show_on_sunday";
	private static final String SHOW_ON_THURSDAY = "show_on_thursday";
	private static final String SHOW_ON_TUESDAY = "show_on_tuesday";
	private static final String SHOW_ON_WEDNESDAY = "show_on_wednesday";
	private static final String START_DATE = "start_date";

	private static final String LOG_TAG = "AdsDaoImpl";

	/** full display count */
	private static final String VIEWED = "viewed";

	/**
	 * Used only by deleteAd, which passes every deleted ad to discardAdCampaign.
	 */
	private final AdDeliveryHelper deliveryHelper;


	/**
	 * The helper is built from the same context that is given to the base DAO.
	 */
	public AdsDao(Context ctx) {
		super(ctx);
        deliveryHelper = new AdDeliveryHelper(ctx);
	}

	@Override
	public boolean delete(DataObject object) {
		// Routes the generic delete through deleteAd so that files, triggers and related records
		// are removed with the row. The cast fails for any object that is not an Ad.
		return deleteAd((Ad) object);
	}

	/**
	 * Adds to database and stores the content to file system
	 */
	public boolean addWithContent(final Ad ad, final AdDeliveryElement deliveryElement, String contentPath) {

		// The content path must be set before the insert, because toContentValues writes it to
		// content_path and the content file is later opened under the same name.
		ad.setContentPath(contentPath);

		// Shared with the callback below, which writes every day part with the same db handle as
		// the ad row.
		final DayPartDao dayPartDao = new DayPartDao(mCtx);

		// The ad row, its day parts and its triggers are all written through the one db handle
		// passed to doInTransaction. Any false return or caught exception is reported to the
		// caller as false.
		Boolean result = doInTransaction(new DatabaseCallback<Boolean>() {
			@Override
			public Boolean execute(SQLiteDatabase db) {

				try {
					// The ad row is inserted first because the day parts and triggers below take
					// ad.getId() as their foreign key.
					boolean success = AdsDao.super.add(ad, db);
					if ( ! success )
						return false;

					//save day parts
					List<DayPart> dayParts = ad.getDayParts();
					if (dayParts != null) {

						for(DayPart dayPart: dayParts) {
							//set the foreign key
							dayPart.setAd(ad.getId());

							// A single failed day-part insert ends the whole add with false, and
							// no content file is written.
							success = dayPartDao.add(dayPart, db);
							if (!success) {
								return false;
							}
						}
					}

					// These counts let the check below require at least one trigger and require
					// that every trigger was saved. For example, with three triggers where the
					// second insert fails, the loop stops with countOfSaved at 1 and the add
					// returns false.
					int countOfTriggerTypes = 0;
					int countOfSaved = 0;
					List<AdTriggerType> adTriggerTypes = ad.getAdTriggerTypes();
					if (adTriggerTypes != null) {
						countOfTriggerTypes = adTriggerTypes.size();
						AdTriggerDao helper = new AdTriggerDao(mCtx);

						for (AdTriggerType attt : adTriggerTypes) {
							success = helper.addTrigger(ad.getId(), attt, db);
							if (!success) {
								break;
							}
							countOfSaved++;
						}
					}

					// An ad whose trigger list is null or empty is rejected, so an ad is only
					// stored together with at least one trigger and its content file is never
					// written otherwise.
					if (countOfTriggerTypes == 0 || countOfSaved != countOfTriggerTypes) {
						return false;
					}
					
					// Content goes to an app-private file (mode 0 is MODE_PRIVATE) named by the
					// content path. It is written only after every row insert has succeeded.
					FileOutputStream out = mCtx.openFileOutput(ad.getContentPath(),	0);
					out.write(deliveryElement.getContent());
					out.close();

					// Terms are optional: null or empty bytes write no file at all. When present,
					// the bytes are wrapped in a minimal html and body shell, so the file named by
					// getTermsPath holds a complete HTML document.
					byte[] termsBytes = deliveryElement.getTerms();
					if (termsBytes != null && termsBytes.length > 0) {
						out = mCtx.openFileOutput(ad.getTermsPath(), 0);
						out.write("<html><body>".getBytes("UTF-8"));
						out.write(termsBytes);
						out.write("</body></html>".getBytes("UTF-8"));
						out.close();
					}

				} catch (FileNotFoundException e) {
					Logger2.printStackTraceIfDebuggable(e);
					return false;
				} catch (IOException e) {
					Logger2.printStackTraceIfDebuggable(e);
					return false;
				} catch (Exception e) {
					// Any other failure also ends in false, including a null content array from
					// the delivery element, because write rejects it with an exception.
					Logger2.printStackTraceIfDebuggable(e);
					return false;
				}
				return true;
			}
		});
		
		// Unboxing throws a NullPointerException if doInTransaction returns null instead of the
		// callback's value.
		return result.booleanValue();
	}


	@Override
	protected List<Ad> convertFromCursor(Cursor cursor) {
		List<Ad> ads = new ArrayList<Ad>();

		// Column indexes are looked up once per cursor, not once per row. getColumnIndex returns
		// -1 for any column the cursor does not carry.
		int adColumnId = cursor.getColumnIndex("_id");
		int adIdColumnId = cursor.getColumnIndex(AD_ID);
		int campaignColumnId = cursor.getColumnIndex(CAMPAIGN_ID);
		int dailyLimitColumnId = cursor.getColumnIndex(DAILY_LIMIT);
		int frequencyColumnId = cursor.getColumnIndex(FREQUENCY);
		int viewedColumnId = cursor.getColumnIndex(VIEWED);
		int viewedTodayColumnId = cursor.getColumnIndex(VIEWED_TODAY);
		int lastSeenColumnId = cursor.getColumnIndex(LAST_SEEN);
		int adDeliveryIdColumnId = cursor.getColumnIndex(DELIVERY_ID);
		int hotKeyColumnId = cursor.getColumnIndex(HOTKEY);
		int hotKeyDataColumnId = cursor.getColumnIndex(HOTKEY_DATA);
        int hotKeyDataColumnId2 = cursor.getColumnIndex(HOTKEY_DATA2);
		int contentPathColumnId = cursor.getColumnIndex(CONTENT_PATH);
		int typeColumnId = cursor.getColumnIndex(TYPE);
		int savedColumnId = cursor.getColumnIndex(SAVED);
		int priorityColumnId = cursor.getColumnIndex(PRIORITY);
		int showAllColumnId = cursor.getColumnIndex(SHOW_ALL_DAY);
		int showFridayColumnId = cursor.getColumnIndex(SHOW_ON_FRIDAY);
		int showMondayColumnId = cursor.getColumnIndex(SHOW_ON_MONDAY);
		int showSaturdayColumnId = cursor.getColumnIndex(SHOW_ON_SATURDAY);
		int showSundayColumnId = cursor.getColumnIndex(SHOW_ON_SUNDAY);
		int showThursdayColumnId = cursor.getColumnIndex(SHOW_ON_THURSDAY);
		int showTuesdayColumnId = cursor.getColumnIndex(SHOW_ON_TUESDAY);
		int showWednesdayColumnId = cursor.getColumnIndex(SHOW_ON_WEDNESDAY);

		int endDateColumnid = cursor.getColumnIndex(END_DATE);
		int startDateColumnid = cursor.getColumnIndex(START_DATE);
		int couponExpireDateColumnid = cursor.getColumnIndex(COUPON_EXPIRE_DATE);
		int favouriteColumnId = cursor.getColumnIndex(FAVOURITE);
		int offerTextColumnId = cursor.getColumnIndex(OFFER_TEXT);

		int consentMessageColumnId = cursor.getColumnIndex(CONSENT_MESSAGE);
		int smsBodyColumnId = cursor.getColumnIndex(SMS_BODY);

		int latitudeColumnId = cursor.getColumnIndex(LATITUDE);
		int longitudeColumnId = cursor.getColumnIndex(LONGITUDE);
		int radiusColumnId = cursor.getColumnIndex(RADIUS);

		int maxClicksColumnId = cursor.getColumnIndex(MAX_CLICKS);
		int currentClicksColumnId = cursor.getColumnIndex(CURRENT_CLICKS);
		int timeoutColumnId = cursor.getColumnIndex(TIMEOUT);
		int skipTimeoutColumnId = cursor.getColumnIndex(SKIP_TIMEOUT);

		int campaignTypeColumnId = cursor.getColumnIndex(CAMPAIGN_TYPE);
		int tagsColumnId = cursor.getColumnIndex(TAGS);
		int reqAppsColumnId = cursor.getColumnIndex(REQAPPS);
        int reqAppsNegColumnId = cursor.getColumnIndex(REQAPPS_NEG);
        int correlationIdColumnId = cursor.getColumnIndex(CORRELATION_ID);
		int buttonTextColumnId = cursor.getColumnIndex(BUTTON_TEXT);
		int rateTypeColumnId = cursor.getColumnIndex(RATE_TYPE);
		int callToActionButtonColourColumnId = cursor.getColumnIndex(CTA_BUTTON_COLOUR);
		int callToActionButtonTextColourColumnId = cursor.getColumnIndex(CTA_BUTTON_TEXT_COLOUR);
        int callToActionButtonTextSizeColumnId = cursor.getColumnIndex(CTA_BUTTON_TEXT_SIZE);
        int callToActionButtonFontNameColumnId = cursor.getColumnIndex(CTA_BUTTON_FONT_NAME);
		int displayFormatColumnId = cursor.getColumnIndex(DISPLAY_FORMAT);
		int notificationHeaderColumnId = cursor.getColumnIndex(NOTIFICATION_HEADER);
		int notificationSubtextColumnId = cursor.getColumnIndex(NOTIFICATION_SUBTEXT);
        int adGroupIdId = cursor.getColumnIndex(AD_GROUP_ID);
        int muteAvailableId = cursor.getColumnIndex(MUTE_AVAILABLE);
        int muteButtonBackgroundColorId = cursor.getColumnIndex(MUTE_BUTTON_BACKGROUND_COLOR);
        int muteButtonFontNameId = cursor.getColumnIndex(MUTE_BUTTON_FONT_NAME);
        int muteButtonFontSizeId = cursor.getColumnIndex(MUTE_BUTTON_FONT_SIZE);
        int muteButtonTextId = cursor.getColumnIndex(MUTE_BUTTON_TEXT);
        int unmuteButtonTextId = cursor.getColumnIndex(UNMUTE_BUTTON_TEXT);
        int muteButtonContentColorId = cursor.getColumnIndex(MUTE_BUTTON_CONTENT_COLOR);
        int startsMutedId = cursor.getColumnIndex(STARTS_MUTED);
        int referrerId = cursor.getColumnIndex(REFERRER);
        int timeAvailableId = cursor.getColumnIndex(TIME_AVAILABLE);
        int overlaySizeId = cursor.getColumnIndex(OVERLAY_SIZE);
        int ratioId = cursor.getColumnIndex(RATIO);
        int adDelayTimerEnabledId = cursor.getColumnIndex(AD_DELAY_TIMER_ENABLED);
        int alignmentXId = cursor.getColumnIndex(ALIGNMENT_X);
        int alignmentYId = cursor.getColumnIndex(ALIGNMENT_Y);
        int openTypeId = cursor.getColumnIndex(OPEN_TYPE);
        int reminderNotificationEnabledId = cursor.getColumnIndex(REMINDER_NOTIFICATION_ENABLED);
        int lastTimeReminderSetId = cursor.getColumnIndex(LAST_TIME_REMINDER_SET);

		// An empty cursor yields an empty list, never null.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Ad ad = new Ad();
				// _id is the local row key, while ad_id is the id that came from the delivery.
				ad.setId(cursor.getLong(adColumnId));
				ad.setAdId(cursor.getLong(adIdColumnId));
				ad.setCampaignId(cursor.getLong(campaignColumnId));
				ad.setAdDailyLimit(cursor.getInt(dailyLimitColumnId));
				ad.setAdFrequency(cursor.getInt(frequencyColumnId));
				ad.setViewed(cursor.getInt(viewedColumnId));
				ad.setViewedToday(cursor.getInt(viewedTodayColumnId));

				// Only a positive time becomes a Date; zero or a negative value leaves lastSeen
				// unset. This matches toContentValues, which writes last_seen only when a date is
				// set.
				long time = cursor.getLong(lastSeenColumnId);
				if ( time > 0 ) ad.setLastSeen(new Date(time));

				// Flag columns hold 1 for true, and any other stored value, including 0, reads as
				// false.
				ad.setSaved((cursor.getInt(savedColumnId)) == 1);

				ad.setPriority((cursor.getInt(priorityColumnId)) == 1);

				ad.setShowAllWeekDays((cursor.getInt(showAllColumnId) == 1));
				ad.setShowOnFriday((cursor.getInt(showFridayColumnId) == 1));
				ad.setShowOnMonday((cursor.getInt(showMondayColumnId) == 1));
				ad.setShowOnSaturday((cursor.getInt(showSaturdayColumnId) == 1));
				ad.setShowOnSunday((cursor.getInt(showSundayColumnId) == 1));
				ad.setShowOnThursday((cursor.getInt(showThursdayColumnId) == 1));
				ad.setShowOnTuesday((cursor.getInt(showTuesdayColumnId) == 1));
				ad.setShowOnWednesday((cursor.getInt(showWednesdayColumnId) == 1));

				// Dates are stored as epoch milliseconds and are rebuilt directly with new
				// Date(long).
				ad.setAdEnd(new Date(cursor.getLong(endDateColumnid)));
				ad.setAdStart(new Date(cursor.getLong(startDateColumnid)));
				ad.setCouponExpiryDate(new Date(cursor.getLong(couponExpireDateColumnid)));

				ad.setDeliveryId(cursor.getString(adDeliveryIdColumnId));
				ad.setHotKey(cursor.getString(hotKeyColumnId));
				ad.setHotKeyData(cursor.getString(hotKeyDataColumnId));
                ad.setHotKeyData2(cursor.getString(hotKeyDataColumnId2));
				ad.setContentPath(cursor.getString(contentPathColumnId));
				ad.setAdType(cursor.getString(typeColumnId));
				ad.setFavourite((cursor.getInt(favouriteColumnId)) == 1);
				ad.setOfferText(cursor.getString(offerTextColumnId));

				ad.setConsentMessage(cursor.getString(consentMessageColumnId));
				ad.setSmsBody(cursor.getString(smsBodyColumnId));

				// Nullable numeric columns are checked with isNull first, so a NULL leaves the Ad
				// field untouched instead of setting it to 0.
				if (!cursor.isNull(latitudeColumnId))
					ad.setLatitude(cursor.getDouble(latitudeColumnId));

				if (!cursor.isNull(longitudeColumnId))
					ad.setLongitude(cursor.getDouble(longitudeColumnId));

				if (!cursor.isNull(radiusColumnId))
					ad.setRadius(cursor.getDouble(radiusColumnId));

				if (!cursor.isNull(maxClicksColumnId))
					ad.setAdMaxClicks(cursor.getInt(maxClicksColumnId));

				if (!cursor.isNull(currentClicksColumnId))
					ad.setAdCurrentClicks(cursor.getInt(currentClicksColumnId));

				if ( ! cursor.isNull(timeoutColumnId) )
					ad.setTimeout(cursor.getInt(timeoutColumnId));

				if ( ! cursor.isNull(skipTimeoutColumnId))
					ad.setVideoSkipTimeout(cursor.getInt(skipTimeoutColumnId));

				// String columns are copied as they are; a NULL column gives a null string.
				ad.setCampaignType(cursor.getString(campaignTypeColumnId));
				ad.setTags(cursor.getString(tagsColumnId));
				ad.setReqApps(cursor.getString(reqAppsColumnId));
                ad.setReqAppsNeg(cursor.getString(reqAppsNegColumnId));
                ad.setCorrelationId(cursor.getString(correlationIdColumnId));
				ad.setButtonText(cursor.getString(buttonTextColumnId));
				ad.setRateType(cursor.getString(rateTypeColumnId));
				ad.setCallToActionButtonColour(cursor.getString(callToActionButtonColourColumnId));
				ad.setCallToActionButtonTextColour(cursor.getString(callToActionButtonTextColourColumnId));
                ad.setCallToActionButtonTextSize(cursor.getString(callToActionButtonTextSizeColumnId));
                ad.setCallToActionButtonFontName(cursor.getString(callToActionButtonFontNameColumnId));
				ad.setDisplayFormat(cursor.getString(displayFormatColumnId));

                ad.setNotificationHeader(cursor.getString(notificationHeaderColumnId));
                ad.setNotificationSubtext(cursor.getString(notificationSubtextColumnId));

                ad.setAdGroupId(cursor.getString(adGroupIdId));

                // These are three-state flags: a NULL column leaves the field unset. This mirrors
                // toContentValues, which leaves the column out when the Ad value is null.
                if ( !cursor.isNull(muteAvailableId) ) {
                    ad.setMuteAvailable(cursor.getInt(muteAvailableId) == 1);
                }

				if ( !cursor.isNull(startsMutedId) ) {
					ad.setStartsMuted(cursor.getInt(startsMutedId) == 1);
				}
				
				if ( !cursor.isNull(timeAvailableId) ) {
					ad.setTimeDisplayAvailable(cursor.getInt(timeAvailableId) == 1);
				}

                ad.setReferrer(cursor.getString(referrerId));

                ad.setMuteButtonBackgroundColor(cursor.getString(muteButtonBackgroundColorId));
                ad.setMuteButtonFontName(cursor.getString(muteButtonFontNameId));
                ad.setMuteButtonFontSize(cursor.getString(muteButtonFontSizeId));
                ad.setMuteButtonText(cursor.getString(muteButtonTextId));
                ad.setUnmuteButtonText(cursor.getString(unmuteButtonTextId));
                ad.setMuteButtonContentColor(cursor.getString(muteButtonContentColorId));
                ad.setOverlaySize(cursor.getInt(overlaySizeId));
                ad.setRatio(cursor.getString(ratioId));
                if ( !cursor.isNull(adDelayTimerEnabledId) ){
                    ad.setAdDelayTimerEnabled(cursor.getInt(adDelayTimerEnabledId) == 1);
                }
                ad.setAlignmentX(cursor.getInt(alignmentXId));
                ad.setAlignmentY(cursor.getInt(alignmentYId));

                ad.setOpenType(cursor.getInt(openTypeId));

                // The reminder flag has no null check and becomes true only when the stored value
                // equals 1.
                ad.setReminderNotificationEnabled(cursor.getInt(reminderNotificationEnabledId) == 1);

                ad.setLastTimeReminderSet(cursor.getLong(lastTimeReminderSetId));

				ads.add(ad);

			} while (cursor.moveToNext());
		}

		return ads;
	}
	
	@Override
	protected ContentValues convertToContentValues(Object object) {
		// Base-class hook; the cast means only Ad objects can be stored through this DAO.
		return toContentValues((Ad)object);
	}
	
	/**
	 * Builds the column map for inserts and updates. getAdStart and getAdEnd must be non-null
	 * because getTime is called on them directly. Keys left out of the map (last_seen, the coupon
	 * date, the skip timeout and null three-state flags) are not touched by an SQLite update, so
	 * any earlier stored value stays.
	 */
	protected ContentValues toContentValues(Ad ad) {
		
		ContentValues values = new ContentValues();
		values.put(AD_ID, ad.getAdId());
		values.put(CAMPAIGN_ID, ad.getCampaignId());
		values.put(DELIVERY_ID, ad.getDeliveryId());
		values.put(START_DATE, ad.getAdStart().getTime());
		values.put(END_DATE, ad.getAdEnd().getTime());
		values.put(DAILY_LIMIT, ad.getAdDailyLimit());
		// is_default is written as 0 for every ad stored through this DAO.
		values.put(IS_DEFAULT, 0);
		values.put(CONTENT_PATH, ad.getContentPath());
		values.put(FREQUENCY, ad.getAdFrequency());
		values.put(HOTKEY, ad.getHotKey());
		values.put(HOTKEY_DATA, ad.getHotKeyData());
        values.put(HOTKEY_DATA2, ad.getHotKeyData2());
		values.put(TYPE, ad.getAdType());
		values.put(SAVED, ad.getSaved());
		values.put(VIEWED, ad.getViewed());
		values.put(VIEWED_TODAY, ad.getViewedToday());

		if ( ad.getLastSeen() != null ) {
			values.put(LAST_SEEN, ad.getLastSeen().getTime());
		}

		values.put(PRIORITY, ad.getPriority());
		values.put(SHOW_ALL_DAY, ad.isShowAllWeekDays());
		values.put(SHOW_ON_FRIDAY, ad.isShowOnFriday());
		values.put(SHOW_ON_MONDAY, ad.isShowOnMonday());
		values.put(SHOW_ON_SATURDAY, ad.isShowOnSaturday());
		values.put(SHOW_ON_SUNDAY, ad.isShowOnSunday());
		values.put(SHOW_ON_THURSDAY, ad.isShowOnThursday());
		values.put(SHOW_ON_TUESDAY, ad.isShowOnTuesday());
		values.put(SHOW_ON_WEDNESDAY, ad.isShowOnWednesday());
		values.put(FAVOURITE, ad.isFavourite());
		values.put(OFFER_TEXT, ad.getOfferText());
		if(ad.getCouponExpiryDate() != null){
			values.put(COUPON_EXPIRE_DATE, ad.getCouponExpiryDate().getTime());
		}

		values.put(CONSENT_MESSAGE, ad.getConsentMessage());
		values.put(SMS_BODY, ad.getSmsBody());

		// Location and click values are put unconditionally. Whenever a getter gives null,
		// ContentValues stores SQL NULL, and the isNull checks in convertFromCursor then skip that
		// column.
		values.put(LATITUDE, ad.getLatitude());
		values.put(LONGITUDE, ad.getLongitude());
		values.put(RADIUS, ad.getRadius());

		values.put(MAX_CLICKS, ad.getAdMaxClicks());
		values.put(CURRENT_CLICKS, ad.getAdCurrentClicks());

		values.put(TIMEOUT, ad.getTimeout());
		if ( ad.getVideoSkipTimeout() != null )
			values.put(SKIP_TIMEOUT, ad.getVideoSkipTimeout());

		values.put(CAMPAIGN_TYPE, ad.getCampaignType());
		values.put(TAGS, ad.getTags());
		values.put(REQAPPS, ad.getReqApps());
        values.put(REQAPPS_NEG, ad.getReqAppsNeg());
        values.put(CORRELATION_ID, ad.getCorrelationId());
		values.put(BUTTON_TEXT, ad.getButtonText());
		values.put(RATE_TYPE, ad.getRateType());
		values.put(CTA_BUTTON_COLOUR, ad.getCallToActionButtonColour());
		values.put(CTA_BUTTON_TEXT_COLOUR, ad.getCallToActionButtonTextColour());
        values.put(CTA_BUTTON_TEXT_SIZE, ad.getCallToActionButtonTextSize());
        values.put(CTA_BUTTON_FONT_NAME, ad.getCallToActionButtonFontName());
		values.put(DISPLAY_FORMAT, ad.getDisplayFormat());
		values.put(NOTIFICATION_HEADER, ad.getNotificationHeader());
		values.put(NOTIFICATION_SUBTEXT, ad.getNotificationSubtext());
        values.put(AD_GROUP_ID, ad.getAdGroupId());

        // Nullable Booleans go in as 1 or 0 only when they are set, so that a later read can still
        // tell an unset value apart from false.
        if ( ad.getMuteAvailable() != null ) values.put(MUTE_AVAILABLE, ad.getMuteAvailable() ? 1 : 0);
        
        if ( ad.getStartsMuted() != null ) values.put(STARTS_MUTED, ad.getStartsMuted() ? 1 : 0);

        values.put(MUTE_BUTTON_FONT_NAME, ad.getMuteButtonFontName());
        values.put(MUTE_BUTTON_FONT_SIZE, ad.getMuteButtonFontSize());
        values.put(MUTE_BUTTON_TEXT, ad.getMuteButtonText());
        values.put(UNMUTE_BUTTON_TEXT, ad.getUnmuteButtonText());
        values.put(MUTE_BUTTON_CONTENT_COLOR, ad.getMuteButtonContentColor());
        values.put(MUTE_BUTTON_BACKGROUND_COLOR, ad.getMuteButtonBackgroundColor());
        values.put(REFERRER, ad.getReferrer());
        
        if (ad.getTimeDisplayAvailable() != null) {
        	values.put(TIME_AVAILABLE, ad.getTimeDisplayAvailable() ? 1 : 0);
        }
        
        values.put(OVERLAY_SIZE, ad.getOverlaySize());
        values.put(RATIO, ad.getRatio());
        if(ad.isAdDelayTimerEnabled() != null) {
            values.put(AD_DELAY_TIMER_ENABLED, ad.isAdDelayTimerEnabled() ? 1 : 0);
        }
        values.put(ALIGNMENT_X, ad.getAlignmentX());
        values.put(ALIGNMENT_Y, ad.getAlignmentY());
        values.put(OPEN_TYPE,ad.getOpenType());
        values.put(REMINDER_NOTIFICATION_ENABLED, ad.getReminderNotificationEnabled());
        values.put(LAST_TIME_REMINDER_SET, ad.getLastTimeReminderSet());

		return values;
	}

	/**
	 * Removes the row, its triggers and its content and terms files. The campaign, deferred-entry,
	 * notification and alarm cleanup after the try then runs even if that part threw. The returned
	 * value comes only from deleting the content file.
	 */
	public boolean deleteAd(Ad ad) {

		boolean success = false;

        // A null local id skips trigger removal; the row, file and other cleanup steps still run.
        Long adId = ad.getId();

		try {
            super.delete(ad);

            // delete its triggers, this won't be needed if using ON CASCADE FOREIGN KEY
            if ( adId != null ) (new AdTriggerDao(mCtx)).deleteForAd(adId);

			success = mCtx.deleteFile(ad.getContentPath());

			// The terms file may not exist, since addWithContent only writes one for non-empty
			// terms. In that case deleteFile returns false, and that result is ignored.
			mCtx.deleteFile(ad.getTermsPath());

		} catch(Exception e) {
			// Any exception is logged by its message and makes the result false.
			Logger2.error(LOG_TAG, e.getMessage());
			success = false;
		}

		deliveryHelper.discardAdCampaign(ad);
		
		// delete deferred delivery item, if it exists in DB
		DeferredCampaignDao deferredCampaignDao = new DeferredCampaignDao(mCtx);
		// Only the first deferred entry found for the ad's campaign id is deleted.
		List<DeferredCampaignInfo> items = deferredCampaignDao.findByCampaignId(ad.getCampaignId());
		if (items != null && !items.isEmpty()) {
			DeferredCampaignInfo item = items.get(0);
			if (item != null) {
				deferredCampaignDao.delete(item);
			}
		}
		
		// Notifications for the ad are cancelled and the alarm scheduler is informed whether or
		// not the earlier steps succeeded.
		NotificationUiHelper.cancelForAd(ad);

        AdAlarmScheduler.onAdDeleted(ad);

		return success;
	}
	
	/**
	 * Updates the row and then saves each trigger type with saveTrigger. The result is the return
	 * value of the last saveTrigger call only. A null or empty trigger list gives false, and so
	 * does any exception, which is logged.
	 */
	public boolean updateAd(Ad ad) {
		List<AdTriggerType> l = null;
		AdTriggerDao helper;
		try {
			super.update(ad);
			l = ad.getAdTriggerTypes();
			boolean res = false;
			
			if (l != null) {
				helper = new AdTriggerDao(mCtx);
				for(AdTriggerType att : l) {
					res = helper.saveTrigger(ad.getId(), att);
				}
				return res;
			}

		} catch(Exception e) {
			Logger2.printStackTraceIfDebuggable(e);
		}

		return false;
	}

	@Override
	public void delete(List input){
		for(Object obj:input){
			Ad ad=(Ad)obj;
			deleteAd(ad);
		}
	}
	
	public List<Ad> findSavedNotFullyViewed() {
		// Selects rows with saved = 0 whose viewed count has reached or passed frequency. For
		// example, an ad with frequency 3 and viewed 3 matches, while one with viewed 2 does not.
		return findBy(SAVED + " = ? AND viewed >= frequency", new String[]{"0"});
	}

	/**
	 * Loads every row and then attaches day parts and all triggers to each ad. A null or empty
	 * result from findAll is returned as it is, without running the callback.
	 */
	public List<Ad> findAllWithDetails() {

		final DayPartDao dayPartDao = new DayPartDao(mCtx);
		
		List<Ad> ads = findAll();

		if ( ads == null || ads.isEmpty() ) return ads;

		return doWithoutTransaction(new DatabaseCallback<List<Ad>>() {
			@Override
			public List<Ad> execute(SQLiteDatabase db) {
				loadDetails(db, ads, null, dayPartDao);
				return ads;
			}
		});

	}

    /**
     * finds all active ads that are not expired
     */
    public List<Ad> findActive(){

        DatabaseCallback<List<Ad>> callback = new DatabaseCallback<List<Ad>>() {
            @Override
            public List<Ad> execute(SQLiteDatabase db) {
                Calendar current = Calendar.getInstance();
                Date today = new Date();
                current.setTime(today);

                String currentTimeStamp = createTodayCurrentTimestampString();

                // The inner select adds a computed left column equal to frequency minus viewed; an
                // ad with frequency 3 and viewed 3 has left 0 and is dropped. Only end_date is
                // compared with the current timestamp string; start_date is not checked here.
                String query = "select * from " +
                        "(select *, (frequency - viewed) as [left] from " + getTableName() + ") ads " +
                        " WHERE end_date > ? AND left > 0 ; ";

                Cursor cursor = db.rawQuery(query, new String[] { currentTimeStamp });
                try {
                    return convertFromCursor(cursor);
                } finally {
                    // The cursor is closed in finally, so it is released even if conversion
                    // throws.
                    cursor.close();
                }

            }
        };

        return doWithoutTransaction(callback);
    }
	
	public List<Ad> findByCampaignIds(List<Long> campaignIds) {

	    final DayPartDao dayPartDao = new DayPartDao(mCtx);
        final List<Long> ids = campaignIds;

        DatabaseCallback<List<Ad>> callback = new DatabaseCallback<List<Ad>>() {
            @Override
            public List<Ad> execute(SQLiteDatabase db) {

                // Ids are joined into the SQL text instead of being bound as arguments. The
                // distinct query then returns each matching row once.
                String selection = CAMPAIGN_ID + " in (" + TextUtils2.join(ids) + ")";

                Cursor cursor = db.query(true, getTableName(), null, selection, null,
                        null, null, null, null);

                try {
                    List<Ad> ads = convertFromCursor(cursor);
                    // Day parts and all triggers are loaded as separate queries on the same db
                    // while the ad cursor is still open.
                    loadDetails(db, ads, null, dayPartDao);
                    return ads;
                } finally {
                    cursor.close();
                }
            }
        };

        return doWithoutTransaction(callback);
	}

	/** number of views, that are not SAVED, for a current date */
	public int countViewedToday() {

        // Computed once, before the callback runs; only views logged after the start of today are
        // counted.
        final String todayBeginTimestamp = createTodayBeginTimestampString();

        DatabaseCallback<Integer> callback = new DatabaseCallback<Integer>() {

            @Override
            public Integer execute(SQLiteDatabase db) {

                // Counts AdLog rows since the start of today with ad_saved = 0, so views of saved
                // ads are left out. A cursor with no row gives 0.
                String sql = "select count(1) from AdLog where date_of_view > ? and ad_saved = 0";

                Cursor cursor = db.rawQuery(sql, new String[] { todayBeginTimestamp });

                try {
                    int result = 0;
                    if(cursor.moveToFirst()) {
                        result = cursor.getInt(0);
                    }
                    return result;

                } finally {
                    cursor.close();
                }
            }
        };

		return doWithoutTransaction(callback);
	}
	
	/**
	 * Sums the daily views still allowed across all ads that are running now. For example, ad A
	 * with daily_limit 5 and two unsaved views today contributes 3; ad B with daily_limit 4 and
	 * four views has left_daily 0 and is excluded. The sum is therefore 3.
	 */
	public int getRemainingImpressionsToday() {
	
		Calendar current = Calendar.getInstance();
		Date today = new Date();
		current.setTime(today);

		final String currentTimeStamp = createTodayCurrentTimestampString();
        final String todayBeginTimeStamp = createTodayBeginTimestampString();

        DatabaseCallback<Integer> callback = new DatabaseCallback<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {

                // For each ad, left_daily is daily_limit minus that ad's unsaved AdLog views since
                // the start of today. The outer filter keeps only ads that are within their dates,
                // have total and daily views left, and have no click cap or fewer clicks than the
                // cap.
                String query = "select sum(left_daily) as [sum_left_daily] from " +
						"(select * , (frequency - viewed) as [left], " +
						"(daily_limit" +
						" - " +
						" (select count(1) from AdLog" +
						" where " +
                        "date_of_view > ? and " + // begin of today timestamp
						"ad = "+ getTableName() +"._id" +
						" and ad_saved = 0" +
						")) as [left_daily]  from " +
						getTableName() + ") ads " +
						" WHERE end_date > ? AND start_date < ? AND left > 0 AND left_daily > 0 " +
						" AND (max_clicks is null OR current_clicks < max_clicks); ";

                // Arguments bind in the order the placeholders appear in the text: first today's
                // start for the AdLog subquery, then now for end_date and for start_date.
                String[] args = new String[] { todayBeginTimeStamp, currentTimeStamp, currentTimeStamp };

                Cursor cursor = db.rawQuery(query, args);
                int remaining = 0;

                try {

                    // The aggregate returns a single row, and the loop keeps the value of the last
                    // row it reads. SUM over no matching ads yields SQL NULL.
                    int cleft = cursor.getColumnIndex("sum_left_daily");

                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            remaining = cursor.getInt(cleft);

                        } while (cursor.moveToNext());
                    }

                } finally {
                    cursor.close();
                }

                return remaining;

            }
        };

		return doWithoutTransaction(callback);
	}

    /**
     * finds all expired ads
     */
	public List<Ad> findExpired() {
        // Selects rows whose end_date is before the current timestamp string. An ad ending exactly
        // now falls in neither this set nor findActive's, since both comparisons are strict.
        String currentTimestampString = createTodayCurrentTimestampString();
		String[] selectionArgs = new String[] { currentTimestampString };
		
		return findBy(END_DATE + " < ? ", selectionArgs);
	}
	
	
	/**
	 * Gives the most recent last_seen across all ads, or null when no ad has one.
	 * getLastSeenCampaignId and getLastSeenAdId use the same where and order clause, so all three
	 * point to one row unless the table changes between calls or two rows tie on last_seen.
	 */
	public Long getLastSeenTime() {
		
		DatabaseCallback<Long> callback = new DatabaseCallback<Long>() {

            @Override
            public Long execute(SQLiteDatabase db) {

                Cursor cursor = db.rawQuery(
                        "select " + LAST_SEEN + " from " + getTableName() +
                                " where "+LAST_SEEN+" is not null order by " + LAST_SEEN + " DESC limit 1"
                        , null);

                try {
                    return cursor.moveToFirst() ? cursor.getLong(0) : null;
                } finally {
                    cursor.close();
                }
            }
        };

        return doWithoutTransaction(callback);
	}

    /**
     * Returns the campaign id of the most recently seen ad, or null when no row has a last_seen
     * value.
     */
    public Long getLastSeenCampaignId() {

        DatabaseCallback<Long> callback = new DatabaseCallback<Long>() {

            @Override
            public Long execute(SQLiteDatabase db) {

                Cursor cursor = db.rawQuery(
                        "select " + CAMPAIGN_ID + " from " + getTableName() +
                                " where "+LAST_SEEN+" is not null order by " + LAST_SEEN + " DESC limit 1"
                        , null);

                try {
                    return cursor.moveToFirst() ? cursor.getLong(0) : null;
                } finally {
                    cursor.close();
                }
            }
        };

        return doWithoutTransaction(callback);
    }

    /**
     * A null or negative id is treated as not found, and the method returns null without a lookup.
     */
    public Ad getLastSeenAd(){

        Long id = getLastSeenAdId();
        return (id != null && id >= 0) ? (Ad) findById(id) : null;
    }

    private Long getLastSeenAdId() {

        DatabaseCallback<Long> callback = new DatabaseCallback<Long>() {

            @Override
            public Long execute(SQLiteDatabase db) {

                Cursor cursor = db.rawQuery(
                        "select _id from " + getTableName() +
                                " where "+LAST_SEEN+" is not null order by " + LAST_SEEN + " DESC limit 1"
                        , null);

                try {
                    return cursor.moveToFirst() ? cursor.getLong(0) : null;
                } finally {
                    cursor.close();
                }
            }
        };

        return doWithoutTransaction(callback);
    }


    public List<Ad> findSaved() {
		// Saved ads are those whose saved flag is stored as 1.
		return findBy(SAVED + "=?", new String[] { "1" });
	}

	/**
	 * finds a single ad by adId returned from the ad delivery
	 * 
	 * NOT TO BE CONFUSED with the cursor _id
	 * 
	 * @param adId ad id from the delivery
	 * @return Ad instance, or null if not found
	 */
	public Ad findByAdId(long adId) {
		List<Ad> l = findBy(AD_ID + "=?", new String[] { String.valueOf(adId) });
		// When several rows share the delivery ad id, the first row returned by findBy is used.
		return l.size() == 0 ? null : l.get(0);
	}


	/**
	 * Passes null, so no trigger filter or validator applies and the daily limit always applies.
	 */
	public List<Ad> findAllEligible() {
		return queryEligible(null);
	}
	
	/**
	 * Limits the results to ads that carry this trigger type and pass the trigger's validator.
	 */
	public List<Ad> findByTrigger(AdTriggerType adt) {
		return queryEligible(adt);
	}

	/**
	 * Finds all eligible ads that are running now and still have views and clicks left
	 * @param adt trigger, for which we should match an ad; null matches any trigger
	 */
	private List<Ad> queryEligible(final AdTriggerType adt) {

        // Shared with the callback, which uses it in loadDetails on the same db handle.
        final DayPartDao dayPartDao = new DayPartDao(mCtx);

		DatabaseCallback<List<Ad>> callback = new DatabaseCallback<List<Ad>>() {
            @Override
            public List<Ad> execute(SQLiteDatabase db) {

                String currentTimestampString = createTodayCurrentTimestampString();
                String beginTimestampString = createTodayBeginTimestampString();

                // Arguments bind in the order the placeholders appear in the text: today's start
                // for the AdLog subquery, now for end_date, now for start_date, and then the
                // trigger value last when a trigger is given.
                List<String> args = new ArrayList<>();
                args.add(beginTimestampString);
                args.add(currentTimestampString);
                args.add(currentTimestampString);

                boolean filterByTriggerType = adt != null;

                StringBuilder query = new StringBuilder();
                // parent_id repeats _id under a name that the trigger subquery can refer to;
                // AdTriggers.ad_id holds the local _id, because addWithContent stores ad.getId()
                // there. left_daily is daily_limit minus today's unsaved views of the ad; for
                // example, daily_limit 5 with two such AdLog rows gives 3.
                query.append("select *,")
                        .append("_id")
                        .append(" as ")
                        .append("parent_id")
                        .append(" from ")
                        .append("(select *, (frequency - viewed) as [left], ")
                        .append("(daily_limit")
                        .append(" - ")
                        .append(" (select count(1) from ")
                        .append("AdLog")
                        .append(" where ")
                        .append("date_of_view").append(" > ? and ") // begin of today timestamp
                        .append("ad").append(" = ").append(getTableName()).append(".").append("_id")
                        .append(" and ").append("ad_saved").append(" = 0")
                        .append(")) as [left_daily]  from ").append(getTableName())
                        .append(") ads ");

                query.append("WHERE ")
                        .append(END_DATE).append(" > ? ")
                        .append(" AND ").append(START_DATE).append(" < ? ")
                        .append("AND left > 0 ");

                // The daily limit is skipped only when a trigger is given and that trigger says to
                // ignore it. The date, total-view and click conditions still apply in every case.
                if (!filterByTriggerType || !adt.getIgnoreDailyLimit()) {
                    query.append("AND left_daily > 0 ");
                }

                // A null max_clicks means no click cap. Otherwise current_clicks must be strictly
                // below the cap, so an ad at 10 clicks of a cap of 10 is excluded.
                query.append("AND (max_clicks is null OR current_clicks < max_clicks) ");

                //if filtering by trigger type
                if (filterByTriggerType) {
                    // Keeps only ads that have at least one AdTriggers row with this trigger type
                    // value.
                    query.append("AND ?")
                            .append(" IN (");

                    query.append("select distinct ").append(TRIGGER_TYPE)
                            .append(" from ").append("AdTriggers").append(" ")
                            .append("WHERE ").append(AD_ID).append(" = ").append("parent_id");

                    query.append(")").append(" ");

                    args.add(String.valueOf(adt.getValue()));
                }

                // Ads with the most daily views left come first, then those with the most total
                // views left, then the one ending soonest. The validator filtering below only
                // removes entries, so this order is kept.
                query.append("order by left_daily DESC, left DESC , ")
                        .append(END_DATE)
                        .append(" ASC;");

                Cursor cursor = db.rawQuery(query.toString(), args.toArray(new String[]{}));

                List<Ad> ads;

                try {

                    ads = convertFromCursor(cursor);

                    // The trigger's validator then drops ads in Java; when no trigger is given, no
                    // validator runs.
                    if (filterByTriggerType) {
                        filterByValidator(ads, adt.getAdValidator());
                    }

                } finally {
                    cursor.close();
                }

                 // Details are loaded after the cursor is closed. When a trigger is given, only
                 // the AdTriggers rows of that type are attached to each ad.
                 loadDetails(db, ads, adt, dayPartDao);

                return ads;
            }
        };


        return doWithoutTransaction(callback);
	}

	/**
	 * Runs two queries per ad, one for DayPart rows and one for AdTriggers rows, and replaces the
	 * ad's day parts and trigger list with the results. Each ad must have a non-null local id,
	 * since toString is called on it. When a type is given, the trigger list holds only rows of
	 * that trigger type.
	 */
	private void loadDetails(SQLiteDatabase database, List<Ad> ads, AdTriggerType type, DayPartDao dayPartDao) {

		boolean filterByTriggerType = type != null;

		AdTriggerDao triggerDao = new AdTriggerDao(mCtx);

		for (Ad ad : ads) {
			Cursor cursorDp = database.rawQuery("select * from DayPart WHERE ad = ?", new String[]{ad.getId().toString()});
			try {
				ad.setDayParts(dayPartDao.convertFromCursor(cursorDp));
			} finally {
				cursorDp.close();
			}

			Cursor cursorAtt = database.rawQuery("select * from AdTriggers WHERE " +
							AD_ID + " = ?" + (filterByTriggerType ? (" and " + TRIGGER_TYPE + " = ?") : ""),
					filterByTriggerType ?
							new String[]{ad.getId().toString(), String.valueOf(type.getValue())} :
							new String[]{ad.getId().toString()});

			try {
				ad.setAdTriggerTypes(triggerDao.convertFromCursor(cursorAtt));
			} finally {
				cursorAtt.close();
			}
		}
	}

	/**
	 * performs an in-place filtering of the ads collection,
	 * leaving only ads accepted by the validator
	 *
	 * @param ados ads to filter
	 * @param indicator validator deciding which ads stay
	 */
	private void filterByValidator(List<Ad> ados,AdValidator indicator)
	{
		// A null or empty list, or a null validator, leaves the list unchanged.
		if(ados==null ||ados.size()<=0 || indicator==null)return;

		// Removal goes through the iterator, so the list can shrink during the loop without a
		// ConcurrentModificationException. The list must support remove.
		for (ListIterator<Ad> iter = ados.listIterator(); iter.hasNext(); )
		{
			Ad element = iter.next();
			if(!indicator.isValid(element))
			{
				iter.remove();
			}
		}
	}

	@Override
	protected String getTableName() {
		// Name of the table used by every query in this class; the AdLog, DayPart and AdTriggers
		// tables are named directly in the SQL.
		return "AdDelivery";
	}

	/**
	 * Finds used ad group ids for deduplication into already used ads.
	 *
	 * @return - ad group IDs used in adsdk, so you don't deliver duplicate ads
	 */
	public List<String> getUsedAdGroupIds() {

		// Each distinct non-null ad_group_id appears once, and the list is empty when no ad has
		// one. Each id found is also logged at debug level.
		DatabaseCallback<List<String>> callback = new DatabaseCallback<List<String>>() {

			@Override
			public List<String> execute(SQLiteDatabase db) {
				List<String> results = new ArrayList<String>();

				String query = "select distinct " + AD_GROUP_ID + " from " + getTableName() + " where " + AD_GROUP_ID + " is not null";

				Cursor cursor = db.rawQuery(query, null);

				try {

					// moveToNext from the initial position before the first row visits every row,
					// so no moveToFirst is needed.
					while (cursor.moveToNext()) {
						String groupId = cursor.getString(0);
						results.add(groupId);
						Logger2.debug(LOG_TAG, String.format("findUsedAdGroupIds: Ad Group ID in use: %s", groupId));
					}

				} finally {
					cursor.close();
				}

				return results;
			}
		};

		return doWithoutTransaction(callback);
	}

	/**
	 * find ads in DB by ids
	 * Implements filtering by _id
	 * @param ids list of long ids
	 * @return query results
	 */
	public List<Ad> findByIds(final List<Long> ids) {

		// Same pattern as findByCampaignIds, but it matches the local _id. The ids are inlined
		// into the SQL text, and every returned ad gets its day parts and all its triggers.
		final DayPartDao dayPartDao = new DayPartDao(mCtx);

		DatabaseCallback<List<Ad>> callback = new DatabaseCallback<List<Ad>>() {
			@Override
			public List<Ad> execute(SQLiteDatabase db) {

				String selection = "_id in (" + TextUtils2.join(ids) + ")";

				Cursor cursor = db.query(true, getTableName(), null, selection, null,
						null, null, null, null);

				try {

					List<Ad> ados = convertFromCursor(cursor);

					loadDetails(db, ados, null, dayPartDao);

					return ados;

				} finally {
					cursor.close();
				}
			}
		};

		return doWithoutTransaction(callback);
	}

}
