/*
 * Asks the server to send a verification mail to the user's email address, in the background, and
 * reports through BaasVerifyEmailCallback. The request map holds only the email, taken from the
 * object cast to BaasUser.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasVerifyEmailCallback;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

class BaasServerVerifyEmailOperation<T extends BaasObject> extends BaasServerOperation<T> {

	@Override
	protected void validateCustom() {
		objectInfo = new HashMap<String, Object>();
		objectInfo.put("email", ((BaasUser) baasObject).getUserEmail());
	}

	@Override
	protected void handleResultCustom(JSONObject resultJson) {
		// The server's reply is not read; only the object's local data is refreshed.
		refreshLocalData(baasObject);
	}

	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {
			@Override
			public void workOnBackground() {
				String res = new BaasServerRequest(Baas.OpType.VERIFYEMAIL, objectInfo).makeRequest();
				handleResultCommon(res);
			}

			@Override
			public void afterDone() {
				if (callback != null) {
					((BaasVerifyEmailCallback) callback).onSuccess(baasException);
				}
			}
		};
	}
}
