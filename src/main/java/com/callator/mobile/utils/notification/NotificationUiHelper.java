/*
 * Builds, posts and removes ad notifications. showNotification reads a local ad id and a trigger
 * context from a Bundle, then loads the ad and its cached banner and icon files.
 * buildAndShowNotification fills a compact custom layout, adds an expanded layout when a banner
 * decodes, and attaches broadcast PendingIntents for click and removal.
 * showIntermediateNotification posts a plain text notification for an Ad object and records an
 * "ad_notify" tracking event. Every post and cancel uses the static NotificationManager, so
 * initialize must run first; notifications are tagged by campaign id under one shared id, so a new
 * post for a campaign replaces its earlier one.
 */
package com.callator.mobile.utils.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.RawAdHelper;
import com.callator.mobile.sdk.service.TrackingService;
import com.callator.mobile.sdk.service.ad.AdTrigger;
import com.callator.mobile.sdk.service.ad.AdTriggerContext;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.sdk.utils.ResourcesHelper;
import com.callator.mobile.service.AdAlarmScheduler;
import com.callator.mobile.service.AdDeliveryHelper;
import com.callator.mobile.service.AdService;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Helper class for handling notifications
 * 
 */
public class NotificationUiHelper {

  private static final String TAG = "NotificationUiHelper";

  /**
   * Set only by initialize and null until then; every notify and cancel call in this class goes
   * through it.
   */
  private static NotificationManager notificationManager; 

  private static final String NOTIFICATION_SERVICE_NAME = "notification";

  /**
   * Extra keys under which the pending intents built below store their payloads.
   */
  public static final String AD_EXTRA_KEY = "ad";
  public static final String STATE_EXTRA_KEY = "state";
  public static final String INTERAD_EXTRA_KEY = "interad";
  public static final String PRESENTATION_ID_KEY = "presid";
	
  private static final String ICON_IMAGES_DIR = "images_ICON";
  /**
   * Shared by every notification posted here; the campaign-id tag is what keeps campaigns apart.
   */
  private static final int NOTIFICATION_ID = 4657;
  
