/*
 * Tracks validated plugin files by entry key and opens one DPlugin on demand, keeping it until
 * close.
 */
package com.dalrito.sdk.cache;

import android.content.Context;

import com.dalrito.sdk.DPlugin;
import com.dalrito.sdk.JniException;
import com.dalrito.sdk.storage.RecordLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FidCache extends ResourceCache {
	/**
	 * Maps entry key to file; unload leaves it untouched, so entries change only by being
	 * overwritten under the same key.
	 */
	private Map plugins = new HashMap();
	private DPlugin plugin = null;
	
	public FidCache(Context context, File dir, CacheManager manager) {
		super(context, dir, manager);
	}
	
	@Override
	protected Object load(File file, boolean add) {
		try {
			new DPlugin(file).close();
			return this;
		} catch (JniException e) {
			RecordLog.logExceptionWith(12, e, 252, file.getName());
			return null;
		}
	}

	@Override
	public String getType() {
		return "fid6";
	}
	
	@Override
	protected void onLoaded(CacheEntry entry, Object handle, boolean add) {
		plugins.put(entry.getKey(), entry.getFile());
	}

	@Override
	protected void unload(String name) {
	}

	@Override
	public void close() {			
		if (plugin != null) {
			plugin.close();
			plugin = null;
		}
	}
	
	public boolean hasEntries() {
		return !plugins.isEmpty();
	}

	/**
	 * Opens the first file in the map's iteration order; with no entries next() throws
	 * NoSuchElementException, so call this only after hasEntries returns true.
	 */
	public DPlugin getPlugin() {
		if (plugin == null) {
			try {
				plugin = new DPlugin((File) plugins.values().iterator().next());
			} catch (JniException e) {
			}
		}
		return plugin;
	}
}
