package com.callator.mobile.service;

import android.content.Context;

import com.callator.mobile.exception.ServerException;
import com.callator.mobile.exception.SuspendedException;
import com.callator.mobile.sdk.exception.TerminatedException;

/**
 * Ad download as started by DownloadService: a throttled download, or one right away after
 * asking for the permissions.
 */
public class DownloadService2 {

    private final AdService adService;

    public DownloadService2(Context context) {
        adService = new AdService(context);
    }

    public void downloadAds() throws ServerException, TerminatedException, SuspendedException {
        adService.downloadAds();
    }

    public void downloadTriggers() throws ServerException, TerminatedException, SuspendedException {
        adService.requestPermissionsAndDownload();
    }
}
