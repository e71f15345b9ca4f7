package com.callator.mobile.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.callator.mobile.sdk.exception.TerminatedException;
import com.callator.mobile.service.AdDeliveryHelper;
import com.callator.mobile.utils.log.Logger2;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Used to retrieve ad and send back some needed reports
 * to mobile advertising server.</p>
 *
 */
public class RawAdHelper {

    public interface AdResourceContract {

        interface ImageAd {

            String IMAGE_KEY = "images_SINGLE";
        }

        interface VideoAd extends ImageAd {

        	String VIDEO_KEY = "videos_SINGLE";
        }
    }

    /**
     * Request and get ad immediately
     * @param params
     *      Parameters of the ad request.
     *
     * @param applicationContext
     *            Context of application.
     * @param adBundle
     *            Will receive the ad data.
     * @param getAdStatus
     *            Will receive status of getAd call.
     * @return True if Ad was found
     */
    public static boolean getAd( final Context applicationContext, final GetAdParams params, final Bundle adBundle, Bundle getAdStatus) {

        // Both output bundles are cleared and filled only when an ad comes back. If no ad is found
        // or TerminatedException is thrown, the caller's bundles keep their old contents and the
        // method returns false.
        boolean result = false;
        try {

            final Bundle adData = CallatorService.getAd(applicationContext, params);
            if (adData != null) {
                result = true;
                adBundle.clear();
                getAdStatus.clear();
                adBundle.putAll(adData);
                // Only the ad id is copied into the status bundle. If the ad data has no "id"
                // entry, getLong stores 0.
                getAdStatus.putLong("id", adBundle.getLong("id"));
            }
        } catch (TerminatedException e) {
            Logger2.printStackTraceIfDebuggable(e);
        }

        return result;
    }

    /**
     * Report that an ad has been displayed to the user.
     * 
     * @param applicationContext
     *            Context of application.
     * @param adBundle
     *            bundle received from call to getAd
     * @param locationAllowed
     *            Is user allowed to submit its location?
     * @return Return a bundle with information about the result from backend.
     *         {@link CallatorService}.
     */
    public static Bundle reportAdDisplayed(final Context applicationContext, final Bundle adBundle, final boolean locationAllowed) {

        return sendLifeCycleCommand(applicationContext, adBundle, CallatorService.AdLifecycle.DISPLAYED, locationAllowed);
    }

    /**
     * Report that an ad has been closed by the user.
     * @param applicationContext Context of application.
     * @param adBundle Bundle received from call to getAd
     * @param locationAllowed Is user allowed to submit its location?
     * @return Return a bundle with information about the result from backend. {@link CallatorService}.
     */
    public static Bundle reportAdClosed(final Context applicationContext, final Bundle adBundle, final boolean locationAllowed) {

        return sendLifeCycleCommand(applicationContext, adBundle, CallatorService.AdLifecycle.CLOSED, locationAllowed);
    }

    /**
     * Report that an ad has been clicked by the user.
     * @param applicationContext Context of application.
     * @param adBundle Bundle received from call to getAd
     * @param clickedResourceKey Resource that user selected.
     * @param locationAllowed Is user allowed to submit its location?
     * @return Return a bundle with information about the result from backend. {@link CallatorService}.
     */
    public static Bundle reportAdClickedByUser(final Context applicationContext, final Bundle adBundle,
    		final String clickedResourceKey, final boolean locationAllowed) {

    	Bundle sendBundle = getLifeCycleBundle(adBundle, CallatorService.AdLifecycle.CLICKED_BY_USER);
    	sendBundle.putString("clicked_resource_key", clickedResourceKey);

    	return sendLifeCycleBundle(applicationContext, adBundle, sendBundle, locationAllowed);
    }

    /**
     * Sends the prepared bundle to the backend. If TerminatedException is thrown, the original
     * adBundle is returned in place of a backend result, so callers cannot tell the two cases
     * apart from the return type.
     */
    protected static Bundle sendLifeCycleBundle(final Context applicationContext, final Bundle adBundle, Bundle sendBundle,
    		final boolean locationAllowed) {

        Bundle resultBundle = adBundle;
        try {

            resultBundle = CallatorService.adLifeCycle(applicationContext, sendBundle, locationAllowed);
        } catch (TerminatedException e) {

            Logger2.printStackTraceIfDebuggable(e);
        }

        return resultBundle;
    }

    /**
     * Report that an ad has been rated by the user.
     * @param applicationContext Context of application.
     * @param adBundle Bundle received from call to getAd
     * @param rating Value indicating the rating assigned by the user to the ad.
     * @param locationAllowed Is user allowed to submit its location?
     * @return Return a bundle with information about the result from backend. {@link CallatorService}.
     */
    public static Bundle reportAdRatedByUser(final Context applicationContext, final Bundle adBundle, int rating,
    		final boolean locationAllowed) {

    	Bundle sendBundle = getLifeCycleBundle(adBundle, CallatorService.AdLifecycle.RATED_BY_USER);
        sendBundle.putInt("rating", rating);

        return sendLifeCycleBundle(applicationContext, adBundle, sendBundle, locationAllowed);
    }

