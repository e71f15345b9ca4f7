package com.callator.mobile.sdk.service.subscriber;

public class SubscriberUpdateDetailsEdits {
    public String pushChannel;
    public String pushToken;
}
