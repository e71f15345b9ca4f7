package com.callator.mobile.sdk.service.tracking;

public enum RegistrationType {
    ADVERTISING_ID
}
