/*
 * Base for query operations: it holds the query, the request data built from it, and the result
 * handed back to callers.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasCountCallback;
import com.skt.baas.callback.BaasListCallback;
import com.skt.baas.callback.BaasQueryCallback;

import java.util.HashMap;

abstract class BaasQueryOperation<T extends BaasObject> extends BaasOperation {
	
	protected BaasQuery<T> baasQuery;
	/**
	 * Filled by the subclass's validateCustom and read by the request in the background task.
	 */
	protected HashMap<String, Object> queryInfo;
	Object result;

	/**
	 * Only this overload sets isSync; the callback overloads leave it as it was.
	 */
	public void setQuery(BaasQuery<T> baasQuery) {
		this.isSync = true;
		this.baasQuery = baasQuery;
	}
	
	public void setQuery(BaasQuery<T> baasQuery, BaasQueryCallback<T> callback) {
		this.baasQuery = baasQuery;
		this.callback = callback;
	}
	
	public void setQuery(BaasQuery<T> baasQuery, BaasListCallback<T> callback) {
		this.baasQuery = baasQuery;
		this.callback = callback;
	}
	
	public void setQuery(BaasQuery<T> baasQuery, BaasCountCallback callback) {
		this.baasQuery = baasQuery;
		this.callback = callback;
	}
	
	
}
