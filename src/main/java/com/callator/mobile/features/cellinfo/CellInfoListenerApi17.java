/*
 * Turns the device's cell list into one application CellInfo and publishes it whenever the
 * platform reports a cell change. The signal strength in dBm is read by reflection through a
 * getDbm method, which is looked up once in the constructor and cached in a field. buildCellInfo
 * walks the list from getAllCellInfo and uses the first registered cell that yields a result.
 * Subclasses extend the loop through the isSupported and createCellInfo pair, and they can add
 * logging through onCellInfoParsed. If no registered cell matches, the result is
 * CellInfo.valueOfUnknown().
 */
package com.callator.mobile.features.cellinfo;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.callator.mobile.utils.LocationUtils;
import com.callator.mobile.utils.log.Logger2;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Methods in this class are supposed to be executed only on Android 4.2+ (JellyBean or newer)
 * OS due to extensive use of API 17+ constants in the code.
 * <p/>
 * <p>In case you want java to verify correctness of the code you can add the following at the
 * method:</p>
 * <pre>
 *     &#64;TargetApi(value=17)
 * </pre>
 */
abstract class CellInfoListenerApi17 extends CellInfoListenerBase {

    private static final String TAG = "CopyOfCellInfoListenerAPI17";

    /**
     * Holds the reflected getDbm method, or null when the lookup fails. While it is null, every
     * readDbm call returns an empty DbmValue.
     */
    private Method dbmMethod = null;

    public CellInfoListenerApi17(final Context context) {
        super(context);
        // The lookup runs once per instance, so later readDbm calls reuse the cached Method
        // instead of scanning SignalStrength again.
        dbmMethod = findDbmMethod();
    }

    /**
     * Callback invoked when the cell info changes; rebuilds and publishes the current cell info.
     */
    @Override
    @TargetApi(value = 17)
    public final void onCellInfoChanged(final List<android.telephony.CellInfo> cellInfoList) {
        Logger2.info(TAG, "onCellInfoChanged()");

        // Builds the value with the base class's getDbmValue and the stored context, then
        // publishes the result.
        CellInfo cellInfo = buildCellInfo(getContext(), getDbmValue());
        publishCellInfo(cellInfo);
    }

    /**
     * Get DBM value from signal strength.
     *
     * @param signalStrength
     *         signal strength
     * @return DBM value
     */
    @Override
    protected final DbmValue readDbm(final SignalStrength signalStrength) {
        // Both guards return an empty value rather than throwing, so callers can test it with
        // isValid.
        if (signalStrength == null) {
            return DbmValue.empty();
        }
        if (dbmMethod == null) {
            return DbmValue.empty();
        }
        try {
            Object dbmObject = dbmMethod.invoke(signalStrength);
            if (dbmObject == null) {
                return DbmValue.empty();
            }
            // A result that is not an Integer throws ClassCastException inside the try, and the
            // catch turns it into an empty value.
            return new DbmValue((Integer) dbmObject);
        } catch (Exception e) {
            Logger2.warnWithThrowable(TAG, e.getMessage(), e);
            return DbmValue.empty();
        }
    }

