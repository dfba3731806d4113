package com.jalleria.android.deals.api;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CancellableAsyncTask
 * 
 * Runs doInBackground() on its own background thread and only calls
 * cancellablePostExecute() with the collected results if the task has not
 * been cancelled in the meantime. Cancelling also drops the collected results.
 */

public abstract class CancellableAsyncTask implements Runnable {
	private static String LOG_TAG="ASHQ_REBATE::CancellableAsyncTask";
	
	private AtomicBoolean mIsCancelled = null;
	private Handler mBackgroundHandler = null;
	private Map<String, Object> mExecutionResults = null;
	private AlertDialog mAlertDialog = null;

	public CancellableAsyncTask() {}

	public void execute() {
		this.run();
	}
	
	protected void onPreExecute() {}

	protected abstract void doInBackground();

	/**
	 * Each run creates a new background thread, cancel flag and result map. cancel() and
	 * isCancelled() need this to have run first, since the flag starts out null.
	 */
	public void run() {
		setupBackgroundHandler();
		mIsCancelled = new AtomicBoolean(false);
		mExecutionResults = new HashMap<String, Object>();
		
		onPreExecute();
				
		// doInBackground() always runs to the end; cancelling only suppresses the post-execute,
		// which runs on this background thread, not the UI thread.
		mBackgroundHandler.post(new Runnable() {
			public void run() {
				doInBackground();
				
				synchronized (CancellableAsyncTask.this) {
					if (!isCancelled()) {
						cancellablePostExecute(mExecutionResults);
					}
				}
				
				// The thread is quit whether or not the task was cancelled, so each task's thread
				// ends after one run.
				killBackgroundThread();
			}
		});
	}
	
	/**
	 * Use this from within {@link #doInBackground()} to push results to add to the
	 * memory bank.
	 * 
	 * @param key A unique identifier to cache the subsequent value by
	 * @param data The String or Object to cache
	 */
	protected void pushExecutionResult(String key, Object data) {
		// After cancel() the map is null, so results pushed later are dropped.
		if (mExecutionResults != null) {
			mExecutionResults.put(key, data);
		}
	}
	
	protected void setupBackgroundHandler() {
		HandlerThread childThread = new HandlerThread("CancellableAsyncTaskBackgroundThread");
		childThread.start();
		mBackgroundHandler = new Handler(childThread.getLooper());
	}
	
	protected void cancellablePostExecute(Map<String, Object> executionResults) {}

	protected void killBackgroundThread() {
		mBackgroundHandler.getLooper().quit();
	}

	protected AlertDialog getAlertDialog() {
		return mAlertDialog;
	}

	protected void setAlertDialog(AlertDialog mAlertDialog) {
		this.mAlertDialog = mAlertDialog;
	}
	
	/**
	 * isCancelled()
	 * 
	 * Quick getter to let an external thread know if the task has been
	 * cancelled.
	 * 
	 * @return true if the task has been cancelled, false otherwise.
	 */
	protected boolean isCancelled() {
		return mIsCancelled.get();
	}

	/**
	 * cancel()
	 * 
	 * Safely cancels the background execution. Once the execution has been
	 * cancelled, there is no way to restart the thread.
	 * 
	 * This method should only ever be used by the UI thread to ensure thread
	 * safety.
	 * 
	 * @return true if the task is cancelled after this call.
	 */
	protected synchronized boolean cancel() {
		// A second call leaves the flag true, so this method always returns true.
		mIsCancelled.compareAndSet(false, true);
		
		// Wipe our memory to make sure we free up memory on the dalvik heap 
		// before really cancelling and releasing the reference.
		mExecutionResults = null;
		
		return mIsCancelled.get();
	}

}
