/*
 * Sends a query as an HTTP GET and returns the response body as a string. makeRequest picks one of
 * three senders by query type. Each sender builds the URL from the data name and the URL-encoded
 * parameter string in queryInfo, adds the JSON headers with the session token, reads the whole
 * body and shuts down the client's connection manager. Any failure is rethrown as
 * BaasRuntimeException carrying only the original message.
 */
package com.skt.baas.api;

import com.skt.baas.exception.BaasRuntimeException;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

class BaasQueryRequest extends BaasRequest {
	
	private Baas.QType qtype;
	private HashMap<String, Object> queryInfo;
	
	public BaasQueryRequest(Baas.QType qtype, HashMap<String, Object> queryInfo){
		this.qtype = qtype;
		this.queryInfo = queryInfo;
	}
	
	@Override
	String makeRequest() {
		BaasLogger.log("Http Method : " + qtype);
		String resp = null;
		// A query type other than GET, FIND or COUNT sends nothing and returns null.
		if(qtype == Baas.QType.GET){
			resp = sendGetQuery();
		} else if(qtype == Baas.QType.FIND){
			resp = sendFindQuery();
		} else if(qtype == Baas.QType.COUNT){
			resp = sendCount();
		}
		BaasLogger.log("Http Response : " + resp);
		return resp;
	}

	String sendGetQuery() {
		HttpClient httpClient = getHttpClient();			
		// Only the GET query puts objectId into the URL; FIND and COUNT pass null there.
		String url = BaasURLUtil.makeUrl((String)queryInfo.get("dataName"), 
				(String)queryInfo.get("objectId"), 
				null, 
				queryInfo.get("urlEncodedParamString"));
		HttpGet httpGet = new HttpGet(url);
		// The session token is added when one is set; none of the three query senders sends the
		// master flag.
		makeHeader(httpGet, true, false);
		HttpResponse response;
		String resp = null;
		try {
			response = httpClient.execute(httpGet);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			response.getEntity().writeTo(outStream);
			// toString decodes the body with the platform's default charset.
			resp = outStream.toString();	
			outStream.close();
			// Each call makes its own client, so its connection manager is shut down once the body
			// is read.
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			throw new BaasRuntimeException(e.getMessage());
		} 
		return resp;	
	}
	
	String sendFindQuery() {
		HttpClient httpClient = getHttpClient();			
		String url = BaasURLUtil.makeUrl((String)queryInfo.get("dataName"), 
				null, 
				null, 
				queryInfo.get("urlEncodedParamString"));
		HttpGet httpGet = new HttpGet(url);
		makeHeader(httpGet, true, false);
		HttpResponse response;
		String resp = null;
		try {
			response = httpClient.execute(httpGet);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			response.getEntity().writeTo(outStream);
			resp = outStream.toString();	
			outStream.close();
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			throw new BaasRuntimeException(e.getMessage());
		} 
		return resp;
	}

	
	String sendCount() {
		HttpClient httpClient = getHttpClient();			
		String url = BaasURLUtil.makeUrl((String)queryInfo.get("dataName"), 
				null, 
				null, 
				queryInfo.get("urlEncodedParamString"));
		HttpGet httpGet = new HttpGet(url);
		makeHeader(httpGet, true, false);
		HttpResponse response;
		String resp = null;
		try {
			response = httpClient.execute(httpGet);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			response.getEntity().writeTo(outStream);
			resp = outStream.toString();	
			outStream.close();
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			throw new BaasRuntimeException(e.getMessage());
		} 
		return resp;
	}
}
