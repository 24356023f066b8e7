/*
 * Builds a count request from a BaasQuery and turns the server's reply into an int. validateCustom
 * flattens the query into queryInfo, holding the dataName and a URL-encoded parameter string. The
 * background step of setAsyncTask sends queryInfo as a COUNT request and passes the raw reply to
 * handleResultCommon. handleResultCustom reads the count and stores it either as result or on the
 * async task, depending on isSync.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasCountCallback;
import com.skt.baas.exception.BaasRuntimeException;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

class BaasQueryCountOperation<T extends BaasObject> extends BaasQueryOperation<T>{
	
	protected void validateCustom() {
		queryInfo = new HashMap<String,Object>();
		queryInfo.put("dataName", baasQuery.dataName);
		
		List<NameValuePair> params = new LinkedList<NameValuePair>();

		// Limits over 1000 are rejected before any parameter is built; -1, the unset value, passes
		// this check.
		if(baasQuery.getLimit()>1000)
			throw new BaasRuntimeException("max limit count is 1000");
		// -1 means unset, so limit and skip are only sent when set; for example, limit 20 with
		// skip -1 adds just limit=20.
		if(!Integer.valueOf(-1).equals(baasQuery.getLimit())){
			params.add(new BasicNameValuePair("limit",String.valueOf(baasQuery.getLimit())));
		}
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
		// count=1 is always added, on top of whatever limit, skip and where were set.
		params.add(new BasicNameValuePair("count", "1"));
		String paramString = URLEncodedUtils.format(params, "utf-8");
		queryInfo.put("urlEncodedParamString",paramString);					
	}
	
	
	protected void handleResultCustom(JSONObject resultJson) {
		// optInt yields 0 when the reply has no count field or it cannot be read as a number.
		int count = resultJson.optInt("count");
		// Sync calls read result directly, while background runs hand the value to the task
		// instead.
		if(isSync){
			result = count;
		}else{
			asyncTask.setResult(count);
		}
	}
	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask  (){
			@Override
			public void workOnBackground() {
				String res = new BaasQueryRequest(Baas.QType.COUNT,queryInfo).makeRequest();
				handleResultCommon(res);
			}
			@Override
			public void afterDone() {
				// The callback is optional; when set, it receives result and baasException
				// together through onSuccess, so it must check the exception itself.
				if(callback  != null){
					((BaasCountCallback) callback).onSuccess((Integer) result, baasException);
				}
			}
		};
	}
	
}
