/*
 * Turns one Baas.OpType plus a loosely typed objectInfo map into a single blocking Apache
 * HttpClient call and returns the raw response body as a String. makeRequest picks a send method
 * from the operation type. Each send method reads the objectInfo keys it needs, builds the URL
 * through BaasURLUtil and sets headers through the inherited makeHeader. Methods that carry data
 * also attach a UTF-8 JSON body. Every path ends in executeRequest, which wraps any failure in
 * BaasRuntimeException, so callers get either a body string or an unchecked exception.
 */
package com.skt.baas.api;

import com.skt.baas.exception.BaasRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses makeHeader, getHttpClient and content_type_json from BaasRequest. An instance serves one
 * call: the operation type and map are fixed at construction.
 */
class BaasServerRequest extends BaasRequest {
	/**
	 * Selects the branch in makeRequest. Any value without its own branch is sent as a GET.
	 */
	protected Baas.OpType opType;
	/**
	 * Keys read depend on the operation: "localData", "dataName", "objectId", "email",
	 * "urlEncodedParamString", "queryString" or "pushSendId". For PUSH, the whole map is the
	 * request body.
	 */
	private HashMap<String, Object> objectInfo;
	/**
	 * Set only by the three-argument constructor and left null by the other one.
	 */
	protected String columnName;

	/**
	 * BaasServer로 요청하는 request의 토대가 되는 클래스
	 * 
	 * @param opType
	 * @param objectInfo
	 */
	public BaasServerRequest(Baas.OpType opType, HashMap<String, Object> objectInfo) {
		this.opType = opType;
		this.objectInfo = objectInfo;
	}

	/**
	 * Used by the save and upsert operations when the value being sent is a BaasFile.
	 */
	public BaasServerRequest(Baas.OpType opType, HashMap<String, Object> objectInfo, String columnName) {
		this.opType = opType;
		this.objectInfo = objectInfo;
		this.columnName = columnName;
	}

	@Override
	String makeRequest() {
		// Stays null for SIGNUP, so callers must accept a null response.
		String res = null;
		BaasLogger.log("Operation Type : " + this.opType);

		if (opType == Baas.OpType.SAVE) {
			res = sendInsert();
		} else if (opType == Baas.OpType.UPSERT) {
			res = sendUpsert();
		} else if (opType == Baas.OpType.DELETE) {
			res = sendDelete();
		} else if (opType == Baas.OpType.LOGIN) {
			res = sendLogin();
		} else if (opType == Baas.OpType.LINK || opType == Baas.OpType.UNLINK) {
			res = sendLink();
		} else if (opType == Baas.OpType.SIGNUP) {
			// SIGNUP sends no request here; the response stays null
		} else if (opType == Baas.OpType.PASSWORDRESET) {
			res = sendPasswordReset();
		} else if (opType == Baas.OpType.VERIFYEMAIL) {
			res = sendVerifyEmail();
		} else if (opType == Baas.OpType.BATCH) {
			res = batch();
		} else if (opType == Baas.OpType.PUSH) {
			res = sendPush();
		} else if (opType == Baas.OpType.PUSH_RESERVED) {
			res = sendGetReservedPush();
		} else if (opType == Baas.OpType.PUSH_DELETE) {
			res = sendDeleteReservedPush();
		} else {
			res = sendGet();
		}
		BaasLogger.log("Http Response : " + res);
		return res;
	}

	/**
	 * POSTs a new record to the collection named by "dataName". No objectId goes into the URL.
	 */
	String sendInsert() {
		JSONObject payload = new JSONObject();
		Map<String, Object> localDataMap = (Map<String, Object>) objectInfo.get("localData");
		Set<String> keySet = localDataMap.keySet();

		for (String keyName : keySet) {
			Object keyValue = localDataMap.get(keyName);
			// Collections are wrapped in JSONArray so they serialize as JSON arrays. For example,
			// {"tags": List["a","b"], "n": 3} becomes {"tags":["a","b"],"n":3}.
			if (keyValue instanceof Collection) {
				BaasJSONUtil.putOnJSONObject(payload, keyName, new JSONArray((Collection) keyValue));
			} else {
				BaasJSONUtil.putOnJSONObject(payload, keyName, keyValue);
			}
		}

		String url = BaasURLUtil.makeUrl((String) objectInfo.get("dataName"));
		HttpPost httpPost = new HttpPost(url);

		// "User" and "Installation" get the header flags (false, true). Every other data name gets
		// (true, false).
		if (objectInfo.get("dataName").equals("User")) {
			makeHeader(httpPost, false, true);
		} else if (objectInfo.get("dataName").equals("Installation")) {
			makeHeader(httpPost, false, true);
		} else {
			makeHeader(httpPost, true, false);
		}

		StringEntity se = null;
		try {
			se = new StringEntity(payload.toString(), "UTF-8");
			se.setContentType(content_type_json);
			BaasLogger.log("save payload : " + payload.toString());
		} catch (UnsupportedEncodingException e1) {
			// The checked encoding exception is rethrown unchecked, keeping only its message.
			throw new BaasRuntimeException(e1.getMessage());
		}
		httpPost.setEntity(se);
		return executeRequest(httpPost);
	}

