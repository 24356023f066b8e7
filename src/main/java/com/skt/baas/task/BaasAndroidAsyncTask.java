package com.skt.baas.task;

import android.os.AsyncTask;

import com.skt.baas.exception.BaasException;

/**
 * Runs one server call: workOnBackground on a worker thread, then afterDone on the main thread,
 * where baasException and result hold what the work recorded.
 */
public abstract class BaasAndroidAsyncTask extends AsyncTask<Void, Void, Void> {

	protected BaasException baasException;
	protected Object result;

	public abstract void workOnBackground();

	public abstract void afterDone();

	public void setBaasException(BaasException baasException) {
		this.baasException = baasException;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	@Override
	protected Void doInBackground(Void... params) {
		workOnBackground();
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		afterDone();
	}
}
