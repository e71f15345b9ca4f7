package com.callator.mobile.sdk.fragments.ad;

import com.callator.mobile.model.Ad;
import com.callator.mobile.sdk.service.ad.AdTriggerContext;

/**
 * An ad to show with the trigger that caused it and the options of its screen.
 */
public class ShowAdContext {

    private final Ad ad;
    private final AdTriggerContext adTriggerContext;
    private int timeout;
    private boolean enableAdClick;
    private boolean enableOptoutButton;
    private boolean showTCs;
    private boolean showDeleteButton;
    private boolean showedFromGallery;

    public ShowAdContext(Ad ad, AdTriggerContext adTriggerContext) {
        this.ad = ad;
        this.adTriggerContext = adTriggerContext;
    }

    public Ad getAd() {
        return ad;
    }

    public AdTriggerContext getAdTriggerContext() {
        return adTriggerContext;
    }

    /**
     * @return true if the ad closes by itself after {@link #getTimeout()} seconds
     */
    public boolean isEnableAdTimeout() {
        return timeout > 0;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isEnableAdClick() {
        return enableAdClick;
    }

    public void setEnableAdClick(boolean enableAdClick) {
        this.enableAdClick = enableAdClick;
    }

    public boolean isEnableOptoutButton() {
        return enableOptoutButton;
    }

    public void setEnableOptoutButton(boolean enableOptoutButton) {
        this.enableOptoutButton = enableOptoutButton;
    }

    public boolean isShowTCs() {
        return showTCs;
    }

    public void setShowTCs(boolean showTCs) {
        this.showTCs = showTCs;
    }

    public void setShowDeleteButton(boolean showDeleteButton) {
        this.showDeleteButton = showDeleteButton;
    }

    public boolean isShowedFromGallery() {
        return showedFromGallery;
    }

    public void setShowedFromGallery(boolean showedFromGallery) {
        this.showedFromGallery = showedFromGallery;
    }
}
