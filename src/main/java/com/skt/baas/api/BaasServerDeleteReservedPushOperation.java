/*
 * Cancels a reserved push by its send id. The reply is ignored and only baasException is passed to
 * the callback.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasDeleteReservedPushCallback;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

class BaasServerDeleteReservedPushOperation extends BaasServerOperation {

	@Override
	protected void validateCustom() {
		objectInfo = new HashMap<String, Object>();
		// The id is stored with a leading slash, so an id abc is kept as /abc.
		objectInfo.put("pushSendId", "/" + baasPush.getPushSendId());
	}

	@Override
	public void handleResultCustom(JSONObject resultJson) {
		// No Result 
	}

	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {
			public void workOnBackground() {
				// The request is typed PUSH_DELETE and built from objectInfo alone.
				String res = new BaasServerRequest(Baas.OpType.PUSH_DELETE, objectInfo).makeRequest();
				handleResultCommon(res);
			}
			
			public void afterDone() {
				if(callback != null ){
					((BaasDeleteReservedPushCallback)callback).onSuccess(baasException);
				}
			}
		};
	}

}
