/*
 * Base for callbacks finished through package-private internalDone with a result and an error.
 */
package com.skt.baas.callback;

import com.skt.baas.exception.BaasException;

public abstract class BaasCallback<T> {
	abstract void internalDone(T returnValue, BaasException e);
}
