package com.callator.mobile.task;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Background task that reports its start, result or error to a weakly referenced listener
 */
public abstract class AbstractTask<Params, Result> extends
		AsyncTask<Params, Void, Result> {

	/**
	 * Only a weak reference is kept, so a listener that nothing else holds can be collected and
	 * then receives no callbacks.
	 */
	private WeakReference<ResultListener<Result>> listenerRef;
	private Exception error;
	private Context context;

	public AbstractTask(ResultListener<Result> listener, Context context) {
		if (listener == null) {
			throw new IllegalArgumentException("EAsyncTask listener must not be null");
		}
		
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		
		this.listenerRef = new WeakReference<ResultListener<Result>>(listener);
		
		this.context = context;
	}
	
	/** Override compute to execute a method in the background thread */
	@Override
	protected final Result doInBackground(Params... args) {
		try {
			return compute(args);
		} catch (Exception e) {
			// The exception is stored rather than rethrown so onPostExecute can deliver it to
			// onError on the UI thread; the result is then null.
			error = e;
			return null;
		}
	}
	
	/**
	 * Override this method to compute something on the background thread
	 * 
	 * @param args the array of arguments
	 * @return the result of the background computation
	 */
	protected abstract Result compute(Params... args) throws Exception;
	

	@Override
	protected final void onPreExecute() {
		if (listenerRef.get() != null) {
			listenerRef.get().onStart();
	      }
	}

	@Override
	protected final void onPostExecute(Result result) {
		// The listener is looked up afresh at each callback; if it was collected meanwhile, the
		// outcome is silently dropped.
		if (listenerRef.get() != null) {
			if (error != null) {
				listenerRef.get().onError(error);
			} else {
				listenerRef.get().onResult(result);
			}
	      }
	}
		
	protected Context getContext() {
		return context;
	}
	
}