	/**
	 * Builds the same payload as sendInsert, but PUTs it to the URL of the existing object given
	 * by "dataName" and "objectId".
	 */
	String sendUpsert() {
		JSONObject payload = new JSONObject();
		Map<String, Object> localDataMap = (Map<String, Object>) objectInfo.get("localData");
		Set<String> keySet = localDataMap.keySet();

		for (String keyName : keySet) {
			Object keyValue = localDataMap.get(keyName);
			if (keyValue instanceof Collection) {
				BaasJSONUtil.putOnJSONObject(payload, keyName, new JSONArray((Collection) keyValue));
			} else {
				BaasJSONUtil.putOnJSONObject(payload, keyName, keyValue);
			}
		}

		// A two-argument makeUrl targets one object, while sendInsert's one-argument form targets
		// the collection.
		String url = BaasURLUtil.makeUrl((String) objectInfo.get("dataName"), (String) objectInfo.get("objectId"));
		HttpPut httpPut = new HttpPut(url);
		makeHeader(httpPut, true, false);

		StringEntity se = null;
		try {
			se = new StringEntity(payload.toString(), "UTF-8");
			BaasLogger.log("upsert payload : " + payload.toString());
		} catch (UnsupportedEncodingException e1) {
			throw new BaasRuntimeException(e1.getMessage());
		}

		httpPut.setEntity(se);
		return executeRequest(httpPut);
	}

	String sendDelete() {
		String url = BaasURLUtil.makeUrl((String) objectInfo.get("dataName"), (String) objectInfo.get("objectId"));
		HttpDelete httpDelete = new HttpDelete(url);
		makeHeader(httpDelete, true, false);
		return executeRequest(httpDelete);
	}

	String sendGet() {
		String url = BaasURLUtil.makeUrl((String) objectInfo.get("dataName"), (String) objectInfo.get("objectId"));
		HttpGet httpGet = new HttpGet(url);
		makeHeader(httpGet, true, false);
		return executeRequest(httpGet);
	}

	String sendLogin() {
		// Login is a GET with credentials passed as an already URL-encoded parameter string. Both
		// header flags are false.
		String url = BaasURLUtil.makeUrl(null, null, "login", objectInfo.get("urlEncodedParamString"));
		HttpGet httpGet = new HttpGet(url);
		makeHeader(httpGet, false, false);
		return executeRequest(httpGet);
	}

	/**
	 * Serves both LINK and UNLINK. The "localData" map goes straight into the JSONObject
	 * constructor, without the Collection-to-JSONArray step used by insert and upsert.
	 */
	String sendLink() {
		JSONObject payload = new JSONObject((Map) objectInfo.get("localData"));
		String url = BaasURLUtil.makeUrl((String) objectInfo.get("dataName"), (String) objectInfo.get("objectId"));
		HttpPut httpPut = new HttpPut(url);
		makeHeader(httpPut, true, false);

		StringEntity se = null;
		try {
			se = new StringEntity(payload.toString(), "UTF-8");
			BaasLogger.log("link payload : " + payload.toString());
		} catch (UnsupportedEncodingException e1) {
			throw new BaasRuntimeException(e1.getMessage());
		}
		httpPut.setEntity(se);
		return executeRequest(httpPut);
	}

