/*
 * Holds one advert's delivery settings (schedule dates, weekday flags, frequency and daily limits,
 * view counters, click caps, location, display styling) together with a list of AdTriggerType
 * entries that decide when it may fire. The date helpers compare adStart and adEnd with a supplied
 * Calendar, and incrementView updates viewed, viewedToday and lastSeen as one unit, so those three
 * fields must stay in step. The trigger queries walk adTriggerTypes and return true on the first
 * entry that matches. The SMS activation queries also set each visited trigger's active-after-SMS
 * flag, which isActiveAfterSmsIn later reads. filterAdTriggerTypes removes entries in place, so
 * every later query sees only the entries that survived it.
 */
package com.callator.mobile.model;

import android.text.TextUtils;

import com.callator.mobile.features.callinfo.CallDirection;
import com.callator.mobile.model.ad.trigger.AdTriggerType;
import com.callator.mobile.sdk.model.DataObject;
import com.callator.mobile.service.AdService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

/**
 * This class describes the advert and it's properties.
 */
public class Ad extends DataObject {

	/**
	 * Starting value of the timeout field, so every new Ad has it until setTimeout replaces it.
	 */
	public static final int DEFAULT_TIMEOUT_SECS = 5;

	private Long adId;
	private Long campaignId;
	private String adType;
	private Integer adFrequency;
	private Integer adDailyLimit;
	private Date adStart;
	private Date adEnd;
	private Date couponExpiredDate;
	private String smsBody;
	private String hotKey;
	private String hotKeyData;
	private String offerText;
	/**
	 * Priority and saved start false and every weekday flag starts true, so the is...() getters
	 * report true for each day until a setter clears it; those getters unbox, so a null stored
	 * through a Boolean setter such as setFavourite makes the matching getter throw
	 * NullPointerException.
	 */
	private Boolean priority = Boolean.FALSE;
	private Boolean saved = Boolean.FALSE;
	private Boolean showAllWeekDays = Boolean.TRUE;
	private Boolean showOnMonday = Boolean.TRUE;
	private Boolean showOnTuesday = Boolean.TRUE;
	private Boolean showOnWednesday = Boolean.TRUE;
	private Boolean showOnThursday = Boolean.TRUE;
	private Boolean showOnFriday = Boolean.TRUE;
	private Boolean showOnSaturday = Boolean.TRUE;
	private Boolean showOnSunday = Boolean.TRUE;
	/**
	 * Both counters start at zero so incrementView can add to them at once; getViewed also
	 * restores zero if viewed is ever null.
	 */
	private Integer viewed = new Integer(0);
	private Integer viewedToday = new Integer(0);
	private Date lastSeen;
	private Boolean favourite = Boolean.FALSE;
	private Double latitude;
	private Double longitude;
	private Double radius;
	private String consentMessage;
	private String campaignType;

	private String contentPath;
	private String deliveryId;
	/**
	 * Starts as an empty list; setDayParts stores the caller's list reference itself rather than a
	 * copy.
	 */
	private List<DayPart> dayParts = new ArrayList<DayPart>();
	private Integer adMaxClicks;
	/**
	 * Primitive, so it reads 0 until set, while adMaxClicks is an Integer with no initializer and
	 * stays null until set.
	 */
	private int adCurrentClicks = 0;
	private AdTriggerType adTriggerType = new AdTriggerType(0);
	/**
	 * Every trigger query below reads this list; setAdTriggerTypes stores the given reference, so
	 * filterAdTriggerTypes removes entries from the caller's list as well.
	 */
	private List<AdTriggerType> adTriggerTypes = new ArrayList<AdTriggerType>();
	private int timeout = DEFAULT_TIMEOUT_SECS;
	/**
	 * containsTag expects a comma-wrapped list such as ",news,sport,", with commas at both ends.
	 */
	private String tags;
	private String reqApps;
	private String reqAppsNeg;

    private String correlationId;
    private Integer videoSkipTimeout;

