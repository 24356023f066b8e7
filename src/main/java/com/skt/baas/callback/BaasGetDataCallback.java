/*
 * Receives raw bytes and an error; it is not a BaasCallback subclass.
 */
package com.skt.baas.callback;

import com.skt.baas.exception.BaasException;

public abstract class BaasGetDataCallback {
	public abstract void onSuccess(byte[] data, BaasException e);
}
