package com.callator.mobile.sdk.service;

import com.google.gson.Gson;

import java.util.List;

/**
 * Batch of tracked events; toString gives the JSON that is stored and sent.
 */
public class TrackingInfoParent {
    public List<TrackingInfo> events;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
