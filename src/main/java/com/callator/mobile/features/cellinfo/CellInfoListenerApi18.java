package com.callator.mobile.features.cellinfo;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.callator.mobile.utils.LocationUtils;
import com.callator.mobile.utils.log.Logger2;

/**
 * Methods in this class are supposed to be executed only on Android 4.3+
 * OS due to extensive use of API 18+ constants in the code.
 * <p/>
 * <p>In case you want java to verify correctness of the code you can add the following at the
 * method:</p>
 * <pre>
 *     &#64;TargetApi(value=18)
 * </pre>
 */
abstract class CellInfoListenerApi18 extends CellInfoListenerApi17 {

    private static final String TAG2 = "CellInfoListenerAPI18";

    public CellInfoListenerApi18(final Context context) {
        super(context);
    }

    @Override
    @TargetApi(value = 18)
    protected boolean isSupported(final android.telephony.CellInfo cellInfo) {
        // WCDMA cells are handled by createCellInfo
        return cellInfo instanceof CellInfoWcdma;
    }

    /**
     * <p>Builds a {@link CellInfo} object.</p>
     */
    @Override
    @TargetApi(value = 18)
    protected CellInfo createCellInfo(final Context context, final TelephonyManager telephonyManager, final android.telephony.CellInfo cellInfo) {
        CellIdentityWcdma cellIdentityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
        // Empty Wcdma CellInfo returns Integer.MAX_VALUE for MCC
        if (cellIdentityWcdma.getMcc() == Integer.MAX_VALUE) {
            return null;
        }

        // The reported network type is passed through with UMTS as the family, matching how the
        // base class fixes types for LTE, GSM and CDMA.
        int fixedNetworkType = NetworkType.fixAndroidNetworkTypeIfNeeded(telephonyManager.getNetworkType(), NetworkType.UMTS);
        CellInfo cellInfoResult = new CellInfo(fixedNetworkType);
        cellInfoResult.setLocationGsmOrUmtsOrWcdma(cellIdentityWcdma.getLac(), cellIdentityWcdma.getCid());
        cellInfoResult.setdBm(((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm());
        cellInfoResult.setMccMnc(cellIdentityWcdma.getMcc(), cellIdentityWcdma.getMnc());
        // Unlike the base GSM and CDMA branches, WCDMA results carry the last known location, as
        // LTE ones do.
        cellInfoResult.setGeoLocation(LocationUtils.getLastKnownLocation(context));
        return cellInfoResult;
    }

    @Override
    protected void onCellInfoParsed(android.telephony.CellInfo cellInfo, int androidNetworkType) {
        // Only WCDMA cells are logged here; the base dump already covers GSM, LTE and CDMA.
        if (cellInfo instanceof CellInfoWcdma) {
            // lets print wcdma values
            CellIdentityWcdma cellIdentityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
            Logger2.debug(TAG2,
                    String.format("isRegistered=%s %s with signals %s. Fixed network type is %s.",
                            cellInfo.isRegistered(),
                            cellIdentityWcdma,
                            ((CellInfoWcdma) cellInfo).getCellSignalStrength(),
                            NetworkType.fixAndroidNetworkTypeIfNeeded(androidNetworkType, NetworkType.UMTS))
            );
        }
    }
}
