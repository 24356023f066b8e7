/*
 * Receives a list of objects of type T, a BaasObject subtype, with an error.
 */
package com.skt.baas.callback;

import com.skt.baas.api.BaasObject;
import com.skt.baas.exception.BaasException;

import java.util.List;

public abstract class BaasListCallback<T extends BaasObject> {
	public abstract void onSuccess(List<T> objects, BaasException e);
}
