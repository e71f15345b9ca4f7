/*
 * Downloads and caches the resource files that ad deliveries need, and keeps a database-backed
 * queue of deliveries whose downloads have not finished so they can be retried. New deliveries are
 * first serialized into failing records. Each delivery's files are then resolved through FileList,
 * and missing or partial files are fetched over HTTP with resumable Range requests and retry
 * backoff. A record is deleted once all its files are complete or the delivery is declared
 * permanently broken. Files live under a resources directory in the app files dir, named by the
 * hex form of their resource id, while AdStorageHelper tracks which campaigns reference which
 * files. Cleanup paths remove records that are too old or beyond a count limit, expired or
 * unreferenced files, and everything on a subscriber change.
 */
package com.callator.mobile.service;

import android.content.Context;
import android.text.TextUtils;

import com.callator.mobile.configuration.ConfigurationManager;
import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.dao.AdSystemSettingsDao;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.sdk.service.AdStorageHelper;
import com.callator.mobile.sdk.service.FailingRecordConverter;
import com.callator.mobile.sdk.utils.PersistanceService;
import com.callator.mobile.soap.Transport;
import com.callator.mobile.soap.element.AdDeliveryElement;
import com.callator.mobile.utils.log.Logger2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation of ad delivery-related specifics, handling of failing records, caching
 * and file-related operations, detection of different ad categories and others.
 *
 */
public class AdDeliveryHelper implements FailingRecordConverter<AdDeliveryHelper.FailingAdDeliveryRecord>, FileList.FileResolver {
    /**
     * Filled by CREDENTIAL_FORMATTER with app id, site id, application version and auth token, in
     * that order.
     */
    public static final String SURVEY_CREDENTIAL_FORMAT = "CALLATOR_DEVICE_V1 credential=\"%s/%s/%s/survey\", token=\"%s\"";
    public static final String SURVEY_HOT_KEY = "SUR_KEY";
    public static final String VIDEO_AD_TYPE = "VIDEO";
    /**
     * Copy buffer used when streaming a download to disk: 16 * 1024 = 16384 bytes per read.
     */
    public static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Token replaced in survey resource URLs with the configured survey_version value; see
     * buildPlaceholders and downloadResourceFile.
     */
    public static final String SURVEY_VERSION_PLACEHOLDER = "{surveyVersion}";

    private static final String TAG = AdDeliveryHelper.class.getSimpleName();
    /**
     * Subdirectory of the app files dir that holds every downloaded resource file;
     * clearResourcesDir and deleteUnreferencedResources sweep it.
     */
    private static final String RESOURCES_DIR_NAME = "resources";
    private final Context context;
    private final Transport transport;
    private final AdRequestHasher fileRegistry;
    private final SubscriberSettingsDao subscriberSettings;
    private final AdSystemSettingsDao adSystemSettings;
    private final PersistanceService persistence;
    /**
     * Shared singleton that stores failing records, resource records and campaign-to-resource
     * links; most bookkeeping in this class goes through it.
     */
    private final AdStorageHelper adStorage;
    /**
     * Builds the survey credential from appId, siteId, applicationVersion and authToken only; the
     * nonce and timestamp arguments do not appear in the result.
     */
    private static final Transport.RequestSigner CREDENTIAL_FORMATTER = new Transport.RequestSigner() {
        @Override
        public String format(String nonce, long timestamp, String appId, String siteId, String applicationVersion, String authToken) {
            return String.format(SURVEY_CREDENTIAL_FORMAT, appId, siteId, applicationVersion, authToken);
        }
    };
    private final File filesDir;
    /**
     * When true, downloads proceed even if no user is logged in; otherwise
     * downloadAdResourcesIfNecessary2 drops every item while no user is logged in.
     */
    private boolean fromRegistration = false;

    public AdDeliveryHelper(Context context) {
        // Every collaborator is created from the given context except adStorage, which is the
        // shared singleton instance.
        this.context = context;
        transport = new Transport(context);
        fileRegistry = new AdRequestHasher();
        subscriberSettings = new SubscriberSettingsDao(context);
        adSystemSettings = new AdSystemSettingsDao(context);
        persistence = new PersistanceService(context);
        adStorage = AdStorageHelper.getInstance();
        filesDir = this.context.getFilesDir();
    }

    /**
     * Ad types.
     */
    public enum AdCategory {
        /**
         * Each of the three constants passes false, so isAtomicDelivery is false for every
         * category and every delivery is eligible to be stored as a failing record.
         */
        SURVEY(false), VIDEO(false), OTHER(false);

        private final boolean mIsAtomicDelivery;

        AdCategory(boolean isAtomicDelivery) {
            mIsAtomicDelivery = isAtomicDelivery;
        }

        public boolean isAtomicDelivery() {
            return mIsAtomicDelivery;
        }
    }

    public void setFromRegistration(boolean fromRegistration) {
        this.fromRegistration = fromRegistration;
    }

