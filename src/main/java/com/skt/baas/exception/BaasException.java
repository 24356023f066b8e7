/*
 * Checked SDK error built from a message, a cause, or a server error JSON object whose "message",
 * "code" and "id" fill the message, code and statusCode. The other constructors leave code at 0
 * and statusCode null.
 */
package com.skt.baas.exception;

import org.json.JSONObject;

public class BaasException extends Exception {

	private static final long serialVersionUID = 1L;
	private int code;
	private String statusCode;
	
	public int getCode() { return code; }
	public String getStatusCode() { return statusCode; }

	public BaasException(String error) {
		super(error);
	}
	
	public BaasException(JSONObject errObj) {
		super(errObj.optString("message"));
		this.code = errObj.optInt("code");
		this.statusCode = errObj.optString("id");
	}

	public BaasException(String error, Throwable cause) {
		super(error, cause);
	}

	public BaasException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
