package com.dalrito.sdk;

import com.dalrito.oca.AdTag;

/**
 * A cached detection result: the tags found by the "ace" detector.
 */
public class CacheRecord {
	private AdTag[] tags;

	/**
	 * The array is kept as given, not copied, so later changes by the caller show through.
	 */
	public void setTags(AdTag[] tags) {
		this.tags = tags;
	}
}
