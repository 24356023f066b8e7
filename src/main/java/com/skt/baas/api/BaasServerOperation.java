/*
 * Base for server-backed operations. The setOperation overloads store the target object, push or
 * list together with a callback or sync flag, and subclasses read these fields when they build
 * objectInfo and handle the reply. convertInstanceToJSONObject rewrites the object's localData in
 * place into the JSON shapes sent to the server. Only the list overload derives isSync from
 * whether a callback was given; the overloads taking a boolean set it directly, and the rest leave
 * it unchanged.
 */
package com.skt.baas.api;

import android.annotation.SuppressLint;

import com.skt.baas.callback.BaasCallback;
import com.skt.baas.callback.BaasDeleteReservedPushCallback;
import com.skt.baas.callback.BaasLoginCallback;
import com.skt.baas.callback.BaasPasswordResetCallback;
import com.skt.baas.callback.BaasReservedPushCallback;
import com.skt.baas.callback.BaasSaveCallback;
import com.skt.baas.callback.BaasSendCallback;
import com.skt.baas.callback.BaasVerifyEmailCallback;
import com.skt.baas.exception.BaasException;
import com.skt.baas.exception.BaasRuntimeException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

abstract class BaasServerOperation<T extends BaasObject> extends BaasOperation {
	@SuppressLint("SimpleDateFormat")
	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	protected BaasPush baasPush;
	protected List<BaasPush> baasPushList;
	protected T baasObject;
	protected List<T> baasObjectList;
	
	public BaasServerOperation() {
		// The pattern ends in a literal 'Z', so dates are written in UTC.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	@SuppressWarnings("unchecked")
	public void setOperation(T baasObject) {
		this.baasObject = baasObject;
	}

	@SuppressWarnings("unchecked")
	public void setOperation(T baasObject, boolean isSync) {
		this.baasObject = baasObject;
		this.isSync = isSync;
	}
	
	@SuppressWarnings("unchecked")
	public void setOperation(T baasObject, BaasCallback<?> callback) {
		this.baasObject = baasObject;
		this.callback = callback;
	}

	@SuppressWarnings("unchecked")
	public void setOperation(T baasObject, BaasLoginCallback callback) {
		this.baasObject = baasObject;
		this.callback = callback;
	}

	@SuppressWarnings("unchecked")
	public void setOperation(T baasObject, BaasSaveCallback callback) {
		this.baasObject = baasObject;
		this.callback = callback;
	}

	@SuppressWarnings("unchecked")
	public void setOperation(T baasObject, BaasPasswordResetCallback callback) {
		this.baasObject = baasObject;
		this.callback = callback;
	}
	
	@SuppressWarnings("unchecked")
	public void setOperation(T baasObject, BaasVerifyEmailCallback callback) {
		this.baasObject = baasObject;
		this.callback = callback;
	}
	
	public void setOperation(BaasPush baasPush, BaasSendCallback callback) {
		this.baasPush = baasPush;
		this.callback = callback;
	}
	
	public void setOperation(BaasPush baasPush, BaasReservedPushCallback callback) {
		this.baasPush = baasPush;
		this.callback = callback;
	}
	
	public void setOperation(BaasPush baasPush, BaasDeleteReservedPushCallback callback) {
		this.baasPush = baasPush;
		this.callback = callback;
	}
	
	public void setOperation(BaasPush baasPush, boolean isSync) {
		this.baasPush = baasPush;
		this.isSync = isSync;
	}
	
	public void setOperation(List<T> baasObjectList, BaasCallback<Void> callback) {
		this.baasObjectList = baasObjectList;
		this.callback = callback;
		// A null callback marks the list operation synchronous, and any non-null callback marks it
		// asynchronous.
		if (callback == null) {
			isSync = true;
		} else {
			isSync = false;
		}
	}
	
	/**
	 * Converts each value of baasObject.localData in place: Dates become
	 * {"__type":"Date","iso":...}, and files, geo points and saved objects become their JSON
	 * forms; any other value is left unchanged. For a HashMap, replacing the value under an
	 * existing key is not a structural change, so put is allowed while iterating its key set.
	 */
	public void convertInstanceToJSONObject() {
		
		Set<String> keySet = baasObject.localData.keySet();
		Iterator<String> itrStr = keySet.iterator();
		JSONObject dateValue;
		JSONObject alreadySavedFile = null;
		JSONObject pointerObj=null;
		while (itrStr.hasNext()){
			String keysName = itrStr.next();
			
			if (baasObject.localData.get(keysName) instanceof Date) {
				Date date = (Date)baasObject.localData.get(keysName);
				dateValue = new JSONObject();
				BaasJSONUtil.putOnJSONObject(dateValue,"__type","Date");
				BaasJSONUtil.putOnJSONObject(dateValue,"iso",sdf.format(date));
				baasObject.localData.put(keysName, dateValue);
			} else if (baasObject.localData.get(keysName) instanceof BaasFile) {
				
				BaasFile bf = (BaasFile) baasObject.localData.get(keysName);
				// A file that already has a URL is sent as its url, name and createdAt, without
				// being saved again.
				if (bf.getUrl() != null) {
					alreadySavedFile = new JSONObject();
					BaasJSONUtil.putOnJSONObject(alreadySavedFile, "url", bf.getUrl());
					BaasJSONUtil.putOnJSONObject(alreadySavedFile, "name", bf.getName());
					BaasJSONUtil.putOnJSONObject(alreadySavedFile, "createdAt", bf.getCreatedAt());
					baasObject.localData.put(keysName, alreadySavedFile);
				} else {
					
					try {
						// A file without a URL is first saved through serverSave. A failure is
						// rethrown unchecked and stops the loop, so keys already visited stay
						// converted and the rest are untouched.
						bf.serverSave();
						baasObject.localData.put(keysName, bf.getFileToJSONObject());
					} catch (BaasException e) {
						throw new BaasRuntimeException(e.getMessage());
					}
				}
			} else if (baasObject.localData.get(keysName) instanceof BaasGeoPoint) {
				BaasGeoPoint bgp = (BaasGeoPoint)baasObject.localData.get(keysName);
				baasObject.localData.put(keysName,bgp.getGeoPointToJSONObject());
			} else if (baasObject.localData.get(keysName) instanceof BaasObject) {
				BaasObject pointer = (BaasObject)baasObject.localData.get(keysName);
				// A related object is sent as a Pointer with dataName and objectId, but only once
				// it has an objectId.
				if (pointer.getObjectId() != null) {
					pointerObj = new JSONObject();
					BaasJSONUtil.putOnJSONObject(pointerObj, "__type", "Pointer");
					BaasJSONUtil.putOnJSONObject(pointerObj, "dataName", pointer.getDataName());
					BaasJSONUtil.putOnJSONObject(pointerObj, "objectId", pointer.getObjectId());
					baasObject.localData.put(keysName, pointerObj);
				} else {
					// Without an objectId the key is logged, then dropped from localData itself
					// through the key-set iterator, so it is not sent at all.
					BaasLogger.log(keysName+"의 Value 에 objectId가 존재하지 않습니다.");
					// remove through the iterator so the loop can continue
					itrStr.remove();
				}
			} 
		}
	}
	
	
	
}
