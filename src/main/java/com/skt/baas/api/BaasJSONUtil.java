package com.skt.baas.api;

import android.annotation.SuppressLint;

import com.skt.baas.exception.BaasRuntimeException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between server JSON and BaasObject values, with helpers that merge nested where-clause
 * objects.
 */
@SuppressLint("SimpleDateFormat")
class BaasJSONUtil {

	/**
	 * 시스템에서 생성된 정보를 Date 형태로 변환
	 * @param keyName
	 * @param json
	 * @return
	 */
	Date getSystemDateFromJSONObject(String  keyName, JSONObject json){
	
		String strCreatedAt = json.optString(keyName);            // ISO 포멧
		// 'Z' is a literal in this pattern, so the UTC zone must be set explicitly for correct
		// instants.
		SimpleDateFormat formatCreatedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// 시스템 날짜는 UTC 기준으로 해석한다.
		formatCreatedAt.setTimeZone(TimeZone.getTimeZone("UTC"));   
		        
		Date date = null;
		try {
			date = formatCreatedAt.parse(strCreatedAt);
		} catch (ParseException e) {
			// A malformed or missing value surfaces as an unchecked BaasRuntimeException.
			throw new BaasRuntimeException("Date Parse Error. Wrong date format");
		}
		   
		return date;
	}
	
	/**
	 * 사용자가 입력한 Date class 정보를 파싱하여서 Date 형태로 만든다.
	 * @param keyName
	 * @param json
	 * @return
	 */
	Date getCustomDateFromJSONObject(String  keyName, JSONObject json){
		String strCreatedAt = json.optJSONObject(keyName).optString("iso");            // ISO 포멧
		// Custom dates may come with or without milliseconds, both in UTC. The format without
		// milliseconds is tried first.
		return parseWithoutMilliseconds(strCreatedAt);
	}
	
	private Date parseWithMilliseconds(String strDate) {
		Date date = null;  
		SimpleDateFormat formatCreatedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		formatCreatedAt.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {   
			date = formatCreatedAt.parse(strDate);
		} catch (ParseException e) {
			throw new BaasRuntimeException(e.getMessage());
		}
		return date;
	}

	
	private Date parseWithoutMilliseconds(String strDate) {
		Date date = null;
		SimpleDateFormat formatCreatedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		formatCreatedAt.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {   
			date = formatCreatedAt.parse(strDate);
		} catch (ParseException e) {
			// Falls back to the millisecond format. If that also fails, a BaasRuntimeException is
			// thrown.
			date = parseWithMilliseconds(strDate);
		}
		return date;
	}
	
	/**
	 * JSON 형태를 BaasObject 형태로 파싱한다. 
	 * 
	 * @param oi
	 * @param jo
	 */
	void unMarshallAndAssginToObjectInfo(HashMap<String, Object> oi, JSONObject jo){
		Iterator<String> keyIter = jo.keys();
		// System columns are skipped, so they never enter localData.
		String[] sysColNames = {"createdAt", "updatedAt", "objectId"};
		while(keyIter.hasNext()){
			String k = keyIter.next();
			if(!Arrays.asList(sysColNames).contains(k)){
				//JSONArray or JSONObject
				if(jo.optJSONArray(k) != null){
					((HashMap<String, Object>)oi.get("localData")).put(k, jo.optJSONArray(k));
				}else if(jo.optJSONObject(k) != null){
					//Date class 처리
					if("Date".equals(jo.optJSONObject(k).optString("__type")) && jo.optJSONObject(k).optString("iso") != null){
						// Objects tagged __type "Date" become java.util.Date values.
						Date d = getCustomDateFromJSONObject(k, jo);
						((HashMap<String, Object>)oi.get("localData")).put(k, d);
					
					//Baasfile class 처리
					}else if(jo.optJSONObject(k).has("url") && jo.optJSONObject(k).has("name") 
							&& jo.optJSONObject(k).has("createdAt") && jo.optJSONObject(k).length() == 3){
						
						// Only an object with exactly url, name and createdAt is treated as a
						// file.
						BaasFile bf = new BaasFile(jo.optJSONObject(k).optString("url"), jo.optJSONObject(k).optString("name"), jo.optJSONObject(k).optString("createdAt"));
						((HashMap<String, Object>)oi.get("localData")).put(k, bf);
					
					//GeoPoint class 처리
					}else if(jo.optJSONObject(k).has("latitude") && jo.optJSONObject(k).has("longitude") && jo.optJSONObject(k).length() == 2){
						// Exactly two keys are required. An out-of-range coordinate throws
						// IllegalArgumentException here.
						BaasGeoPoint bgp = new BaasGeoPoint(jo.optJSONObject(k).optDouble("latitude"), jo.optJSONObject(k).optDouble("longitude"));
						((HashMap<String, Object>)oi.get("localData")).put(k, bgp);
					
					//JSON class 처리
					}else{
						((HashMap<String, Object>)oi.get("localData")).put(k, jo.optJSONObject(k));	
					}
				}else{
					((HashMap<String, Object>)oi.get("localData")).put(k, jo.opt(k));
				}
			}
		}
	}
	
