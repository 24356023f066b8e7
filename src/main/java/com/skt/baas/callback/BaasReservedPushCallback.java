/*
 * Callback for listing reserved pushes; subclasses implement onSuccess, which takes a list of
 * BaasPush entries and an error.
 */
package com.skt.baas.callback;

import com.skt.baas.api.BaasPush;
import com.skt.baas.exception.BaasException;

import java.util.List;

public abstract class BaasReservedPushCallback extends BaasCallback<Void> {
	void internalDone(Void returnValue, BaasException e) {
	}

	public abstract void onSuccess(List<BaasPush> reservedPushes, BaasException e);
}
