/*
 * Sends a batch of object changes in one request and applies the reply for each item.
 * validateCustom passes the object's localData, which holds the requests array, and the data name.
 * The background task sends them as a BATCH request and handleResultCustom walks the results.
 * afterDone reports to a save, upsert or delete callback, whichever type it is.
 */
package com.skt.baas.api;

import android.annotation.SuppressLint;

import com.skt.baas.callback.BaasDeleteCallback;
import com.skt.baas.callback.BaasSaveCallback;
import com.skt.baas.callback.BaasUpsertCallback;
import com.skt.baas.exception.BaasException;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BaasServerBatchOperation<T extends BaasObject> extends BaasServerOperation<T> {

	@Override
	protected void validateCustom() {
		objectInfo = new HashMap<String, Object>();
		objectInfo.put("localData", baasObject.localData);
		objectInfo.put("dataName", baasObject.dataName);
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public void handleResultCustom(JSONObject resultJson) {
		JSONArray results = resultJson.optJSONArray("results");
		String method = "POST";
	    
		try {
			// The first request's method decides how all results are treated; if it cannot be
			// read, POST is assumed.
			method = ((JSONObject)(((JSONArray)baasObject.localData.get("requests")).get(0))).getString("method");
		} catch (JSONException e) {
		} 
		    
		for(int i=0; i<results.length(); i++){
			// An error entry becomes the operation's exception. When several entries fail, each
			// overwrites the one before, so only the final one is reported.
			if(!results.optJSONObject(i).isNull("error")){
				if(isSync){
					baasException = new BaasException(results.optJSONObject(i).optJSONObject("error").optString("message"));
				} else {
					asyncTask.setBaasException(new BaasException(results.optJSONObject(i).optJSONObject("error").optString("message")));
				}	
			} else {
				if("POST".equals(method)){
					try {
						// Result i is matched to baasObjectList entry i, so the replies must come
						// in request order. A missing field skips that object silently.
						baasObjectList.get(i).setObjectId(results.optJSONObject(i).getJSONObject("success").getString("objectId"));				
						// createdAt is parsed as "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC; a parse failure
						// leaves it unset without raising an error.
						SimpleDateFormat formatCreatedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
						formatCreatedAt.setTimeZone(TimeZone.getTimeZone("UTC"));
						baasObjectList.get(i).setCreatedAt(formatCreatedAt.parse(results.optJSONObject(i).getJSONObject("success").getString("createdAt")));	
					} catch (JSONException e) {
					} catch (ParseException e) {
					}
				}
			}
		}
		
		refreshLocalData(baasObject);
	}


	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {
			public void workOnBackground() {
				String res = new BaasServerRequest(Baas.OpType.BATCH, objectInfo).makeRequest();
				handleResultCommon(res);
			}
			
			public void afterDone() {
				if(callback != null ){
					// Callbacks of any other type are not called.
					if(callback instanceof BaasSaveCallback){
						((BaasSaveCallback)callback).onSuccess(baasException);
					} else if(callback instanceof BaasUpsertCallback){
						((BaasUpsertCallback)callback).onSuccess(baasException);
					} else if(callback instanceof BaasDeleteCallback){
						((BaasDeleteCallback)callback).onSuccess(baasException);
					}
				}
			}
		};
	}
}
