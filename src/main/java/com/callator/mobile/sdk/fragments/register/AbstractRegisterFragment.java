/*
 * Base for full-screen registration screens that follow registration progress through local
 * broadcasts. The receiver is registered in onResume before the subclass's onResumeCustom runs,
 * and unregistered in onPause, so status reaches the screen only while it is resumed. "started"
 * shows a progress dialog, "success" dismisses it and opens the landing screen, and "failure"
 * dismisses it and shows an alert with the failure message. initUi rebuilds the same state from
 * persisted storage for a screen that missed those broadcasts.
 */
package com.callator.mobile.sdk.fragments.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.InputMethodManager;

import com.callator.mobile.model.RegistrationState;
import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.fragments.FullScreenFragment;
import com.callator.mobile.sdk.fragments.landing.LandingFragment;
import com.callator.mobile.sdk.utils.PersistanceService;
import com.callator.sdk.R;

public abstract class AbstractRegisterFragment extends FullScreenFragment {

	private static final String TAG = "AbstractRegisterFragment";

	protected abstract void attemptLogin();
	protected abstract void onResumeCustom();

	private StatusReceiver statusReceiver;
	protected InputMethodManager inputMethodManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast assumes the host activity is an AppCompatActivity that has a support action
		// bar; otherwise this throws.
		inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (Build.VERSION.SDK_INT >= 11) {
			((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
        // Registering before onResumeCustom means broadcasts from work that the subclass starts
        // there are not missed.
        registerReciver();
		onResumeCustom();
    }

	protected void initUi(){
        PersistanceService persistanceService = new PersistanceService(CallatorService.getApplicationContext());
        // Being logged in takes precedence over a registration in progress, and when neither holds
        // the screen is left unchanged; getRegistrationState must not return null, since equals is
        // called on it.
        if (persistanceService.isUserLogged()){
        	showFragment(getLandingFragmentClassName());
        }
        else    // there is registration in progress
        if (persistanceService.getRegistrationState().equals(RegistrationState.IN_PROGRESS)) {
        	onRegistrationStarted();
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterReciver();
		// Progress is dismissed because success and failure broadcasts no longer arrive; on
		// return, initUi or a new "started" broadcast can show it again.
		dismissProgress();
	}
	
	protected void onRegistrationStarted(){
    	int colorId = R.color.callator_progress_circle_registration;
		showProgressDialog(getString(R.string.callator_registration_in_progress), colorId);
	}

	protected void onRegistrationSuccess(){
		dismissProgress();
		showFragment(getLandingFragmentClassName());
	}
	
	protected void onRegistrationFailure(String message){
		String title = getString(R.string.callator_registration_failure);
		dismissProgress();
		showAlertDialog(title, message);
	}
	
	/**
	 * Lazily creates one instance, so unregisterReciver removes the same object that
	 * registerReciver added.
	 */
	private StatusReceiver getStatusReceiver(){
		if (statusReceiver == null){
			statusReceiver = new StatusReceiver();
		}
		
		return statusReceiver;
	}
	

	private class StatusReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Actions are compared as plain strings, and any other action is ignored, though the
			// filter already admits only these three.
			if (action.equals("started")){
				onRegistrationStarted();
			}
			else if (action.equals("success")){
				onRegistrationSuccess();
			}
			else
			if (action.equals("failure")){
				// The message is null if the sender left out the extra, and it is passed to the
				// alert as it is.
				String message = intent.getStringExtra("failure_message");
				onRegistrationFailure(message);
			}
		}
	}
	
	private IntentFilter createStatusFilter(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("started");
		intentFilter.addAction("success");
		intentFilter.addAction("failure");
		
		return intentFilter;
	}
	

	protected void registerReciver(){
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(getStatusReceiver(), createStatusFilter());
	}

	protected void unregisterReciver(){
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(getStatusReceiver());
	}

	protected void hideKeypad(IBinder mIMEOptionsGetButton){
		inputMethodManager.hideSoftInputFromWindow(mIMEOptionsGetButton, 0);
	}

	/**
	 * Used by both initUi and onRegistrationSuccess, so overriding it changes where both of them
	 * navigate.
	 */
	protected String getLandingFragmentClassName(){
		return LandingFragment.class.getName();
	}
}