    /**
     * <p>Builds a {@link CellInfo} object.</p>
     *
     * @param context
     *         the context
     * @param dBm
     *         the dBm
     * @return the cell info
     */
    @TargetApi(value = 17)
    @Override
    protected final CellInfo buildCellInfo(final Context context, final DbmValue dBm) {
        CellInfo response = null;

        // getAllCellInfo exists only from API 17. Returning early keeps older systems from
        // reaching it and reporting an unknown cell instead.
        if (Build.VERSION.SDK_INT < 17) {
            return CellInfo.valueOfUnknown();
        }

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        List<android.telephony.CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
        // getAllCellInfo can return null, for example when no cell data is available, so that case
        // is reported as unknown.
        if (cellInfoList == null) {
            return CellInfo.valueOfUnknown();
        }

        // Cells are checked in list order, and only registered cells are looked at. The first
        // registered cell that produces a non-null response ends the loop.
        for (android.telephony.CellInfo cellInfoInstance : cellInfoList) {
            if (cellInfoInstance.isRegistered()) {
                // The whole list is logged each time a registered cell is reached, before that
                // cell is classified.
                dumpCellInfo(telephonyManager.getNetworkType(), cellInfoList);

                // The subclass hook is checked before the built-in branches, so a type it claims
                // is never handled by them. If createCellInfo returns null, the else-if chain is
                // skipped and the loop moves on to the next cell.
                if (isSupported(cellInfoInstance)) {
                    response = createCellInfo(context, telephonyManager, cellInfoInstance);
                    if (response != null) {
                        break;
                    }
                } else if (cellInfoInstance instanceof CellInfoLte) {
                    CellIdentityLte identityLte = ((CellInfoLte) cellInfoInstance)
                            .getCellIdentity();
                    // Empty Lte CellInfo returns Integer.MAX_VALUE for MCC
                    if (identityLte.getMcc() == Integer.MAX_VALUE) {
                        // Skips this cell and keeps looking through the remaining cells for a
                        // usable one.
                        continue;
                    }

                    // This is the LTE cell's own dBm reading, used as a fallback below.
                    Integer dbm = ((CellInfoLte) cellInfoInstance).getCellSignalStrength().getDbm();
                    Logger2.debug(TAG, String.format("SignalStrength.getDbm()=%s CellSignalStrengthLte.getDbm()=%s",
                                    dBm.getValue(), dbm));

                    int fixedNetworkType = NetworkType.fixAndroidNetworkTypeIfNeeded(telephonyManager.getNetworkType(), NetworkType.LTE);
                    response = new CellInfo(fixedNetworkType);
                    response.setLocationLte(identityLte.getCi(), identityLte.getTac(), identityLte.getPci());
                    // The reading from the reflected getDbm wins when it is valid. For example, a
                    // valid -95 is used over the cell's -100. If that reading is empty, -100 is
                    // stored.
                    response.setdBm(dBm.isValid() ? dBm.getValue() : dbm);
                    response.setMccMnc(identityLte.getMcc(), identityLte.getMnc());
                    // Of the built-in branches, only LTE attaches the last known location. The GSM
                    // and CDMA results carry no geo location.
                    response.setGeoLocation(LocationUtils.getLastKnownLocation(context));
                    break;
                } else if (cellInfoInstance instanceof CellInfoGsm) {
                    CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) cellInfoInstance)
                            .getCellIdentity();
                    // Empty Gsm CellInfo returns Integer.MAX_VALUE for MCC
                    if (cellIdentityGsm.getMcc() == Integer.MAX_VALUE) {
                        continue;
                    }

                    int fixedNetworkType = NetworkType.fixAndroidNetworkTypeIfNeeded(telephonyManager.getNetworkType(), NetworkType.GSM);
                    response = new CellInfo(fixedNetworkType);
                    response.setLocationGsmOrUmtsOrWcdma(cellIdentityGsm.getLac(), cellIdentityGsm.getCid());
                    // GSM takes dBm only from the cell's own signal strength and ignores the dBm
                    // argument.
                    response.setdBm(((CellInfoGsm) cellInfoInstance).getCellSignalStrength().getDbm());
                    response.setMccMnc(cellIdentityGsm.getMcc(), cellIdentityGsm.getMnc());
                    break;
                } else if (cellInfoInstance instanceof CellInfoCdma) {
                    CellIdentityCdma cellIdentityCdma = ((CellInfoCdma) cellInfoInstance).getCellIdentity();
                    // Empty Cdma CellInfo returns Integer.MAX_VALUE for NetworkId
                    if (cellIdentityCdma.getNetworkId() == Integer.MAX_VALUE) {
                        continue;
                    }

                    int fixedNetworkType = NetworkType.fixAndroidNetworkTypeIfNeeded(telephonyManager.getNetworkType(), NetworkType.CDMA);
                    response = new CellInfo(fixedNetworkType);
                    // CDMA sets network and system ids but no MCC/MNC pair.
                    response.setLocationCdma(cellIdentityCdma.getNetworkId(), cellIdentityCdma.getSystemId());
                    response.setdBm(((CellInfoCdma) cellInfoInstance).getCellSignalStrength().getDbm());
                    break;
                }
            }
        }

        if (response == null) {
            return CellInfo.valueOfUnknown();
        } else {
            return response;
        }
    }

    /**
     * Returns false by default, so only the LTE, GSM and CDMA branches handle cells.
     * CellInfoListenerApi18 overrides this to claim WCDMA cells.
     */
    protected boolean isSupported(android.telephony.CellInfo cellInfo) {
        return false;
    }

    /**
     * Called only after isSupported returns true. Returning null means the cell gave no usable
     * data and the search continues.
     */
    protected CellInfo createCellInfo(final Context context, TelephonyManager telephonyManager, android.telephony.CellInfo cellInfo) {
        return null;
    }

    @TargetApi(value = 17)
    private void dumpCellInfo(final int androidNetworkType, final List<android.telephony.CellInfo> cellInfos) {
        Logger2.debug(TAG, "Dump begin");
        Logger2.debug(TAG, String.format("NetworkType is %s.", androidNetworkType));
        // Logs every cell in the list, whether or not it is registered.
        for (android.telephony.CellInfo cellInfo : cellInfos) {
            Logger2.debug(TAG, String.format("cell info instance class is %s", cellInfo.getClass().getSimpleName()));

            if (cellInfo instanceof CellInfoGsm) {
                CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();
                Logger2.debug(TAG,
                        String.format("isRegistered=%s %s with signals %s. Fixed network type is %s.",
                                cellInfo.isRegistered(),
                                cellIdentityGsm,
                                ((CellInfoGsm) cellInfo).getCellSignalStrength(),
                                NetworkType.fixAndroidNetworkTypeIfNeeded(androidNetworkType, NetworkType.GSM))
                );
            }
            // Calls the subclass hook for every cell. In the sequence of steps it comes after the
            // GSM log and before the LTE and CDMA logs.
            onCellInfoParsed(cellInfo, androidNetworkType);
            if (cellInfo instanceof CellInfoLte) {
                CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo).getCellIdentity();
                Logger2.debug(TAG,
                        String.format("isRegistered=%s %s with signals %s. Fixed network type is %s.",
                                cellInfo.isRegistered(),
                                cellIdentityLte,
                                ((CellInfoLte) cellInfo).getCellSignalStrength(),
                                NetworkType.fixAndroidNetworkTypeIfNeeded(androidNetworkType, NetworkType.LTE))
                );
            }
            if (cellInfo instanceof CellInfoCdma) {
                CellIdentityCdma cellIdentityCdma = ((CellInfoCdma) cellInfo).getCellIdentity();
                Logger2.debug(TAG,
                        String.format("isRegistered=%s %s with signals %s. Fixed network type is %s.",
                                cellInfo.isRegistered(),
                                cellIdentityCdma,
                                ((CellInfoCdma) cellInfo).getCellSignalStrength(),
                                NetworkType.fixAndroidNetworkTypeIfNeeded(androidNetworkType, NetworkType.CDMA))
                );
            }
        }
        Logger2.debug(TAG, "Dump end");
    }

    /**
     * An empty default, so subclasses only need to override this for the cell types they log.
     */
    protected void onCellInfoParsed(android.telephony.CellInfo cellInfo, int androidNetworkType) {
        // no implementation
    }

    /**
     * Returns the first public method named getDbm, including inherited ones. It returns null when
     * none is found or the lookup throws.
     */
    private Method findDbmMethod() {
        try {
            Class<SignalStrength> signalStrengthClass = SignalStrength.class;
            for (Method m : signalStrengthClass.getMethods()) {
                String methodName = m.getName();
                if ("getDbm".equals(methodName)) {
                    m.setAccessible(true);
                    return m;
                }
            }
            // Reached only when no public method named getDbm exists on SignalStrength.
            Logger2.warn(TAG, "SignalStrength.getDbm() method can not be found (probably an older Android OS).");
        } catch (Exception e) {
            Logger2.warn(TAG, "Exception while deriving SignalStrength.getDbm() method.");
        }
        return null;
    }

}
