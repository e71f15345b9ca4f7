package com.callator.mobile.sdk.service;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.callator.mobile.android.service.AbstractService;
import com.callator.mobile.exception.ServerException;
import com.callator.mobile.exception.SuspendedException;
import com.callator.mobile.sdk.exception.ConnectionException;
import com.callator.mobile.sdk.exception.TerminatedException;
import com.callator.mobile.service.SubscriberProfileService;

/**
 *
 * Service that fetches the subscriber profile on a background thread.
 *
 */
public class GetProfileService extends AbstractService {
	
	private SubscriberProfileService profileManager;

    /**
     * Shared by every instance and set from outside; may be null when no UI is listening, and
     * getHandler hands out whatever is set at the moment.
     */
    static private Handler progressHandler;

    /**
     * Setter for the Handler to be used to communicate with the UI thread.
     * @param handler reference to the Handler to be used to communicate with the UI thread
     */
    public static void setProgressHandler(Handler handler) {
        progressHandler = handler;
    }

    /**
     * Getter for the Handler used to communicate with the UI thread.
     * @return the Handler used to communicate with the UI thread
     */
    public static Handler getProgressHandler() {
        return progressHandler;
    }
	
	@Override
	protected Handler getHandler() {
		return progressHandler;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// A null intent means no start request to serve, so nothing is fetched.
		if (intent != null) {
			fetchProfile();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.profileManager = new SubscriberProfileService(this);
	}
	
	/**
	 * The fetch runs off the main thread; every caught outcome falls through to stopSelf, but an
	 * unchecked exception skips it and leaves the service running.
	 */
	private void fetchProfile() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					profileManager.refreshProfile();
					dismissProgressAndRefresh();
					
				} catch (TerminatedException te) {
		        	// Terminated and suspended accounts end the session rather than just closing
		        	// progress.
		        	sayGoodbye(te.getCode(), handleActivationError(te.getCode()));
		        	
		        } catch (SuspendedException se) {
		        	sayGoodbye(se.getCode(), handleActivationError(se.getCode()));
		        	
		        } catch (com.callator.mobile.exception.ServerException se) {
	            	// Server and connection errors only close progress with the message; no retry
	            	// is made here.
	            	dismissProgress(se.getMessage());
	            	
	            } catch (ConnectionException se) {
	            	dismissProgress(se.getMessage());
	            }
				
				// Running in a dedicated thread, we must stop service manually
				GetProfileService.this.stopSelf();
			}
		}).start();
	}
}