	/**
	 * Sends a body with a single "email" field, to the "resetpassword" endpoint.
	 */
	String sendPasswordReset() {
		JSONObject payload = new JSONObject();
		BaasJSONUtil.putOnJSONObject(payload, "email", objectInfo.get("email"));
		String url = BaasURLUtil.makeUrl(null, null, "resetpassword", null);
		HttpPost httpPost = new HttpPost(url);
		makeHeader(httpPost, false, true);

		StringEntity se = null;
		try {
			se = new StringEntity(payload.toString(), "UTF-8");
			BaasLogger.log("passwordReset payload : " + payload.toString());
		} catch (UnsupportedEncodingException e1) {
			throw new BaasRuntimeException(e1.getMessage());
		}
		httpPost.setEntity(se);
		return executeRequest(httpPost);
	}

	/**
	 * Same shape as sendPasswordReset, but posts to the "verifyemail" endpoint.
	 */
	String sendVerifyEmail() {
		JSONObject payload = new JSONObject();
		BaasJSONUtil.putOnJSONObject(payload, "email", objectInfo.get("email"));
		String url = BaasURLUtil.makeUrl(null, null, "verifyemail", null);
		HttpPost httpPost = new HttpPost(url);
		makeHeader(httpPost, false, true);

		StringEntity se = null;
		try {
			se = new StringEntity(payload.toString(), "UTF-8");
			BaasLogger.log("verifyEmail payload : " + payload.toString());
		} catch (UnsupportedEncodingException e1) {
			throw new BaasRuntimeException(e1.getMessage());
		}
		httpPost.setEntity(se);
		return executeRequest(httpPost);
	}

	String batch() {
		// The whole "localData" map becomes the body; no per-key conversion is done.
		JSONObject payload = new JSONObject((Map<String, Object>) objectInfo.get("localData"));
		String url = BaasURLUtil.makeUrl((String) objectInfo.get("dataName"));
		HttpPost httpPost = new HttpPost(url);
		makeHeader(httpPost, true, false);
		StringEntity se = null;
		try {
			se = new StringEntity(payload.toString(), "UTF-8");
			se.setContentType(content_type_json);
			BaasLogger.log("batch payload : " + payload.toString());
		} catch (UnsupportedEncodingException e1) {
			throw new BaasRuntimeException(e1.getMessage());
		}
		httpPost.setEntity(se);
		return executeRequest(httpPost);
	}

	String sendPush() {
		// The entire objectInfo map is the push body. POSTs to "Push" with both header flags set
		// to true.
		JSONObject payload = new JSONObject(objectInfo);
		String url = BaasURLUtil.makeUrl("Push");
		HttpPost httpPost = new HttpPost(url);
		makeHeader(httpPost, true, true);
		StringEntity se = null;
		try {
			se = new StringEntity(payload.toString(), "UTF-8");
			se.setContentType(content_type_json);
			BaasLogger.log("push payload : " + payload.toString());
		} catch (UnsupportedEncodingException e) {
			throw new BaasRuntimeException(e.getMessage());
		}
		httpPost.setEntity(se);
		return executeRequest(httpPost);
	}

	String sendGetReservedPush() {
		String url = BaasURLUtil.makeUrl("Push_Reserved");
		// "queryString" is appended to the base URL as-is, with nothing inserted between them. A
		// missing key throws NullPointerException from toString.
		HttpGet httpGet = new HttpGet(url + objectInfo.get("queryString").toString());
		makeHeader(httpGet, true, false);
		return executeRequest(httpGet);
	}

	String sendDeleteReservedPush() {
		String url = BaasURLUtil.makeUrl("Push_Reserved");
		// The push send id is appended directly to the "Push_Reserved" URL to name the reservation
		// to delete.
		HttpDelete httpDelete = new HttpDelete(url + objectInfo.get("pushSendId").toString());
		makeHeader(httpDelete, true, false);
		return executeRequest(httpDelete);
	}

	@SuppressWarnings("deprecation")
	String executeRequest(HttpUriRequest req) {
		HttpClient httpClient = getHttpClient();
		HttpResponse res = null;
		String resp = null;
		try {
			res = httpClient.execute(req);
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			res.getEntity().writeTo(outstream);
			// ByteArrayOutputStream.toString() decodes with the platform default charset, not the
			// UTF-8 used for request bodies.
			resp = outstream.toString();
			outstream.close();
			// The connection manager is shut down after the body has been read, so the client is
			// not reused across calls.
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			// Any failure, including I/O errors and a null entity, surfaces as
			// BaasRuntimeException carrying only the original message.
			throw new BaasRuntimeException(e.getMessage());
		}
		return resp;
	}

}
