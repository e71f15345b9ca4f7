package com.callator.mobile.service.registration;

import android.content.Context;
import android.content.Intent;

import com.callator.mobile.exception.ServerException;
import com.callator.mobile.exception.SuspendedException;
import com.callator.mobile.model.AdvertisingInfo;
import com.callator.mobile.sdk.activity.AppTrackingConsentDialogActivity;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.sdk.exception.TerminatedException;
import com.callator.mobile.sdk.service.TrackingSubmissionService;
import com.callator.mobile.sdk.utils.ManifestMetaDataReader;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.service.AdService;
import com.callator.mobile.service.BaseService;
import com.callator.mobile.service.ScreenSize;
import com.callator.mobile.soap.request.ActivationRequest;
import com.callator.mobile.soap.request.ClientRequest;
import com.callator.mobile.soap.request.SoapRequest;
import com.callator.mobile.soap.request.SoapRequest2;
import com.callator.mobile.soap.response.BaseSoapResponse;
import com.callator.mobile.soap.response.RegistrationResponse;
import com.callator.mobile.utils.AdvertisingIdUtils;
import com.callator.mobile.utils.DeviceIds;
import com.callator.mobile.utils.FieldValueEncoder;
import com.callator.mobile.utils.KillSwitchHelper;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;

import java.util.ArrayList;

/**
 * Subclasses provide the client request, and this class runs the shared registration, activation
 * and start-up sequence.
 */
public abstract class BaseRegistrationService extends BaseService {
	private SubscriberActivationService activator;

	private AdService adService;

	protected ManifestMetaDataReader metaDataReader;

	public BaseRegistrationService(Context context) {
		super(context);
		activator = new SubscriberActivationService(context);
		adService = new AdService(context);
		metaDataReader = new ManifestMetaDataReader();
	}

	/**
	 * Uses the SIM-based request from createBaseRequest, so missing SIM identifiers fail with a
	 * ServerException before anything is sent.
	 */
	protected final void submitRequest(ClientRequest clientRequest, boolean withAds)
			throws TerminatedException, SuspendedException, ConnectionException, ServerException {
		sendRequest(clientRequest, createBaseRequest(), withAds);
	}
	
	/**
	 * The steps run in order: kill-switch check, group ID, registration call, response check,
	 * activation, optional ad download, submission service, consent dialog. An exception at any
	 * step skips all later steps.
	 */
	protected final void sendRequest(ClientRequest clientRequest, SoapRequest baseRequest, boolean withAds)
			throws TerminatedException, SuspendedException, ConnectionException, ServerException {
	
		// A blocked app fails immediately, before any identifier is read or any request is sent.
		if(KillSwitchHelper.isApkBlocked()) {
			throw new ServerException("ER1019F");
		}
		
		String deviceId;
		try {
			// The group ID is read before the network call, so a missing application info stops
			// registration early.
			deviceId = DeviceIds.getGroupId2();
		} catch (PackageManagerHelper.ApplicationInfoNotAvailableException e) {
			Logger2.printStackTraceIfDebuggable(e);
			throw new ConnectionException("Error APK");
		}

		RegistrationResponse registrationResponse = executeRequest(clientRequest);
		// Throws on every error except ER1015F, so the steps below run only with a subscriber ID
		// in hand.
		String subscriberId = processResponse(registrationResponse);
		
		registrationResponse.setGroupId(deviceId);
		// The subscriber ID and the installation state of the package list returned by the server
		// are added to the base request before activation.
		baseRequest.setSubscriberInfo(subscriberId, DeviceIds.requestInstallationState((ArrayList) registrationResponse.getPackageList()));

		// Activation runs before the ad download and the submission service, so an activation
		// failure leaves both unstarted.
		activator.activate(baseRequest);
		
		if (withAds) {
			adService.downloadIfAllowed(true);
		}
		
		startSubmissionService(context);
		AppTrackingConsentDialogActivity.showAppTrackingConsent(context, null);
	}
	
