package com.callator.mobile.soap.request;

import com.callator.mobile.model.AdLog;
import com.callator.mobile.model.DeviceLog;
import com.callator.mobile.soap.Transport;
import com.callator.mobile.soap.response.AdvertismentsMessageResponse;
import com.callator.mobile.soap.response.BaseSoapResponse;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * getAdverts: asks for up to count new ads and reports ad views, device logs and the campaigns
 * whose downloads keep failing.
 */
public class AdvertisementsRequest extends SoapRequest {

    public AdvertisementsRequest(int count, List<AdLog> adLogs, List<DeviceLog> deviceLogs, List<Long> failingCampaignIds,
            String credential, Map<String, String> headers) {
        put("credential", credential);
        put("count", count);
        for (AdLog log : adLogs) {
            open("adLog");
            put("adId", log.getAdId());
            put("campaignId", log.getCampaignId());
            put("deliveryId", log.getDeliveryId());
            put("dateOfView", date(log.getDateOfView()));
            put("dateOfSave", date(log.getDateOfSave()));
            put("dateOfAction", date(log.getDateOfAction()));
            put("viewDuration", log.getAdViewDuration());
            put("hotKey", log.getHotKey());
            put("hotKeyData", log.getHotKeyData());
            put("saved", log.isAdSaved());
            put("shared", log.isAdShared());
            close("adLog");
        }
        for (DeviceLog log : deviceLogs) {
            open("deviceLog");
            put("startDate", date(log.getStartDate()));
            put("endDate", date(log.getEndDate()));
            put("modeType", log.getModeType());
            close("deviceLog");
        }
        for (Long campaignId : failingCampaignIds) {
            put("failingCampaignId", campaignId);
        }
        this.headers.putAll(headers);
    }

    private static String date(Date date) {
        return date == null ? null : Transport.formatDate(date);
    }

    private static String date(Calendar calendar) {
        return calendar == null ? null : Transport.formatDate(calendar.getTime());
    }

    @Override
    protected String getOperation() {
        return "getAdverts";
    }

    @Override
    protected BaseSoapResponse newResponse() {
        return new AdvertismentsMessageResponse();
    }
}
