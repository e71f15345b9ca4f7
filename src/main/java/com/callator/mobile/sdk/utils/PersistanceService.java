/*
 * Keeps the logged-in user and the registration state. The user is stored through
 * SubscriberSettingsDao. The registration state is a static field shared by every instance and
 * held only in memory.
 */
package com.callator.mobile.sdk.utils;

import android.content.Context;

import com.callator.mobile.model.AdvertisingInfo;
import com.callator.mobile.model.RegistrationState;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.utils.log.Logger2;

public class PersistanceService {

    private static final String TAG = "PersistanceService";

    private SubscriberSettingsDao settingsDao;

    private static final String PERSISTANCE_KEY = "PERSISTANCE";

    public PersistanceService(Context ctx){
        settingsDao = new SubscriberSettingsDao(ctx);
    }

    public boolean isUserLogged() {
        return getLoggedUser() != null;
    }

    public void setLoggedUser(String msisdn) {
        settingsDao.setLoggedUser(msisdn);
    }

    public void setLoggedUser(AdvertisingInfo advertisingInfo) {
        // Without an identity, a fixed placeholder text is stored in place of the advertising id.
        if (advertisingInfo.hasIdentity()) {
            settingsDao.setLoggedUser(advertisingInfo.getId());
        } else {
            settingsDao.setLoggedUser("unknown advertising id");
        }
    }

    public String getLoggedUser(){
        return settingsDao.getLoggedUser();
    }

    public void logout() {
        settingsDao.logoutCurrentLoggedUser();
    }

    private  static RegistrationState registrationState;

    public RegistrationState getRegistrationState() {
        // Reads IDLE until a state has been set.
        return registrationState == null ? RegistrationState.IDLE : registrationState;
    }

    public void setRegistrationState(RegistrationState state) {
        // A null state throws here, before the assignment, so the field cannot be set back to
        // null.
        Logger2.info(TAG, String.format("Changing RegisterState to %s", state.toString()));
        registrationState = state;
    }

}
