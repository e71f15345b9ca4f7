package com.callator.mobile.sdk.adapter;

import com.callator.mobile.model.Ad;

/**
 * A row of {@link CarouselAdAdapter}: an ad and its position in the list of ad ids.
 */
public class CarouselItem {

    private final Ad ad;
    private final int idPosition;

    public CarouselItem(Ad ad, int idPosition) {
        this.ad = ad;
        this.idPosition = idPosition;
    }

    /**
     * @return true for a row without an ad
     */
    public boolean isHeader() {
        return ad == null;
    }

    /**
     * @return the label of a header row: none, no header rows are built
     */
    public CharSequence getHeaderTitle() {
        return null;
    }

    public Ad getAd() {
        return ad;
    }

    public int getIdPosition() {
        return idPosition;
    }
}
