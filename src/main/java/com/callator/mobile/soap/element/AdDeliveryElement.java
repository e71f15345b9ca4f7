package com.callator.mobile.soap.element;

import android.util.Base64;

import com.callator.mobile.model.ad.trigger.AdTriggerType;
import com.callator.mobile.soap.response.BaseSoapResponse;
import com.callator.mobile.utils.TextUtils2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One delivered ad: its values (child elements by name), day parts, triggers and resource files.
 * Serializable, since a delivery whose files failed to download is stored and retried.
 */
public class AdDeliveryElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> values = new HashMap<String, String>();
    private final ArrayList<DayPartElement> dayParts = new ArrayList<DayPartElement>();
    private final ArrayList<AdTriggerType> triggerTypes = new ArrayList<AdTriggerType>();
    /** Each file: key, url, hash, mimeType, size. */
    private final ArrayList<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>();
    private boolean autoDisplay;

    public AdDeliveryElement(Element element) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element) node;
                String name = child.getLocalName();
                if ("dayPart".equals(name)) {
                    dayParts.add(new DayPartElement(Integer.parseInt(BaseSoapResponse.text(child, "start")),
                            Integer.parseInt(BaseSoapResponse.text(child, "end"))));
                } else if ("trigger".equals(name)) {
                    triggerTypes.add(readTrigger(child));
                } else if ("file".equals(name)) {
                    files.add(leafValues(child));
                } else {
                    values.put(name, child.getTextContent().trim());
                }
            }
        }
    }

    private static HashMap<String, String> leafValues(Element element) {
        HashMap<String, String> result = new HashMap<String, String>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                result.put(node.getLocalName(), node.getTextContent().trim());
            }
        }
        return result;
    }

    private static AdTriggerType readTrigger(Element element) {
        HashMap<String, String> v = leafValues(element);
        AdTriggerType trigger = new AdTriggerType(Integer.parseInt(v.get("type")));
        for (Element number : BaseSoapResponse.children(element, "destinationNumber")) {
            trigger.addDestinationNumber(number.getTextContent().trim());
        }
        trigger.setWifiSsidMatch(v.get("wifiSsidMatch"));
        trigger.setNetworkNameMatch(v.get("networkNameMatch"));
        trigger.setNetworkCodeMatch(v.get("networkCodeMatch"));
        trigger.setMinCallDuration(v.get("minCallDuration"));
        trigger.setPhoneNumberMatch(v.get("phoneNumberMatch"));
        trigger.setRoamingStatus(v.get("roamingStatus"));
        trigger.setCallDirection(v.get("callDirection"));
        trigger.setSmsKeyword(v.get("smsKeyword"));
        trigger.setSmsActivationText(v.get("smsActivationText"));
        trigger.setSmsActivationNumber(v.get("smsActivationNumber"));
        trigger.setSmsShortCodeMatch(v.get("smsShortCodeMatch"));
        trigger.setActiveAfterSmsIn(v.containsKey("activeAfterSmsIn") ? Boolean.valueOf(v.get("activeAfterSmsIn")) : null);
        trigger.setHostAppInactiveDays(v.containsKey("hostAppInactiveDays") ? Integer.valueOf(v.get("hostAppInactiveDays")) : null);
        trigger.setCountryCode(v.get("countryCode"));
        trigger.setPackageName(v.get("packageName"));
        return trigger;
    }

    private String string(String name) {
        String value = values.get(name);
        return TextUtils2.isBlank(value) ? null : value;
    }

    private Integer integer(String name) {
        String value = string(name);
        return value == null ? null : Integer.valueOf(value);
    }

    private int integer(String name, int defaultValue) {
        Integer value = integer(name);
        return value == null ? defaultValue : value;
    }

    private Long number(String name) {
        String value = string(name);
        return value == null ? null : Long.valueOf(value);
    }

    private Double decimal(String name) {
        String value = string(name);
        return value == null ? null : Double.valueOf(value);
    }

    private Boolean bool(String name) {
        String value = string(name);
        return value == null ? null : Boolean.valueOf(value);
    }

    private boolean flag(String name) {
        return Boolean.parseBoolean(values.get(name));
    }

    private Date date(String name) {
        String value = string(name);
        return value == null ? null : TextUtils2.parseIso8601(value).getTime();
    }

    private byte[] bytes(String name) {
        String value = string(name);
        return value == null ? null : Base64.decode(value, Base64.DEFAULT);
    }

    public List<HashMap<String, String>> getFiles() {
        return files;
    }

    public Long getAdId() {
        return number("adId");
    }

    public void setAdId(Long adId) {
        values.put("adId", adId == null ? null : adId.toString());
    }

    public Long getCampaignId() {
        return number("campaignId");
    }

    public String getDeliveryId() {
        return string("deliveryId");
    }

    public String getAdType() {
        return values.get("adType");
    }

    public void setAdType(String adType) {
        values.put("adType", adType);
    }

    public String getContentPath() {
        return string("contentPath");
    }

    public byte[] getContent() {
        byte[] content = bytes("content");
        return content == null ? new byte[0] : content;
    }

    public byte[] getTerms() {
        return bytes("terms");
    }

    public Date getAdStart() {
        return date("adStart");
    }

    public Date getAdEnd() {
        return date("adEnd");
    }

    public Date getCouponExpiryDate() {
        return date("couponExpiryDate");
    }

    public Integer getAdDailyLimit() {
        return integer("adDailyLimit");
    }

    public Integer getAdFrequency() {
        return integer("adFrequency");
    }

    public Boolean getPriority() {
        return bool("priority");
    }

    public boolean isShowAllWeekDays() {
        return flag("showAllWeekDays");
    }

    public boolean isShowOnMonday() {
        return flag("showOnMonday");
    }

    public boolean isShowOnTuesday() {
        return flag("showOnTuesday");
    }

    public boolean isShowOnWednesday() {
        return flag("showOnWednesday");
    }

    public boolean isShowOnThursday() {
        return flag("showOnThursday");
    }

    public boolean isShowOnFriday() {
        return flag("showOnFriday");
    }

    public boolean isShowOnSaturday() {
        return flag("showOnSaturday");
    }

    public boolean isShowOnSunday() {
        return flag("showOnSunday");
    }

    public List<DayPartElement> getDayParts() {
        return dayParts;
    }

    public String getHotKey() {
        return string("hotKey");
    }

    public String getHotKeyData() {
        return string("hotKeyData");
    }

    public String getHotKeyData2() {
        return string("hotKeyData2");
    }

    public String getOfferText() {
        return string("offerText");
    }

    public String getConsentMessage() {
        return string("consentMessage");
    }

    public String getSmsBodyMessage() {
        return string("smsBodyMessage");
    }

    public Double getLatitude() {
        return decimal("latitude");
    }

    public Double getLongitude() {
        return decimal("longitude");
    }

    public Double getRadius() {
        return decimal("radius");
    }

    public Integer getAdMaxClicks() {
        return integer("adMaxClicks");
    }

    public int getTimeout() {
        return integer("timeout", 0);
    }

    public Integer getVideoSkipTimeout() {
        return integer("videoSkipTimeout");
    }

    public List<AdTriggerType> getAdTriggerTypes() {
        return triggerTypes;
    }

    public String getCampaignType() {
        return string("campaignType");
    }

    public String getTags() {
        return string("tags");
    }

    public String getReqApps() {
        return string("reqApps");
    }

    public String getReqAppsNeg() {
        return string("reqAppsNeg");
    }

    public String getCorrelationId() {
        return string("correlationId");
    }

    public String getAdGroupId() {
        return string("adGroupId");
    }

    public String getButtonText() {
        return string("buttonText");
    }

    public String getRateType() {
        return string("rateType");
    }

    public String getCallToActionButtonColour() {
        return string("callToActionButtonColour");
    }

    public String getCallToActionButtonTextColour() {
        return string("callToActionButtonTextColour");
    }

    public String getCallToActionButtonTextSize() {
        return string("callToActionButtonTextSize");
    }

    public String getCallToActionButtonFontName() {
        return string("callToActionButtonFontName");
    }

    public String getDisplayFormat() {
        return string("displayFormat");
    }

    public String getNotificationHeader() {
        return string("notificationHeader");
    }

    public String getNotificationSubtext() {
        return string("notificationSubtext");
    }

    public Boolean getMuteAvailable() {
        return bool("muteAvailable");
    }

    public Boolean getStartsMuted() {
        return bool("startsMuted");
    }

    public Boolean getTimeDisplayAvailable() {
        return bool("timeDisplayAvailable");
    }

    public Boolean getAdDelayTimerEnabled() {
        return bool("adDelayTimerEnabled");
    }

    public Boolean getReminderNotificationEnabled() {
        return bool("reminderNotificationEnabled");
    }

    public String getMuteButtonContentColor() {
        return string("muteButtonContentColor");
    }

    public String getMuteButtonBackgroundColor() {
        return string("muteButtonBackgroundColor");
    }

    public String getMuteButtonFontSize() {
        return string("muteButtonFontSize");
    }

    public String getMuteButtonFontName() {
        return string("muteButtonFontName");
    }

    public String getMuteButtonText() {
        return string("muteButtonText");
    }

    public String getUnmuteButtonText() {
        return string("unmuteButtonText");
    }

    public String getReferrer() {
        return string("referrer");
    }

    public String getRatio() {
        return string("ratio");
    }

    public int getOverlaySize() {
        return integer("overlaySize", 0);
    }

    public int getAlignmentX() {
        return integer("alignmentX", 0);
    }

    public int getAlignmentY() {
        return integer("alignmentY", 0);
    }

    public int getOpenType() {
        return integer("openType", 0);
    }

    public boolean isAutoDisplay() {
        return autoDisplay;
    }

    public void setAutoDisplay(boolean autoDisplay) {
        this.autoDisplay = autoDisplay;
    }
}
