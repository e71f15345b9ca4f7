/*
 * Carries a cell's location area code and cell id, serialized as lac and cid; one constructor
 * takes the values, the other copies them from another instance.
 */
package com.callator.mobile.model.trackingv2.calllogs;

import com.google.gson.annotations.SerializedName;

/** CID and LAC values */
class GsmUmtsWcdmaCellData extends CellData {


    @SerializedName("lac")
    private Integer locationAreaCode;

    @SerializedName("cid")
    private Integer cellId;

    public GsmUmtsWcdmaCellData(Integer locationAreaCode, Integer cellId) {

        this.locationAreaCode = locationAreaCode;
        this.cellId = cellId;        
    }

    /**
     * For copying
     */
    GsmUmtsWcdmaCellData(GsmUmtsWcdmaCellData data) {

        // Copying from null leaves both fields null.
        if(data != null) {

            this.locationAreaCode = data.locationAreaCode;
            this.cellId = data.cellId;
        }
    }
}
