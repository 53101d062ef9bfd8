/*
 * Base for a directory of versioned resource files of one type, with the installed version of each
 * name kept in SharedPreferences. refresh stages work from a server offer: removals of installed
 * files and downloads of newer versions as additions. commit applies removals before additions,
 * updating files, stored versions and routing rules, and subclass state through unload and
 * onLoaded. scan rebuilds subclass state from the files already installed.
 */
package com.dalrito.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrito.http.HttpClient2;
import com.dalrito.sdk.AdDatabase;
import com.dalrito.sdk.SchedulingException;
import com.dalrito.sdk.storage.Logger;
import com.dalrito.sdk.storage.RecordLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResourceCache {
	private final SharedPreferences prefs;
	private final File dir;
	protected final CacheManager manager;

	private final List additions = new ArrayList();
	private final List removals = new ArrayList();
	
	protected ResourceCache(Context context, File baseDir, CacheManager manager) {
		// getType runs before subclass fields are initialised, so it must return a value that does
		// not depend on them.
		prefs = context.getSharedPreferences("fv" + getType(), Context.MODE_PRIVATE);
		dir = new File(baseDir, getType());
		dir.mkdirs();
		this.manager = manager;
	}
	
	protected abstract Object load(File file, boolean add);
	public abstract String getType();

	/**
	 * Canonical paths reject names that leave the directory or nest below it, such as "../x.bin"
	 * or "a/x.bin".
	 */
	private boolean isDirectChild(String file) {
		try {
			File f = new File(dir, file).getCanonicalFile();
			return dir.getCanonicalFile().equals(f.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	public final void commit(AdDatabase db) throws SchedulingException {
		for (Iterator it = removals.iterator(); it.hasNext(); ) {
			String file = (String) it.next();
			// refresh only queues names with exactly one dot, so "foo.bin" gives name "foo" and
			// the logged name becomes "foo.<stored version>.bin".
			int p = file.indexOf('.');
			String name = file.substring(0, p);
			unload(name);
			new File(dir, file).delete();
			StringBuilder rbuf = new StringBuilder();
			rbuf.append(name).append('.').append(prefs.getInt(name, 0)).append(file.substring(p));
			String removedFileName = prefs.edit().remove(name).commit() ? rbuf.toString() : null;
			// A failed preference write throws before the lists are cleared, after this file is
			// already deleted, leaving later removals and all additions pending.
			if (removedFileName == null) {
				throw new SchedulingException();
			}
			db.deleteRoutingRule(getType(), name);
			RecordLog.log(12, 234, getType(), removedFileName);
		}
		
		for (Iterator it = additions.iterator(); it.hasNext(); ) {
			CacheFileName cfn = (CacheFileName) it.next();
			String name = cfn.getName();
			// Example: staged "foo.3.bin" loads, the old "foo" is unloaded, "foo.bin" is deleted,
			// the download is renamed to "foo.bin" and foo is stored as version 3; a file that
			// fails to load is just deleted.
			Object loaded = load(cfn.getFile(), true);
			if (loaded != null) {
				unload(name);
				File file = cfn.getBaseFile();
				file.delete();
				cfn.getFile().renameTo(file);
				int version = cfn.getVersion();
				SharedPreferences.Editor ed = prefs.edit().putInt(name, version);
				if (!ed.commit()) {
					throw new SchedulingException();
				}
				CacheEntry entry = new CacheEntry(this, name, file, version);
				onLoaded(entry, loaded, true);
				db.addRoutingRule(getType(), name);
			} else {
				cfn.getFile().delete();
			}
		}
		removals.clear();
		additions.clear();
		// Gives subclasses the chance to release what they opened, as scan does after loading.
		close();
	}
	
	protected abstract void onLoaded(CacheEntry entry, Object handle, boolean add);
	
	protected abstract void unload(String name);		
	
	public final void refresh(JSONObject fids, JSONArray removed, HttpClient2 client, String secret) {
		if (removed != null) {
			for (int i = 0; i < removed.length(); i++) {
				String name;
				try {
					name = removed.getString(i);
				} catch (JSONException e) {
					RecordLog.logExceptionWith(12, e, 233, getType());
					continue;
				}
				int p0 = name.indexOf('.');
				// Only names with exactly one dot that resolve inside the directory are
				// considered.
				if (p0 == -1 || name.indexOf('.', p0 + 1) > -1 || !isDirectChild(name)) {
					continue;
				}
				
				// A removal is skipped when a file of the same name is offered again.
				boolean found = false;
				String s = name.substring(0, p0 + 1);
				if (fids != null) {
					for (Iterator it = fids.keys(); it.hasNext(); ) {
						String name1 = (String) it.next();
						if (name1.startsWith(s)) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					// Only names that have a stored version are queued, so unknown files are never
					// removed.
					if (prefs.contains(name.substring(0, p0))) {
						removals.add(name);
					}
				}
			}
		}
		
		if (fids != null) {
			for (Iterator it = fids.keys(); it.hasNext(); ) {
				String file = (String) it.next();
				String sha;
				try {
					sha = fids.getString(file);
				} catch (JSONException e) {
					RecordLog.logExceptionWith(12, e, 78);
					continue;
				}
				CacheFileName cfn;
				try {
					cfn = new CacheFileName(file);
				} catch (CacheException e) {
					Logger.error(12, 14, file);
					continue;
				}
				if (!isDirectChild(file)) {
					Logger.error(12, 14, file);
					continue;
				}
				// A missing entry reads as -1, so even version 0 of a new name is downloaded,
				// while an equal or older version is skipped.
				if (prefs.getInt(cfn.getName(), -1) < cfn.getVersion()) {
					File downloadedFile = new File(dir, file);
					String fileName = new StringBuilder(getType()).append('/').append(file).toString();
					String dynPath = new StringBuilder("dyn/").append(fileName).append(secret).toString();
					String downloadedSha;
					try {
						downloadedSha = client.download(dynPath, downloadedFile);
					} catch (Exception e) {
						RecordLog.logExceptionWith(12, e, 80, file);
						downloadedFile.delete();
						continue;
					}
					// The download is kept only if it is non-empty and the client either reports
					// no hash or one equal to the offered value.
					if (!(downloadedFile.length() > 0 && (downloadedSha == null || downloadedSha.equals(sha)))) {
						downloadedFile.delete();
						RecordLog.log(12, 249, fileName);
						continue;
					}
					
					CacheFileName cfn2;
					try {
						cfn2 = new CacheFileName(downloadedFile);
					} catch (CacheException e) {
						downloadedFile.delete();
						continue;
					}
					additions.add(cfn2);
					RecordLog.log(12, 79, fileName);
				}
			}
		}
	}
	
	public final void scan() {
		if (dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				String name = file.getName(); 
				int p = name.indexOf('.');
				// Files with no dot or several dots, such as leftover "foo.3.bin" downloads, are
				// deleted instead of loaded; a name with no stored version loads as version 0.
				if (p == -1 || name.indexOf('.', p + 1) > -1) {
					file.delete();
					continue;
				}
				name = name.substring(0, p);
				int version = prefs.getInt(name, 0);
				Object loaded = load(file, false);
				if (loaded != null) {
					CacheEntry entry = new CacheEntry(this, name, file, version);
					onLoaded(entry, loaded, false);
				} else {
					file.delete();
				}
			}
			close();
		}
	}
	
	public void close() {
	}
}
