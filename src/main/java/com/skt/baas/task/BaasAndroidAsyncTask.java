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

	public BaasException getBaasException() {
		return baasException;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	/**
	 * Any RuntimeException is wrapped here so afterDone still runs. The wrapped exception replaces
	 * anything workOnBackground recorded before throwing.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		try {
			workOnBackground();
		} catch (RuntimeException e) {
			// A request that fails, say on the network, ends in afterDone with this exception.
			baasException = new BaasException(e);
		}
		return null;
	}

	/**
	 * AsyncTask runs this on the main thread after doInBackground returns, so the fields set there
	 * are visible.
	 */
	@Override
	protected void onPostExecute(Void unused) {
		afterDone();
	}
}
