package com.callator.mobile.features.cellinfo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Keeps the serving cell of the device up to date while the process runs.
 */
public class CellInfoManager {

    private static final CellInfoManager INSTANCE = new CellInfoManager();

    /** The latest cell info published by the listener. */
    volatile CellInfo cellInfo = CellInfo.valueOfUnknown();
    private boolean started;

    public static CellInfoManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the cell listener once; PhoneStateListener callbacks need a looper, so it is
     * created on the main thread.
     */
    public synchronized void init(final Context context) {
        if (started) {
            return;
        }
        started = true;
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CellInfoListenerBase listener = new CellInfoListenerApi18(context) {
                };
                try {
                    telephonyManager.listen(listener, PhoneStateListener.LISTEN_CELL_INFO
                            | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                } catch (SecurityException e) {
                    // Without location or phone-state permission no cell info is collected.
                }
            }
        });
    }
}
