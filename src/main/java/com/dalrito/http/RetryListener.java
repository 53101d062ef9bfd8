package com.dalrito.http;

/**
 * Told when a request succeeded after the given number of retries.
 */
public interface RetryListener {
	/**
	 * retries counts the attempts after the first; a first-time success reports zero.
	 */
	void onRetried(int retries);
}
