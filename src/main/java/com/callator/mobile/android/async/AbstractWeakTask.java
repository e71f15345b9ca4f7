package com.callator.mobile.android.async;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * This task is intended to be run on a weakly referenced target, e.g. to
 * decouple from certain activities or services in to avoid memory leaks.
 */
public abstract class AbstractWeakTask<Params, Progress, Result, WeakTarget> extends AsyncTask<Params, Progress, Result> {
    protected String label;
    /**
     * Weak so a running task does not keep an activity or service alive; every hook skips its work
     * once the target has been collected.
     */
    protected WeakReference<WeakTarget> target;

    public AbstractWeakTask(WeakTarget target) {
        this.target = new WeakReference<WeakTarget>(target);
    }

    /** Override onTargetPreExecute to execute a method on the target */
    @Override
    protected final void onPreExecute() {
        WeakTarget t = target.get();
        if (t != null) {
            onTargetPreExecute(t);
        }
    }

    /** Override computeForTarget to execute a method on the target */
    @Override
    protected final Result doInBackground(Params... args) {
        WeakTarget t = target.get();
        // With no target left, nothing is computed and null is passed on.
        return (t != null) ? computeForTarget(t, args) : null;
    }

    /** Override onTargetPostExecute to execute a method on the target */
    @Override
    protected final void onPostExecute(Result result) {
        // A cancelled task never calls onTargetPostExecute, even if the target is still alive.
        if (!isCancelled()) {
            WeakTarget t = target.get();
            if (t != null) {
                onTargetPostExecute(t, result);
            }
        }
    }

    /**
	 * Override this method to compute something on the background thread
	 * 
	 * @param t the target instance
	 * @param args the array of arguments
	 * @return the result of the background computation
	 */
    protected abstract Result computeForTarget(WeakTarget t, Params... args);

    /**
     * Optional hook, run on the UI thread before the background work; empty by default.
     */
    protected void onTargetPreExecute(WeakTarget t) {
    }

    protected void onTargetPostExecute(WeakTarget t, Result result) {
    }
}
