/*
 * Bridges two JavaScript actions to the SDK. initialize caches the application context that both
 * actions use, so it must run before execute. execute reads the first argument as a JSON object
 * and dispatches on the action name. initCallaTor encrypts the phone number, stores it with the
 * two plan values and requests permissions, while viewAd passes an advertisement tag to
 * CallatorService.viewAd. Each handled action answers through the callback with OK or ERROR, and
 * an unknown action returns false.
 */
package com.callator.plugin;

import android.content.Context;
import android.util.Log;

import com.ibm.MFPApplication;
import com.callator.mobile.sdk.GetAdParams;
import com.callator.mobile.sdk.CallatorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin exposing the initCallaTor and viewAd actions.
 */
public class Callator extends CordovaPlugin {

    private String viewAdvertiseCommand="viewAd";
    private static final String initCallaTorCommand="initCallaTor";
    private static final String initSuccessMessage="SDK initiated successfully.";
    private static final String initFailureMessage="SDK initiation failed.";
    private static final String viewAdSuccess="Advertisement viewed successfully.";
    private static final String viewAdFailure="Advertisement view failed.";

    private Context applicationContext;
    /**
     * Overwritten on each call, so it holds only the last result sent.
     */
    private PluginResult pluginResult;

    private String _msisdnKey="msisdn";
    private String _prepaidKey="prepaid";
    private String _postpaidKey="postpaid";
    private String _advertisementKey="advParam";

    /**
     * Passed with seedKey to CryptLib.encrypt when the phone number is encrypted.
     */
    private static final String seedValue="ENCRYPTION_SEED_PLACEHOLDER";
    private static final String seedKey="SEED_KEY_PLACEHOLDER";

    private static final String invalidAdvertisement = "Invalid advertisement parameter received.";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        applicationContext = this.cordova.getActivity().getApplicationContext();

    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        boolean actionValid = true;

        // Outside any try, so an empty argument array or a first element that is not an object
        // throws JSONException out of execute with no result sent.
        JSONObject jsonData = data.getJSONObject(0);
        if (action.equals(initCallaTorCommand)) {



            // These reads are also outside the try: a missing msisdn, prepaid or postpaid key
            // throws JSONException from execute instead of producing the ERROR result.
            String msisdnValue=jsonData.getString(_msisdnKey);
            String prepaidValue=jsonData.getString(_prepaidKey);
            String postpaidValue=jsonData.getString(_postpaidKey);
            try {
                CryptLib cryptLib = new CryptLib();
                String encryptedMsisdn = cryptLib.encrypt(msisdnValue, seedValue, seedKey);
                // Only the number is encrypted; the prepaid and postpaid values are stored as
                // received, all three in one edit chain.
                MFPApplication.a.
                        edit().
                        putString("callator_msisdn", encryptedMsisdn).
                        putString("callator_prepaid", prepaidValue).
                        putString("callator_postpaid", postpaidValue).
                        commit();
                CallatorService.requestPermissionsIfNeeded(applicationContext, null);
                pluginResult=new PluginResult(PluginResult.Status.OK,initSuccessMessage);
                callbackContext.sendPluginResult(pluginResult);

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("Test", "Registration Failed");
                pluginResult=new PluginResult(PluginResult.Status.ERROR,initFailureMessage);
                callbackContext.sendPluginResult(pluginResult);
            }
        }else if(action.equals(viewAdvertiseCommand)) {


            try {

                // Inside the try, so a missing advParam key sends the ERROR result, unlike the
                // keys of initCallaTor.
                String advId=jsonData.getString(_advertisementKey);
                GetAdParams params=new GetAdParams();
                // The advertisement id becomes the only tag of the request.
                params.setTags(new String[]{advId});
                CallatorService.viewAd(applicationContext,params);
                pluginResult=new PluginResult(PluginResult.Status.OK,viewAdSuccess);
                callbackContext.sendPluginResult(pluginResult);

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("Test", "In exception");
                pluginResult=new PluginResult(PluginResult.Status.ERROR,viewAdFailure);
                callbackContext.sendPluginResult(pluginResult);
            }
        }else{
            // Returning false lets Cordova report the action as unknown to the caller.
            actionValid = false;
        }

        return actionValid;
    }
}
