package com.callator.mobile.service;

import android.content.Context;

import com.callator.mobile.sdk.service.LoginService;

/**
 * Registers by advertising id unless already registered, terminated or registering.
 */
public class AutoregisterService {

    public void autoregister(Context context) {
        LoginService.registerWithAdvertisingId(context, true);
    }
}
