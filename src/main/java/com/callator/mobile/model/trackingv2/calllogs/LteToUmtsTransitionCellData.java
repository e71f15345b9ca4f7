package com.callator.mobile.model.trackingv2.calllogs;

import com.google.gson.annotations.SerializedName;

/**
 * The cell before a call (LTE) and the cell the call fell back to (GSM/UMTS/WCDMA).
 */
class LteToUmtsTransitionCellData extends CellData {

    @SerializedName("lte")
    private CellData lteCell;

    @SerializedName("umts")
    private GsmUmtsWcdmaCellData umtsCell;

    LteToUmtsTransitionCellData(CellData lteCell, GsmUmtsWcdmaCellData umtsCell) {
        this.lteCell = lteCell;
        this.umtsCell = umtsCell;
    }
}
