/*
 * Deletes one stored object by data name and objectId. The reply carries nothing to read, so only
 * baasException reaches the BaasDeleteCallback.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasDeleteCallback;
import com.skt.baas.exception.BaasRuntimeException;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

class BaasServerDeleteOperation<T extends BaasObject> extends BaasServerOperation<T> {

	@Override
	protected void validateCustom() {	
		// Both objectId and dataName are needed. objectId is checked first, so when both are
		// missing its message is the one thrown.
		if(baasObject.getObjectId() == null){
			throw new BaasRuntimeException("삭제 시 objectId는 필수입니다.");
		} else if(baasObject.getDataName() == null){
			throw new BaasRuntimeException("삭제 시 dataName은 필수입니다.");
		}
		objectInfo = new HashMap<String, Object>();
		objectInfo.put("dataName", baasObject.dataName);
		objectInfo.put("objectId", baasObject.getObjectId());
	}

	@Override
	public void handleResultCustom(JSONObject resultJson) {
		 // No Result
	}

	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {
			public void workOnBackground() {
				// Reads objectInfo, which validateCustom fills.
				String res = new BaasServerRequest(Baas.OpType.DELETE, objectInfo).makeRequest();
				handleResultCommon(res);
			}
			
			public void afterDone() {
				if(callback != null ){
					((BaasDeleteCallback)callback).onSuccess(baasException);
				}
			}
		};
	}

}