    private String buttonText;

    private String rateType;

    private String callToActionButtonColour;
    private String callToActionButtonTextColour;

    private String notificationHeader; // Ad header display in notification
    private String notificationSubtext; // Ad subtext display in notification
    private String displayFormat;

    private String adGroupId;
    private String hotKeyData2;

    private Boolean muteAvailable;
    private Boolean startsMuted;
    private String referrer;
    private String muteButtonText;
    private String unmuteButtonText;
    private String muteButtonBackgroundColor;
    private String muteButtonContentColor;
    private String muteButtonFontName;
    private String muteButtonFontSize;
    private String callToActionButtonFontSize;
    private String callToActionButtonFontName;

    private Boolean timeDisplayAvailable;
    private int overlaySize;

    private String ratio;

    private int openType;

    private Boolean adDelayTimerEnabled;
    private Boolean reminderNotificationEnabled;

    private int alignmentX;
    private int alignmentY;

	/**
	 * Primitive long with no initializer, so it reads 0 until setLastTimeReminderSet is called.
	 */
	private long lastTimeReminderSet;

    public Integer getAdDailyLimit() {
		return adDailyLimit;
	}

	/**
	 * Counts whole days left until adEnd, truncating the remainder, and returns 0 once adEnd is
	 * not after now; adEnd must be set. Example: an end 216,000,000 ms (2.5 days) after now gives
	 * 2.
	 */
	public int getAdDaysLeft(final Calendar now) {
		final Calendar end = Calendar.getInstance();
		end.setTime(this.getAdEnd());
		int returnValue = 0;		
		if(end.after(now))
		{
			final long timeBetween = end.getTimeInMillis()-now.getTimeInMillis();
			// Uses a fixed 86,400,000 ms per day, so a calendar day that is 23 or 25 hours long
			// across a clock change still counts as exactly 24 hours.
			final long days = timeBetween/(24*60*60*1000);			
			returnValue = (int)days;
		}		
		return returnValue;
	}

	/**
	 * Compares full instants, not calendar dates, and is inclusive at both ends, so the time of
	 * day in actualDay matters. Example: with adEnd at 18:00, a Calendar at 18:00 that day passes
	 * and one at 18:01 fails.
	 */
	public boolean isValidOnDate(Calendar actualDay) {
		boolean returnValue = false;
		
		long actualTimeMillis = actualDay.getTimeInMillis();

		Calendar begin = Calendar.getInstance(); 
		begin.setTime(this.getAdStart());
		long beginTimeMillis = begin.getTimeInMillis();

		Calendar end = Calendar.getInstance();
		end.setTime(this.getAdEnd());
		long endTimeMillis = end.getTimeInMillis();
		
		if ((actualTimeMillis >= beginTimeMillis) && (actualTimeMillis <= endTimeMillis)) {
			returnValue = true;
		}
		
		return returnValue;
	}


	public Date getAdEnd() {
		return adEnd;
	}


	public Integer getAdFrequency() {
		return adFrequency;
	}


	public Long getAdId() {
		return adId;
	}


	public Date getAdStart() {
		return adStart;
	}


	public String getAdType() {
		return adType;
	}


	public Long getCampaignId() {
		return campaignId;
	}

	

	public String getConsentMessage() {
		return consentMessage;
	}

	/**
	 * @return File path to resource file
	 */
	public String getContentPath() {
		return contentPath;
	}

	/**
	 * Returns the path to the terms and conditions page.
	 * 
	 * @return Path to the terms and conditions page.
	 */
	public String getTermsPath() {
		// Appends a fixed suffix to the content path, e.g. "/ads/42" becomes "/ads/42_tcs.html";
		// string concatenation turns a null contentPath into "null_tcs.html".
		return contentPath + "_tcs.html";

	}

	/**
	 * The date at which the coupon associated with this ad will expire at
	 */
	public Date getCouponExpiryDate() {
		return couponExpiredDate;
	}

