package com.dalrito.sdk.cache;

/**
 * A cache file name that is not "<name>.<version>.<extension>".
 */
public class CacheException extends Exception {

	/**
	 * The message is the file name that failed to parse.
	 */
	public CacheException(String name) {
		super(name);
	}
}
