/*
 * Splits a cache file name of the form name.version.extension into its parts and, for a file on
 * disk, derives the unversioned file in the same directory that the versioned one replaces.
 */
package com.dalrito.sdk.cache;

import java.io.File;

public class CacheFileName {
	private String name;
	private int version;
	private File file;
	private String versionedName, extension;

	public CacheFileName(File file) throws CacheException {
		this.file = file;
		parse(file.getName());
	}
	
	public CacheFileName(String name) throws CacheException {
		file = null;
		parse(name);		
	}
	
	// Expects "<name>.<version>.<extension>".
	private void parse(String name) throws CacheException {
		int p = name.lastIndexOf('.');
		if (p == -1) {
			throw new CacheException(name);
		}
		extension = name.substring(p + 1); 
		versionedName = name.substring(0, p);
		// For "a.b.3.bin" this gives name "a.b", version 3 and extension "bin"; fewer than two
		// dots or a non-integer version throw CacheException.
		int q = name.lastIndexOf('.', p - 1);
		if (q == -1) {
			throw new CacheException(name);
		}
		try {
			version = Integer.parseInt(name.substring(q + 1, p));
		} catch (NumberFormatException e) {
			throw new CacheException(name);
		}
		this.name = name.substring(0, q);
	}

	public File getFile() {
		return file;
	}
	
	public String getName() {
		return name;
	}

	public int getVersion() {
		return version;
	}
	
	/**
	 * Null for instances built from a bare name; "dir/foo.3.bin" maps to "dir/foo.bin".
	 */
	public File getBaseFile() {
		return (file != null ? new File(file.getParent(), name + '.' + extension) : null);
	}
}