	public List<DayPart> getDayParts() {
		return dayParts;
	}

	public String getDeliveryId() {
		return deliveryId;
	}

	public String getHotKey() {
		return hotKey;
	}


	public String getHotKeyData() {
		return hotKeyData;
	}


	public Date getLastSeen() {
		return lastSeen;
	}


	/**
	 * Returns the same lastSeen field as getLastSeen.
	 */
	public Date getLastSeeno() {
		return lastSeen;
	}


	public String getOfferText() {
		return offerText;
	}


	public Boolean getPriority() {
		return priority;
	}


	public Boolean getSaved() {
		return saved;
	}


	public String getSmsBody() {
		return smsBody;
	}


	public Integer getViewed() {
		if (viewed == null)
		{
			viewed = new Integer(0);
		}
		return viewed;
	}


	/**
	 * Only incrementView resets this count when the day changes, so on a later day callers still
	 * read the previous day's total until the next view is recorded.
	 */
	public Integer getViewedToday() {
		return viewedToday;
	}


	/**
	 * Adds one to the lifetime count, then either adds one to viewedToday when lastSeen falls on
	 * the same calendar day (year, month and day of month in the default time zone) or resets it
	 * to 1, and finally stamps lastSeen. Example: lastSeen yesterday with viewedToday 3 gives
	 * viewedToday 1.
	 */
	public void incrementView() {
		viewed = viewed+1;
		Date now = new Date();
		
		// Must read the old lastSeen before it is overwritten below; stamping first would make
		// every call look like a same-day view.
		if ((lastSeen!=null) && (now.getYear() == lastSeen.getYear()) && (now.getMonth() == lastSeen.getMonth()) && (now.getDate() == lastSeen.getDate()))
		{
			viewedToday = viewedToday+1;			
		}
		else
		{
			// Also covers the first view, when lastSeen is still null.
			viewedToday = 1;			
		}
		lastSeen = now;		
	}
	
	
	public boolean isFavourite() {
		return favourite;
	}


	public boolean isShowAllWeekDays() {
		return showAllWeekDays;
	}


	public boolean isShowOnFriday() {
		return showOnFriday;
	}


	public boolean isShowOnMonday() {
		return showOnMonday;
	}


	public boolean isShowOnSaturday() {
		return showOnSaturday;
	}


	public boolean isShowOnSunday() {
		return showOnSunday;
	}


	public boolean isShowOnThursday() {
		return showOnThursday;
	}


	public boolean isShowOnTuesday() {
		return showOnTuesday;
	}


	public boolean isShowOnWednesday() {
		return showOnWednesday;
	}


	public void setAdDailyLimit(Integer adDailyLimit) {
		this.adDailyLimit = adDailyLimit;
	}
	
	public void setAdEnd(Date adEnd) {
		this.adEnd = adEnd;
	}

	public void setAdFrequency(Integer adFrequency) {
		this.adFrequency = adFrequency;
	}


	public void setAdId(Long adId) {
		this.adId = adId;
	}

	public void setAdStart(Date adStart) {
		this.adStart = adStart;
	}

	public void setAdType(String adType) {
		this.adType = adType;
	}

	public void setCampaignId(Long campaignId) {
		this.campaignId = campaignId;
	}

	

	public void setConsentMessage(String consentMessage) {
		this.consentMessage = consentMessage;
	}

	

	public void setContentPath(String contentPath) {
		this.contentPath = contentPath;
	}

	public void setCouponExpiryDate(Date couponExpiredDate) {
		this.couponExpiredDate = couponExpiredDate;
	}

	public void setDayParts(List<DayPart> dayParts) {
		this.dayParts = dayParts;
	}

	public void setDeliveryId(String deliveryId) {
		this.deliveryId = deliveryId;
	}

	public void setFavourite(Boolean favourite) {
		this.favourite = favourite;
	}


	public void setHotKey(String hotKey) {
		this.hotKey = hotKey;
	}


