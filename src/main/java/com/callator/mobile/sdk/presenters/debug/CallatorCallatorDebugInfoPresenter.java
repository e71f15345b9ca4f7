/*
 * Gathers SDK, subscriber, configuration and device details into a CallatorDebugInfoModel, shows
 * it in a debug view and can send the same data as an email report. The constructor creates its
 * data sources, reads whether the host app is debuggable, then calls onStart, which builds the
 * model and pushes it to the view. sendRapport rebuilds the model from scratch rather than reusing
 * the shown one, so the report reflects state at send time. Configuration details and the app id
 * are added only when the app is debuggable.
 */
package com.callator.mobile.sdk.presenters.debug;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.callator.mobile.configuration.ConfigurationManager;
import com.callator.mobile.dao.DeferredCampaignDao;
import com.callator.mobile.model.DeferredCampaignInfo;
import com.callator.mobile.sdk.AccountStatus;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.sdk.fragments.debug.CallatorDebugInfoFragment;
import com.callator.mobile.sdk.interfaces.debug.ICallatorDebugInfoPresenter;
import com.callator.mobile.sdk.interfaces.debug.ICallatorDebugInfoView;
import com.callator.mobile.sdk.model.debug.CallatorDebugInfoModel;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.sdk.utils.PersistanceService;
import com.callator.mobile.sdk.utils.SdkConfiguration;
import com.callator.mobile.service.AdService;
import com.callator.sdk.R;

import java.util.List;

/**
 * Debug info presenter.
 */
public class CallatorCallatorDebugInfoPresenter implements ICallatorDebugInfoPresenter{
    private Context context;
    private ICallatorDebugInfoView view;
    private SubscriberSettingsDao subscriberSettings;
    private PersistanceService persistenceService;
    /**
     * Created once in the constructor; buildDebugInfoModel asks it for the inactive ads each time
     * the model is built.
     */
    private final AdService adService;
    private DeferredCampaignDao deferredCampaignDao;
    private SdkConfiguration sdkConfiguration;
    /**
     * Set from the host app's FLAG_DEBUGGABLE bit; false when the application info can't be read.
     */
    private boolean debugMode;

    /**
     * The view must already accept updateView calls, because the constructor ends by building and
     * pushing the first model.
     */
    public CallatorCallatorDebugInfoPresenter(Context context, CallatorDebugInfoFragment view){
        this.context = context;
        this.view = view;
        adService = new AdService(context);
        subscriberSettings = new SubscriberSettingsDao(context);
        persistenceService = new PersistanceService(context);
        sdkConfiguration = new SdkConfiguration();
        deferredCampaignDao = new DeferredCampaignDao(context);

        try {
            ApplicationInfo applicationInfo = PackageManagerHelper.getApplicationInfo();
            // The bitmask test is true only when the FLAG_DEBUGGABLE bit is set, whatever other
            // flags the app has.
            debugMode = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) !=0;
        } catch (PackageManagerHelper.ApplicationInfoNotAvailableException e) {
            debugMode = false;
        }

