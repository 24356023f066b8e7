/*
 * Unchecked SDK error carrying only a message string.
 */
package com.skt.baas.exception;

public class BaasRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -893332284358348443L;

	public BaasRuntimeException(String error) {
		super(error);
	}
}
