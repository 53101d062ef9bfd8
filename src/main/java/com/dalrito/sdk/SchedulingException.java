package com.dalrito.sdk;

/**
 * Thrown when the SDK cannot record its scheduling state (preferences, marker files).
 */
public class SchedulingException extends Exception {

	public SchedulingException() {
		super();
	}

	/**
	 * The underlying failure is kept as the cause, for the logs.
	 */
	public SchedulingException(Throwable cause) {
		super(cause);
	}
}
