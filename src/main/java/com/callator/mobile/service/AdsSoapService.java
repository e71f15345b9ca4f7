package com.callator.mobile.service;

import android.content.Context;
import android.text.TextUtils;

import com.callator.mobile.model.AdLog;
import com.callator.mobile.model.DeviceLog;
import com.callator.mobile.sdk.dao.AdSystemSettingsDao;
import com.callator.mobile.sdk.exception.SimCardException;
import com.callator.mobile.soap.Transport;
import com.callator.mobile.soap.request.AdvertisementsRequest;
import com.callator.mobile.soap.request.SoapRequest2;
import com.callator.mobile.soap.response.AdvertismentsMessageResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The getAdverts call. The request is signed with the subscriber's client token; a pending push
 * request adds its reference and campaign ids.
 */
public class AdsSoapService extends BaseService {

    private static final Transport.RequestSigner CREDENTIAL_SIGNER = new Transport.RequestSigner() {
        @Override
        public String format(String subscriberId, long deviceId, String subscriberUuid, String appUuid,
                String timestamp, String signature) {
            return String.format("%s/%s/%s/%s", subscriberUuid, appUuid, timestamp, signature);
        }
    };

    public AdsSoapService(Context context) {
        super(context);
    }

    public AdvertismentsMessageResponse requestAds(int count, List<AdLog> adLogs, List<DeviceLog> deviceLogs,
            List<Long> failingCampaignIds, Map<String, String> headers) throws SimCardException {
        String credential = new Transport(context).createSignedRequest(CREDENTIAL_SIGNER, new Date());
        Map<String, String> allHeaders = new HashMap<String, String>(headers);
        AdSystemSettingsDao adSystemSettings = new AdSystemSettingsDao(context);
        if (!TextUtils.isEmpty(adSystemSettings.getGcmPushRef())) {
            allHeaders.put(Transport.PUSH_REF_HEADER, adSystemSettings.getGcmPushRef());
        }
        if (!TextUtils.isEmpty(adSystemSettings.getGcmCampaignIds())) {
            allHeaders.put(Transport.CAMPAIGN_IDS_HEADER, adSystemSettings.getGcmCampaignIds());
        }
        AdvertisementsRequest request = new AdvertisementsRequest(count, adLogs, deviceLogs, failingCampaignIds,
                credential, allHeaders);
        request.setAppId(appId);
        subscriberSettings.registerAdvertisementRequest();
        return (AdvertismentsMessageResponse) sendSoapRequest(new SoapRequest2<AdvertisementsRequest>(request), false);
    }
}