    protected static Bundle sendLifeCycleCommand(final Context applicationContext, final Bundle adBundle,
            final CallatorService.AdLifecycle adLifecycleCommand, final boolean locationAllowed) {

    	return sendLifeCycleBundle(applicationContext, adBundle, getLifeCycleBundle(adBundle, adLifecycleCommand), locationAllowed);
    }

    /**
     * Builds a new bundle so that adBundle itself is never changed. The "ad_lifecycle" value is
     * written after putAll, so it replaces any entry with that key copied from the ad.
     */
    protected static Bundle getLifeCycleBundle(final Bundle adBundle, final CallatorService.AdLifecycle adLifecycleCommand) {

    	Bundle sendBundle = new Bundle();
        sendBundle.putAll(adBundle);
        sendBundle.putString("ad_lifecycle", adLifecycleCommand.toString());

        return sendBundle;
    }

    /**
     * Get the identifier represented by the last ad returned by a getAd call
     * @param adBundle
     *            The bundle returned by a previous getAd call.
     * @return Returned ad identifier which is sent during life cycle sending.
     */
    public static Long getAdId(Bundle adBundle) {

        // Bundle.getLong returns 0 for a missing key, so this never returns null. A bundle without
        // an id gives 0L.
        return adBundle.getLong("id");
    }

    /**
     * Check whether user closed the ad.
     * @param adBundle Bundle received from previous call to method adLifeCycle.
     * @return Return true if ad was closed, else false
     **/
    public static boolean isAdClosed(Bundle adBundle) {

        // Defaults to false when the backend result has no closed flag.
        return adBundle.getBoolean("ad_ever_closed", false);
    }

    /**
     * Check whether last retrieve ad is an image ad
     * @param adBundle
     *            Bundle received from previous call to method adLifeCycle.
     * @return Return true if last add is an image ad.
     */
    public static boolean isImageAd(Bundle adBundle) {

        // Image ads are the ones whose category is OTHER.
        final boolean result = categoryMatch(
                adBundle.getString("category"), AdDeliveryHelper.AdCategory.OTHER);

        return result;
    }

    /**
     * Compares an enum name taken from the bundle. valueOf matches the exact, case-sensitive
     * constant name. An unknown name is logged and counts as no match, and a null name returns
     * false without calling valueOf.
     */
    protected static boolean categoryMatch(final String categoryName, final AdDeliveryHelper.AdCategory adCategory) {

        boolean result = false;

        if (categoryName == null) {
            return result;
        }

        try {

            final AdDeliveryHelper.AdCategory flag = AdDeliveryHelper.AdCategory.valueOf(categoryName);
            result = flag == adCategory;
        } catch(IllegalArgumentException e) {

            Logger2.printStackTraceIfDebuggable(e);
        }

        return result;
    }

    /**
     * Check whether last retrieve ad is a video ad
     * @param adBundle
     *            bundle received from previous call to method adLifeCycle.
     * @return Return true if last add is an video ad.
     */
    public static boolean isVideoAd(Bundle adBundle) {

        final boolean result = categoryMatch(
                adBundle.getString("category"), AdDeliveryHelper.AdCategory.VIDEO);

        return result;
    }

    /**
     * Get the hotkey from currently retrieved ad.
     * @param adBundle
     *            Bundle received from previous call to method adLifeCycle. i.e Case where an ad is closed.
     * @return The hotkey, or null if the bundle has none
     */
    public static String getAdHotKey(Bundle adBundle) {

        final String hotkey = "hotkey";
        return adBundle.getString(hotkey);
    }

    /**
     * If ad is a rich media, we can get the resources which are represented by key-URI mapping
     * @param adBundle
     *            bundle received from previous call to method adLifeCycle.
     * @return a map containing key-URI (String-Uri) mapping of all the resources.
     */
    public static Map<String, Uri> getAdResourceMap(Bundle adBundle) {

        final Map<String, Uri> result = new HashMap<String, Uri>();

        final String description = "resource";
        final String KEYS = description + "_keys";

        // The keys and the URIs are two parallel arrays matched by index. If either array is
        // missing, the result is an empty map.
        final String[] keys = adBundle.getStringArray(KEYS);

        final String VALS = description + "_uris";
        final String[] vals = adBundle.getStringArray(VALS);

        if ((keys != null) && (vals != null)) {

            // The loop runs over keys.length. If vals is shorter, the extra keys throw inside the
            // try and are skipped. A duplicate key keeps the last URI parsed for it.
            for (int i = 0; i < keys.length; ++i) {

                try {

                    result.put(keys[i], Uri.parse(vals[i]));
                } catch(Exception e) {

                    Logger2.printStackTraceIfDebuggable(e);
                }
            }
        }

        return result;
    }

}
