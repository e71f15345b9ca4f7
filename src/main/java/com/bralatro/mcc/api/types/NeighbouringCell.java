/*
 * Holds one neighbouring cell read from either the legacy NeighboringCellInfo or a CellInfo
 * object. Both constructors replace the platform's unknown markers with 0, or with -1 for pci and
 * tac. The text and JSON forms branch first on mIs2G, then on LTE, and treat everything else as
 * UMTS. mRssi holds either a 0–31 value, which is converted through gsmSignalStrengthToDbm on
 * output, or a dBm figure that is used as it is.
 */
package com.bralatro.mcc.api.types;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

import org.json.JSONObject;

public class NeighbouringCell implements Serializable {

    private static final long serialVersionUID = 2022724787671294132L;
    
    public boolean mIs2G = false;
    public int mCid = 0;
    public int mLac = 0;
    
    public int mType = 0;
    
    public int mPsc = 0;
    
    public int mRssi = 0;
    public int mRsrq = 0;
    /**
     * -1 means absent; both output methods skip negative pci, and the text form skips negative
     * tac.
     */
    public int mPci = -1;
    public int mTac = -1;
    
    public NeighbouringCell() {
    }
    
    /**
     * Only GPRS and EDGE count as 2G and carry cid, lac and rssi; every other network type is
     * stored as UMTS with psc and rssi only, so cid and lac stay 0.
     */
    public NeighbouringCell(NeighboringCellInfo neighbour) {
        if (neighbour != null) {
            mType = neighbour.getNetworkType();
            if (mType == TelephonyManager.NETWORK_TYPE_GPRS || mType == TelephonyManager.NETWORK_TYPE_EDGE) {
                mIs2G = true;
                mCid = neighbour.getCid();
                mLac = neighbour.getLac();
                mRssi = neighbour.getRssi();
            } else {
                mIs2G = false;
                mPsc = neighbour.getPsc();
                mRssi = neighbour.getRssi();
            }
            
            // correct incorrect values
            if (mCid == NeighboringCellInfo.UNKNOWN_CID) {
                mCid = 0;
            }
            if (mLac == NeighboringCellInfo.UNKNOWN_CID) {
                mLac = 0;
            }
            if (mPsc == NeighboringCellInfo.UNKNOWN_CID) {
                mPsc = 0;
            }
            if (mRssi == -1) {
                mRssi = 0;
            }
        }
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public NeighbouringCell(CellInfo cellInfo) {
        if (cellInfo != null && Build.VERSION.SDK_INT >= 18) {
            if (cellInfo instanceof CellInfoGsm) {
                mType = TelephonyManager.NETWORK_TYPE_GPRS;
                mIs2G = true;
                
                CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
                CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
                mCid = cellIdentityGsm.getCid();
                mLac = cellIdentityGsm.getLac();
                mRssi = cellSignalStrengthGsm.getDbm();
            } else if (cellInfo instanceof CellInfoWcdma) {
                mType = TelephonyManager.NETWORK_TYPE_UMTS;
                mIs2G = false;
                
                CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
                CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
                mPsc = cellIdentityWcdma.getPsc();
                mRssi = cellSignalStrengthWcdma.getDbm();
            } else if (cellInfo instanceof CellInfoLte) {
                mType = TelephonyManager.NETWORK_TYPE_LTE;
                mIs2G = false;
                
                CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
                mCid = cellIdentityLte.getCi();
                mPci = cellIdentityLte.getPci();
                mTac = cellIdentityLte.getTac();
                mRssi = cellSignalStrengthLte.getDbm();
                
                // rsrq is read by field name through the reflection helper rather than through a
                // getter.
                mRsrq = BralatroTools.getIntValueThroughReflection(cellSignalStrengthLte, "mRsrq", -20, 0);
            }
            
            // Integer.MAX_VALUE is the platform's "unavailable" value, and it is mapped back to
            // the same defaults the fields start with.
            if (mCid == Integer.MAX_VALUE) {
                mCid = 0;
            }
            if (mLac == Integer.MAX_VALUE) {
                mLac = 0;
            }
            if (mPsc == Integer.MAX_VALUE) {
                mPsc = 0;
            }
            if (mRssi == Integer.MAX_VALUE) {
                mRssi = 0;
            }
            if (mPci == Integer.MAX_VALUE) {
                mPci = -1;
            }
            if (mRsrq == Integer.MAX_VALUE) {
                mRsrq = 0;
            }
            // A negative tac is also stored as absent.
            if (mTac == Integer.MAX_VALUE || mTac < 0) {
                mTac = -1;
            }
        }
    }
    
    /**
     * Field-by-field copy; a null argument throws.
     */
    public NeighbouringCell(NeighbouringCell neighbour) {
        mType = neighbour.mType;
        mIs2G = neighbour.mIs2G;
        mCid = neighbour.mCid;
        mLac = neighbour.mLac;
        mPsc = neighbour.mPsc;
        mRssi = neighbour.mRssi;
        mPci = neighbour.mPci;
        mRsrq = neighbour.mRsrq;
        mTac = neighbour.mTac;
    }
    
    @Override
    public String toString() {
        return toPrintableString();
    }
    
    /**
     * Builds a comma-separated summary, e.g. a GSM cell with cid 1234, lac 56 and rssi 20 prints
     * "tech=GSM,cid=1234,lac=56,rssi=" followed by the converted dBm. LTE prints its signal as
     * rsrp only when it is negative, and UMTS labels it rscp.
     */
    public String toPrintableString() {
        String returnString = "";
        if (mIs2G) {
            returnString += "tech=GSM";
            if (mCid != 0) {
                returnString += ",cid="+mCid+",lac="+mLac;
            }
            if (mRssi >= 0 && mRssi <= 31) {
                returnString += ",rssi="+BralatroTools.gsmSignalStrengthToDbm(mRssi);
            } else {
                returnString += ",rssi="+mRssi;
            }
        } else if (mType == TelephonyManager.NETWORK_TYPE_LTE) {
            returnString += "tech=LTE";
            if (mPci >= 0) {
                returnString += ",pci="+mPci;
            }
            if (mTac >= 0) {
                returnString += ",tac="+mTac;
            }
            if (mRsrq != 0) {
                returnString += ",rsrq="+mRsrq;
            }
            if (mRssi < 0) {
                returnString += ",rsrp="+mRssi;
            }
        } else {
            returnString += "tech=UMTS";
            if (mPsc != 0) {
                returnString += ",psc="+mPsc;
            }
            if (mRssi >= 0 && mRssi <= 31) {
                returnString += ",rscp="+BralatroTools.gsmSignalStrengthToDbm(mRssi);
            } else {
                returnString += ",rscp="+mRssi;
            }
        }
        
        return returnString;
    }
    
    /**
     * Each field is included only when it passes a range check; a signal is written when it is
     * 0–31 (converted) or from -200 to -30 dBm, and is dropped otherwise. LTE output carries pci,
     * signal and rsrq, but tac appears only in the text form.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            if (mIs2G) {
                json.put("technology", "gsm");
                if (mCid != 0) {
                    json.put("cid", mCid);
                }
                if (mLac != 0) {
                    json.put("lac", mLac);
                }
                
                if (mRssi >= 0 && mRssi <= 31) {
                    json.put("signal", BralatroTools.gsmSignalStrengthToDbm(mRssi));
                } else if (mRssi <= -30 && mRssi >= -200) {
                    json.put("signal", mRssi);
                }
            } else if (mType == TelephonyManager.NETWORK_TYPE_LTE) {
                json.put("technology", "lte");
                if (mPci >= 0) {
                    json.put("pci", mPci);
                }
                if (mRssi <= -30 && mRssi >= -200) {
                    json.put("signal", mRssi);
                }
                if (mRsrq != 0) {
                    json.put("rsrq", mRsrq);
                }
            } else {
                json.put("technology", "umts");
                if (mPsc != 0) {
                    json.put("psc", mPsc);
                }
                if (mRssi >= 0 && mRssi <= 31) {
                    json.put("signal", BralatroTools.gsmSignalStrengthToDbm(mRssi));
                } else if (mRssi <= -30 && mRssi >= -200) {
                    json.put("signal", mRssi);
                }
                
            }
        } catch (Exception ignore) {}
        return json;
    }
}
