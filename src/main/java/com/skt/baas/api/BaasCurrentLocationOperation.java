/*
 * Hands a stored BaasGeoPoint to a BaasLocationCallback when its async task finishes. The
 * background step does nothing, so the callback receives the same point passed to setOperation,
 * along with the operation's baasException.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasLocationCallback;
import com.skt.baas.task.BaasAndroidAsyncTask;

import org.json.JSONObject;

/**
 * 현재 위치 정보를 가져오기 위해 사용됩니다.
 */
class BaasCurrentLocationOperation extends BaasOperation {
	BaasGeoPoint geoPoint;

	@Override
	protected void validateCustom() {

	}

	@Override
	public void handleResultCustom(JSONObject resultJson) {

	}

	void setOperation(BaasGeoPoint geoPoint, BaasLocationCallback callback) {
		this.geoPoint = geoPoint;
		this.callback = callback;
	}

	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {

			@Override
			public void afterDone() {
				// With no callback set, the finished task has no visible effect.
				if (callback != null)
					((BaasLocationCallback) callback).onSuccess(geoPoint, baasException);
			}

			@Override
			public void workOnBackground() {

			}

		};
	}
}
