/*
 * Removes a linked service's authData from a user over a PUT to the user's object URL. The reply
 * then updates the user's linked service names and authData. validateCustom moves authData out of
 * the object into the request map. handleResultCustom reads that same map back rather than the
 * server's reply. The background task sends an UNLINK request and reports to BaasSaveCallback.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasSaveCallback;
import com.skt.baas.exception.BaasRuntimeException;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class BaasServerUnlinkOperation<T extends BaasObject> extends BaasServerOperation<T> {

	@Override
	protected void validateCustom() {
		objectInfo = new HashMap<String, Object>();
		
		// The body carries only authData, under its own key, so the PUT touches no other field of
		// the user.
		HashMap<String, Object> authMap = new HashMap<String, Object>();
		authMap.put("authData", baasObject.get("authData"));
		// Taken off the object here; after the reply it is put back through setAuthData.
		baasObject.remove("authData");
		
		objectInfo.put("localData", authMap);
		objectInfo.put("dataName", baasObject.dataName);
		objectInfo.put("objectId", baasObject.getObjectId());
	}

	@Override
	protected void handleResultCustom(JSONObject resultJson) {
		HashMap<String, Object> localData = (HashMap<String, Object>) objectInfo.get("localData");
		// Read before the auth data is processed, so that it can be restored below.
		String sessionToken = ((BaasUser)baasObject).getSessionToken();
		if (localData.get("authData") != null) {
			// The stored authData value must be a JSONObject for this cast to work.
			JSONObject userAuthData = (JSONObject) localData.get("authData");
			// Removed from the sent map so that the putAll below does not write it back into
			// localData.
			localData.remove("authData");
			HashSet<String> authTypes = new HashSet<String>();
			try {
				Iterator<String> key = userAuthData.keys();
				while (key.hasNext()) {
					String keyName = key.next();
					// Keys whose value is JSON null are left out. For example,
					// {"facebook":{...},"twitter":null} yields linked names {"facebook"}.
					if (userAuthData.get(keyName) != JSONObject.NULL) {
						authTypes.add(keyName);
					}
				}
			} catch (JSONException e) {
				throw new BaasRuntimeException(e.getMessage());
			}
			((BaasUser)baasObject).setLinkedServiceNames(authTypes);
			((BaasUser)baasObject).setAuthData(userAuthData);
		}
		// The user's own session token stays the one that requests carry.
		BaasRequest.internalSessionToken = sessionToken;
		// What is left of the sent map joins the user's own fields instead of replacing them.
		baasObject.localData.putAll((HashMap<String, Object>) objectInfo.get("localData"));
		refreshLocalData(baasObject);
		// In async mode, the task result is set to the updated user.
		if (!isSync) {
			asyncTask.setResult(baasObject);
		}
	}

	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {

			@Override
			public void workOnBackground() {
				String res = new BaasServerRequest(Baas.OpType.UNLINK, objectInfo).makeRequest();
				handleResultCommon(res);
			}

			@Override
			public void afterDone() {
				if (callback != null) {
					((BaasSaveCallback) callback).onSuccess(baasException);
				}
			}
		};
	}
}
