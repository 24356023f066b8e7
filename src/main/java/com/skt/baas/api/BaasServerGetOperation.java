/*
 * Reloads an existing object from the server by objectId and merges the reply into it.
 * validateCustom passes localData, the data name and objectId. commonGetHandler parses the reply
 * into objectInfo, whose localData is then copied back to the object before refreshLocalData runs,
 * and afterDone tells a BaasGetCallback the outcome.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasGetCallback;
import com.skt.baas.exception.BaasRuntimeException;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

class BaasServerGetOperation<T extends BaasObject> extends BaasServerOperation<T> {
	
	
	@Override
	protected void validateCustom() {
		// Without objectId there is nothing to fetch, so it fails before objectInfo is built.
		if(baasObject.getObjectId() == null){
			throw new BaasRuntimeException("업데이트 시 objectId는 필수입니다.");
		}
		objectInfo = new HashMap<String, Object>();
		objectInfo.put("localData", baasObject.localData);
		objectInfo.put("dataName", baasObject.dataName);
		objectInfo.put("objectId", baasObject.getObjectId());
	}

	@Override
	protected void handleResultCustom(JSONObject resultJson) {
		commonGetHandler(baasObject, resultJson, objectInfo);
		String objectType = baasObject.getClass().getSimpleName();
		if("User".equals(objectType)){
		} else if("Role".equals(objectType)){
		}
			
		baasObject.localData = (HashMap<String, Object>)objectInfo.get("localData");
		refreshLocalData(baasObject); 	
	}

	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {
			public void workOnBackground() {
				String res = new BaasServerRequest(Baas.OpType.GET, objectInfo).makeRequest();
				handleResultCommon(res);
			}
			
			public void afterDone() {
				if(callback != null ){
					((BaasGetCallback)callback).onSuccess(baasException);
				}
			}
		};
	}

}
