/*
 * Holds one ad-view record (the ad's ids, campaign, delivery id, view/save/action dates, view
 * duration, hot-key details and saved/sent/shared flags) and builds one from an Ad through
 * createAdLog. The three flags are stored as Boolean objects that stay null until set, and their
 * getters read null as false.
 */
package com.callator.mobile.model;

import com.callator.mobile.sdk.model.DataObject;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AdLog extends DataObject  {

    private String deliveryId;
    private Long campaignId;
    private Date dateOfView;
    private Date dateOfSave;
    private Date dateOfAction;
    private Long adId;
    private Long ad;
    private Long viewDuration;
    private String hotKey;
    private String hotKeyData;
    private Boolean adSaved;
    private Boolean sent;
    private Boolean adShared;

    public String getDeliveryId() {
        return deliveryId;
    }

    public Long getAdId() {
        return adId;
    }
    public Long getAdViewDuration() {
        return viewDuration;
    }

    public Long getCampaignId() {
        return campaignId;
    }

    public Date getDateOfAction() {
        return dateOfAction;
    }

    public Date getDateOfSave() {
        return dateOfSave;
    }

    public Date getDateOfView() {
        return dateOfView;
    }


    public String getHotKey() {
        return hotKey;
    }

    public String getHotKeyData() {
        return hotKeyData;
    }

    public boolean isAdSaved() {
        // A null flag means it was never set, and it reads as false, so callers never get a null
        // here.
        return adSaved == null ? false : adSaved.booleanValue();
    }

    public boolean isAdShared() {
        return adShared == null ? false : adShared.booleanValue();
    }

    public boolean isSent() {
        return sent == null ? false : sent.booleanValue();
    }

    public void setDeliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
    }


    public void setAdId(Long adId) {
        this.adId = adId;
    }

    public void setAdSaved(boolean adSaved) {
        // Once stored, the flag is non-null and its getter returns the value given.
        this.adSaved = new Boolean(adSaved);
    }

    public void setAdViewDuration(Long viewDuration) {
        this.viewDuration = viewDuration;
    }

    public void setCampaignId(Long campaignId) {
        this.campaignId = campaignId;
    }

    public void setDateOfAction(Date dateOfAction) {
        this.dateOfAction = dateOfAction;
    }

    public void setDateOfSave(Date dateOfSave) {
        this.dateOfSave = dateOfSave;
    }

    public void setDateOfView(Date dateOfView) {
        this.dateOfView = dateOfView;
    }

    public void setHotKey(String hotKey) {
        this.hotKey = hotKey;
    }

    public void setHotKeyData(String hotKeyData) {
        this.hotKeyData = hotKeyData;
    }

    public void setSent(boolean sent) {
        this.sent = new Boolean(sent);
    }

    public void setAd(Long ad) {
        this.ad = ad;
    }

    public Long getAd() {
        return ad;
    }

    public void setShared(boolean shared) {
        this.adShared = shared;
    }

    public static AdLog createAdLog(Ad ad){
        // A Date holds an absolute instant, so the UTC calendar gives the current moment; the zone
        // does not change the stored value.
        Date dateOfView = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
        return createAdLog(ad, dateOfView);
    }

    public static AdLog createAdLog(Ad ad, Date date){
        AdLog adLog = new AdLog();
        // Two different identifiers are copied: ad.getId() goes into the ad field and ad.getAdId()
        // into adId.
        adLog.setAd(ad.getId());
        adLog.setAdId(ad.getAdId());
        adLog.setCampaignId(ad.getCampaignId());
        adLog.setDateOfView(date);
        adLog.setDeliveryId(ad.getDeliveryId());

        adLog.setHotKey(ad.getHotKey());
        // Hot-key data is kept only for hot key "R", in any case. For example, "r" with data "42"
        // keeps "42", "R" with data "abc", " 42" or null stores "0", and "X" or null stores "".
        if (ad.getHotKey() == null || !"R".equals(ad.getHotKey().toUpperCase())) {
            adLog.setHotKeyData("");
        } else {
            try {
                // The parsed number is discarded; the parse only checks that the data is a plain
                // integer, and any failure falls to the "0" branch.
                Integer.parseInt(ad.getHotKeyData());
                adLog.setHotKeyData(ad.getHotKeyData());
            } catch (Exception e) {
                adLog.setHotKeyData("0");
            }
        }
        return adLog;
    }

}