        // Called last so every data source above exists before the model is built.
        onStart();
    }

    @Override
    public void onStart() {
        CallatorDebugInfoModel debugInfoModel= buildDebugInfoModel();
        //update view with the current debug info
        view.updateView(debugInfoModel);


    }

    /**
     * Each field is filled from its source when that source returns a value, and otherwise from
     * the same format string with a placeholder such as "ID N/A", "UNKNOWN STATUS" or 0, so the
     * view always gets text for these rows.
     */
    private CallatorDebugInfoModel buildDebugInfoModel() {
        CallatorDebugInfoModel debugInfoModel = new CallatorDebugInfoModel();
        // A null account status is shown as "UNKNOWN STATUS" instead of being formatted as the
        // text "null".
        AccountStatus accountStatus = CallatorService.getStatus(context).getAccountStatus();
        if(accountStatus != null){
            debugInfoModel.setAccountStatus(String.format(context.getString(R.string.callator_debug_account_status),accountStatus));
        }else{
            debugInfoModel.setAccountStatus(String.format(context.getString(R.string.callator_debug_account_status),"UNKNOWN STATUS"));
        }

        if (subscriberSettings != null && subscriberSettings.getSubscriberId() != null) {
            debugInfoModel.setSubId(String.format(context.getString(R.string.callator_debug_subscriber_id), subscriberSettings.getSubscriberId()));
        } else {
            debugInfoModel.setSubId(String.format(context.getString(R.string.callator_debug_subscriber_id), "ID N/A"));
        }
        
        if (subscriberSettings != null && subscriberSettings.getSubscriberUuid() != null) {
            debugInfoModel.setSubUuid(String.format(context.getString(R.string.callator_debug_subscriber_uuid), subscriberSettings.getSubscriberUuid()));
        } else {
            debugInfoModel.setSubUuid(String.format(context.getString(R.string.callator_debug_subscriber_uuid), "ID N/A"));
        }

        if (subscriberSettings != null && subscriberSettings.getAppUuid() != null) {
            debugInfoModel.setAppUuId(String.format(context.getString(R.string.callator_debug_app_uuid), subscriberSettings.getAppUuid()));
        } else {
            debugInfoModel.setAppUuId(String.format(context.getString(R.string.callator_debug_app_uuid), "ID N/A"));
        }

        //derive the environment name from the subscriber web service url
        if (persistenceService != null && persistenceService.getRegistrationState() != null) {
            String env = ConfigurationManager.getInstance().getString("url_subscriber_ws");
            env = env.replace("subscriber-ws/", "");
            env = env.replace("https://", "");
            env = env.replace(".sdk-host.example/", "");
            debugInfoModel.setEndPoint(String.format(context.getString(R.string.callator_debug_endpoint),env));
        } else {
            debugInfoModel.setEndPoint(String.format(context.getString(R.string.callator_debug_endpoint),"UNKNOWN STATUS"));
        }

        if(adService != null && adService.getInactiveAds() != null){
            // The count shown is the size of the inactive ads list.
            debugInfoModel.setCountAds(String.format(context.getString(R.string.callator_debug_count_ads),adService.getInactiveAds().size()));
        }else{
            debugInfoModel.setCountAds(String.format(context.getString(R.string.callator_debug_count_ads),0));
        }

        // Read before the null check on the next line, so the check only decides between a listed
        // count and the zero fallback.
        List<DeferredCampaignInfo> deferredCampaigns = deferredCampaignDao.findAll();

        if(deferredCampaignDao != null && deferredCampaigns != null) {
            debugInfoModel.setDeferredCampaignNumber(String.format(context.getString(R.string.callator_debug_count_ads_deferred), deferredCampaigns.size()));
            StringBuffer deferredCampaignsPrint = new StringBuffer();
            for (DeferredCampaignInfo info : deferredCampaigns) {
                // Each id is followed by ", ", so ids 7 and 9 print as "7, 9, ".
                deferredCampaignsPrint.append(info.getAdCampaignId() + ", ");
            }

            // With an empty list the ids row is never set, and only the count of 0 is shown.
            if(!deferredCampaignsPrint.toString().isEmpty()) {
                debugInfoModel.setDeferredCampaignIds(String.format(context.getString(R.string.callator_debug_count_ads_deferred_ids), deferredCampaignsPrint.toString()));
            }

        }else{
            debugInfoModel.setDeferredCampaignNumber(String.format(context.getString(R.string.callator_debug_count_ads_deferred), 0));
        }

        debugInfoModel.setDeviceBrand(String.format(context.getString(R.string.callator_debug_device_info_brand), Build.MANUFACTURER));
        debugInfoModel.setDeviceModel(String.format(context.getString(R.string.callator_debug_device_info_model), Build.MODEL));
        debugInfoModel.setDeviceOs(String.format(context.getString(R.string.callator_debug_device_info_os_ver), Build.VERSION.RELEASE));
        debugInfoModel.setCallatorSDK(String.format(context.getString(R.string.callator_debug_device_info_sdk), "3.0.30.4"));
        debugInfoModel.setClientVersion(String.format(context.getString(R.string.callator_debug_device_info_client), this.getVersionName()));
        debugInfoModel.setScreenInfo(buildScreenInfo());

        // App id, configuration version and the full key dump are added only for debuggable
        // builds.
        if (debugMode) {
            try {
                if(sdkConfiguration.getAppId() != null){
                    debugInfoModel.setAppId(String.format(context.getString(R.string.callator_debug_device_info_app_id), sdkConfiguration.getAppId()));
                }else {
                    debugInfoModel.setAppId("N/A");
                }

            } catch (PackageManagerHelper.ApplicationInfoNotAvailableException e) {
                e.printStackTrace();
            }
            // The version is shown as configuration id and version joined by an underscore, e.g.
            // id "main" and version "12" give "main_12".
            debugInfoModel.setConfigVersion(String.format(context.getString(R.string.callator_debug_device_info_config_ver),
                    String.format("%s_%s", ConfigurationManager.getInstance().getConfigurationId(), ConfigurationManager.getInstance().getConfigurationVersion()))
            );
            debugInfoModel.setConfigurationInfo(buildConfigurationInfo());
        }

        // Set on every build of the model, in both debug and non-debug builds.
        debugInfoModel.setGetAdButtonVisible(true);
        debugInfoModel.setNetworkCountryCode(getNetworkCountryCode());
        return debugInfoModel;
    }


    /**
     * Builds the report from a fresh model, then either opens a chooser of apps that handle the
     * send intent or, when no such app resolves, opens a store listing.
     */
    @Override
    public void sendRapport(){
        // Creates a new Intent to send a mail
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        // Sets the mime type to be send a plain text
        emailIntent.setType("text/plain");

        // Adds the recipient into the Intent
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.callator_debug_report_email)});

        // Adds the subject to the Intent
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.callator_debug_report_subject));

        // Rebuilt here so the report carries current values rather than those shown when the view
        // was first filled.
        CallatorDebugInfoModel debugInfoModel = buildDebugInfoModel();
        //build report text
        String emailMessage= debugInfoModel.getAccountStatus()+"\n"+debugInfoModel.getSubId()+"\n"+debugInfoModel.getEndPoint()+"\n"+debugInfoModel.getCountAds()+"\n"+
                             debugInfoModel.getDeviceBrand()+"\n"+debugInfoModel.getDeviceModel()+"\n"+
                             debugInfoModel.getDeviceOs()+"\n"+debugInfoModel.getCallatorSDK()+"\n"+
                             debugInfoModel.getClientVersion()+"\n"+debugInfoModel.getAppId()+"\n"+
                             debugInfoModel.getConfigVersion()+"\n\nConfiguration info:\n"+
                             debugInfoModel.getConfigurationInfo()+ "\n\nDevice Screen info:\n"+
                             debugInfoModel.getScreenInfo();

        // Adds the message to the Intent
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailMessage);
        if(isEmailClientInstalled(context)){
            try {
                // The chooser lets the user pick among all matching apps; the toast covers the
                // case where none can be started.
                context.startActivity(Intent.createChooser(emailIntent, "Send email using..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, "No email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }else {
            try {
                // The market: scheme needs a store app to handle it; if none does, the https page
                // is opened in whatever handles web links.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gm")));
            } catch (ActivityNotFoundException ex) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gm")));
            }
        }
    }

    /**
     * Returns true when at least one activity resolves an ACTION_SEND intent with the text/html
     * type; flags 0 applies no extra match filtering.
     */
    private static boolean isEmailClientInstalled(Context context) {
        // Create intent to be used
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");

        // Find all clients installed on phone
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> emailCheck = pm.queryIntentActivities(emailIntent, 0);

        boolean isInstalled = false;
        if(!emailCheck.isEmpty()){
            isInstalled = true;
        }

        return isInstalled;
    }

    /**
     * Writes every configuration key as "key : " then a newline and its value, and puts a blank
     * line between entries. Keys a and b with values 1 and 2 give "a : \n1\n\nb : \n2".
     */
    private String buildConfigurationInfo(){
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        String[] keys = configurationManager.getKeys();
        StringBuilder builder = new StringBuilder();
        // False only until the first key is written, so no separator is placed before the first
        // entry.
        boolean isFirstLoop = false;
        for(String key: keys){
            if(isFirstLoop){
                builder.append("\n\n");
            }
            builder.append(key+" : ");
            builder.append("\n");
            builder.append(configurationManager.getValue(key));
            isFirstLoop = true;
        }

        return builder.toString();
    }

    /**
     * Reads the default display's metrics into one text block of five labelled lines; the last
     * line has no trailing newline.
     */
    private String buildScreenInfo(){

        //Screen stats
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager =  (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Fills the metrics object in place; the values below are only valid after this call.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        float screenDen = metrics.density;
        int screenDenDpi = metrics.densityDpi;
        int screenW = metrics.widthPixels;
        int screenH = metrics.heightPixels;
        float screenDenScale = metrics.scaledDensity;

        StringBuilder sbScreenStatistics = new StringBuilder();
        sbScreenStatistics.append("dens: "+screenDen+"\n");
        sbScreenStatistics.append("dens dpi: "+screenDenDpi+"\n");
        sbScreenStatistics.append("w: "+screenW+"\n");
        sbScreenStatistics.append("h: "+screenH+"\n");
        sbScreenStatistics.append("scaled dens: "+screenDenScale);

        String screenStatistics = sbScreenStatistics.toString();

        return screenStatistics;
    }

    /**
     * Falls back to "Unknown" when the package info can't be read, so the client version row
     * always has text.
     */
    public String getVersionName() {
        String versionName;
        try {
            PackageInfo packageInfo = PackageManagerHelper.getPackageInfo();
            versionName = packageInfo.versionName;
        } catch (PackageManagerHelper.PackageInfoNotAvailableException e) {
            versionName = "Unknown";
        }
        return versionName;
    }

    /**
     * Returns the country ISO code of the current network as the telephony service reports it, or
     * null when the service is unavailable.
     */
    private String getNetworkCountryCode() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getNetworkCountryIso();
        } else {
            return null;
        }
    }

}
