/*
 * Sends a push. validateCustom packs the message data and the optional target, schedule and custom
 * fields into objectInfo, and the background task posts it as a PUSH request. The reply gets no
 * handling beyond the shared handleResultCommon call.
 */
package com.skt.baas.api;

import com.skt.baas.callback.BaasSendCallback;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

class BaasServerPushOperation extends BaasServerOperation {
	
	@Override
	protected void validateCustom() {
		objectInfo = new HashMap<String,Object>();
		objectInfo.put("data", baasPush.getData());
		// Channels take precedence over a query: if both are set, only the channel list is sent,
		// and if neither is set, no target key is added.
		if (baasPush.getChannels() != null) {
			objectInfo.put("channels", new JSONArray(baasPush.getChannels()));
		} else if (baasPush.getQuery() != null) {
			objectInfo.put("where",baasPush.getQuery().where);
		}
		if (baasPush.getPushTime() != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			TimeZone tz = TimeZone.getTimeZone("UTC");
			sdf.setTimeZone(tz);
			// The scheduled time is sent as UTC text, in the same pattern the base class uses for
			// dates.
			objectInfo.put("push_time", sdf.format(baasPush.getPushTime()));
		}
		if (baasPush.getCustomData() != null) {
			objectInfo.put("custom", baasPush.getCustomData());
		}
	
	}

	@Override
	public void handleResultCustom(JSONObject resultJson) {
		// do nothing
	}

	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {
			@Override
			public void workOnBackground() {
				String res = new BaasServerRequest(Baas.OpType.PUSH,objectInfo).makeRequest();
				handleResultCommon(res);
			}

			@Override
			public void afterDone() {
				if (callback != null){
					((BaasSendCallback) callback).onSuccess(baasException);
				}
			}
		};
	}

}
