/*
 * Fetch callback: internalDone discards the Void result and passes the error to onSuccess.
 */
package com.skt.baas.callback;

import com.skt.baas.exception.BaasException;

public abstract class BaasGetCallback extends BaasCallback<Void> {
	public final void internalDone(Void returnValue, BaasException e) {
		onSuccess(e);
	}

	public abstract void onSuccess(BaasException e);
}