    /**
     * Download resources, pick up previously failed itemed from database.
     * @param records
     */
    void downloadAdResourcesIfNecessary2(List<AdDeliveryElement> deliveries, List<FailingAdDeliveryRecord> records) {
        // Runs in one of two modes. With records null, the deliveries are first persisted as
        // failing records and then processed, and dropped items are removed from the deliveries
        // list. With records given, those retried records are processed and dropped ones are
        // removed from records itself. Callers must pass a non-null deliveries list when records
        // is null.
        Logger2.debug(TAG, String.format("downloadAdResourcesIfNecessary(" +
                        "adsDeliveryCnt:%d, failingAdDeliveryRecordsCnt:%d), fromReg:%b",
                    deliveries == null ? -1 : deliveries.size(), records == null ? -1 : records.size(), fromRegistration));

        final boolean failures = records != null;
        // Only deliveries whose failing record was stored are iterated in the first mode; one that
        // could not be persisted is neither downloaded nor removed from the deliveries list.
        final List<FailingAdDeliveryRecord> list = !failures? persistFailingItems(deliveries): records;
        final ListIterator<FailingAdDeliveryRecord> iterator = list.listIterator();
        while (iterator.hasNext()) {
            final FailingAdDeliveryRecord failingDelivery = iterator.next();
            final AdDeliveryElement delivery = failingDelivery.getAdDeliveryElement();

            // Outcomes per item. With no logged-in user, the item is dropped but its failing
            // record is kept. Success keeps the item and deletes its record. An incomplete
            // download drops the item and keeps the record for a later retry. A permanent error
            // discards the campaign files, deletes the record and drops the item.
            boolean remove;
            boolean markFailedStreaming;

            // If this is not part of registration process AND there are not active and non-killed
            // subscribers registered in the system, get out!
            if (!fromRegistration && !persistence.isUserLogged()) {
                Logger2.debug(TAG, "No user is logged in, can not download survey data, removing item");
                remove = true;
                markFailedStreaming = false;
            } else {
                try {
                    if (updateDelivery(delivery)) {
                        // Download was successful
                        Logger2.debug(TAG, "Resource(s) downloaded successfully");
                        remove = false;
                        markFailedStreaming = true;
                    } else {
                        // Some resource could not be downloaded; the failing record stays for later.
                        Logger2.debug(TAG, "Could not download resource(s)");
                        remove = true;
                        markFailedStreaming = false;
                    }
                } catch (Transport.PermanentRequestException e) {
                    // Poison message detected
                    Logger2.debug(TAG, "Resource(s) can not ever be downloaded for this item, throwing item away");
                    discardCampaign(delivery);
                    remove = true;
                    markFailedStreaming = true;
                    Logger2.printStackTraceIfDebuggable(e);
                }
            }

            // Deleting the failing record here means the delivery will not be picked up again by
            // retryFailingItems2.
            if (markFailedStreaming) {
                removeFailingRecord(failingDelivery);
            }

            if (remove) {
                removeItem(deliveries, failures, iterator, delivery);
            }
        }
    }

    private void removeItem(List<AdDeliveryElement> deliveries, boolean failures, ListIterator<FailingAdDeliveryRecord> iterator, AdDeliveryElement delivery) {
        // In retry mode the item is removed from the records list being iterated, so the
        // iterator's own remove must be used. In the first mode the iterated list is a separate
        // one, so the delivery is removed from the caller's deliveries list, which holds the same
        // object reference.
        if (failures) {
            iterator.remove();
        } else {
            deliveries.remove(delivery);
        }
    }

    /**
     * Remove ad campaign contents from disk and database.
     */
    private void discardCampaign(AdDeliveryElement delivery) {
        deleteCampaignData(delivery.getCampaignId());
    }

    /**
     * Remove ad campaign contents from disk and database.
     */
    public void discardAdCampaign(Ad ad) {
        deleteCampaignData(ad.getCampaignId());
    }

    private void deleteCampaignData(long campaignId) {
        // Files are deleted using the hashes storage returns for this campaign, and only then are
        // the campaign's resource links removed.
        removeExclusiveResources(campaignId);
        adStorage.deleteCampaignResourceRecords(context, campaignId);
    }

