/*
 * Registers the device using its advertising ID instead of SIM identifiers. register and
 * registerWithMsisdn both build an AdvertisingDevice from the advertising info, package version,
 * installation UUIDs and screen size. Each passes it to the inherited sendRequest with a
 * SubscriberRequest as the base request and with ads enabled. The advertising info is stored as
 * the logged user and as the registration ID, and the background services are started, only after
 * sendRequest returns without throwing.
 */
package com.callator.mobile.service.registration;

import android.content.Context;
import android.content.Intent;

import com.callator.mobile.exception.ServerException;
import com.callator.mobile.exception.SuspendedException;
import com.callator.mobile.model.AdvertisingInfo;
import com.callator.mobile.sdk.exception.AdvertisingIdException;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.sdk.exception.TerminatedException;
import com.callator.mobile.sdk.model.AdvertisingDevice;
import com.callator.mobile.sdk.service.SBSTService;
import com.callator.mobile.sdk.service.gcm.GcmRegistrationIntentService;
import com.callator.mobile.sdk.utils.PackageManagerHelper;
import com.callator.mobile.sdk.utils.PersistanceService;
import com.callator.mobile.service.ScreenSize;
import com.callator.mobile.soap.request.AdvertisingRegistrationRequest;
import com.callator.mobile.soap.request.SoapRequest;
import com.callator.mobile.soap.request.SubscriberRequest;
import com.callator.mobile.utils.DeviceIds;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;

public class AdvertisingIdRegistrationService extends BaseRegistrationService {
	
	/**
	 * Stores the advertising info of the logged user once registration succeeds.
	 */
	private PersistanceService persistence;
	
	public AdvertisingIdRegistrationService(Context context) {
		super(context);
		persistence = new PersistanceService(context);
	}
	
	/**
	 * If device building or the request throws, nothing is persisted and no services start.
	 */
	public void register() 
			throws AdvertisingIdException, TerminatedException, SuspendedException, 
				ConnectionException, ServerException {
		AdvertisingDevice device = buildDevice();
		sendRequest(new AdvertisingRegistrationRequest(device), 
				createRegistrationRequest(device.getAdvertisingInfo()), true);
		// The same advertising info is written to two stores, the persistence service and the
		// subscriber settings.
		persistence.setLoggedUser(device.getAdvertisingInfo());
		subscriberSettings.setRegistrationAdvertisingId(device.getAdvertisingInfo());
		startBackgroundServices();
	}
	
	/**
	 * Same flow as register, except that the MSISDN is included in the registration request.
	 */
	public void registerWithMsisdn(String msisdn) 
			throws AdvertisingIdException, TerminatedException, SuspendedException, 
			ConnectionException, ServerException {
		// A blank MSISDN is rejected before any device data is gathered or any request is sent.
		if (TextUtils2.isBlank(msisdn)) {
			throw new IllegalArgumentException("Msisdn must not be empty while " +
					"AdvertisingIdRegistrationService.register(String msisdn)");
		}
		
		AdvertisingDevice device = buildDevice();
		sendRequest(new AdvertisingRegistrationRequest(device, msisdn),
				createRegistrationRequest(device.getAdvertisingInfo()), true);
		persistence.setLoggedUser(device.getAdvertisingInfo());
		subscriberSettings.setRegistrationAdvertisingId(device.getAdvertisingInfo());
		startBackgroundServices();
	}

	/**
	 * The GCM registration service is started with the "wipe" extra set to true, and then the SBST
	 * service tracks with the same context.
	 */
	private void startBackgroundServices() {
		Intent intent = new Intent(context, GcmRegistrationIntentService.class);
		intent.putExtra("wipe", true);
		context.startService(intent);
		
		SBSTService.track(context);
	}
	
	/**
	 * A SubscriberRequest carries only the app ID and the advertising info, with no IMSI or IMEI.
	 * SubscriberActivationService checks for this type to choose the advertising-ID activation
	 * call.
	 */
	private SoapRequest createRegistrationRequest(AdvertisingInfo advertisingInfo) {
		SubscriberRequest baseRequest = new SubscriberRequest();
		baseRequest.setAppId(appId);
		baseRequest.setAdvertisingInfo(advertisingInfo);
		return baseRequest;
	}
	
	/**
	 * Reading the advertising info comes first. Missing package info is reported as a
	 * ConnectionException.
	 */
	private AdvertisingDevice buildDevice() throws AdvertisingIdException, ConnectionException {
		AdvertisingDevice device = new AdvertisingDevice();
		device.setAdvertisingInfo(getAdvertisingInfo());
		
		try {
			device.setClientVersion(PackageManagerHelper.getPackageInfo().versionName);
		} catch (PackageManagerHelper.PackageInfoNotAvailableException e) {
			Logger2.printStackTraceIfDebuggable(e);
			throw new ConnectionException("Error PKG");
		}
		
		// The shared installation UUID goes into uuid4 and this installation's own UUID into
		// uuid3.
		String commonUuid = DeviceIds.requestSharedInstallationUuid();
		device.setUuid3(DeviceIds.getInstallationUuid());
		device.setUuid4(commonUuid);

		device.setDeviceBrand(DeviceIds.getManufacturerModel());
		device.setDeviceModel(DeviceIds.getModel());
		
		ScreenSize screenSize = ScreenSize.getScreenSize(context);
		device.setDeviceHeight(screenSize.getHeight());
		device.setDeviceWidth(screenSize.getWidth());
		
		return device;
	}
}
