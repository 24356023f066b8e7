/*
 * Links outside sign-in data to an existing user: validateCustom moves the object's authData into
 * a request map along with its dataName and objectId, the background task sends that map as a LINK
 * request, and handleResultCustom puts the authData back on the user and records which services
 * are linked. objectInfo is the state shared by these steps, so validateCustom has to run before
 * the task's background work starts.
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

class BaasServerLinkOperation<T extends BaasObject> extends BaasServerOperation<T> {

	@Override
	protected void validateCustom() {
		objectInfo = new HashMap<String,Object>();
		HashMap<String,Object> authMap = new HashMap<String,Object>();
		authMap.put("authData", baasObject.get("authData"));
		// authData is taken off the object here and travels only inside objectInfo, so the object
		// lacks it until the reply handling puts it back.
		baasObject.remove("authData");
		objectInfo.put("localData", authMap);
		objectInfo.put("dataName",baasObject.dataName);
		objectInfo.put("objectId",baasObject.getObjectId());
	}
	
	@Override
	protected void handleResultCustom(JSONObject resultJson) {
		// Reads the localData map built in validateCustom; the user keeps its own session token.
		HashMap<String, Object> localData = (HashMap<String,Object>)objectInfo.get("localData");
		String sessionToken = ((BaasUser)baasObject).getSessionToken();
		if (localData.get("authData") != null) {
			JSONObject userAuthData = (JSONObject)localData.get("authData");
			localData.remove("authData");
			HashSet<String> authTypes = new HashSet<String>();
			try {
				// Only services whose value is not JSON null count as linked; for
				// {"facebook":{...},"twitter":null} the set becomes {facebook}.
				Iterator<String> key =  userAuthData.keys();
				while(key.hasNext()){
					String keyName = key.next();
					if(userAuthData.get(keyName)!=JSONObject.NULL){
						authTypes.add(keyName);
					}
				}
			} catch (JSONException e) {
				throw new BaasRuntimeException(e.getMessage());
			}
			((BaasUser)baasObject).setLinkedServiceNames(authTypes);
			((BaasUser)baasObject).setAuthData(userAuthData);
		}
		BaasRequest.internalSessionToken = sessionToken;
		
		// What is left of the sent map joins the user's own fields instead of replacing them.
		baasObject.localData.putAll((HashMap<String,Object>)objectInfo.get("localData"));
		
		refreshLocalData(baasObject);
		// An asynchronous run hands the user to the task as its result; a synchronous run leaves
		// the updated object in place for the caller.
		if (isSync == false) {
			asyncTask.setResult(baasObject);
		} 
		
	}

	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {
			@Override
			public void workOnBackground() {
				String res = new BaasServerRequest(Baas.OpType.LINK, objectInfo).makeRequest();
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
