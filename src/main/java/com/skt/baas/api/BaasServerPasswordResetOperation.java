/*
 * Requests a password reset for a user. Only the user's email goes into the PASSWORDRESET request,
 * and the reply's content is not read here. The callback is passed only baasException, with no
 * result object.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasPasswordResetCallback;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

class BaasServerPasswordResetOperation<T extends BaasObject> extends BaasServerOperation<T> {

	@Override
	protected void validateCustom() {
		objectInfo = new HashMap<String,Object>();
		objectInfo.put("email", ((BaasUser)baasObject).getUserEmail());
	}
	
	@Override
	protected void handleResultCustom(JSONObject resultJson) {
		refreshLocalData(baasObject);
	}

	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {
			@Override
			public void workOnBackground() {
				String res = new BaasServerRequest(Baas.OpType.PASSWORDRESET, objectInfo).makeRequest();
				handleResultCommon(res);
			}

			@Override
			public void afterDone() {
				if (callback != null) {
					((BaasPasswordResetCallback)callback).onSuccess(baasException);
				}
				
			}
		};
	}

}