	protected SoapRequest createBaseRequest() throws ServerException {
		ActivationRequest baseRequest = new ActivationRequest();
		try {
			baseRequest.setClientVersion(PackageManagerHelper.getPackageInfo().versionName);
		} catch (PackageManagerHelper.PackageInfoNotAvailableException e) {
			Logger2.printStackTraceIfDebuggable(e);
			throw new ServerException("PKG Error");
		}

		baseRequest.setAppId(appId);

		// Both the IMSI and the IMEI must be non-blank, or registration fails with "SIM Error"
		// before they are encoded.
		String imsi = DeviceIds.getSubscriberId();
		if (TextUtils2.isBlank(imsi)) {
			throw new ServerException("SIM Error");
		}

		String imei = DeviceIds.getDeviceId();
		if (TextUtils2.isBlank(imei)) {
			throw new ServerException("SIM Error");
		}

		// Each identifier is encoded under its field name rather than sent raw.
		baseRequest.setImsi(FieldValueEncoder.encodeField("imsi", imsi));
		baseRequest.setImei(FieldValueEncoder.encodeField("imei", imei));

		baseRequest.setDeviceBrand(DeviceIds.getManufacturerModel());
		baseRequest.setDeviceModel(DeviceIds.getModel());
		
		ScreenSize screenSize = ScreenSize.getScreenSize(context);
		baseRequest.setDeviceHeight(screenSize.getHeight());
		baseRequest.setDeviceWidth(screenSize.getWidth());
		
		return baseRequest;		
	}

	/**
	 * Kill-switch codes record the blocked version and throw. ER1015F marks the profile as updated
	 * and returns the subscriber ID from the status without a blank check. Other errors go to
	 * handleResponse. If that returns, the subscriber ID of the response must be non-blank.
	 */
	private String processResponse(RegistrationResponse response)
			throws TerminatedException, SuspendedException, ConnectionException,
			ServerException {

		if (response.getStatus().isError()) {
			if (KillSwitchHelper.isBlockedCode(response.getStatus().getCode())) {
				KillSwitchHelper.persistBlockedVersion();
				throw new ServerException(response);
			}
			if ("ER1015F".equals(response.getStatus().getCode())) {
				subscriberSettings.setProfileUpdated(true);
				return response.getStatus().getSubscriberId();
			}
			handleResponse(response);
		}

		String subscriberId = response.getSubscriberId();

		if (TextUtils2.isBlank(subscriberId)) {
			throw new ServerException(response);
		}

		return subscriberId;
	}

	/**
	 * On termination or suspension, the subscriber ID from the status is saved before the same
	 * exception is rethrown to the caller.
	 */
	@Override
	protected void handleResponse(BaseSoapResponse response) throws ConnectionException, TerminatedException, SuspendedException, ServerException {
		try {
			super.handleResponse(response);
		} catch (TerminatedException e) {
			saveSubscriberId(response.getStatus().getSubscriberId());
			throw e;
		} catch (SuspendedException e) {
			saveSubscriberId(response.getStatus().getSubscriberId());
			throw e;
		}
	}
	
	/**
	 * An ID made only of whitespace is ignored, so any stored ID is not replaced by a blank one.
	 */
	private void saveSubscriberId(String subscriberId) {
		if (subscriberId.trim().length() > 0) {
			subscriberSettings.setSubscriberId(subscriberId);
		}
	}
	
	/**
	 * The app ID is set on the client request before it is wrapped and sent.
	 */
	private RegistrationResponse executeRequest(ClientRequest clientRequest) {
		clientRequest.setAppId(appId);
		return (RegistrationResponse) sendSoapRequest(new SoapRequest2(clientRequest),true);
	}
	
	public AdvertisingInfo getAdvertisingInfo() {
		return AdvertisingIdUtils.getAdvertisingId(context);
	}
	
	/**
	 * The application context starts the service, so it does not depend on the lifetime of the
	 * caller's context.
	 */
	private void startSubmissionService(Context context) {
		Context appContext = context.getApplicationContext();
		appContext.startService(new Intent(appContext, TrackingSubmissionService.class));
	}
}
