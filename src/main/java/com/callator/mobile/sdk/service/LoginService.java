/*
 * Runs SDK registration on the IntentService worker thread, handling one queued intent at a time.
 * registerWithAdvertisingId queues an intent that carries the registration type and check flags.
 * onHandleIntent stops if the kill switch blocks the app; otherwise doExtraChecksIfNeeded may skip
 * registration. When registration goes ahead, performRegistration records the state in
 * PersistanceService, calls CallatorService and reports the outcome. Results are sent as local
 * broadcasts that carry the current account status.
 */
package com.callator.mobile.sdk.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.callator.mobile.configuration.Configuration;
import com.callator.mobile.model.RegistrationState;
import com.callator.mobile.sdk.AccountStatus;
import com.callator.mobile.sdk.HostApplication;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.sdk.exception.ServiceException;
import com.callator.mobile.sdk.service.tracking.RegistrationType;
import com.callator.mobile.sdk.utils.PersistanceService;
import com.callator.mobile.utils.DeviceIds;
import com.callator.mobile.utils.KillSwitchHelper;
import com.callator.mobile.utils.log.Logger2;

/**
 * Background service to handle registration/reactivation of the CallaTor SDK.
 */
public class LoginService extends IntentService {

  /**
   * Actions of broadcasts sent through LocalBroadcastManager, so only receivers in this process
   * get them. Failure broadcasts add the failure message, and both success and failure add the
   * account status.
   */
  public static final String BROADCAST_ACTION_STARTED = "started";
  public static final String BROADCAST_ACTION_SUCCESS = "success";
  public static final String BROADCAST_ACTION_FAILURE = "failure";
  public static final String BROADCAST_EXTRA_FAILURE_MESSAGE = "failure_message";
  public static final String BROADCAST_EXTRA_ACCOUNT_STATUS = "account_status";

  private static final String TAG = "LoginService";
  private static final String SERVICE_NAME = "LoginService";

  /**
   * EXTRA_DO_ECHKS turns on the checks in doExtraChecksIfNeeded, and EXTRA_DO_ECHK_T adds the
   * terminated-user check among them. EXTRA_DOWNLOAD_ADS defaults to true when absent.
   */
  private static final String EXTRA_REGISTRATION_TYPE = "extra_registration_type";
  private static final String EXTRA_DOWNLOAD_ADS = "extra_download_ads";
  private static final String EXTRA_DO_ECHKS = "do_echks";
  private static final String EXTRA_DO_ECHK_T = "do_echk_t";

  private PersistanceService mPersistanceService;

  /**
   * Constructor.
   */
  public LoginService() {
    super(SERVICE_NAME);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled; every handler step below reads or writes registration
    // state through it.
    mPersistanceService = new PersistanceService(this);
  }

