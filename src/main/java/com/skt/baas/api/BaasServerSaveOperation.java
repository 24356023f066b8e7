/*
 * Saves a new BaasObject through a background SAVE request and copies the server's reply back onto
 * the object. When the reply carries a sessionToken, the object is also installed as the current
 * user and its token becomes the shared session token. The outcome reaches
 * BaasSaveCallback.onSuccess after the task finishes.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasSaveCallback;
import com.skt.baas.exception.BaasException;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class BaasServerSaveOperation<T extends BaasObject> extends BaasServerOperation<T> {

	@Override
	protected void validateCustom() {
		// Converts the instance before localData is captured, so the map sent holds the converted
		// fields.
		convertInstanceToJSONObject();

		// No objectId is included, because the insert posts to the collection URL.
		objectInfo = new HashMap<String, Object>();
		objectInfo.put("localData", baasObject.localData);
		objectInfo.put("dataName", baasObject.dataName);
	}

	@Override
	public void handleResultCustom(JSONObject resultJson) {
		// An empty JSON reply leaves the object untouched.
		if (resultJson.toString().equals("{}")) {
			return;
		}

		baasObject.setObjectId(resultJson.optString("objectId"));
		Date date = baasOperationUtil.getSystemDateFromJSONObject("createdAt", resultJson);
		baasObject.setCreatedAt(date);
		try {
			// A sessionToken marks a user sign-up. The object is cast to BaasUser, made the
			// current user and persisted, and the token is stored in the static
			// BaasRequest.internalSessionToken.
			if (resultJson.has("sessionToken")) {
				((BaasUser) baasObject).setSessionToken((String) resultJson.get("sessionToken"));
				BaasUser.setCurrentUser((BaasUser) baasObject);
				BaasRequest.internalSessionToken = (String) resultJson.get("sessionToken");
				refreshLocalData(baasObject);
				((BaasUser) baasObject).saveCurrentUser((BaasUser) baasObject);
			}
			refreshLocalData(baasObject);
		} catch (JSONException e) {
			((BaasSaveCallback) callback).onSuccess(new BaasException(e.getMessage()));
		}
	}

	@Override
	public void setAsyncTask() {
		asyncTask	= new BaasAndroidAsyncTask() {
			@Override
			public void workOnBackground() {
				// When this entry is a BaasFile, the request is built with the object's
				// columnName.
				Object bsObj		= baasObject.localData.get("localData");
				String res			= null;
				if(bsObj instanceof BaasFile) {
					res				= new BaasServerRequest(Baas.OpType.SAVE, objectInfo, baasObject.columnName).makeRequest();
				} else {
					res				= new BaasServerRequest(Baas.OpType.SAVE, objectInfo).makeRequest();
				}
				// The raw reply goes through handleResultCommon, which leads to handleResultCustom
				// on this class.
				handleResultCommon(res);
			}
			@Override
			public void afterDone() {
				// With no callback, errors recorded in baasException are not reported anywhere.
				if (callback != null) {
					((BaasSaveCallback) callback).onSuccess(baasException);
				}
			}
		};
	}
}
