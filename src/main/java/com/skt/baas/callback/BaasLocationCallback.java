/*
 * Receives a BaasGeoPoint location together with an error.
 */
package com.skt.baas.callback;

import com.skt.baas.api.BaasGeoPoint;
import com.skt.baas.exception.BaasException;

public abstract class BaasLocationCallback {
	public abstract void onSuccess(BaasGeoPoint location, BaasException e);
}
