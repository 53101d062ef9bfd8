package com.dalrito.http;

/**
 * A value that governs retries: an Integer number of attempts or a Long delay in milliseconds.
 */
public interface RetryPolicy {
	/**
	 * Callers cast this to Integer or Long, so a value of the other type throws
	 * ClassCastException.
	 */
	Object getValue();
}
