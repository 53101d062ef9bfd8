package com.dalrito.sdk;

/**
 * A native net could not be loaded or run.
 */
public class NetException extends RuntimeException {

	/**
	 * It is unchecked, so callers of a net need not declare it.
	 */
	public NetException(String message) {
		super(message);
	}
}
