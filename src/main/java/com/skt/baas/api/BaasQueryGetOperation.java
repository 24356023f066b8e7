/*
 * Fetches a single object by id as a GET query and returns it as a typed object. validateCustom
 * requires objectId and packs objectId, the data name and the optional keys and include parameters
 * into queryInfo. The background task sends a GET request and passes the reply to
 * handleResultCommon, then handleResultCustom builds the object. The object goes into result when
 * synchronous or into the async task otherwise, and afterDone hands result to a BaasQueryCallback.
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
import org.json.JSONObject;

class BaasQueryGetOperation<T extends BaasObject> extends BaasQueryOperation<T> {
	
	@Override
	protected void validateCustom() {
		// No request can be made without objectId, so it fails here before queryInfo exists.
		if(baasQuery.objectId == null){
			throw new BaasRuntimeException("업데이트 시 objectId는 필수입니다.");
		}
		queryInfo = new HashMap<String, Object>();
		queryInfo.put("objectId", baasQuery.objectId);
		queryInfo.put("dataName", baasQuery.dataName);
		
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		if(baasQuery.keys != null){
			params.add(new BasicNameValuePair("keys", Baas.join(baasQuery.keys, ",")));
		}
		if(baasQuery.include != null){
			params.add(new BasicNameValuePair("include", baasQuery.include));
		}
		// Limit, skip, order and where are not sent for a single-object fetch; only keys and
		// include are.
		String paramString = URLEncodedUtils.format(params, "utf-8");
		queryInfo.put("urlEncodedParamString", paramString);
	}

	@Override
	protected void handleResultCustom(JSONObject resultJson) {
		// The class follows the query type. Each branch copies the parsed localData into the new
		// object and calls refreshLocalData before storing it.
		if(baasQuery.getType() == Baas.ObjectType.USER){
			BaasUser user = new BaasUser();
			HashMap<String, Object> info = new HashMap<String, Object>();
			commonGetHandler(user, resultJson, info);
			user.localData = (HashMap<String, Object>)info.get("localData");
			refreshLocalData(user);
			if(isSync){
				result = user;
			} else {
				asyncTask.setResult(user);
			}	
		} else if(baasQuery.getType() == Baas.ObjectType.ROLE){
			BaasRole role = new BaasRole();
			HashMap<String, Object> info = new HashMap<String, Object>();
			commonGetHandler(role, resultJson, info);
			role.localData = (HashMap<String, Object>)info.get("localData");
			refreshLocalData(role);
			if(isSync){
				result = role;
			} else {
				asyncTask.setResult(role);
			}
		} else {
			BaasObject object = new BaasObject(baasQuery.dataName);
			HashMap<String, Object> info = new HashMap<String, Object>();
			commonGetHandler(object, resultJson, info);		
			object.localData = (HashMap<String, Object>)info.get("localData");
			refreshLocalData(object);
			if(isSync){
				result = object;
			} else {
				asyncTask.setResult(object);
			}
		}
	}

	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {
			public void workOnBackground() {
				String res = new BaasQueryRequest(Baas.QType.GET, queryInfo).makeRequest();
				handleResultCommon(res);
			}
			
			public void afterDone() {
				if(callback != null ){
					((BaasQueryCallback<T>)callback).onSuccess((T)result, baasException); 
				}
			}
		};
		
	}

}