    /**
     * This method implements multi-state search of missing content based on {@link FileList}
     * representation of actual data including streams related to it.
     *
     * @param delivery
     * @return
     * @throws Transport.PermanentRequestException
     */
    private boolean updateDelivery(AdDeliveryElement delivery) throws Transport.PermanentRequestException {
        // Stays true when the delivery lists no files, so a delivery without resources counts as
        // complete.
        boolean success = true;

        // We prepare the list of files
        FileList fileList = new FileList(AdDeliveryHelper.this, delivery);

        // FileList is given this helper as its resolver, so it maps resource ids to files through
        // getFileForResourceId and reports a state per file, such as FULL, MISSING, PARTIAL or
        // INVALID_PARTIAL.
        if (fileList.hasFiles()) {

            // Some resource files are needed
            int fileCount = fileList.getFileCount();
            int fullFileCount = 0;

            Logger2.debug(TAG, String.format("updateDelivery: fileCount=%d, fullFileCount=%d", fileCount, fullFileCount));

            for (int index = 0; index < fileCount; index++) {
                FileList.FileEntry entry = fileList.getEntry(index);
                Logger2.debug(TAG, String.format("updateDelivery: Processing %s", entry.toString()));

                switch (entry.state) {
                    case FULL:
                        // An already complete file is counted and relinked to this campaign, so a
                        // file already on disk is reused without downloading.
                        fullFileCount++;
                        // Let's make sure associated resource records are in place
                        adStorage.addCampaignResourceRecord(context, delivery.getCampaignId(), fileList.getHash(index), entry.key);
                        break;
                    case MISSING:
                    case PARTIAL:
                    case INVALID_PARTIAL:
                        // Placeholders are rebuilt for each file to download. After the request
                        // the entry is read again so the FULL check uses the state after the
                        // download, not before it.
                        boolean executed = downloadResourceFile(fileList, index, buildPlaceholders(delivery), delivery.getCampaignId());
                        if (executed) {
                            FileList.FileEntry updatedEntry = fileList.getEntry(index);
                            if (updatedEntry.state == FileList.LocalFileState.FULL) {
                                fullFileCount++;
                            } else {
                                Logger2.debug(TAG, String.format("updateDelivery: Invalid details after successful download = %s", updatedEntry.toString()));
                            }
                        }
                        break;
                    default:
                        // Poison message
                        Logger2.debug(TAG, "Unsupported file state. Throwing item away.");
                        // Any other state makes the whole delivery a permanent failure; the caller
                        // then discards the campaign and its failing record.
                        throw new Transport.PermanentRequestException();
                }
            }

            Logger2.debug(TAG, String.format("updateDelivery: Result: fileCount=%d, fullFileCount=%d", fileCount, fullFileCount));

            // All files must end FULL. With 3 files where 2 are complete and one download fails,
            // fullFileCount is 2 and the result is false.
            success = fullFileCount >= fileCount;

        } else {
            // No resource files requested, nothing to do here
            Logger2.debug(TAG, "No resource files, sending success.");
        }

        if (success) {
            // Null checks
            if (isSurveyElement(delivery)) {
                if (delivery.getAdId() == null) {
                    delivery.setAdId(new Long(-1));
                }
            } else {
                // Generate at least something.
                if (delivery.getAdId() == null) delivery.setAdId(new Long(System.currentTimeMillis()));
            }
            if (delivery.getAdType() == null) delivery.setAdType("");
        }

        return success;
    }

    private Map<String, String> buildPlaceholders(AdDeliveryElement delivery) {
        // Returns null for non-survey deliveries; downloadResourceFile then leaves the URL
        // untouched.
        Map<String, String> mapping = null;

        if (isSurveyElement(delivery)) {
            // We add the version here
            mapping = new HashMap<>();
            mapping.put(SURVEY_VERSION_PLACEHOLDER, ConfigurationManager.getInstance().getValue("survey_version"));
        }

        return mapping;
    }

    public List<AdDeliveryElement> retryFailingItems2(int itemCount) {
        List<AdDeliveryElement> result = null;

        Logger2.debug(TAG, String.format("retryFailingItems(limit:%d)", itemCount));

        // A limit of zero or less skips the database entirely and yields an empty list; the method
        // never returns null.
        if (itemCount > 0) {
            List<FailingAdDeliveryRecord> records = getFailingRecords(itemCount);

            if (records != null && records.size() > 0) {
                Logger2.debug(TAG, String.format("retryFailingItems: Will retry %d failing items", records.size()));

                // We are reusing ad service here
                downloadAdResourcesIfNecessary2(null, records);

                // The downloader ran in retry mode and removed every dropped record from records,
                // so from here records holds only deliveries whose files all finished.
                Logger2.debug(TAG, String.format("retryFailingItems: %d items successfully updated", records.size()));

                result = new ArrayList<AdDeliveryElement>();

                // The delivery elements are unwrapped, so callers get plain deliveries rather than
                // failing records.
                for (FailingAdDeliveryRecord record: records) {
                    result.add(record.getAdDeliveryElement());
                }
            } else {
                Logger2.debug(TAG, "retryFailingItems: No failing items to retry");
            }
        }

        return result != null? result: new ArrayList<AdDeliveryElement>();
    }

    private List<FailingAdDeliveryRecord> getFailingRecords(int itemCount) {
        ArrayList<FailingAdDeliveryRecord> records = new ArrayList<FailingAdDeliveryRecord>();

        // AdStorageHelper calls back into onConvertFailingRecord for each stored row, so only rows
        // that deserialize into non-atomic records end up in the list.
        adStorage.getFailingRecords(context, this, itemCount, records);

        return records;
    }

    public List<Long> getFailingItemsCampaignIds() {
        List<Long> list = new ArrayList<Long>();
        // Integer.MAX_VALUE reads every stored record. The same campaign id is added once per
        // record, so duplicates are possible, unlike in getFailingItemsAdGroupIds.
        List<FailingAdDeliveryRecord> records = getFailingRecords(Integer.MAX_VALUE);
        int cnt = records == null? 0 : records.size();
        Long id;

        for (int i = 0; i < cnt; i++) {
            id = records.get(i).getAdDeliveryElement().getCampaignId();

            if (id != null) {
                Logger2.debug(TAG, String.format("getFailingItemsCampaignIds: Adding campaign ID: %s", id.toString()));
                list.add(id);
            }
        }

        return list;
    }

