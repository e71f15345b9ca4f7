package com.callator.mobile.sdk.service.subscriber;

import java.util.List;

/**
 * Body of the subscriber update PUT (serialised with Gson; null parts are left out).
 */
public class SubscriberUpdateDetails {
    public List<SubscriberUpdateDetailsSubscription> subscriptions;
    public SubscriberUpdateDetailsEdits edits;
}
