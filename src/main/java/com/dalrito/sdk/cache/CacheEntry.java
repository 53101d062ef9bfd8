package com.dalrito.sdk.cache;

import java.io.File;

/**
 * A loaded cache file: its name (the key the cache unloads it by), version and file.
 */
public class CacheEntry {
	private final String name;
	private final File file;
	private final int version;

	/**
	 * The cache argument is not kept.
	 */
	public CacheEntry(ResourceCache cache, String name, File file, int version) {
		this.name = name;
		this.file = file;
		this.version = version;
	}

	public File getFile() {
		return file;
	}

	/**
	 * The versioned name, e.g. "ace.3", under which results are reported.
	 */
	public String getName() {
		// For example, name "ace" and version 3 give "ace.3".
		return name + '.' + version;
	}

	/**
	 * The plain name, e.g. "ace", as {@link ResourceCache#unload(String)} receives it.
	 */
	public String getKey() {
		return name;
	}
}
