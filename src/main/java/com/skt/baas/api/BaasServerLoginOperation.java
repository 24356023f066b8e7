/*
 * Logs a user in and makes that user the current user. validateCustom encodes the credentials into
 * objectInfo, the background task sends them as a LOGIN request, and handleResultCustom splits the
 * reply into session token, authData and plain fields before saving the user. In the task's
 * afterDone, BaasUser.setCurrentUser is called only when a callback was given.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasLoginCallback;
import com.skt.baas.exception.BaasRuntimeException;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login operation: sends username and password URL-encoded in the query string, then turns the
 * reply into the current user with its session token and linked services.
 */
class BaasServerLoginOperation<T extends BaasObject> extends BaasServerOperation<T> {

	@Override
	protected void validateCustom() {
		objectInfo = new HashMap<String,Object>();
		List<NameValuePair> params = new LinkedList<NameValuePair>();  
		params.add(new BasicNameValuePair("username", baasObject.getString("username")));  
		params.add(new BasicNameValuePair("password", baasObject.getString("password")));
		
		// Example: username "a b" and password "p&q" give "username=a+b&password=p%26q".
		String paramString = URLEncodedUtils.format(params, "utf-8"); 
		objectInfo.put("urlEncodedParamString",paramString);	
		
	}
	
	@Override
	protected void handleResultCustom(JSONObject resultJson) {
		commonGetHandler(baasObject, resultJson, objectInfo);
		// commonGetHandler is expected to have left the reply's fields in objectInfo under
		// localData; the reserved entries are pulled out of that map below.
		HashMap<String, Object> localData = (HashMap<String,Object>)objectInfo.get("localData");
		
		String sessionToken = (String) localData.get("sessionToken");
		// The token is removed from the plain fields because it is kept on the user and in
		// BaasRequest.internalSessionToken instead.
		localData.remove("sessionToken");
		if (localData.get("authData") != null) {
			JSONObject userAuthData = (JSONObject)localData.get("authData");
			HashSet<String> authTypes = new HashSet<String>();
			if (userAuthData != null) {
				localData.remove("authData");
				((BaasUser)baasObject).setAuthData(userAuthData);
			}
			try {
				Iterator<String> key =  userAuthData.keys();
				while(key.hasNext()){
					String keyName = key.next();
					// Each key whose value is not JSON null names a linked service.
					if(userAuthData.get(keyName)!=JSONObject.NULL){
						authTypes.add(keyName);
					}
				}
			} catch (JSONException e) {
				throw new BaasRuntimeException(e.getMessage());
			}
			
			((BaasUser)baasObject).setLinkedServiceNames(authTypes);
		}
		
		((BaasUser)baasObject).setSessionToken(sessionToken);
		BaasRequest.internalSessionToken = sessionToken;
		
		// Unlike linking, where the remaining fields are merged, the reply's remaining fields
		// replace the user's local data wholesale here.
		baasObject.localData = (HashMap<String,Object>)objectInfo.get("localData");
		
		refreshLocalData(baasObject);
		((BaasUser)baasObject).saveCurrentUser((BaasUser)baasObject);
		if (isSync == false) {
			asyncTask.setResult(baasObject);
		} 
		
	}

	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {
			@Override
			public void workOnBackground() {
				String res = new BaasServerRequest(Baas.OpType.LOGIN, objectInfo).makeRequest();
				handleResultCommon(res);
			}

			@Override
			public void afterDone() {
				if (callback != null) {
					BaasUser.setCurrentUser((BaasUser)result);
					((BaasLoginCallback) callback).onSuccess((BaasUser)result, baasException);
				}
			}
		};
		
	}

}
