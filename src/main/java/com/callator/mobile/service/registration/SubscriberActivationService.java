/*
 * Activates a subscriber and keeps local data consistent when the subscriber changes. activate
 * clears SBST state and sends the activation. A SubscriberRequest goes through the advertising-ID
 * call and any other request through the standard one. The response must carry a subscriber ID. If
 * a different subscriber than the stored one is returned, scheduled ads, stored ads and the
 * database are wiped. The registration token, the profile flag and the tracking consent flags are
 * kept across the wipe. The subscriber is then saved, and the account status is set to 2 for
 * status code SC0001S.
 */
package com.callator.mobile.service.registration;

import android.content.Context;

import com.callator.mobile.dao.AdsDao;
import com.callator.mobile.dao.schema.DatabaseHelperFactory;
import com.callator.mobile.exception.ServerException;
import com.callator.mobile.exception.SuspendedException;
import com.callator.mobile.sdk.dao.CommonSettingsDao;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.sdk.exception.TerminatedException;
import com.callator.mobile.sdk.model.NamedObject;
import com.callator.mobile.sdk.service.SBSTService;
import com.callator.mobile.service.AdAlarmScheduler;
import com.callator.mobile.service.AdDeliveryHelper;
import com.callator.mobile.service.BaseService;
import com.callator.mobile.soap.request.SoapRequest;
import com.callator.mobile.soap.request.SoapRequest2;
import com.callator.mobile.soap.request.SubscriberRequest;
import com.callator.mobile.soap.response.ActivationMessageResponse;
import com.callator.mobile.utils.TextUtils2;
import com.callator.mobile.utils.log.Logger2;
import com.callator.mobile.utils.notification.NotificationUiHelper;

class SubscriberActivationService extends BaseService {

	public SubscriberActivationService(Context context) {
		super(context);
	}

	public void activate(SoapRequest baseRequest) throws ServerException, SuspendedException,
			TerminatedException, ConnectionException {
		
		// SBST state is cleared before the activation request is sent, whatever the outcome.
		SBSTService.clear(context);

		ActivationMessageResponse response = requestActivation(baseRequest);
		handleResponse(response);

		String subscriberId = response.getSubscriberId();
		if (TextUtils2.isBlank(subscriberId)) {
			throw new ServerException("Empty Subscriber ID");
		}

		// The flag is true only when a non-blank ID is already stored and differs from the new
		// one. Stored "A" with new "B" triggers the wipe, while a blank stored ID, as on first
		// activation, never does.
		boolean isNewSubscriber = false;
		String previousSubscriberId = subscriberSettings.getSubscriberId();
		if (!TextUtils2.isBlank(previousSubscriberId)) {
			isNewSubscriber = !previousSubscriberId.equals(subscriberId);
		}

		if (isNewSubscriber) {
			AdAlarmScheduler.cancelAll();
			AdsDao adsDao = new AdsDao(context);
			adsDao.delete(adsDao.findAll());
			new AdDeliveryHelper(context).onSubscriberChanged2();
			
			CommonSettingsDao settingsDao = new CommonSettingsDao(context);
			// These values are read before the database is deleted and written back after it, so
			// they survive the subscriber change.
			boolean isProfileUpdated = subscriberSettings.isProfileUpdated();
			NamedObject token = subscriberSettings.getRegistraionToken();
			boolean isConsentAsked = settingsDao.wasAppTrackingConsentAsked();
			boolean isConsentAllowed = settingsDao.isAppTrackingAllowed();
			
			try {
				// A failed delete is logged and activation continues with the restore and save.
				DatabaseHelperFactory.getHelper().deleteDatabase2();
			} catch(Exception ex) {
				Logger2.printStackTraceIfDebuggable(ex);
			}
			
			subscriberSettings.saveRegistraionId(token);
			subscriberSettings.setProfileUpdated(isProfileUpdated);
			settingsDao.setAppTrackingConsentAsked(isConsentAsked);
			settingsDao.setAppTrackingAllowed(isConsentAllowed);
			
			NotificationUiHelper.cancelNotification();
		}

		// Saved after the wipe, so the new subscriber record is not removed by it.
		subscriberSettings.saveSubscriber(response);
		
		if (response.getStatus().getCode().equals("SC0001S"))
			subscriberSettings.setAccountStatus(2);
	}
	
	/**
	 * The request type alone decides which activation call is used.
	 */
	private ActivationMessageResponse requestActivation(SoapRequest baseRequest) {
		SoapRequest2<SoapRequest> soapRequest = new SoapRequest2<SoapRequest>(baseRequest);

		if (baseRequest instanceof SubscriberRequest) {
			return (ActivationMessageResponse) sendAdvertisingIdActivation(soapRequest);
		} else {
			return (ActivationMessageResponse) sendActivation(soapRequest);
		}
	}
}
