package com.dalrito.sdk;

/**
 * Detection was abandoned because its trigger condition no longer holds.
 */
public class DetectionException extends Exception {

	/**
	 * It carries no message or cause; the type alone tells why detection stopped.
	 */
	public DetectionException() {
		super();
	}
}
