/*
 * Writes debug messages to the Android log while Baas.debugSwitch is on. When Baas.serverLog is
 * on, it also saves tagged messages to the server as Log records. initServerLog fetches the
 * project's log configuration on a background task, waits for it, and turns serverLog on if
 * logExpire is positive.
 */
package com.skt.baas.api;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class BaasLogger {

	public static void log(Object obj) {
		if(!Baas.debugSwitch){
			return;
		}
		String message = null;
		if (obj == null) {
			message = "null";
		} else {
			message = String.valueOf(obj.toString());
		}
		Log.d("BaasLogger",message);
	}
	
	@SuppressWarnings("unchecked")
	public static void log(String logType, String msg) {
		log(msg);
		// The local log call comes first, so the message still reaches the Android log (when debug
		// is on) even if server logging is off or the save fails.
		if(!Baas.serverLog){
			return;
		}
		try {
			BaasObject log = new BaasObject("Log");
			log.set("logType", "Custom");
			log.set("code", logType);
			log.set("message", msg);
			log.set("deviceType", "android");
			log.serverSave();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	@SuppressWarnings("rawtypes")
	static AsyncTask<Void,Void,Void> baasLoggerTask = new AsyncTask<Void,Void,Void>(){
		@Override
		protected Void doInBackground(Void... params) {
			try {
				DefaultHttpClient httpClient = null;
				HttpGet httpGet;
				HttpResponse response ;
				String result;
				JSONObject json;
				httpGet = new HttpGet(BaasRequest.endpoint + "/v1/baas/config/log"); 
	     		httpGet.addHeader("TDCProjectKey",BaasRequest.projectKey);
	    		httpClient = new DefaultHttpClient();
     			response = httpClient.execute(httpGet);
	    		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
	    		response.getEntity().writeTo(outstream);
	    		result = outstream.toString();
	    		ClientConnectionManager manager = httpClient.getConnectionManager();  
	    	    manager.shutdown();
	    		json = new JSONObject(result);
	    		// An error reply is only logged, and serverLog keeps its current value.
	    		if(!json.isNull("error")){
	    			Log.e("Log Configuration",json.toString());
	    		}else{
	    			// toString lets parseInt read logExpire whether it arrives as a number or a
	    			// string; for example 30 turns server logging on, while 0 leaves it off.
	    			if(Integer.parseInt(json.get("logExpire").toString())>0)
	    				Baas.serverLog = true;
	    		}
		   	} catch (Exception e) {
		   		e.printStackTrace();
		   	}
			return null;
		}
		
	};
	
	static void initServerLog(){
		try {
			// get() blocks the caller until the config request finishes. An AsyncTask can execute
			// only once, so a second call throws inside this try and the error is printed.
			baasLoggerTask.execute().get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
