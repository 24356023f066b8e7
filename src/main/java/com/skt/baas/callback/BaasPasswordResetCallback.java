/*
 * Receives only an error and stands apart from the BaasCallback hierarchy.
 */
package com.skt.baas.callback;

import com.skt.baas.exception.BaasException;

public abstract class BaasPasswordResetCallback {
	public abstract void onSuccess(BaasException e);
}
