/*
 * Handles incoming GCM messages from the configured sender that use a fixed key layout, and
 * dispatches one of four commands. The "proto.info" value is split on commas, and its second part
 * is a namespace. Command fields are then read from the keys "<namespace>.t", "<namespace>.rid"
 * and "<namespace>.cids". For example, proto.info "x,ns" with "ns.t"="1", "ns.rid"="r7" and
 * "ns.cids"="5,9" is a download command for campaigns 5 and 9. Types "0" and "1" store download
 * parameters in AdSystemSettingsDao and start DownloadService. Type "2" shows a cached campaign or
 * schedules a download with the show flag set. Type "3" passes the ids to CampaignHelperService.
 * processMessage and displayCampaign are static and take a Context, so they do not depend on this
 * listener instance.
 */
package com.callator.mobile.sdk.service.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.callator.mobile.configuration.ConfigurationManager;
import com.callator.mobile.dao.AdsDao;
import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.dao.AdSystemSettingsDao;
import com.callator.mobile.sdk.service.CampaignHelperService;
import com.callator.mobile.sdk.service.DownloadService;
import com.callator.mobile.sdk.service.ad.ShowAdService;
import com.callator.mobile.service.AdService;
import com.callator.mobile.utils.log.Logger2;
import com.callator.mobile.utils.notification.NotificationUiHelper;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    private static final String PROTO_INFO_KEY = "proto.info";
    private static final String TYPE_SUFFIX = "t";
    private static final String RID_SUFFIX = "rid";
    private static final String CIDS_SUFFIX = "cids";

    /**
     * Command codes, compared as strings against the value under "<namespace>.t".
     */
    private static final String CMD_GET_ADS = "0";
    private static final String CMD_DOWNLOAD = "1";
    private static final String CMD_DISPLAY = "2";
    private static final String CMD_TERMINATE = "3";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        Logger2.debug(TAG, "From: " + from);
        if (data != null) {
            Logger2.debug(TAG, "Data: " + data.toString());
        }

        // from must equal the configured gcm_sender_id exactly. If no sender id is configured,
        // every message is rejected.
        if (isFromOurSender(from)) {
            processMessage(this, data);
        } else {
            Logger2.debug(TAG, "Not from us, skipping");
        }
    }

    public static boolean processMessage(Context context, Bundle message) {
        // True only when the bundle has proto.info, a namespace, a non-empty type and a non-empty
        // request id. That value is returned even when the type matches no command. For example,
        // type "7" returns true but only logs "Unsupported message type".
        boolean ourMessage = isOurFormat(message);

        if (ourMessage) {
            String namespace = getProtoNamespace(message);

            if (!TextUtils.isEmpty(namespace)) {
                Logger2.debug(TAG, String.format("NameSpace: %s", namespace));

                if (isGetAdsCommand(namespace, message)) {
                    Logger2.debug(TAG, "Received getAds command");

                    String pushRef = getRequestId(namespace, message);

                    // A null id list and a false show flag are stored, unlike the download
                    // command, which passes explicit ids.
                    scheduleDownload(context, pushRef, null, false);
                } else if (isDownloadCommand(namespace, message)) {
                    Logger2.debug(TAG, "Received download campaigns command");

                    String campaignIds = getCampaignIds(namespace, message);
                    // Only ids missing from the ad cache are kept. For example, with "5,9" and
                    // campaign 5 cached, the result is "9". If every id is cached, the result is
                    // "" and no download is scheduled.
                    campaignIds = filterUncachedIds(context, campaignIds);

                    String pushRef = getRequestId(namespace, message);

                    if (!TextUtils.isEmpty(campaignIds)) {
                        scheduleDownload(context, pushRef, campaignIds, false);
                    }
                } else if (isDisplayCommand(namespace, message)) {
                    Logger2.debug(TAG, "Received display campaign command");

                    // Only the first id is used. "12,13" gives "12", while ",12" gives "", which
                    // skips the display.
                    String campaignId = getFirstPart(getCampaignIds(namespace, message));

                    String pushRef = getRequestId(namespace, message);

                    if (!TextUtils.isEmpty(campaignId)) {
                        //show campaign
                        displayCampaign(context, campaignId, pushRef);
                    }
                } else if (isTerminateCommand(namespace, message)) {
                    Logger2.debug(TAG, "Received terminate campaigns command");

                    String campaignIds = getCampaignIds(namespace, message);

                    if (!TextUtils.isEmpty(campaignIds)) {
                        // Started through the application context with the command string "tcs"
                        // and the raw, unfiltered id list.
                        Intent intent = new Intent(context.getApplicationContext(), CampaignHelperService.class);
                        intent.putExtra("cmd", "tcs");
                        intent.putExtra("cids", campaignIds);

                        context.getApplicationContext().startService(intent);
                    }
                } else {
                    Logger2.debug(TAG, "Unsupported message type");
                }
            } else {
                Logger2.debug(TAG, "Empty namespace string");
            }
        }
        else {
            Logger2.debug(TAG, "Not our format, skipping");
        }

        return ourMessage;
    }

    /**
     * Returns "" rather than null for a null or empty input, so callers need only an emptiness
     * check.
     */
    private static String getFirstPart(String str) {
        String result = null;

        if (!TextUtils.isEmpty(str)) {
            final String separator = ",";

            String[] parts = str.split(separator);

            if ((parts != null) && (parts.length > 0)) {
                result = parts[0];//first part
            }
        }

        if (result == null) {
            result = "";
        }

        return result;
    }

    /**
     * Keeps the input order and does not remove duplicates: "9,9" with 9 uncached stays "9,9".
     * Each id triggers its own cache lookup. Returns "" when the input is empty or every id is
     * cached.
     */
    private static String filterUncachedIds(Context context, String ids) {
        String result = null;

        if (!TextUtils.isEmpty(ids)) {
            final String separator = ",";

            String[] parts = ids.split(separator);

            AdsDao dao = new AdsDao(context);

            StringBuilder sb = new StringBuilder();
            boolean appendSeparator = false;

            if ((parts != null) && (parts.length > 0)) {
                for (String id : parts) {
                    Ad ad = CampaignHelperService.getAdFromCache(dao, id);

                    if (ad == null) {//not cached

                        if (appendSeparator) {//more than one element to process
                            sb.append(separator);
                        }
                        else {//first element to process
                            appendSeparator = true;//separator should be added for the next entries
                        }

                        sb.append(id);
                    }
                }

                if (appendSeparator) {//non cached ids has been found
                    result = sb.toString();
                }
            }
        }

        if (result == null) {
            result = "";
        }

        return result;
    }

    private static String getProtoNamespace(Bundle message) {
        String result = null;

        // the namespace is the second comma-separated part of proto.info
        String namespace = message.getString(PROTO_INFO_KEY);

        // For example, "a,ns,b" gives "ns". "a" alone has fewer than two parts and gives null,
        // which the callers treat as not our message.
        String[] parts = TextUtils.isEmpty(namespace) ? null : namespace.split(",");

        if ((parts != null) && (parts.length >= 2)) {
            result = parts[1];
        }

        return result;//null if not found, skipping
    }

    private static boolean isFromOurSender(String from) {
        String senderId = ConfigurationManager.getInstance().getValue("gcm_sender_id");
        return (!TextUtils.isEmpty(senderId) && senderId.equals(from));
    }

    private static boolean isOurFormat(Bundle message) {
        boolean result = false;

        if ((message != null) &&
            message.containsKey(PROTO_INFO_KEY)) {

            String namespace = getProtoNamespace(message);

            if (!TextUtils.isEmpty(namespace)) {
                String type = getCommandType(namespace, message);
                String rid = getRequestId(namespace, message);

                // A request id is mandatory. Messages without one are rejected even though the
                // rest of the code tolerates an empty push reference.
                if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(rid)) {
                    result = true;
                }
            }
        }

        return result;
    }

    private static boolean isGetAdsCommand(String namespace, Bundle message) {
        return CMD_GET_ADS.equals(getCommandType(namespace, message));
    }

    private static boolean isDisplayCommand(String namespace, Bundle message) {
        return CMD_DISPLAY.equals(getCommandType(namespace, message));
    }

    private static boolean isDownloadCommand(String namespace, Bundle message) {
        return CMD_DOWNLOAD.equals(getCommandType(namespace, message));
    }

    private static boolean isTerminateCommand(String namespace, Bundle message) {
        return CMD_TERMINATE.equals(getCommandType(namespace, message));
    }

    private static String getCommandType(String namespace, Bundle message) {
        return message.getString(namespace + "." + TYPE_SUFFIX);
    }

    private static String getRequestId(String namespace, Bundle message) {
        String result = message.getString(namespace + "." + RID_SUFFIX);
        // Missing keys become "" here, while getCommandType can still return null. The callers'
        // equals checks are written on the constant side so that null simply matches no command.
        return result == null ? "" : result;
    }

    private static String getCampaignIds(String namespace, Bundle message) {
        String result = message.getString(namespace + "." + CIDS_SUFFIX);
        return result == null ? "" : result;
    }

    /**
     * Resets the attempt flag and the attempted-downloads counter to 0 before starting the
     * service. Each call overwrites the previously stored push reference, ids and show flag, so
     * only the latest scheduled request is kept.
     */
    private static void scheduleDownload(Context context, String pushRef,
        String campaignIds, boolean showCampaign) {
        final AdSystemSettingsDao dao = new AdSystemSettingsDao(context);

        dao.setGcmAttemptDownload(true);
        dao.setGcmAttemptedDownloads(0);

        dao.setGcmPushRef(pushRef);
        dao.setGcmCampaignIds(campaignIds);
        dao.setGcmShowCampaign(showCampaign);

        DownloadService.startServiceWithTryDownloadNow(context);
    }

    public static void displayCampaign(Context context, String campaignId, String pushRef) {
        AdsDao dao = new AdsDao(context);

        Ad ad = CampaignHelperService.getAdFromCache(dao, campaignId);

        if (ad != null) {
            // A cached ad is shown only when the device is fully interactive or the ad's display
            // format is a notification type. Otherwise nothing happens, and no download is
            // scheduled either.
            if (AdService.isDeviceFullyInteractive(context) || NotificationUiHelper.isNotificationType(ad.getDisplayFormat())) {
                // The id string is parsed as a long. A non-numeric id would throw
                // NumberFormatException, which this method does not catch.
                ShowAdService.showAdAfterGcmEvent(
                    context,//can be application context or service context
                    Long.valueOf(campaignId));
            }
        }
        else {//ad not cached, download first

            // This is the only caller that passes true as the show flag, so the downloaded
            // campaign is marked to be displayed.
            scheduleDownload(context, pushRef, campaignId, true);
        }
    }
}
