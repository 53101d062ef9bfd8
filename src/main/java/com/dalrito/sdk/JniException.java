package com.dalrito.sdk;

/**
 * A native call returned no result.
 */
public class JniException extends RuntimeException {

	/**
	 * It is unchecked, so native call sites need not declare it.
	 */
	public JniException(String message) {
		super(message);
	}
}
