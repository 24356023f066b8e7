/*
 * Updates an existing object through a PUT of a copy of its localData. For users, username and
 * emailVerified are left out of that copy. When the value in the object's columnName is a
 * BaasFile, the request goes out as a SAVE with that column instead. After a reply, updatedAt is
 * set from it and serverGetInBackground is called on the object. BaasUpsertCallback receives the
 * outcome.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasUpsertCallback;
import com.skt.baas.exception.BaasRuntimeException;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

class BaasServerUpsertOperation<T extends BaasObject> extends BaasServerOperation<T> {

	@Override
	protected void validateCustom() throws BaasRuntimeException {
		// Checked before any conversion, so an object without an objectId fails before any request
		// is made.
		if (baasObject.getObjectId() == null) {
			throw new BaasRuntimeException("업데이트 시 objectId는 필수입니다.");
		}
		convertInstanceToJSONObject();

		objectInfo = new HashMap<String, Object>();
		HashMap<String, Object> tempData = new HashMap<String, Object>();

		// A shallow copy, so the removals below leave the object's own localData untouched.
		tempData.putAll(baasObject.localData);

		BaasLogger.log("tempData : " + tempData.toString());

		// For a USER, {"username":"a","age":3,"emailVerified":true} is sent as {"age":3}.
		if (baasObject.objectType == Baas.ObjectType.USER) {
			if(tempData.containsKey("username"))
				tempData.remove("username");
		}

		if (baasObject.objectType == Baas.ObjectType.USER) {
			if(tempData.containsKey("emailVerified"))
				tempData.remove("emailVerified");
		}

		objectInfo.put("localData", tempData);
		objectInfo.put("dataName", baasObject.dataName);
		objectInfo.put("objectId", baasObject.getObjectId());
	}

	@Override
	public void handleResultCustom(JSONObject resultJson) {
		Date date = baasOperationUtil.getSystemDateFromJSONObject("updatedAt", resultJson);
		baasObject.setUpdatedAt(date);
		// Called after updatedAt is set.
		baasObject.serverGetInBackground();		
	}

	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {
			@Override
			public void workOnBackground() {
				String res			= null;
				Object bsObj 		= baasObject.localData.get(baasObject.columnName);
				
				if(bsObj instanceof BaasFile) {
					// The SAVE path POSTs to the collection URL; the objectId in objectInfo is not
					// used by that request.
					res				= new BaasServerRequest(Baas.OpType.SAVE, objectInfo, baasObject.columnName).makeRequest();
				} else {
    				res				= new BaasServerRequest(Baas.OpType.UPSERT, objectInfo).makeRequest();
				}
				
				handleResultCommon(res);
			}

			@Override
			public void afterDone() {
				if (callback != null) {
					((BaasUpsertCallback) callback).onSuccess(baasException);
				}
			}
		};
	}
}
