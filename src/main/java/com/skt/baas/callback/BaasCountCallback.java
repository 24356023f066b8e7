/*
 * Receives a count and an error; it does not extend BaasCallback.
 */
package com.skt.baas.callback;

import com.skt.baas.exception.BaasException;

public abstract class BaasCountCallback {
	public abstract void onSuccess(int count, BaasException e);
}