  public static void initialize(Context context) {
    notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE_NAME);
  }
  
  /**
   * Checks if ad format is notification
   * 
   * @param displayFormat ad display format
   * 
   * @return true if yes, otherwise false
   */
  public static boolean isNotificationType(String displayFormat) {
    // The comparison ignores case, and a null format gives false rather than throwing.
    return "notification".equalsIgnoreCase(displayFormat);
  }

  @SuppressWarnings("deprecation")
	public static void showNotification(Context context, Bundle data) {
    AdService adService = new AdService(context);
    // Null when the Bundle has no positive local id or no stored ad matches it; each failed lookup
    // below only logs and returns.
    Ad ad = getAd(data, adService);
    if (ad != null) {
      
      AdTriggerContext triggerContext = getTriggerContext(data);
      if (triggerContext != null) {
        
        AdDeliveryHelper deliveryService = new AdDeliveryHelper(context);
        // Either file may be null or absent on disk; buildAndShowNotification then falls back to
        // the compact layout without a banner and to the app icon.
        File singleImageFile = getLocalFile(ad, deliveryService, "images_SINGLE");
        File iconFile = getLocalFile(ad, deliveryService, ICON_IMAGES_DIR);
    
        try {
            
          buildAndShowNotification(context, ad, triggerContext, singleImageFile, iconFile);
          
        } catch (PackageManagerHelper.ApplicationInfoNotAvailableException e) {
          // Thrown when the application info behind the app icon cannot be read; nothing is posted
          // in that case.
          Logger2.printStackTraceIfDebuggable(e);
        }
      } else {
        Logger2.debug(TAG, "No trigger context for extras " + data.toString());
      }
    } else {
      Logger2.debug(TAG, "No ad found for extras " + data.toString());
    }
    
    
    
  }

  /**
   * Posts the notification for one ad. Order matters: the state bundle reported as displayed is
   * the one both pending intents carry, and the bitmaps are recycled only after notify has been
   * called.
   */
  private static void buildAndShowNotification(Context context, Ad ad, 
      AdTriggerContext triggerContext, File singleImageFile, File iconFile) 
          throws PackageManagerHelper.ApplicationInfoNotAvailableException {

  	NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    
    // the application icon is used in the layouts when no icon image is available
    int smallIcon = getNotificationIcon();
    // A zero id means the SDK drawable was not found, so the status-bar icon falls back to the app
    // icon.
    int resourceId = ResourcesHelper.getDrawable(context, "callator_ic_ad_notification_small");
    builder.setSmallIcon(resourceId == 0 ? smallIcon : resourceId);
		builder.setDefaults(6);
    
    builder.setContentTitle(ad.getNotificationHeader());
    builder.setContentText(ad.getNotificationSubtext());
    builder.setTicker(ad.getNotificationHeader());
    
    
    builder.setWhen(System.currentTimeMillis());
    
    builder.setTicker(ad.getNotificationHeader());
    builder.setAutoCancel(false);
    builder.setOngoing(false);
     
    RemoteViews rich_views = null;
    
    Bitmap imageBitmap = null;
    Bitmap iconBitmap = null;
    // hasImage ends up true only when the banner file exists and its decoded strip is non-null;
    // rich_views is created and touched only under this flag.
    boolean hasImage = singleImageFile != null && singleImageFile.exists();
    if (hasImage) { // we have image to attach
      imageBitmap = decodeLargeBitmap(singleImageFile);
      hasImage = imageBitmap != null;
    }
    if (hasImage) {
            
      rich_views = new RemoteViews(context.getPackageName(), R.layout.callator_ad_notification_big);
      
    }
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.callator_ad_notification);
    
    if (iconFile != null && iconFile.exists()) {
      iconBitmap = decodeBitmap(iconFile);
    }
    // The icon slot shows the decoded icon file when there is one, otherwise the app icon, in both
    // layouts.
    if (iconBitmap != null) {
      views.setImageViewBitmap(R.id.icon, iconBitmap);
      if (hasImage) {
        rich_views.setImageViewBitmap(R.id.icon, iconBitmap);
      }
    } else {
      views.setImageViewResource(R.id.icon, smallIcon);
      if (hasImage) {
        rich_views.setImageViewResource(R.id.icon, smallIcon);
      }
    }
    
    views.setTextViewText(R.id.title, ad.getNotificationHeader());
    views.setTextViewText(R.id.text, ad.getNotificationSubtext());

    if (hasImage) {

      rich_views.setTextViewText(R.id.title, ad.getNotificationHeader());
      rich_views.setTextViewText(R.id.text, ad.getNotificationSubtext());
      rich_views.setImageViewBitmap(R.id.big_picture, imageBitmap);
    }
    
    builder.setContent(views);
    if (hasImage) {
      builder.setCustomBigContentView(rich_views);
    }
    
    
    // build intent
    final Bundle ad_extra = new Bundle();
    final Bundle state_extra = new Bundle();
    // With no trigger, the state is labelled with the SHOW_ME_THE_OFFER trigger type.
    AdTrigger adTrigger = triggerContext == null ? null : triggerContext.getAdTrigger();
    populateAdBundles(context,ad,ad_extra,state_extra, 
    			adTrigger == null ? AdTrigger.SHOW_ME_THE_OFFER.getTriggerTypeValue() : adTrigger.getTriggerTypeValue());
    
    // The bundle returned here, not state_extra itself, goes into both pending intents.
    final Bundle displayedState = RawAdHelper.reportAdDisplayed(context, state_extra, true);

    final Intent intent = new Intent(context.getPackageName() + ".callator.ACTION_NOTIFICATION_CLICK");
    PendingIntent clickIntent = createClickPendingIntent(context, ad_extra, displayedState, intent);
        
    final Intent removeintent = new Intent(context.getPackageName() + ".callator.ACTION_NOTIFICATION_REMOVAL");
    // The removal intent goes through the click helper as well, so it carries the same ad and
    // state extras under a different action.
    PendingIntent removeIntdent = createClickPendingIntent(context, ad_extra, displayedState, removeintent);
    
    builder.setContentIntent(clickIntent);
    builder.setDeleteIntent(removeIntdent);
    
    Notification notification = builder.build();
    
		// The tag plus the fixed id identify this notification; cancelCampaignNotification must
		// pass the same pair to remove it.
		notificationManager.notify(String.valueOf(ad
				.getCampaignId()), NOTIFICATION_ID, notification);
    
    // bitmaps are no longer needed, free memory
    recycleBitmap(iconBitmap);
    recycleBitmap(imageBitmap); 
  }
  
  /**
   * Posts a text-only notification for an Ad object. The title falls back from the notification
   * header to the offer text, and the body falls back to a string resource when the subtext is
   * empty. Unlike showNotification, a missing application info propagates to the caller.
   */
  public static void showIntermediateNotification(Context context, Ad ad) throws PackageManagerHelper.ApplicationInfoNotAvailableException {
        
  	NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
    int smallIcon = getNotificationIcon();
    int resourceId = ResourcesHelper.getDrawable(context, "callator_ic_ad_notification_small");
    smallIcon = resourceId == 0 ? smallIcon : resourceId;
    notificationBuilder.setSmallIcon(smallIcon);
		notificationBuilder.setDefaults(6);  

    if (!TextUtils.isEmpty(ad.getNotificationHeader())) {
    	notificationBuilder.setContentTitle(ad.getNotificationHeader());
    	notificationBuilder.setTicker(ad.getNotificationHeader());
    } else {
    	notificationBuilder.setContentTitle(ad.getOfferText());
    	notificationBuilder.setTicker(ad.getOfferText());
    }
    
    if (!TextUtils.isEmpty(ad.getNotificationSubtext())) {
    	notificationBuilder.setContentText(ad.getNotificationSubtext());
    } else {
    	notificationBuilder.setContentText(context.getResources().getString(R.string.callator_interm_ad_notif_subtext));
    }

    notificationBuilder.setWhen(System.currentTimeMillis());
    notificationBuilder.setAutoCancel(false);
    notificationBuilder.setOngoing(false);

    // build intent
    final Bundle stateExtra = new Bundle();
    
    // One random presentation id ties together the click intent, the removal intent and the
    // tracking event, so a later click or removal can be matched to this display.
    String presentationId = UUID.randomUUID().toString();
    
    
    final Intent intent = new Intent(context.getPackageName() + ".callator.ACTION_INTERMEDIATE_NOTIFICATION_CLICK");
    PendingIntent clickIntent = createIntermediatePendingIntent(context, ad, intent, presentationId);
        
    final Intent removeintent = new Intent(context.getPackageName() + ".callator.ACTION_INTERMEDIATE_NOTIFICATION_REMOVAL");
    PendingIntent removeIntdent = createIntermediatePendingIntent(context, ad, removeintent, presentationId);
    
    notificationBuilder.setContentIntent(clickIntent);
    notificationBuilder.setDeleteIntent(removeIntdent);
    
    Notification notification = notificationBuilder.build();
      
  	notificationManager.notify(String.valueOf(ad.getCampaignId()), NOTIFICATION_ID, notification);
    
    // Tracking runs after notify, so it does not happen if posting throws.
    stateExtra.putString("presentationId", presentationId);
    stateExtra.putString("triggerType", AdTrigger.TIME_OF_DAY.getTriggerTypeValue());
    stateExtra.putLong("campaignId", ad.getCampaignId());
    TrackingService.track(context, "ad_notify", stateExtra, ad.getCorrelationId());
  }
  

	/**
	 * Stores the ad and state bundles under AD_EXTRA_KEY and STATE_EXTRA_KEY and wraps the intent
	 * as a broadcast; FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before the
	 * new one is created.
	 */
	private static PendingIntent createClickPendingIntent(Context context, 
			final Bundle ad_extra,
			final Bundle state_extra, Intent intent) {
		intent.putExtra(AD_EXTRA_KEY, ad_extra);
    intent.putExtra(STATE_EXTRA_KEY, state_extra);
    return PendingIntent.getBroadcast(context, generateRequestCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	private static PendingIntent createIntermediatePendingIntent(Context context, 
			Ad ad, Intent intent, String presentationId) {
		// The campaign id is stored as a primitive long, so a receiver reads it with getLongExtra.
		intent.putExtra(INTERAD_EXTRA_KEY, ad.getCampaignId().longValue());
    intent.putExtra(PRESENTATION_ID_KEY, presentationId);
    return PendingIntent.getBroadcast(context, generateRequestCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}	
	    
  private static void recycleBitmap(Bitmap bitmap) {
    if (bitmap != null) {
      try {
        bitmap.recycle();  
      } catch (Exception e) {
        Logger2.printStackTraceIfDebuggable(e);
      }          
    }
  }

  /**
   * Both bundles are cleared before they are filled, so callers may pass reused bundles. The state
   * bundle gets only the ad's id, read back from the public bundle, and the trigger type.
   */
  private static void populateAdBundles(Context context, Ad ad, Bundle ad_bundle, Bundle stateExtra, String triggerType) {
    AdDeliveryHelper deliveryService = new AdDeliveryHelper(context);
    // create public ad bundle, already normalized
    final Bundle bundle = CallatorService.createPublicAdBundle(context, deliveryService, ad, deliveryService.getAdCategory(ad), null);
    ad_bundle.clear();
    stateExtra.clear();
    
    ad_bundle.putAll(bundle);
    stateExtra.putLong("id", ad_bundle.getLong("id"));
    stateExtra.putString("trigger_type", triggerType);
}
  
  /**
   * Throws when the application info is unavailable; the callers above either catch this or
   * declare it.
   */
  private static int getNotificationIcon() throws PackageManagerHelper.ApplicationInfoNotAvailableException {
    ApplicationInfo appInfo = PackageManagerHelper.getApplicationInfo();
    int appIcon = appInfo.icon;
    return appIcon;
  }
  
  /**
   * Decodes a strip from the top of the image whose height is half the image width, capped at the
   * image height. Example: an 800x600 image gives h = 400, so Rect(0, 0, 799, 399) is decoded; for
   * an 800x300 image h = 400 is capped to 300. A file that yields no bounds, or an IOException,
   * returns null.
   */
  private static Bitmap decodeLargeBitmap(File imageFile) {
    Bitmap bitmap = null;
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // This first pass reads only the dimensions and allocates no pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile((imageFile).getAbsolutePath(), options);
    
    BitmapRegionDecoder decoder;
    
    int imageHeight = options.outHeight;
    int imageWidth = options.outWidth;

    if (imageHeight > 0 && imageWidth > 0) {
      
      final float crop_ratio = 0.5f; // hardcoded ratio
      int h = (int) (crop_ratio * imageWidth);
      if (h > imageHeight) {
        h = imageHeight;
      }
      
      final int crop_left = 0;
      final int crop_top = 0;

      try {
        decoder = BitmapRegionDecoder.newInstance(imageFile.getAbsolutePath(), false);
        bitmap = decoder.decodeRegion(new Rect(crop_left,crop_top,imageWidth-1, h-1), null); 
      } catch (IOException e) {
        Logger2.printStackTraceIfDebuggable(e);
      }
    }
    return bitmap;
  }

  /**
   * Null when the file cannot be decoded, which the caller treats as having no icon.
   */
  private static Bitmap decodeBitmap(File imageFile) {
    return BitmapFactory.decodeFile(imageFile.getAbsolutePath());
  }
  
  private static File getLocalFile(Ad ad, AdDeliveryHelper deliveryService, String key) {
    File resourceFile = deliveryService.getResourceFile(ad.getCampaignId(), key);
    Logger2.debug(TAG, String.format("getLocalFileForKey: %s, exists: %b", (resourceFile == null ? "null" : resourceFile.toString()), resourceFile != null && resourceFile.exists()));
    return resourceFile;
  }

  private static AdTriggerContext getTriggerContext(Bundle data) {
    // Null when the Bundle lacks the key; showNotification then logs and stops.
    return (AdTriggerContext) data.getParcelable("extra_ad_trigger_context");
  }

  private static Ad getAd(Bundle data, AdService adService) {
    Ad ad = null;
    // A missing id defaults to -1, and only positive ids are looked up.
    long localAdId = data.getLong("extra_ad_local_id", -1);
    if (localAdId > 0) {
      ad = adService.findAdById(localAdId); 
    }
    return ad;
  }
  
  private static int generateRequestCode() {
    // The remainder lies between 0 and Integer.MAX_VALUE - 1, so the cast to int never overflows;
    // each call derives the code from the current time in milliseconds.
    return (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
  }
  
  public static void cancelForAd(Ad ad) {
  	// Cancels only when the ad uses the notification format or the alarm scheduler reports a
  	// notification for it.
  	if (isNotificationType(ad.getDisplayFormat()) || AdAlarmScheduler.hasNotification(ad))
  		cancelCampaignNotification(ad.getCampaignId().longValue());
  }
  
  public static void cancelCampaignNotification(long campaignId) {
  	notificationManager.cancel(String.valueOf(campaignId), NOTIFICATION_ID);
  }
  
  public static void cancelNotification() {
    // Passes no tag, so it targets only an untagged notification with this id, not the
    // campaign-tagged ones posted above.
    notificationManager.cancel(NOTIFICATION_ID);
  }


}
