package com.dalrito.sdk;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that start with a prefix.
 */
public class PrefixFileFilter implements FilenameFilter {
	private final String prefix;

	public PrefixFileFilter(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public boolean accept(File dir, String name) {
		// The match is case-sensitive on the bare name; the directory is not consulted.
		return name.startsWith(prefix);
	}
}
