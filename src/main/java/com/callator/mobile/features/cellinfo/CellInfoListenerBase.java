package com.callator.mobile.features.cellinfo;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Listens to the serving cell and its signal strength and hands each rebuilt cell info to the
 * CellInfoManager.
 */
abstract class CellInfoListenerBase extends PhoneStateListener {

    private final Context context;
    private volatile DbmValue dbmValue = DbmValue.empty();

    CellInfoListenerBase(Context context) {
        this.context = context;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        dbmValue = readDbm(signalStrength);
    }

    protected Context getContext() {
        return context;
    }

    protected DbmValue getDbmValue() {
        return dbmValue;
    }

    protected void publishCellInfo(CellInfo cellInfo) {
        CellInfoManager.getInstance().cellInfo = cellInfo;
    }

    protected abstract DbmValue readDbm(SignalStrength signalStrength);

    protected abstract CellInfo buildCellInfo(Context context, DbmValue dBm);
}