    public List<String> getFailingItemsAdGroupIds() {
        List<String> list = new ArrayList<String>();
        List<FailingAdDeliveryRecord> records = getFailingRecords(Integer.MAX_VALUE);
        int cnt = records == null? 0 : records.size();
        String id;

        for (int i = 0; i < cnt; i++) {
            id = records.get(i).getAdDeliveryElement().getAdGroupId();

            // A group id is added only once, so three failing records of the same group yield a
            // single entry.
            if (id != null && !list.contains(id)) {
                Logger2.debug(TAG, String.format("getFailingItemsAdGroupIds: Adding ad group ID: %s", id));
                list.add(id);
            }
        }

        return list;
    }

    @Override
    public boolean onConvertFailingRecord(long recordId, byte[] recBlob, List<FailingAdDeliveryRecord> out) {
        boolean success = false;
        // Deserializes a stored blob with Java serialization. Returns true only when it held a
        // FailingAdDeliveryRecord of a non-atomic category, which is then added to out.
        ByteArrayInputStream bais = new ByteArrayInputStream(recBlob);
        ObjectInputStream ois = null;

        try {
            ois = new ObjectInputStream(bais);
            Object o = ois.readObject();

            if (o instanceof AdDeliveryHelper.FailingAdDeliveryRecord) {
                AdDeliveryHelper.FailingAdDeliveryRecord rec = (AdDeliveryHelper.FailingAdDeliveryRecord) o;
                AdCategory category = getElementCategory(rec.getAdDeliveryElement());

                if (!category.isAtomicDelivery()) {
                    // The blob was written before its database row existed, so its stored failure
                    // id is -1. The row id given here replaces it, so removeFailingRecord can
                    // delete the right row.
                    rec.setFailureId(recordId);
                    out.add(rec);
                    success = true;
                    Logger2.debug(TAG, String.format("onConvertFailingRecord: Success. id:%d", recordId));
                } else {
                    Logger2.debug(TAG, String.format("onConvertFailingRecord: Skipping atomic record id:%d", recordId));
                }
            } else {
                Logger2.debug(TAG, String.format("onConvertFailingRecord: Could not deserialize id:%d", recordId));
            }
        } catch (IOException e) {
            // Unreadable blobs and classes that no longer resolve are logged and skipped,
            // returning false, instead of aborting the whole read.
            Logger2.debug(TAG, String.format("onConvertFailingRecord: Could not deserialize id:%d (io)", recordId));
            Logger2.printStackTraceIfDebuggable(e);
        } catch (ClassNotFoundException e) {
            Logger2.debug(TAG, String.format("onConvertFailingRecord: Could not deserialize id:%d (cnf)", recordId));
            Logger2.printStackTraceIfDebuggable(e);
        }

        return success;
    }

    private List<FailingAdDeliveryRecord> persistFailingItems(List<AdDeliveryElement> deliveries) {
        // Each delivery is wrapped and serialized on its own, so a failure for one does not stop
        // the rest.
        List<AdDeliveryHelper.FailingAdDeliveryRecord> records = new ArrayList<AdDeliveryHelper.FailingAdDeliveryRecord>();

        for (AdDeliveryElement del : deliveries) {
            AdCategory category = getElementCategory(del);
            Long deliveryAdId = del.getAdId();
            String idString = deliveryAdId == null? "null" : deliveryAdId.toString();

            if (!category.isAtomicDelivery()) {
                Logger2.debug(TAG, String.format("persistFailingItems: Attempting to persist non-atomic delivery (type:%s, adId:%s)", category.toString(), idString));
                AdDeliveryHelper.FailingAdDeliveryRecord rec = new AdDeliveryHelper.FailingAdDeliveryRecord(del);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = null;

                try {
                    oos = new ObjectOutputStream(bos);
                    oos.writeObject(rec);
                    oos.flush();
                    byte[] bytes = bos.toByteArray();
                    // The database row id becomes the record's failure id; -1 means the insert
                    // failed, and the delivery is then left out of the returned list.
                    long r = adStorage.addFailingRecord(context, bytes);

                    if (r != -1) {
                        // Set after writeObject, so the stored blob keeps -1 and
                        // onConvertFailingRecord supplies the id when the blob is read back.
                        rec.setFailureId(r);
                        records.add(rec);
                    } else {
                        Logger2.debug(TAG, "persistFailingItems: Could not add database record");
                    }
                } catch (IOException e) {
                    // An IOException, for example when an element is not serializable, leaves this
                    // delivery out of the returned list.
                    Logger2.printStackTraceIfDebuggable(e);
                } finally {
                    if (oos != null) {
                        try {
                            oos.close();
                        } catch (IOException e) {
                            Logger2.printStackTraceIfDebuggable(e);
                        }
                    }
                }
            } else {
                Logger2.debug(TAG, String.format("persistFailingItems: Skipping atomic delivery (type:%s, adId:%s)", category.toString(), idString));
            }
        }

        return records;
    }

