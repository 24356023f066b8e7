/*
 * Fetches at most one row matching a BaasQuery and turns it into a BaasUser, BaasRole or plain
 * BaasObject, chosen by the query's object type. validateCustom builds queryInfo from the query's
 * settings, with the limit pinned to 1. The background step of setAsyncTask sends queryInfo as a
 * FIND request and passes the reply to handleResultCommon. handleResultCustom converts the first
 * element of results and stores it as result for sync calls, or on the async task otherwise.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasQueryCallback;
import com.skt.baas.exception.BaasRuntimeException;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

class BaasQueryFindFirstOperation<T extends BaasObject> extends BaasQueryOperation<T>{
	
	protected void validateCustom() {
		queryInfo = new HashMap<String,Object>();
		queryInfo.put("dataName", baasQuery.dataName);
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		// A caller's limit above 1000 is still rejected here, even though it is then replaced by
		// limit=1.
		if(baasQuery.getLimit()>1000)
			throw new BaasRuntimeException("max limit count is 1000");
		// Always asks for a single row; the query's own limit is never sent.
		params.add(new BasicNameValuePair("limit","1"));
		// skip still applies, so together with order it lets callers pick the row at a given
		// offset.
		if(!Integer.valueOf(-1).equals(baasQuery.getSkip())){
			params.add(new BasicNameValuePair("skip",String.valueOf(baasQuery.getSkip())));
		}
		if(baasQuery.order!=null){
			params.add(new BasicNameValuePair("order",baasQuery.order));
		}
		if(baasQuery.keys!=null){
			params.add(new BasicNameValuePair("keys",Baas.join(baasQuery.keys,",")));
		}
		if(baasQuery.include!=null){
			params.add(new BasicNameValuePair("include",baasQuery.include));
		}
		if(baasQuery.where!=null){
			params.add(new BasicNameValuePair("where",baasQuery.where.toString()));
		}
		String paramString = URLEncodedUtils.format(params, "utf-8");
		queryInfo.put("urlEncodedParamString",paramString);					
	}
	
	
	protected void handleResultCustom(JSONObject resultJson) {
		JSONArray results = resultJson.optJSONArray("results");
		BaasObject obj;
		// An empty results array makes the result null rather than raising an exception.
		if(results.length()>0){
			// The query's object type picks the concrete class. Each branch fills a fresh instance
			// through commonGetHandler and then takes the localData entry from oi onto the object.
			if(baasQuery.getType()==Baas.ObjectType.USER){
				BaasUser bu = new BaasUser();
				HashMap <String,Object> oi = new HashMap<String,Object>();
				commonGetHandler(bu,results.optJSONObject(0),oi);
				bu.localData=(HashMap<String, Object>) oi.get("localData");
				obj=bu;
			}
			else if(baasQuery.getType()==Baas.ObjectType.ROLE){
				BaasRole br = new BaasRole();
				HashMap <String,Object> oi = new HashMap<String,Object>();
				commonGetHandler(br,results.optJSONObject(0),oi);
				br.localData=(HashMap<String, Object>) oi.get("localData");
				obj=br;
			}else{
				// Custom rows are built with the query's dataName.
				BaasObject bo = new BaasObject(baasQuery.dataName);
				HashMap <String,Object> oi = new HashMap<String,Object>();
				commonGetHandler(bo,results.optJSONObject(0),oi);
				bo.localData=(HashMap<String, Object>) oi.get("localData");
				obj=bo;
			}
		}else{
			obj=null;
		}
		if(isSync){
			result = obj;
		}else{
			asyncTask.setResult(obj);
		}	
	}
	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask  (){
			@Override
			public void workOnBackground() {
				// Uses the FIND request type; the single-row limit comes only from the parameters
				// built in validateCustom.
				String res = new BaasQueryRequest(Baas.QType.FIND,queryInfo).makeRequest();
				handleResultCommon(res);
			}
			@Override
			public void afterDone() {
				// The optional callback receives result, cast to BaasObject, along with
				// baasException through onSuccess.
				if(callback  != null){
					((BaasQueryCallback<BaasObject>) callback).onSuccess((BaasObject) result, baasException);
				}
			}
		};
	}
	
}
