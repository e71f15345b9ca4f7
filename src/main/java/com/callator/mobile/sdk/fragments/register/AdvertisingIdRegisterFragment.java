/*
 * Registration screen with no input form. On each resume it requests permissions, and once they
 * are granted it runs account checks on a background thread, then sets up the UI on the main
 * thread and starts auto-registration. The thread is kept in a static field so it outlives a
 * recreated fragment instance; a new instance reattaches to a thread that is still running instead
 * of starting another, and the runnable holds the fragment only weakly. initUi clears the static
 * field, so a later resume starts a fresh thread.
 */
package com.callator.mobile.sdk.fragments.register;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.callator.mobile.sdk.AccountStatus;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.fragments.FullScreenFragmentInfo;
import com.callator.mobile.sdk.permissions.CallatorPermission;
import com.callator.mobile.sdk.permissions.CallatorPermissionConst;
import com.callator.mobile.sdk.permissions.CallatorPermissionResponse;
import com.callator.mobile.sdk.permissions.CallatorPermissionResultCallback;
import com.callator.mobile.sdk.utils.PersistanceService;
import com.callator.mobile.service.AutoregisterService;
import com.callator.mobile.utils.log.Logger2;
import com.callator.sdk.R;

import java.lang.ref.WeakReference;

/**
 * fragment for advertising id only register
 */
public class AdvertisingIdRegisterFragment extends AbstractRegisterFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.callator_fragment_advertising_id_register;
    }

    public static final String TAG = AdvertisingIdRegisterFragment.class.getSimpleName();
    private static final int NONE = 0x0;

    private static InitThread initThread = null;

    @Override
    protected void attemptLogin() {
        // empty
    }

    @Override
    protected void onResumeCustom() {

        // When this flag is true only the mandatory permission set is requested; request code 123
        // and two empty strings are passed along.
        Boolean disablePermissionDialogs = getResources().getBoolean(R.bool.callator_disable_permission_dialogs);

        CallatorPermission.getPermission(getContext(),
                disablePermissionDialogs ? (CallatorPermissionConst.MANDATORY_PERMISSIONS) : (CallatorPermissionConst.PERMISSIONS),
                123, "", "")
                .enqueue(new CallatorPermissionResultCallback() {
                    @Override
                    public void onComplete(CallatorPermissionResponse response) {
                        // If permission is denied nothing starts; the screen waits for the next
                        // resume to ask again.
                        if (response.isGranted()){
                            // isAlive turns false as soon as the background run returns, so a
                            // resume after that starts a new thread even if the posted UI step is
                            // still pending.
                            if (initThread != null && initThread.isAlive()) {
                                // reattach fragment
                                initThread.attachFragment(AdvertisingIdRegisterFragment.this);
                            } else {
                                initThread = new InitThread(new InitRunnable(AdvertisingIdRegisterFragment.this));
                                initThread.start();
                            }
                        }
                    }
                });
    }

    @Override
    public FullScreenFragmentInfo getFragmentInfo(Context context) {
        return new FullScreenFragmentInfo();
    }

    @Override
    protected void initUi() {
        super.initUi();
        // Cleared only after the parent has done its navigation, so the next permission grant
        // starts a new thread.
        initThread = null;
    }

    private static class InitThread extends Thread {

        private InitRunnable runnable;

        /**
         * Anything other than an InitRunnable passed here causes a ClassCastException at the cast.
         */
        public InitThread(Runnable runnable) {
            super(runnable);
            this.runnable = (InitRunnable)runnable;
        }

        public void attachFragment(AdvertisingIdRegisterFragment fragment) {
            runnable.attachFragment(fragment);
        }
    }

    private static class InitRunnable implements Runnable {

        /**
         * Held weakly so the background thread does not keep a destroyed fragment alive; it is
         * replaced whenever a new instance reattaches.
         */
        private WeakReference<AdvertisingIdRegisterFragment> fragmentRef;

        public InitRunnable(AdvertisingIdRegisterFragment fragment) {
            this.attachFragment(fragment);
        }

        @Override
        public void run() {
            PersistanceService persistanceService = new PersistanceService(CallatorService.getApplicationContext());

            // log out when the account was terminated
            if (CallatorService.getStatus(CallatorService.getApplicationContext()).getAccountStatus().equals(AccountStatus.TERMINATED)) {
                persistanceService.logout();
            }

            Handler h = new Handler(Looper.getMainLooper());

            h.post(new Runnable() {
                public void run() {
                    // The reference is read at delivery time, so the latest attached instance gets
                    // the result; if it is gone or not added, neither initUi nor auto-registration
                    // runs.
                    AdvertisingIdRegisterFragment fragment = fragmentRef == null ? null : fragmentRef.get();
                    if (fragment != null && fragment.isAdded()) {
                        Logger2.debug(TAG, "DB operations finished, initalizing fragment UI");
                        fragment.initUi();

                        // Runs only after initUi, and only when a live fragment received the
                        // result.
                        new AutoregisterService().autoregister(CallatorService.getApplicationContext());
                    } else {
                        Logger2.debug(TAG, "Fragment detached since starting init tread");
                    }
                }
            });
        }

        public void attachFragment(AdvertisingIdRegisterFragment fragment) {
            Logger2.debug(TAG, String.format("InitRunnable(%s).setFragment(%s)", this, fragment));
            // Overwrites any earlier reference, so only the most recently attached fragment is
            // notified.
            this.fragmentRef = new WeakReference<>(fragment);
        }
    }
}
