package com.callator.mobile.sdk.service;

public class TrackingInfoContext {
    public String channel;
    public String clientName;
    public String clientPackage;
    public String clientPlatform;
    public String clientPlatformVersion;
    public String clientVersion;
    public String sdkVersion;
    public String make;
    public String model;
    public TrackingInfoGridUuids gridUuids;
}