  /**
   * Public method starting login service for advertising ID registration.
   *
   * @param context             instance context
   * @param ignoreTerminatedUser register will not start if {@code true} and user has TERMINATED
   *                            status
   */
  public static final void registerWithAdvertisingId(final Context context,
      boolean ignoreTerminatedUser) {
    Intent loginServiceIntent = new Intent(context, LoginService.class);
    loginServiceIntent.putExtra(EXTRA_REGISTRATION_TYPE, RegistrationType.ADVERTISING_ID);
    // Extra checks are always on from this entry point; only the terminated check depends on the
    // caller.
    loginServiceIntent.putExtra(EXTRA_DO_ECHKS, true);
    loginServiceIntent.putExtra(EXTRA_DO_ECHK_T, ignoreTerminatedUser);
    context.startService(loginServiceIntent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // check kill switch status
    if (KillSwitchHelper.isApkBlocked()) {
      // exit
    } else {
      if (doExtraChecksIfNeeded(intent)) {
        // get params and perform registration
        RegistrationType type = (RegistrationType) intent.getSerializableExtra(
            EXTRA_REGISTRATION_TYPE);
        boolean downloadAds = intent.getBooleanExtra(EXTRA_DOWNLOAD_ADS, true);
        performRegistration(type, downloadAds);
      }
    }
  }

  private boolean isUserTerminated(final Context context) {
    // A user who is not logged in never counts as terminated, whatever status CallatorService
    // reports.
    return mPersistanceService.isUserLogged() && CallatorService.getStatus(
            context).getAccountStatus().equals(AccountStatus.TERMINATED);
  }

  /**
   * Do needed checks and no registration needed/overridden.
   *
   * @param intent current intent
   * @return {@code true} if registration needed
   */
  private boolean doExtraChecksIfNeeded(final Intent intent) {
    // With EXTRA_DO_ECHKS absent or false this stays true and registration always runs. Otherwise
    // the first matching branch wins: terminated user (failure broadcast), registration already
    // IN_PROGRESS (no broadcast at all), logged in and ACTIVE or DISABLED (success broadcast). For
    // example, a logged-in ACTIVE user with ECHK_T true passes the first two branches and gets a
    // success broadcast, and this returns false.
    boolean acceptedCheck = true;

    if (intent.getBooleanExtra(EXTRA_DO_ECHKS, false)) {

      // check terminated
      if (intent.getBooleanExtra(EXTRA_DO_ECHK_T, false) && isUserTerminated(this)) {
        Logger2.debug(TAG, "doExtraChecksIfNeeded: User is already terminated");
        broadcastFailure("Terminated already");
        acceptedCheck = false;
      } else if (mPersistanceService.getRegistrationState().equals(RegistrationState.IN_PROGRESS)) {
        Logger2.debug(TAG, "doExtraChecksIfNeeded: Registration is already in progress");
        acceptedCheck = false;
      } else if (mPersistanceService.isUserLogged() && (
          CallatorService.getStatus(this).getAccountStatus().equals(AccountStatus.ACTIVE) || CallatorService
              .getStatus(this).getAccountStatus().equals(AccountStatus.DISABLED))) {
        Logger2.debug(TAG, "doExtraChecksIfNeeded: User is already logged in");
        broadcastSuccess();
        acceptedCheck = false;
      }
    }

    if (acceptedCheck) {
      Logger2.debug(TAG, "doExtraChecksIfNeeded: Going ahead with registration");
    } else {
      Logger2.debug(TAG, "doExtraChecksIfNeeded: Skipping registration");
    }

    return acceptedCheck;
  }

  private void performRegistration(RegistrationType type, boolean downloadAds) {
    try {
      // Configuration overrides are cleared before each registration attempt.
      Configuration.clearOverrides();

      // Setting IN_PROGRESS first makes later intents with checks enabled stop at the in-progress
      // branch. Each path below replaces it with FINISHED_SUCCESS, IDLE or FINISHED_WITH_ERROR.
      mPersistanceService.setRegistrationState(RegistrationState.IN_PROGRESS);

      // Broadcast the fact that registration is starting
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ACTION_STARTED));

      // The type comes from getSerializableExtra. If it is null, the switch throws
      // NullPointerException, which the last catch turns into FINISHED_WITH_ERROR plus a failure
      // broadcast.
      switch (type) {
        case ADVERTISING_ID:
          CallatorService.registerWithAdvertisingId(this);

          // store marker to indicate that registration succeeded
          mPersistanceService.setLoggedUser("auto advertiser id user");
          mPersistanceService.setRegistrationState(RegistrationState.FINISHED_SUCCESS);

          // broadcast registration success
          // also notify host that SDK is registered
          broadcastSuccess();
          // The host is told only after state and broadcast are done, and only when a
          // HostApplication is set.
          notifyHostRegistered();

          break;
        default:
          mPersistanceService.setRegistrationState(RegistrationState.FINISHED_WITH_ERROR);
          // This IllegalArgumentException is caught by the generic catch below, which sets the
          // error state again and broadcasts the failure.
          throw new IllegalArgumentException("Unknown registration type");
      }
    } catch (ServiceException e) {
      Logger2.errorWithThrowable(TAG, e.getMessage(), e);
      // failed to get sim card info
      if ("ERR_CLIENT_NO_SIM_CARD".equals(e.getCode())) {
        // A missing SIM card resets the state to IDLE instead of an error state; a failure is
        // still broadcast in both cases.
        mPersistanceService.setRegistrationState(RegistrationState.IDLE);
      } else {
        mPersistanceService.setRegistrationState(RegistrationState.FINISHED_WITH_ERROR);
      }
      // broadcast registration failure
      broadcastFailure(e.getMessage());
    } catch (ConnectionException e) {
      Logger2.errorWithThrowable(TAG, e.getMessage(), e);
      mPersistanceService.setRegistrationState(RegistrationState.FINISHED_WITH_ERROR);
      // broadcast registration failure
      broadcastFailure(e.getMessage());
    } catch (Exception e) {
      Logger2.errorWithThrowable(TAG, e.getMessage(), e);
      mPersistanceService.setRegistrationState(RegistrationState.FINISHED_WITH_ERROR);
      // broadcast registration failure
      broadcastFailure(e.getMessage());
    }
  }

  /**
   * Notify host app about registered event.
   */
  private void notifyHostRegistered() {
    HostApplication hostApp = CallatorService.getHostApplication();

    if (hostApp != null) {
      Bundle extras = new Bundle();
      // The host receives the device id under the key "a-dev-id".
      extras.putString("a-dev-id", DeviceIds.getDeviceId());

      hostApp.onCallatorEvent(HostApplication.CallatorEvent.REGISTERED, extras);
    }
  }

  private void broadcastSuccess() {
    Intent successIntent = new Intent(BROADCAST_ACTION_SUCCESS);
    addAccountStatus(successIntent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(successIntent);
  }

  private void broadcastFailure(final String message) {
    Intent failureIntent = new Intent(BROADCAST_ACTION_FAILURE);
    failureIntent.putExtra(BROADCAST_EXTRA_FAILURE_MESSAGE, message);
    addAccountStatus(failureIntent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(failureIntent);
  }

  private void addAccountStatus(Intent intent) {
    // The status is read when the broadcast is built, so it reflects whatever CallatorService
    // reports at that moment.
    intent.putExtra(BROADCAST_EXTRA_ACCOUNT_STATUS,
        CallatorService.getStatus(LoginService.this).getAccountStatus());
  }
}
