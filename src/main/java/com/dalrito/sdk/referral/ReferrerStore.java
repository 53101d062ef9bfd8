package com.dalrito.sdk.referral;

/**
 * Holds the install referrer last tracked in this process.
 */
public class ReferrerStore {
	private static String referrer;

	/**
	 * The value lives in a static field, so it is lost when the process ends.
	 */
	public static synchronized void store(String value) {
		referrer = value;
	}
}
