/*
 * Lists reserved pushes within a date range. validateCustom puts the start and end dates into
 * objectInfo as a query string, the background task sends a PUSH_RESERVED request, and
 * handleResultCustom rebuilds a BaasPush for each entry of the reply's pushes array. For
 * synchronous calls the list goes into the baasPushList field; otherwise it becomes the task
 * result, which afterDone passes to the callback.
 */
package com.skt.baas.api;

import android.annotation.SuppressLint;

import com.skt.baas.callback.BaasReservedPushCallback;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
class BaasServerPushReserveOperation extends BaasServerOperation {

	
	@Override
	protected void validateCustom() {
		objectInfo = new HashMap<String,Object>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// The text ends in 'Z', so the range is formatted in UTC.
		TimeZone tz = TimeZone.getTimeZone("UTC");
		sdf.setTimeZone(tz);
		// The result has the form ?startDate=...&endDate=..., with both values as
		// yyyy-MM-dd'T'HH:mm:ss'Z' text.
		objectInfo.put("queryString","?startDate="+sdf.format(baasPush.getStartDate())+"&endDate="+sdf.format(baasPush.getEndDate()));
		
	}

	@Override
	public void handleResultCustom(JSONObject resultJson) {
		JSONArray results = resultJson.optJSONArray("pushes");
		List<BaasPush> baasPushList = new ArrayList<BaasPush>();
		for(int i=0; i<results.length();i++){
			BaasPush bp = new BaasPush();
			JSONObject jo = results.optJSONObject(i);
			// Fields are filled in order, so an exception also skips every field after the one
			// that failed; the push is still added to the list below.
			try {
				bp.setPushSendId(jo.getString("pushSendId")); 
				JSONObject requestDataObj = jo.optJSONObject("requestData");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				TimeZone tz = TimeZone.getTimeZone(Locale.getDefault().getDisplayName());
						sdf.setTimeZone(tz);
						bp.setPushTime(sdf.parse(requestDataObj.getString("push_time")));
				bp.setMessage(requestDataObj.optJSONObject("data").getString("alert"));
				// title, custom and where are optional; a where object is wrapped in a new
				// installation query that is set on the push.
				if (requestDataObj.optJSONObject("data").has("title")) {
					bp.setTitle(requestDataObj.optJSONObject("data").getString("title"));
				}
				if (requestDataObj.has("custom")) {
					bp.setCustomData(requestDataObj.optJSONObject("custom"));
				}
				if (requestDataObj.has("where")) {
					BaasQuery<BaasInstallation> query = BaasInstallation.makeQuery();
					query.where = requestDataObj.optJSONObject("where");
					bp.setQuery(query);
				}
			} catch (JSONException e) {
				// malformed entries are kept with whatever fields were read
			} catch (ParseException e) {
				// an unparsable push_time leaves the push time unset
			}
			baasPushList.add(bp);
		}
		// Synchronous callers read the list from the field, while asynchronous callers receive it
		// through the task result.
		if (isSync == true) {
			this.baasPushList = baasPushList;
		}else {
			asyncTask.setResult(baasPushList);
		}
	}

	@Override
	public void setAsyncTask() {
		asyncTask = new BaasAndroidAsyncTask() {
			@Override
			public void workOnBackground() {
				String res = new BaasServerRequest(Baas.OpType.PUSH_RESERVED,objectInfo).makeRequest();
				handleResultCommon(res);
			}

			@Override
			public void afterDone() {
				if (callback != null){
					((BaasReservedPushCallback) callback).onSuccess((List<BaasPush>)result, baasException);
				}
				
			}
		};
	}

}
