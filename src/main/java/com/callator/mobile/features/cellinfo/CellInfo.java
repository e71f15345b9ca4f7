package com.callator.mobile.features.cellinfo;

import android.location.Location;
import android.telephony.TelephonyManager;

/**
 * The serving cell: network type, cell identity, signal strength, operator and the last known
 * location.
 */
public class CellInfo {

    private final int networkType;
    private Integer ci, tac, pci, lac, cid, networkId, systemId, dBm, mcc, mnc;
    private Location geoLocation;

    public CellInfo(int networkType) {
        this.networkType = networkType;
    }

    public static CellInfo valueOfUnknown() {
        return new CellInfo(TelephonyManager.NETWORK_TYPE_UNKNOWN);
    }

    public void setLocationLte(int ci, int tac, int pci) {
        this.ci = ci;
        this.tac = tac;
        this.pci = pci;
    }

    public void setLocationGsmOrUmtsOrWcdma(int lac, int cid) {
        this.lac = lac;
        this.cid = cid;
    }

    public void setLocationCdma(int networkId, int systemId) {
        this.networkId = networkId;
        this.systemId = systemId;
    }

    public void setdBm(Integer dBm) {
        this.dBm = dBm;
    }

    public void setMccMnc(int mcc, int mnc) {
        this.mcc = mcc;
        this.mnc = mnc;
    }

    public void setGeoLocation(Location geoLocation) {
        this.geoLocation = geoLocation;
    }
}
