/*
 * Base for server operations: apply validates input, has the subclass build its async task, then
 * runs it. In sync mode the call blocks and any failure lands in baasException for the caller to
 * check; otherwise the task runs in the background and errors are stored on the task.
 * handleResultCommon parses the JSON reply, diverts error replies, and passes the rest to
 * handleResultCustom. commonGetHandler and refreshLocalData copy server fields onto a BaasObject
 * and prune its local data.
 */
package com.skt.baas.api;

import com.skt.baas.exception.BaasException;
import com.skt.baas.exception.BaasRuntimeException;
import com.skt.baas.task.BaasAndroidAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaasOperation {
	
	protected BaasJSONUtil baasOperationUtil = new BaasJSONUtil();
	public HashMap<String, Object> objectInfo;

	/**
	 * Decides where errors go: baasException when true, asyncTask when false.
	 */
	protected boolean isSync;
	protected BaasAndroidAsyncTask asyncTask;
	protected Object callback;
	/**
	 * Null after a sync apply means success; BaasPush.send and similar callers throw it when set.
	 */
	public BaasException baasException;
	
	protected abstract void validateCustom() throws BaasRuntimeException;
	protected void validateCommonConcern() {
		validateCustom();
	}
	
	public abstract void setAsyncTask();
	protected abstract void handleResultCustom(final JSONObject result);
	protected void handleResultCommon(final String result) {
		JSONObject errJSON = null;
		try {
			errJSON = new JSONObject(result);
		} catch (JSONException e) {
			// A reply that is not JSON becomes an unchecked exception rather than a stored error.
			throw new BaasRuntimeException(e.getMessage());
		}
		if(!errJSON.isNull("error")) {
			JSONObject errCode = errJSON.optJSONObject("error");
			// An error with id 200 or 201, or with no id at all, counts as success and falls
			// through. For example, id "404" stores a BaasException and skips handleResultCustom.
			if((!errCode.isNull("id")) && (!errCode.optString("id").equals("200") && !errCode.optString("id").equals("201"))) {
				if (isSync) {
					baasException = new BaasException(errCode);
				} else {	
					asyncTask.setBaasException(new BaasException(errCode));
				}
				return;
			}
		}
		
		handleResultCustom(errJSON);
	}
	
	/**
	 * In sync mode the caller waits on get(); a failure of the background work or of the wait
	 * becomes baasException. Callers therefore read baasException afterwards to learn the outcome.
	 */
	protected void runTask() {
		BaasAndroidAsyncTask t = asyncTask;
		if (isSync) {
			try {
				t.execute().get();
				// An error already set by handleResultCommon wins; otherwise any error the task
				// recorded is taken.
				if (baasException == null)
					baasException = t.getBaasException();
			} catch (Exception e) {
				e.printStackTrace();
				baasException = new BaasException(e);
			}
		} else {
			t.execute();
		}
	}
	public void apply() {
		validateCommonConcern();
		// setAsyncTask must run before runTask, because runTask reads asyncTask.
		setAsyncTask();
		runTask();		
	}
	
	@SuppressWarnings("unchecked")
	public <K extends BaasObject> void commonGetHandler(K o,JSONObject resultJson, HashMap<String, Object> objectInfo) {
		o.setObjectId(resultJson.optString("objectId"));
		Date d = baasOperationUtil.getSystemDateFromJSONObject("createdAt", resultJson);
		o.setCreatedAt(d);
		if(resultJson.has("updatedAt")){
			d = baasOperationUtil.getSystemDateFromJSONObject("updatedAt", resultJson);
			o.setUpdatedAt(d);
		}
		//BaasUser
		if(o instanceof BaasUser){
			if(resultJson.has("emailVerified")){
				((BaasUser)o).setEmailVerified(resultJson.optBoolean("emailVerified"));
				// Removed so the flag is not unmarshalled into the object's data below; email is
				// left in place.
				resultJson.remove("emailVerified");
			}
			if(resultJson.has("email")){		
				((BaasUser)o).setUserEmail(resultJson.optString("email"));
			}
		}		
		// Resets localData to an empty map so fields from an earlier fetch do not survive.
		objectInfo.put("localData", new HashMap<String,Object>());
		new BaasJSONUtil().unMarshallAndAssginToObjectInfo(objectInfo,resultJson);
	}
	
	protected <T extends BaasObject> void refreshLocalData(T baasObject){
		//refresh localData
		Set<String> keys = baasObject.localData.keySet();
		List <String> deleteKeys = new ArrayList<String>();
		Iterator<String> authKey;
		for(String key : keys){
			// Values whose string form contains __op, __type or $ are dropped. A key hit by
			// several tests is listed more than once, and the repeated removal is harmless.
			if(baasObject.localData.get(key).toString().contains("__op")){
				deleteKeys.add(key);
			}
			if(baasObject.localData.get(key).toString().contains("__type")){
				deleteKeys.add(key);
			}
			if(baasObject.localData.get(key).toString().contains("$")){
				deleteKeys.add(key);
			}
			// Assumes the object is a BaasUser and the value is a JSONObject; services mapped to
			// JSONObject.NULL are not counted as linked.
			if(key.equals("authData")){				
				((BaasUser)baasObject).setAuthData((JSONObject)baasObject.localData.get(key)); // update AuthData 
				Set<String> authTypes = new HashSet<String>();
				try {
					authKey =  ((JSONObject)baasObject.localData.get(key)).keys();
					while(authKey.hasNext()){
						String keyName = authKey.next();
						if(((JSONObject)baasObject.localData.get(key)).get(keyName)!=JSONObject.NULL){
							authTypes.add(keyName); // save linked Service Names
						}
					}
				} catch (JSONException e) {
					throw new BaasRuntimeException(e.getMessage());
				}
				((BaasUser)baasObject).setLinkedServiceNames(authTypes); // Linked Service Names
				deleteKeys.add(key); // authData remove
			}
		}
		// Removal waits until here, because removing inside the first loop would change the key
		// set while it is being iterated.
		for(String key : deleteKeys){
			baasObject.localData.remove(key);
		}
		
	}
}
