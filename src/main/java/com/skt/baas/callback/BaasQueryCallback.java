/*
 * Receives a single object of type T, a BaasObject subtype, with an error.
 */
package com.skt.baas.callback;

import com.skt.baas.api.BaasObject;
import com.skt.baas.exception.BaasException;

public abstract class BaasQueryCallback<T extends BaasObject> {
	public abstract void onSuccess(T object, BaasException e);
}