    private void removeFailingRecord(FailingAdDeliveryRecord failingDelivery) {
        // Deletes the row by the failure id assigned in persistFailingItems or
        // onConvertFailingRecord.
        adStorage.removeFailingRecord(context, failingDelivery.getFailureId());
    }

    public AdCategory getAdCategory(Ad ad) {
        return categorize(ad.getHotKey(), ad.getAdType());
    }

    public AdCategory getElementCategory(AdDeliveryElement delivery) {
        return categorize(delivery.getHotKey(), delivery.getAdType());
    }

    private AdCategory categorize(String hotKey, String adType) {
        // A survey hot key takes precedence over the ad type: hot key SUR_KEY with ad type VIDEO
        // gives SURVEY. Anything matching neither, including null values, is OTHER.
        AdCategory category = AdCategory.OTHER;
        if (isSurveyHotKey(hotKey)) {
            category = AdCategory.SURVEY;
        } else if (isVideoAdType(adType)) {
            category = AdCategory.VIDEO;
        }

        return category;
    }

    private boolean isVideoAdType(String adType) {
        // Case-sensitive comparison; a null adType simply does not match.
        return VIDEO_AD_TYPE.equals(adType);
    }

    boolean isSurveyElement(AdDeliveryElement delivery) {
        return getElementCategory(delivery) == AdCategory.SURVEY;
    }

    boolean isSurveyAd(Ad ad) {
        return getAdCategory(ad) == AdCategory.SURVEY;
    }

    private boolean isSurveyHotKey(String hotKey) {
        return SURVEY_HOT_KEY.equals(hotKey);
    }

    public Transport.RequestException createRequestException(HashMap<String, Class<? extends Transport.RequestException>> map, String key) {
        Transport.RequestException e = null;

        // Looks up the exception class for the key and creates it through its no-argument
        // constructor. An empty key, an unmapped key or a class that cannot be instantiated all
        // fall back to a TransientRequestException, so the result is never null.
        if (!TextUtils.isEmpty(key)) {
            Class<? extends Transport.RequestException> clazz = map.get(key);

            if (clazz != null) {
                try {
                    e = clazz.newInstance();
                } catch (InstantiationException ex) {
                    Logger2.printStackTraceIfDebuggable(ex);
                } catch (IllegalAccessException ex) {
                    Logger2.printStackTraceIfDebuggable(ex);
                }
            }
        }

        if (e == null) {
            // We return default transient so it's at least nice and handled
            e = new Transport.TransientRequestException();
        }

        return e;
    }

    public void handleAuthFailure() {
        // Store number of failures
        int n = adSystemSettings.incrementAndGetNumberOfAdRelatedAuthFailures();

        // Re-registration starts on the fifth failure since the last reset. Calls returning 1
        // through 4 only log; at n = 5 the counter is reset and registration restarts, so counting
        // begins again from zero.
        if (n >= 5) {
            Logger2.debug(TAG, String.format("handleReregisterWithCounterException:Reregistering: %d>=%d",
                    n, 5));
            // Reset counter
            adSystemSettings.resetNumberOfAdRelatedAuthFailures();

            // Start register flow
            AdService.resetRegistration(context);
        } else {
            Logger2.debug(TAG, String.format("handleReregisterWithCounterException:Skipping: %d < %d",
                    n, 5));
        }
    }

    public void resetAuthFailures() {
        adSystemSettings.resetNumberOfAdRelatedAuthFailures();
    }

    public void removeFailingRecordsForCampaigns(List<Long> campaignIds) {
        // A null or empty campaign list is a no-op. Otherwise every stored failing record is
        // loaded, and for matching campaigns both the record and the campaign's files and resource
        // links are removed.
        int cnt = campaignIds == null? 0 : campaignIds.size();

        if (cnt > 0) {
            List<AdDeliveryHelper.FailingAdDeliveryRecord> records = getFailingRecords(Integer.MAX_VALUE);
            int cnt2 = records == null? 0 : records.size();
            Long campaignId;

            for (int i = 0; i < cnt2; i++) {
                AdDeliveryHelper.FailingAdDeliveryRecord rec = records.get(i);
                AdDeliveryElement del = rec.getAdDeliveryElement();
                campaignId = del.getCampaignId();

                if (campaignId != null && campaignIds.contains(campaignId)) {
                    Logger2.debug(TAG, String.format("removeFailingRecordsForCampaigns: Removing failing delivery for campaign ID: %s", campaignId.toString()));
                    removeFailingRecord(rec);
                    discardCampaign(del);
                }
            }
        }
    }

    public void onPermanentAccountError2() {
        Logger2.debug(TAG, "onPermanentAccountError()");
        adStorage.onPermanentAccountError(context);
    }

