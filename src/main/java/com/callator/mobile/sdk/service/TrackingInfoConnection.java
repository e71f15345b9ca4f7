package com.callator.mobile.sdk.service;

public class TrackingInfoConnection {
    public String type;
    public String network;
    public String details;
}