	public void setHotKeyData(String hotKeyData) {
		this.hotKeyData = hotKeyData;
	}


	public void setLastSeen(Date lastSeen) {
		this.lastSeen = lastSeen;
	}


	public void setOfferText(String offerText) {
		this.offerText = offerText;
	}

	/**
	 * Primitive overload; it wraps the value, so priority can only become null through the Boolean
	 * overload below.
	 */
	public void setPriority(boolean isPriority) {
		this.priority = new Boolean(isPriority);
	}

	public void setPriority(Boolean priority) {
		this.priority = priority;
	}

	public void setSaved(Boolean saved) {
		this.saved = saved;
	}


	/**
	 * Stores only this flag; the seven per-day flags are separate fields and do not change with
	 * it.
	 */
	public void setShowAllWeekDays(boolean showAllWeekDays) {
		this.showAllWeekDays = new Boolean(showAllWeekDays);
	}
	
	public void setShowOnFriday(boolean showOnFriday) {
		this.showOnFriday = new Boolean(showOnFriday);
	}

	public void setShowOnMonday(boolean showOnMonday) {
		this.showOnMonday = new Boolean(showOnMonday);
	}

	public void setShowOnSaturday(boolean showOnSaturday) {
		this.showOnSaturday = new Boolean(showOnSaturday);
	}

	public void setShowOnSunday(boolean showOnSunday) {
		this.showOnSunday = new Boolean(showOnSunday);
	}

	public void setShowOnThursday(boolean showOnThursday) {
		this.showOnThursday = new Boolean(showOnThursday);
	}

	public void setShowOnTuesday(boolean showOnTuesday) {
		this.showOnTuesday = new Boolean(showOnTuesday);
	}

	public void setShowOnWednesday(boolean showOnWednesday) {
		this.showOnWednesday = new Boolean(showOnWednesday);
	}


	public void setSmsBody(String smsBody) {
		this.smsBody = smsBody;
	}


	public void setViewed(int viewed) {
		this.viewed = new Integer(viewed);
	}