    public void onSubscriberChanged2() {
        Logger2.debug(TAG, "onSubscriberChanged()");
        // Runs in this order: account data is cleared first, then every file directly under the
        // resources dir, and only then the storage's subscriber-change handling.
        onPermanentAccountError2();
        clearResourcesDir();
        adStorage.onSubscriberChanged(context);
    }

    public void removeOldFailingRecords2() {
        Logger2.debug(TAG, "removeOldFailingRecords()");
        ArrayList<FailingAdDeliveryRecord> records = new ArrayList<FailingAdDeliveryRecord>();
        // Storage selects which records count as old and converts them through
        // onConvertFailingRecord before cleanup.
        adStorage.getOldFailingRecords(context, this, records);
        removeRecordsAndCleanup(records);
    }

    public void removeFailingRecordsBeyondLimit2() {
        Logger2.debug(TAG, "removeFailingRecordsBeyondLimit()");
        ArrayList<FailingAdDeliveryRecord> records = new ArrayList<>();
        // 50 is passed as the limit; storage returns the records beyond it, which are then cleaned
        // up like old ones.
        adStorage.getFailingRecordsBeyondLimit(context, this, 50, records);
        removeRecordsAndCleanup(records);
    }

    private void removeRecordsAndCleanup(List<FailingAdDeliveryRecord> records) {
        // For each record the campaign's files and resource links are removed first, then the
        // failing record itself, so the delivery will not be retried.
        for (FailingAdDeliveryRecord record: records) {
            AdDeliveryElement delivery = record.getAdDeliveryElement();
            Logger2.debug(TAG, String.format("removeRecordsAndCleanup: Removing %s", delivery.getContentPath()));
            discardCampaign(delivery);
            // Update running records
            removeFailingRecord(record);
        }
    }

    private File getResourcesDir() {
        return new File(filesDir, RESOURCES_DIR_NAME);
    }

    private boolean executeGetResourceFileRequest(final String url, final FileList.FileEntry entry, final long campaignId, final String uuid, final String hash, boolean fromRecord) throws Transport.RequestException {
        boolean success = true;
        // A PARTIAL entry is resumed: the stream handler appends to the file, the request carries
        // a Range header, and a 206 reply is required.
        boolean resumed = entry.state == FileList.LocalFileState.PARTIAL;
        Map<String, String> requestProperties = new HashMap<String, String>();

        // Accept-Language
        final String language = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(language)) {
            requestProperties.put("Accept-Language", language);
        }

        Transport.StreamHandler handler = createStreamHandler(entry, resumed);

        if (resumed) {
            // Range request, set headers appropriately
            String range = String.format("bytes=%d-", entry.localSize);
            Logger2.debug(TAG, String.format("executeGetResourceFileRequest: range=%s", range));
            requestProperties.put("Range", range);
        }

        if (!TextUtils.isEmpty(entry.mimeType)) {
            requestProperties.put("Accept", entry.mimeType);
        }

        // UUID for the request, if set
        if (!TextUtils.isEmpty(uuid)) {
            requestProperties.put("x-correlation-id", uuid);
        }

        // Mark as downloading
        adStorage.addResourceRecord(context, hash, fromRecord, campaignId);
        // The resource record is created and flagged as downloading before the request. The flag
        // is cleared only after a fully streamed reply, so an interrupted download stays marked as
        // downloading.
        adStorage.setResourceRecordDownloadingState(context, hash, true, campaignId);

        // Call transport
        try {
            transport.send(null, url, null, requestProperties, "GET", true, handler);

            // isStreaming reports whether onStream wrote the whole body. If it did not, a
            // transient exception is thrown so downloadResourceFile retries with backoff.
            if (handler.isStreaming()) {
                // Processing was successful, update state
                adStorage.setResourceRecordDownloadingState(context, hash, false, campaignId);
                // Let's make sure associated resource records are in place
                adStorage.addCampaignResourceRecord(context, campaignId, hash, entry.key);
            } else {
                // Processing was NOT successful, therefore quit
                Logger2.debug(TAG, "executeGetResourceFileRequest: Processing was not successful, let's try the request later...");
                throw new Transport.TransientRequestException();
            }
        } catch (ConnectionException e) {
            // Throw an exception for certain HTTP response codes
            if (!e.isAuthFailure()) {
                // Something strange happened here
                Logger2.debug(TAG, "executeGetResourceFileRequest: Transport error, let's try the request later...");
                // Non-auth transport errors become transient, so downloadResourceFile retries with
                // backoff; an auth failure instead returns false without a retry.
                throw new Transport.TransientRequestException();
            } else {
                Logger2.debug(TAG, "executeGetResourceFileRequest: Auth did not work out. Dropping this for now.");
                success = false;
            }
        }

