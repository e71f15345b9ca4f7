/*
 * Shows SDK and device debug details, and offers a hidden gesture that toggles debug logging.
 * onCreateView inflates the layout, binds the text views and buttons, then builds the presenter
 * with this fragment as its view. updateView takes a model and fills each row, hiding a row whose
 * value is null. The report and download buttons forward to the presenter and the download
 * service, and the tap counter lives in fragment fields shared with the account status listener.
 */
package com.callator.mobile.sdk.fragments.debug;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.callator.mobile.configuration.AppConfig;
import com.callator.mobile.configuration.Configuration;
import com.callator.mobile.sdk.interfaces.debug.ICallatorDebugInfoPresenter;
import com.callator.mobile.sdk.interfaces.debug.ICallatorDebugInfoView;
import com.callator.mobile.sdk.model.debug.CallatorDebugInfoModel;
import com.callator.mobile.sdk.presenters.debug.CallatorCallatorDebugInfoPresenter;
import com.callator.mobile.sdk.service.DownloadService;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

/**
 * The Fragment will show debug information about the SDK
 */
public class CallatorDebugInfoFragment extends Fragment implements ICallatorDebugInfoView {

    /**
     * Taken from getContext() in onCreateView and handed to the presenter's constructor.
     */
    private Context context;
    private ICallatorDebugInfoPresenter presenter;

    private View rootView;
    /**
     * Read from AppConfig's log_level property. It is read again in updateView and on each status
     * tap, so the colour and the toggle use the value current at that moment.
     */
    private String logLevel;

    private TextView accountStatus;
    private  TextView subId;
    private  TextView subUuid;
    private TextView appUuid;
    private TextView endPoint;
    private TextView countAds;
    private TextView countDeferredAds;
    private TextView deferredAdsIds;
    private TextView deviceInfoBrand;
    private TextView deviceInfoModel;
    private TextView deviceOsVer;
    private TextView deviceSdkVer;
    private TextView deviceClientVer;
    private TextView appId;
    private TextView configVer;
    private TextView deviceScreenInfo;
    private TextView deviceNetworkCounryISO;

    private TextView deviceConfigString;
    private TextView callatorDebugConfigurationInfoTitle;

    private Button callatorSendRaport;
    private Button callatorGetAds;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. Setup
     * happens in onCreateView instead.
     */
    public CallatorDebugInfoFragment() {

    }