	public void setViewedToday(Integer viewedToday) {
		this.viewedToday = viewedToday;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getRadius() {
		return radius;
	}

	public void setRadius(Double radius) {
		this.radius = radius;
	}

	public Integer getAdMaxClicks() {
		return this.adMaxClicks;
	}

	public void setAdMaxClicks(final Integer adMaxClicks) {
		this.adMaxClicks = adMaxClicks;
	}

	public int getAdCurrentClicks() {
		return this.adCurrentClicks;
	}

	public void setAdCurrentClicks(final int adCurrentClicks) {
		this.adCurrentClicks = adCurrentClicks;
	}

	public List<AdTriggerType> getAdTriggerTypes() {
		return adTriggerTypes;
	}

	public void setAdTriggerTypes(List<AdTriggerType> adTriggerTypes) {
		this.adTriggerTypes = adTriggerTypes;
	}

   	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(final int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * Calls getAdDaysLeft, so adEnd must be set, and unboxes adDailyLimit, so a null limit throws
	 * NullPointerException. The ratio uses double division, e.g. 3 views against a limit of 4
	 * prints 0.75, and a zero limit prints Infinity or NaN instead of throwing.
	 */
	@Override
	public String toString() {
		final StringBuffer adString = new StringBuffer("Ad : " + getId());
		adString.append(";adId=" + getAdId());
		adString.append(";campaignId=" + getCampaignId());
		adString.append(";freq=" + getAdFrequency());
		adString.append(";dailyLimit=" + getAdDailyLimit());
		adString.append(";vivewed=" + getViewed());
		adString.append(";daysLeft=" + getAdDaysLeft(Calendar.getInstance()));
		adString.append(";viewedToday / daulyLimit=" + ((double)getViewedToday())/getAdDailyLimit());
		return adString.toString();
	}
	
	/**
	 * True when any trigger whose value equals triggerId carries a non-empty SSID match string;
	 * TextUtils.isEmpty treats null and "" alike.
	 */
	public boolean hasWifiSsidMatch(int triggerId) {
		for(AdTriggerType t : findTriggerTypesById(triggerId)) {
			if (!TextUtils.isEmpty(t.getWifiSsidMatch())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Since findTriggerTypesById already keeps only entries whose value equals triggerId, this
	 * returns true exactly when triggerId is 5, 2 or 16 and at least one trigger has that value.
	 */
	public boolean isTargetCountryCodeFilter(int triggerId) {
		for (AdTriggerType t : findTriggerTypesById(triggerId)) {
			if (t.getValue() == 5 
					|| t.getValue() == 2
					|| t.getValue() == 16 ) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Only triggers with their value equal to triggerId and a non-empty SSID match are asked about
	 * the single given SSID string.
	 */
	public boolean containsWifiSsid(int triggerId, String activeWifiMap) {
		for (AdTriggerType t : findTriggerTypesById(triggerId)) {
			if (!TextUtils.isEmpty(t.getWifiSsidMatch()) && t.containsWifiSsid(activeWifiMap)) {
				return true;
			}			
		}
		return false;
	}

	/**
	 * Tries every given SSID against each qualifying trigger and stops at the first hit; an empty
	 * list returns false.
	 */
	public boolean containsAnyOfTheseSsids(int triggerId, ArrayList<String> activeWifiMap) {
		for (AdTriggerType t : findTriggerTypesById(triggerId)) {
			if (!TextUtils.isEmpty(t.getWifiSsidMatch())) {

				for(String activeWifi : activeWifiMap) {
					if (t.containsWifiSsid(activeWifi)) {
						return true;
					}
				}

			}
		}
		return false;
	}
	
	/**
	 * Scans all triggers regardless of their value, unlike the SSID queries above.
	 */
	public boolean hasPackageNameTargeting()
	{
		for (AdTriggerType t : adTriggerTypes)
		{
			if (!TextUtils.isEmpty(t.getPackageName()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Calls equals on the argument, so a null packageName throws NullPointerException, and a
	 * trigger with no package name never matches a non-null argument.
	 */
	public boolean containsPackageName(String packageName)
	{
		for (AdTriggerType t : adTriggerTypes)
		{
			if (packageName.equals(t.getPackageName()))
			{
				return true;
			}
		}
		return false;		
	}
	
	
	/**
	 * Any single trigger that reports the number for this direction is enough; an empty trigger
	 * list gives false.
	 */
	public boolean containsDestinationNumber(final String callNumber,
											 final CallDirection direction) {
		for (final AdTriggerType t : adTriggerTypes) {
			if (t.containsDestinationNumber(callNumber, direction)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Succeeds as soon as one trigger accepts the duration for this call event state.
	 */
	public boolean isValidCallDuration(final Long duration,
		final int callEventState) {
		for (final AdTriggerType t : adTriggerTypes) {
			if (t.isValidCallDuration(duration, callEventState)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * All three checks must pass on the same trigger; the && short-circuit means matchSmsKeyword
	 * is only called on triggers that have both the short code and a keyword.
	 */
	public boolean containsSmsShortCodeAndKeyword(String shortCode, String smsKeyword) {
		for (AdTriggerType t : adTriggerTypes) {
			if (t.containsSmsShortCode(shortCode) 
					&& t.containsSmsKeyword()
					&& t.matchSmsKeyword(smsKeyword)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each trigger that has activation text but does not match gets its active-after-SMS flag
	 * cleared, up to the first match, which is flagged true and ends the loop; triggers after that
	 * match keep whatever flag they already had.
	 */
	public boolean containsSmsActivationText(String shortCode) {
		for (AdTriggerType t : adTriggerTypes) {
			if (t.containsSmsActivationText()) {
				if (t.matchSmsActivationText(shortCode)) {
					t.setActiveAfterSmsIn(true);
					return true;
				} else {
					t.setActiveAfterSmsIn(false);
				}
			}
		}
		return false;
	}
	
	/**
	 * Only triggers whose activation number matches phoneNumber and that also carry activation
	 * text have their flag touched, false on a text mismatch and true on the first match; all
	 * other triggers keep their previous flag.
	 */
	public boolean containsSmsActivationNumberAndKeyWord(final String phoneNumber, final String keyWord) {
		for (final AdTriggerType t : adTriggerTypes) {
			if (t.containsSmsActivationNumber()
				&& t.matchSmsActivationNumber(phoneNumber)
				&& t.containsSmsActivationText()) {
				
				if (t.matchSmsActivationText(keyWord)) {
					t.setActiveAfterSmsIn(true);
					return true;
				} else {
					t.setActiveAfterSmsIn(false);
				}
			}
		}
		return false;
	}
	
	/**
	 * True when some trigger has both an activation number and activation text, the same pair
	 * containsSmsActivationNumberAndKeyWord needs before it will set any flag.
	 */
	public boolean isFilterableBySmsActivationNumber() {
		for (final AdTriggerType t : adTriggerTypes) {
			if (t.containsSmsActivationNumber()
				&& t.containsSmsActivationText()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads the flags left by the two SMS activation methods above, so its answer depends on those
	 * having run first; it is true if any trigger that has an activation SMS setting is currently
	 * flagged.
	 */
	public boolean isActiveAfterSmsIn() {
		for (final AdTriggerType t : adTriggerTypes) {
			if (t.containsActivationSmsIn()) {
				if (t.isActivationSmsIn()) {					
					return true;
				} else {
					continue;
				}
			}
		}
		return false;
	}
	
	/**
	 * True as soon as any trigger judges the host app inactive for the given last foreground date.
	 */
	public boolean containsHostAppInactiveDays(final Date appForegroundActivityDate) {
		for (final AdTriggerType t : adTriggerTypes) {
			
			if (t.isHostAppInactive(appForegroundActivityDate)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true at the first trigger that both contains the code and passes
	 * filterByCountryCode. Any trigger for which containsCountryCode is false sets the flag, so
	 * the result is false only when every trigger contains the code and none passes, or the list
	 * is empty. Example: a first trigger that contains the code but fails the filter, followed by
	 * one that does not contain it, gives true.
	 */
	public boolean checkFilterByCountryCode(String countryCode) {
		boolean containsCountryCodes = false;
		for (AdTriggerType t : adTriggerTypes) {
			if (t.containsCountryCode(countryCode)) {
				if (t.filterByCountryCode(countryCode)) {
					return true;
				}
			} else {
				containsCountryCodes = true;
			}
		}
		return containsCountryCodes;
	}

	public boolean containsTag(String tag) {
		// Wrapping the tag in commas makes "news" match ",news,sport," but not ",newsflash,"; a
		// tags string without commas at both ends cannot match its first or last entry.
		return tags!=null && tags.contains(","+tag+",");
	}


	public void setCampaignType(String campaignType) {
		this.campaignType = campaignType;
	}

	public String getCampaignType() {
		return campaignType;
	}


	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getTags() {
		return tags;
	}

	public void setReqApps(String reqApps) {
		this.reqApps = reqApps;
	}

	public String getReqApps() {
		return reqApps;
	}

	public void setReqAppsNeg(String reqAppsNeg) {
		this.reqAppsNeg = reqAppsNeg;
	}

	public String getReqAppsNeg() {
		return reqAppsNeg;
	}

	/**
	 * Builds a new list on each call, so callers may change it without touching the ad; the local
	 * name hides the field, hence this.adTriggerTypes in the loop. With no match the list is empty
	 * and the callers above return false.
	 */
	public List<AdTriggerType> findTriggerTypesById(int id) {
		List<AdTriggerType> adTriggerTypes = new ArrayList<AdTriggerType>();
		for(AdTriggerType t : this.adTriggerTypes) {
			if (t.getValue() == id) {
				adTriggerTypes.add(t);
			}
		}
		return adTriggerTypes;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setVideoSkipTimeout(Integer videoSkipTimeout) {
		this.videoSkipTimeout = videoSkipTimeout;
	}

	public Integer getVideoSkipTimeout() {
		return videoSkipTimeout;
	}

    public void setButtonText(String buttonText){
        this.buttonText = buttonText;
    }

    public String getButtonText(){
        return buttonText;
    }

    public String getRateType() {
        return rateType;
    }

    public void setRateType(final String rateType) {
        this.rateType = rateType;
    }

    public String getCallToActionButtonColour() {
        return callToActionButtonColour;
    }

    public void setCallToActionButtonColour(String callToActionButtonColour) {
        this.callToActionButtonColour = callToActionButtonColour;
    }

    public String getCallToActionButtonTextColour() {
        return callToActionButtonTextColour;
    }

    public void setCallToActionButtonTextColour(String callToActionButtonTextColour) {
        this.callToActionButtonTextColour = callToActionButtonTextColour;
    }

    public void setDisplayFormat(String displayFormat) {
        this.displayFormat = displayFormat;
    }

    public String getDisplayFormat() {
        return displayFormat;
    }

    public void setNotificationHeader(String notificationHeader) {
		this.notificationHeader = notificationHeader;
	}

	public String getNotificationHeader() {
		return notificationHeader;
	}

	public void setNotificationSubtext(String notificationSubtext) {
		this.notificationSubtext = notificationSubtext;
	}

	public String getNotificationSubtext() {
		return notificationSubtext;
	}

	/**
	 * Strips one leading and one trailing comma, so ",news,sport," becomes "news,sport"; null or
	 * empty tags come back unchanged, and a lone "," becomes "".
	 */
	public String getHumanReadableTags() {
		String tags = this.tags;
		
		if (tags !=null
				&& !tags.isEmpty()) {
			if (tags.startsWith(",")) {
				tags = tags.substring(1);
			}
			
			if (tags.endsWith(",")) {
				tags = tags.substring(0,tags.length()-1);
			}
		}
		return tags;
	}

    public void setAdGroupId(String adGroupId) {
        this.adGroupId = adGroupId;
    }

    public String getAdGroupId() {
        return adGroupId;
    }

    public void setHotKeyData2(String hotKeyData2){
        this.hotKeyData2 = hotKeyData2;
    }

    public String getHotKeyData2(){
        return hotKeyData2;
    }

	/**
	 * Removes each trigger the roaming filter rejects, in place, through ListIterator.remove,
	 * which avoids the ConcurrentModificationException that removing through the list inside a
	 * for-each loop would raise. The list must support removal, and every later trigger query sees
	 * only the kept entries.
	 */
	public void filterAdTriggerTypes(final AdService.RoamingFilter roamingFilter) {
		final ListIterator<AdTriggerType> triggerTypeIterator = adTriggerTypes.listIterator();
		
		while (triggerTypeIterator.hasNext()) {
			final AdTriggerType adTriggerType = triggerTypeIterator.next();
			
			if (!roamingFilter.matchesRoaming(adTriggerType)) {
				triggerTypeIterator.remove();
			}
		}
	}

    public void setMuteAvailable(Boolean muteAvailable) {
        this.muteAvailable = muteAvailable;
    }

    public Boolean getMuteAvailable() {
        return this.muteAvailable;
    }

    public void setStartsMuted(Boolean startsMuted) {
        this.startsMuted = startsMuted;
    }

    public Boolean getStartsMuted() {
        return this.startsMuted;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getReferrer() {
        return this.referrer;
    }

    public String getMuteButtonBackgroundColor() {
        return muteButtonBackgroundColor;
    }

    public void setMuteButtonBackgroundColor(String muteButtonBackgroundColor) {
        this.muteButtonBackgroundColor = muteButtonBackgroundColor;
    }

    public String getMuteButtonFontName() {
        return muteButtonFontName;
    }

    public void setMuteButtonFontName(String muteButtonFontName) {
        this.muteButtonFontName = muteButtonFontName;
    }

    public String getMuteButtonFontSize() {
        return muteButtonFontSize;
    }

    public void setMuteButtonFontSize(String muteButtonFontSize) {
        this.muteButtonFontSize = muteButtonFontSize;
    }

    public String getMuteButtonText() {
        return muteButtonText;
    }

    public void setMuteButtonText(String muteButtonText) {
        this.muteButtonText = muteButtonText;
    }

    public String getUnmuteButtonText() {
        return unmuteButtonText;
    }

    public void setUnmuteButtonText(String unmuteButtonText) {
        this.unmuteButtonText = unmuteButtonText;
    }

    public String getMuteButtonContentColor() {
        return muteButtonContentColor;
    }

    public void setMuteButtonContentColor(String muteButtonContentColor) {
        this.muteButtonContentColor = muteButtonContentColor;
    }

    public void setTimeDisplayAvailable(Boolean timeDisplayAvailable){
        this.timeDisplayAvailable = timeDisplayAvailable;
    }

    public Boolean getTimeDisplayAvailable(){
        return this.timeDisplayAvailable;
    }

	/**
	 * The text-size accessors read and write the callToActionButtonFontSize field.
	 */
	public String getCallToActionButtonTextSize() {
		return callToActionButtonFontSize;
	}

	public void setCallToActionButtonTextSize(String callToActionButtonFontSize) {
		this.callToActionButtonFontSize = callToActionButtonFontSize;
	}

	public String getCallToActionButtonFontName() {
		return callToActionButtonFontName;
	}

	public void setCallToActionButtonFontName(String callToActionButtonFontName) {
		this.callToActionButtonFontName = callToActionButtonFontName;
	}

    public int getOverlaySize() {
        return overlaySize;
    }

    public void setOverlaySize(int overlaySize) {
        this.overlaySize = overlaySize;
    }

	public String getRatio() {
		return ratio;
	}

	public void setRatio(final String ratio) {
		this.ratio = ratio;
	}

	/**
	 * Unlike the other trigger queries, this one returns false for a null trigger list instead of
	 * throwing.
	 */
	public boolean containInAppTrigger(){
		if (adTriggerTypes != null){
			for (final AdTriggerType t : adTriggerTypes) {
				if (t.isAdWithInnAppTrigger()){
					return true;
				}
			}

		}

		return false;
	}

    /**
     * Returns the boxed field, which has no initializer and so is null until set.
     */
    public Boolean isAdDelayTimerEnabled() {
        return adDelayTimerEnabled;
    }

    public void setAdDelayTimerEnabled(Boolean adDelayTimerEnabled) {
        this.adDelayTimerEnabled = adDelayTimerEnabled;
    }

    public int getAlignmentX() {
        return alignmentX;
    }

    public void setAlignmentX(final int alignmentX) {
        this.alignmentX = alignmentX;
    }

    public int getAlignmentY() {
        return alignmentY;
    }

    public void setAlignmentY(final int alignmentY) {
        this.alignmentY = alignmentY;
    }

	public void setOpenType(int openType) {
		this.openType = openType;
	}

	public int getOpenType() {
		return this.openType;
	}

    public Boolean getReminderNotificationEnabled() {
        return reminderNotificationEnabled;
    }

    public void setReminderNotificationEnabled(Boolean reminderNotificationEnabled) {
        this.reminderNotificationEnabled = reminderNotificationEnabled;
    }

	public long getLastTimeReminderSet() {
		return lastTimeReminderSet;
	}

	public void setLastTimeReminderSet(final long lastTimeReminderSet) {
		this.lastTimeReminderSet = lastTimeReminderSet;
	}
}