        return success;
    }

    private Transport.StreamHandler createStreamHandler(final FileList.FileEntry entry, final boolean resumed) {
        Transport.StreamHandler handler = new Transport.StreamHandler() {
            // Set only after the body has been written completely and the file made readable.
            private boolean done = false;

            @Override
            public boolean isStreaming() {
                return done;
            }

            @Override
            public void onStream(int status, int length, InputStream is) throws ConnectionException {
                // An expected size of 1 or more enables the length check. Example: expectedSize
                // 5000 and localSize 1024 on a resumed request expect status 206 and a length of
                // 3976, while a fresh request expects 200 and 5000.
                boolean chunked = entry.expectedSize >= 1;
                long remaining = resumed? entry.expectedSize - entry.localSize: entry.expectedSize;
                int expectedStatus = resumed? HttpURLConnection.HTTP_PARTIAL: HttpURLConnection.HTTP_OK;
                Logger2.debug(TAG, String.format("processStream(sc: %d, len: %d): Expected status code: %d, Expected size: %d", status, length, expectedStatus, remaining));
                if (status != expectedStatus) {
                    // WRONG response code, fail!
                    throw new ConnectionException("Unexpected status code or content length");
                }
                // With an expected size below 1 there is no length to compare, so the reported
                // length is accepted as it is.
                if (length != remaining && chunked) {
                    // WRONG length returned, fail!
                    throw new ConnectionException("Unexpected status code or content length");
                }

                File file = entry.file;
                FileOutputStream fos = null;

                // Appending keeps the bytes already on disk for a resumed download. A fresh
                // download creates the parent directories and truncates any existing file.
                if (resumed) {
                    // Partial stream
                    Logger2.debug(TAG, "processStream: Partial stream");
                } else {
                    Logger2.debug(TAG, "processStream: Full stream");
                    // Full stream
                    file.getParentFile().mkdirs();
                }

                try {
                    fos = new FileOutputStream(file, resumed);
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;

                    // Without an expected size, the remaining count starts from the reported
                    // length and is used only for logging.
                    if (!chunked) {
                        remaining = length;
                    }

                    // Reads until end of stream; zero-length reads are skipped and only positive
                    // counts are written.
                    while ((read = is.read(buffer)) >= 0) {
                        if (read > 0) {
                            fos.write(buffer, 0, read);
                            remaining -= read;
                        }
                        Logger2.debug(TAG, String.format("processStream: %d bytes read (%d bytes to go)", read, remaining));
                    }

                    // The file is made readable by all users before success is flagged.
                    file.setReadable(true, false);
                    done = true;
                } catch (IOException e) {
                    Logger2.printStackTraceIfDebuggable(e);

                    // Without an expected size the partial file is closed and deleted, so the next
                    // attempt starts from nothing; with one, the written bytes stay on disk.
                    if (!chunked) {
                        safeClose(fos);
                        Logger2.debug(TAG, String.format("processStream: Deleted non-resumable file: %b", file.delete()));
                    }

                    throw new ConnectionException("Download error");
                } finally {
                    // Closing a second time after the catch is harmless for a FileOutputStream.
                    safeClose(fos);
                }
            }

            private void safeClose(FileOutputStream fos) {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Logger2.printStackTraceIfDebuggable(e);
                    }
                }
            }
        };
        return handler;
    }

    private boolean downloadResourceFile(FileList fileList, int index, Map<String, String> placeholders, long campaignId) throws Transport.PermanentRequestException {
        boolean success = false;

        // Let's try
        String url = fileList.getUrl(index);

        // Each placeholder key is replaced literally in the URL, for example {surveyVersion} with
        // the configured survey_version value; null or empty placeholders leave the URL unchanged.
        if (!TextUtils.isEmpty(url) && placeholders != null && !placeholders.isEmpty()) {
            for (String k: placeholders.keySet()) {
                url = url.replace(k, placeholders.get(k));
            }
        }

        // Initial retry delay in milliseconds; transport.backoffDelay returns the next delay, or
        // -1 to stop retrying.
        int delay = 5000;

        // Retries continue only while the subscriber is activated and not killed. If that is false
        // from the start, no request is made and the result is false.
        while (subscriberSettings.isActivatedAndNotKilled()) {
            FileList.FileEntry entry = fileList.getEntry(index);

            // An INVALID_PARTIAL file is deleted and the entry is read again, so the request uses
            // the state after deletion.
            if (entry.state == FileList.LocalFileState.INVALID_PARTIAL ) {
                Logger2.debug(TAG, "downloadResourceFile: Deleting invalid partial file...");
                // This one is wrong and needs to be deleted
                fileList.deleteFile(index);
                entry = fileList.getEntry(index);
            }

            try {
                Logger2.debug(TAG, "downloadResourceFile: Executing request...");
                success = executeGetResourceFileRequest(url, entry, campaignId, fileList.getCorrelationId(), fileList.getHash(index), fileList.isFromRecord(index));
                Logger2.debug(TAG, "downloadResourceFile: Request successfully executed.");
                // Any normal return ends the loop, including the false returned on an auth
                // failure.
                break;
            } catch (Transport.TransientRequestException e) {
                delay = transport.backoffDelay(delay);
                if (delay == -1) {
                    break;
                }
            } catch (Transport.RequestException e) {
                Logger2.debug(TAG, "downloadResourceFile: Default exception handling, no retry");
                Logger2.printStackTraceIfDebuggable(e);
                success = false;
                break;
            }
        }

        return success;
    }

    private void clearResourcesDir() {
        // Only entries directly inside the directory are deleted; the directory itself stays.
        File dir = getResourcesDir();

        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();

            for (File f: files) {
                f.delete();
            }
        }
    }

    public File getResourceFile(long campaignId, String key) {
        // Maps the campaign's resource key to a resource id through storage. Returns null when
        // there is none, and the returned file is not checked for existence.
        File result = null;
        String resourceId = adStorage.getResourceIdForKey(context, campaignId, key);
        if (!TextUtils.isEmpty(resourceId)) {
            result = getFileForResourceId(resourceId);
        }
        return result;
    }

    @Override
    public File getFileForResourceId(String resourceId) {
        File f = null;
        try {
            // The file name is the lowercase hex of the id's UTF-8 bytes read as a positive
            // number: id "AB" has bytes 0x41 0x42 and gives the file name 4142.
            final String filename = String.format("%x", new BigInteger(1, resourceId.getBytes("utf-8")));
            f = new File(getResourcesDir(), filename);
        } catch (UnsupportedEncodingException e) {
            Logger2.printStackTraceIfDebuggable(e);
        }
        return f;
    }

    private void removeExclusiveResources(long campaignId) {
        ArrayList<String> hashes = null;
        // Storage returns the hashes it removed for this campaign and their files are deleted; a
        // null list deletes nothing.
        hashes = adStorage.deleteExclusiveResources(context, campaignId);
        deleteResources(hashes, "deleteExclusiveResources");
    }

    private void deleteResources(ArrayList<String> hashes, String info) {
        if (hashes != null) {
            for (String hash: hashes) {
                File f = getFileForResourceId(hash);
                // Missing files are skipped, so deleting the same hash twice is harmless.
                if (f != null && f.exists()) {
                    Logger2.debug(TAG, String.format("deleteResources: deleting %s (%s)", f.getAbsolutePath(), info));
                    f.delete();
                }
            }
        }
    }

    public Map<String, File> getCampaignResourceFiles(long campaignId) {
        Map<String, File> result = new HashMap<String, File>();
        // Only keys whose file exists on disk are returned. Keys with missing files are left out,
        // and a null map gives an empty result.
        Map<String, String> map = adStorage.getCampaignResourceMap(context, campaignId);

        if (map != null) {
            for (String key: map.keySet()) {
                File f = getFileForResourceId(map.get(key));
                if (f != null && f.exists()) result.put(key, f);
            }
        }

        return result;
    }

    public void cleanupResources() {
        // Expired unused resources are removed through storage first, then files that storage no
        // longer lists are swept from the directory.
        deleteExpiredResources();
        deleteUnreferencedResources();
    }

    private void deleteExpiredResources() {
        ArrayList<String> expiredResources = null;
        expiredResources = adStorage.deleteExpiredUnusedResources(context);
        deleteResources(expiredResources, "deleteExpiredResources");
    }

    private void deleteUnreferencedResources() {
        // Get list of file hashes
        ArrayList<String> resources = adStorage.getAllResources(context);
        // Get list of known file names
        ArrayList<String> resourceNames = new ArrayList<String>();
        // Known resources are compared by absolute path, built with the same naming as
        // getFileForResourceId.
        if (resources != null) {
            for (String r: resources) {
                resourceNames.add(getFileForResourceId(r).getAbsolutePath());
            }
        }
        // Browse resources dir
        File resourceDir = getResourcesDir();

        if (resourceDir.exists() && resourceDir.isDirectory()) {
            File[] files = resourceDir.listFiles();
            String fileName;

            for (File f: files) {
                fileName = f.getAbsolutePath();
                // Only files with hex names are deleted, matching the names this class generates,
                // so other files in the directory are kept.
                if (!resourceNames.contains(fileName) && isHexString(f.getName())) {
                    Logger2.debug(TAG, String.format("deleteUnreferencedResources: deleting %s", fileName));
                    f.delete();
                }
            }
        }
    }

    private boolean isHexString(String s) {
        // Accepts either letter case and needs at least one character; %x itself yields lowercase.
        return s != null && s.matches("[0-9A-Fa-f]+");
    }

    public static class FailingAdDeliveryRecord implements Serializable {
        /**
         * Must stay unchanged for stored blobs to deserialize; with a different value readObject
         * fails and onConvertFailingRecord skips the row.
         */
        private static final long serialVersionUID = -5792532953793387650L;

        private final AdDeliveryElement mAdDeliveryElement;
        /**
         * -1 until the database row id is known; set by persistFailingItems and
         * onConvertFailingRecord.
         */
        private long mFailureId = -1;

        public FailingAdDeliveryRecord(AdDeliveryElement adDelivery) {
            mAdDeliveryElement = adDelivery;
        }

        public void setFailureId(long failureId) {
            mFailureId = failureId;
        }

        public long getFailureId() {
            return mFailureId;
        }

        public AdDeliveryElement getAdDeliveryElement() {
            return mAdDeliveryElement;
        }
    }
}