    /**
     * Order matters here. bindViews reads rootView, so inflation must come first, and the
     * presenter is built last. The button listeners use presenter only when clicked, which can
     * happen only after this method has returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context=getContext();
        rootView = inflater.inflate(R.layout.callator_fragment_debug_info, container, false);
        logLevel = AppConfig.getInstance().getProperty2("log_level");
        bindViews();
        initPresenter();



        return rootView;
    }

    private void initPresenter() {
        // The fragment passes itself as the presenter's view, so the presenter can call back
        // through the view interface.
        presenter=new CallatorCallatorDebugInfoPresenter(context,this);
    }


    /**
     * This method will upadate CallatorDebugInfoFragment with info from {@link CallatorDebugInfoModel}
     */
    @Override
    public void updateView(CallatorDebugInfoModel dataModel) {

        // The status turns red while the log level is debug (case ignored) and black otherwise, so
        // its colour shows whether debug logging is on. With no status the row is hidden.
        if ( dataModel.getAccountStatus()!= null){
            accountStatus.setText(dataModel.getAccountStatus());
            logLevel = AppConfig.getInstance().getProperty2("log_level");
            if (logLevel.equalsIgnoreCase("debug")){
                accountStatus.setTextColor(Color.RED);
            }else {
                accountStatus.setTextColor(Color.BLACK);
            }
        }else {
            accountStatus.setVisibility(View.GONE);
        }

        // Every remaining field follows the same rule: a non-null value becomes the text and a
        // null one hides the view with GONE. Nothing in this method sets a view back to VISIBLE,
        // so a row hidden by an earlier model stays hidden.
        if ( dataModel.getSubId()!= null)
            subId.setText(dataModel.getSubId());
        else {
            subId.setVisibility(View.GONE);
        }

        if ( dataModel.getSubUuid()!= null)
            subUuid.setText(dataModel.getSubUuid());
        else {
            subUuid.setVisibility(View.GONE);
        }

        if ( dataModel.getAppUuId()!= null)
            appUuid.setText(dataModel.getAppUuId());
        else {
            appUuid.setVisibility(View.GONE);
        }

        if ( dataModel.getEndPoint()!= null)
            endPoint.setText(dataModel.getEndPoint());
        else {
            endPoint.setVisibility(View.GONE);
        }

        if ( dataModel.getCountAds()!= null)
            countAds.setText(dataModel.getCountAds());
        else {
            countAds.setVisibility(View.GONE);
        }

        if ( dataModel.getDeferredCampaignNumber()!= null)
            countDeferredAds.setText(dataModel.getDeferredCampaignNumber());
        else {
            countDeferredAds.setVisibility(View.GONE);
        }

        if ( dataModel.getDeferredCampaignIds()!= null)
            deferredAdsIds.setText(dataModel.getDeferredCampaignIds());
        else {
            deferredAdsIds.setVisibility(View.GONE);
        }

        if ( dataModel.getDeviceBrand()!= null)
            deviceInfoBrand.setText(dataModel.getDeviceBrand());
        else {
            deviceInfoBrand.setVisibility(View.GONE);
        }

        if ( dataModel.getDeviceModel()!= null)
            deviceInfoModel.setText(dataModel.getDeviceModel());
        else {
            deviceInfoModel.setVisibility(View.GONE);
        }

        if ( dataModel.getDeviceOs()!= null)
            deviceOsVer.setText(dataModel.getDeviceOs());
        else {
            deviceOsVer.setVisibility(View.GONE);
        }

        if ( dataModel.getCallatorSDK()!= null)
            deviceSdkVer.setText(dataModel.getCallatorSDK());
        else {
            deviceSdkVer.setVisibility(View.GONE);
        }

        if ( dataModel.getClientVersion()!= null)
            deviceClientVer.setText(dataModel.getClientVersion());
        else {
            deviceClientVer.setVisibility(View.GONE);
        }

        if ( dataModel.getAppId()!= null)
            appId.setText(dataModel.getAppId());
        else {
            appId.setVisibility(View.GONE);
        }

        if ( dataModel.getScreenInfo()!= null)
            deviceScreenInfo.setText(dataModel.getScreenInfo());
        else {
            deviceScreenInfo.setVisibility(View.GONE);
        }

        if ( dataModel.getConfigVersion()!= null)
            configVer.setText(dataModel.getConfigVersion());
        else {
            configVer.setVisibility(View.GONE);
        }

        if ( dataModel.getConfigurationInfo()!= null)
            deviceConfigString.setText(dataModel.getConfigurationInfo());
        else {
            // Configuration info has its own title view, so both are hidden together.
            deviceConfigString.setVisibility(View.GONE);
            callatorDebugConfigurationInfoTitle.setVisibility(View.GONE);
        }

        if ( dataModel.getNetworkCountryCode()!= null)
            deviceNetworkCounryISO.setText(dataModel.getNetworkCountryCode());
        else {
            deviceNetworkCounryISO.setVisibility(View.GONE);
        }

        // Five taps on the account status within five seconds toggle debug logging
        accountStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                logLevel = AppConfig.getInstance().getProperty2("log_level");
                boolean isDebugOn = logLevel.equals("debug");

                // The first tap of a series stamps firstClickTime. Taps one to four raise
                // clickCount from 0 to 4 and log 4, 3, 2, 1 taps still needed. A fifth tap within
                // 5000 ms of the first finds clickCount == 4 and toggles.
                if (clickCount == 0) {
                    firstClickTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - firstClickTime < 5000) {
                    Logger2.debug("CallatorDEBUG","You need "+(4-clickCount)+" clicks");

                    if(clickCount == 4) {
                        Logger2.debug("CallatorDEBUG",isDebugOn ? "DEBUG OFF" : "DEBUG ON");
                        // When debug is on, the override sets log_level to off and the status
                        // turns black. Otherwise it sets debug and turns red. The count then
                        // returns to 0, so five more taps are needed to switch back.
                        Configuration.addOverride("log_level", isDebugOn ? "off" : "debug");
                        accountStatus.setTextColor(isDebugOn? Color.BLACK: Color.RED);
                        clickCount = 0;
                    } else {
                        clickCount++;
                    }
                } else {
                    // A tap after the window only resets the count and does not start a series.
                    // The next tap becomes the first and stamps a fresh time.
                    clickCount = 0;
                }
            }
        });









    }

    /**
     * These are kept on the fragment, not in the listener, so a partial tap series survives
     * updateView installing a new listener.
     */
    private int clickCount;
    private long firstClickTime;

    private void bindViews() {
        accountStatus =(TextView) rootView.findViewById(R.id.account_status);
        subId=(TextView) rootView.findViewById(R.id.subscriber_id_debug);
        subUuid=(TextView) rootView.findViewById(R.id.subscriber_uuid_debug);
        appUuid=(TextView) rootView.findViewById(R.id.app_uuid_debug);
        endPoint=(TextView) rootView.findViewById(R.id.end_point);
        countAds=(TextView) rootView.findViewById(R.id.count_ads);
        countDeferredAds=(TextView) rootView.findViewById(R.id.count_deferred_ads);
        deferredAdsIds=(TextView) rootView.findViewById(R.id.deferred_ads_ids);
        deviceInfoBrand=(TextView) rootView.findViewById(R.id.device_info_brand_debug);
        deviceInfoModel=(TextView) rootView.findViewById(R.id.device_info_model_debug);
        deviceOsVer=(TextView) rootView.findViewById(R.id.device_os_ver_debug);
        deviceSdkVer=(TextView) rootView.findViewById(R.id.device_sdk_ver_debug);
        deviceClientVer=(TextView) rootView.findViewById(R.id.device_client_ver_debug);
        appId=(TextView) rootView.findViewById(R.id.device_app_id_debug);
        deviceScreenInfo=(TextView) rootView.findViewById(R.id.device_screen_info_debug);
        configVer=(TextView) rootView.findViewById(R.id.device_config_ver_debug);
        callatorDebugConfigurationInfoTitle=(TextView) rootView.findViewById(R.id.callator_debug_configuration_info_title);
        deviceConfigString=(TextView) rootView.findViewById(R.id.device_config_string);
        deviceNetworkCounryISO=(TextView) rootView.findViewById(R.id.callator_network_country_iso);

        callatorSendRaport=(Button) rootView.findViewById(R.id.callator_send_raport);
        callatorGetAds=(Button) rootView.findViewById(R.id.callator_get_ads);


        callatorSendRaport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.sendRapport();
            }
        });

        // Starts a forced download through DownloadService, shows a short notice, and calls the
        // presenter's onStart, all in the same click.
        callatorGetAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadService.startServiceForceDownload(getContext());
                Toast.makeText(getContext(),"GET ADDS RUNNING IN BACKGROUND",Toast.LENGTH_SHORT).show();
                presenter.onStart();
            }
        });



    }

}
