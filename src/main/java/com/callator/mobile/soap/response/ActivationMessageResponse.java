package com.callator.mobile.soap.response;

/**
 * Reply to an activation: the subscriber's ids and settings, saved by SubscriberSettingsDao.
 */
public class ActivationMessageResponse extends BaseSoapResponse {
}
