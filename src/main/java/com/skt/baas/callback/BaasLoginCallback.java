/*
 * Receives a BaasUser and an error; not a BaasCallback subclass.
 */
package com.skt.baas.callback;

import com.skt.baas.api.BaasUser;
import com.skt.baas.exception.BaasException;

public abstract class BaasLoginCallback {
	public abstract void onSuccess(BaasUser user, BaasException e);
}
