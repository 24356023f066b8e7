/*
 * Turns a list query into a FIND request and turns the JSON reply into typed objects.
 * validateCustom checks the query and packs the data name and a URL-encoded parameter string into
 * queryInfo. The background task sends that through BaasQueryRequest and hands the reply to
 * handleResultCommon, and handleResultCustom builds the list. The list goes into result for
 * synchronous calls or into the async task otherwise, and afterDone gives result to a
 * BaasListCallback.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasListCallback;
import com.skt.baas.exception.BaasRuntimeException;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

class BaasQueryFindOperation<T extends BaasObject> extends  BaasQueryOperation<T> {

	@Override
	protected void validateCustom() {
		queryInfo = new HashMap<String, Object>();
		queryInfo.put("dataName", baasQuery.dataName);
		
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		// A limit above 1000 is rejected before any request is built. -1 means no limit was set,
		// so the parameter is left out, and any other value up to 1000 is sent.
		if(baasQuery.getLimit() > 1000){
			throw new BaasRuntimeException("max limit count is 1000");
		} else if(!Integer.valueOf(-1).equals(baasQuery.getLimit())) {
			params.add(new BasicNameValuePair("limit", String.valueOf(baasQuery.getLimit())));
		}
		// Skip follows the same -1 rule; with limit 20, skip -1 and order name, the encoded string
		// becomes limit=20&order=name.
		if(!Integer.valueOf(-1).equals(baasQuery.getSkip())){
			params.add(new BasicNameValuePair("skip", String.valueOf(baasQuery.getSkip())));
		}
		if(baasQuery.order != null){
			params.add(new BasicNameValuePair("order", baasQuery.order));
		}
		
		if(baasQuery.keys != null){
			// Selected keys are sent as one comma-joined value.
			params.add(new BasicNameValuePair("keys", Baas.join(baasQuery.keys, ",")));
		}
		
		if(baasQuery.include != null){
			params.add(new BasicNameValuePair("include", baasQuery.include));
		}
		
		if(baasQuery.where != null){
			// The where condition is sent as its string form and is percent-encoded with the other
			// parameters by URLEncodedUtils.format.
			params.add(new BasicNameValuePair("where", baasQuery.where.toString()));
		}
		
		String paramString = URLEncodedUtils.format(params, "utf-8");
		queryInfo.put("urlEncodedParamString", paramString);
	}

	@Override
	protected void handleResultCustom(JSONObject resultJson) {
		JSONArray results = resultJson.optJSONArray("results");
		List<T> list = new ArrayList<T>();
		// Each entry of results becomes one new object whose class is picked from the query type:
		// BaasUser, BaasRole, or a BaasObject named after the query's data name.
		for(int i=0; i<results.length(); i++){
			if(baasQuery.getType() == Baas.ObjectType.USER){
				BaasUser user = new BaasUser();
				HashMap<String, Object> info = new HashMap<String, Object>();
				commonGetHandler(user, results.optJSONObject(i), info);
				user.localData = (HashMap<String, Object>)info.get("localData");
				list.add((T) user);
			} else if(baasQuery.getType() == Baas.ObjectType.ROLE){
				BaasRole role = new BaasRole();
				HashMap<String, Object> info = new HashMap<String, Object>();
				commonGetHandler(role, results.optJSONObject(i), info);
				role.localData = (HashMap<String, Object>)info.get("localData");
				list.add((T) role);
			} else {
				BaasObject object = new BaasObject(baasQuery.dataName);
				HashMap<String, Object> info = new HashMap<String, Object>();
				commonGetHandler(object, results.optJSONObject(i), info);
				object.localData = (HashMap<String, Object>)info.get("localData");
				list.add((T) object);	
			}
		
		}
		if(isSync){
			result = list;
		} else {
			asyncTask.setResult(list);
		}	
	}

	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {
			public void workOnBackground() {
				// Reads queryInfo, which validateCustom builds, so validation has to run before
				// this request is made.
				String res = new BaasQueryRequest(Baas.QType.FIND, queryInfo).makeRequest();
				handleResultCommon(res);			
			}
			
			public void afterDone() {
				if(callback != null ){
					((BaasListCallback<T>)callback).onSuccess((List<T>)result, baasException); 
				}
			}
		};
	}

}
