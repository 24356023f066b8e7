/*
 * Holds the shared connection settings and header logic that request types build on. The static
 * fields are shared by all requests. makeHeader puts the project key and content type onto a
 * request, and getHttpClient makes a fresh HTTP client for each call.
 */
package com.skt.baas.api;

import android.net.SSLCertificateSocketFactory;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

abstract class BaasRequest {
	
	/**
	 * The endpoint can be overridden with the baas.endpoint system property; otherwise the
	 * built-in default is used.
	 */
	static String endpoint = System.getProperty("baas.endpoint", "https://apis.provider.example");
	static String projectKeyName = "TDCProjectKey";
	static String projectKey;
	static String content_type = "Content-Type";
	static String content_type_json = "application/json;charset=UTF-8";
	static String content_type_multipart = "multipart/form-data; charset=UTF-8; boundary=";
	static String internalSessionToken;
	static String apiVersion;
	static String senderId = "YOUR_GCM_SENDER_ID";
	
	abstract String makeRequest();
	
	void makeHeader(HttpRequestBase http, boolean isUseSessionToken, boolean isUseMaster){
		http.setHeader(projectKeyName, projectKey);
		http.setHeader(content_type, content_type_json);
		// The session token is sent only when the caller asks for it and one has been set.
		if(isUseSessionToken && internalSessionToken != null){
			http.setHeader("sessionToken", internalSessionToken);
		}
		if(isUseMaster){
			http.setHeader("isMaster", "1");
		}	
	}
	
	/**
	 * Multipart variant: the boundary is appended to the content type, and no session token is
	 * sent.
	 */
	void makeHeader(HttpRequestBase http, boolean isUseMaster, String boundary){
		http.setHeader(projectKeyName, projectKey);
		http.setHeader(content_type, content_type_multipart + boundary);
		if(isUseMaster){
			http.setHeader("isMaster", "1");
		}	
	}
	
    static DefaultHttpClient getHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Android's factory, with a 5000 ms handshake timeout and no session cache, serves https
        // on port 443; plain http uses port 80.
        SSLSocketFactory sslSocketFactory = SSLCertificateSocketFactory.getHttpSocketFactory(5000, null);
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        final HttpParams param = new BasicHttpParams();
        ClientConnectionManager cm = new ThreadSafeClientConnManager(param, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(cm, param);

        return client;
    }
}
