/*
 * Callback for deleting reserved pushes; subclasses implement onSuccess, which takes only an
 * error.
 */
package com.skt.baas.callback;

import com.skt.baas.exception.BaasException;

public abstract class BaasDeleteReservedPushCallback extends BaasCallback<Void> {
	void internalDone(Void returnValue, BaasException e) {
	}

	public abstract void onSuccess(BaasException e);
}