	/**
	 * JSONObject에 해당 key가 있으면 기존 JSONObject에 value의 항목들을 병합하고, 없으면 value를 추가한다.
	 * 
	 * @param jo
	 * @param name
	 * @param value
	 */
	synchronized static void putOnJSONObject(JSONObject jo, String name, Object value){
		try {
			// When the key already exists, both the old and new values must be JSONObjects, and
			// they are merged. For example, {"age":{"$gt":1}} plus ("age",{"$lt":5}) gives
			// {"age":{"$gt":1,"$lt":5}}.
			Iterator<String> keys = jo.keys();
		    while ( keys.hasNext() ) {
		    	String key = keys.next();
		        if(name.equals(key)) {
		        	JSONObject keyValue = jo.getJSONObject(key);
		        	Iterator keyValueKeys = ((JSONObject)value).keys();
		        	while ( keyValueKeys.hasNext() ) {
		        		String keyValueKey = (String)keyValueKeys.next();
		        		Object keyValueKeyObj = ((JSONObject)value).get(keyValueKey);
		        		keyValue.put(keyValueKey, keyValueKeyObj);
		        	}
		        	// Remove-then-put replaces the entry with the merged object. The loop returns
		        	// immediately, so the modified key set is never iterated further.
		        	jo.remove(key);
		        	jo.put(key, keyValue);
		        	return;
		        }
		    }
			jo.put(name, value);
		} catch (JSONException e) {
			throw new BaasRuntimeException(e.getMessage());
		}
	}

	/**
	 * name/value 쌍을 JSONObject로 만들어 where의 columnName 항목에 추가(병합)한다.
	 * (where만 해당)
	 * 
	 * @param where
	 * @param columnName
	 * @param name
	 * @param value
	 */
	synchronized static void putOnJSONObjectForWhere(JSONObject where, String columnName, String name, Object value){
		// For example, ("age","$gt",1) on an empty where gives {"age":{"$gt":1}}. A second call
		// with "$lt" merges into the same column.
		JSONObject jo = new JSONObject();
		try {
			putOnJSONObject(jo, name, value);
			putOnJSONObject(where, columnName, jo);	
		} catch (Exception e) {
			throw new BaasRuntimeException(e.getMessage());
		}
	}
	
	/**
	 * JSONObject에서 해당 key의 값을 반환한다.
	 * 
	 * @param jo
	 * @param key
	 * @return
	 */
	synchronized static Object getOnJSONObject(JSONObject jo, String key){
		try {
			// A missing key throws BaasRuntimeException rather than returning null.
			return jo.get(key);
		} catch (JSONException e) {
			throw new BaasRuntimeException(e.getMessage());
		}
	}
}
