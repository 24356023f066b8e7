/*
 * Receives only an error; unrelated to the BaasCallback base class.
 */
package com.skt.baas.callback;

import com.skt.baas.exception.BaasException;

public abstract class BaasVerifyEmailCallback {
	public abstract void onSuccess(BaasException e);
}
