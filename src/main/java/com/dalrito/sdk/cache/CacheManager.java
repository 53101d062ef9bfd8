/*
 * Owns one cache per resource type and passes each lifecycle call to all of them. scanAll loads
 * what is already on disk, updateAll gives each cache its slice of the server's offered and
 * removed lists, and commitAll applies the staged changes and records routing rules in the
 * database. Every cache gets this manager and the shared base directory, and keeps its files in a
 * subdirectory named by its type.
 */
package com.dalrito.sdk.cache;

import android.content.Context;

import com.dalrito.http.HttpClient2;
import com.dalrito.sdk.AdDatabase;
import com.dalrito.sdk.SchedulingException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CacheManager {
	private final ObjectCache objectCache;
	private final FidCache fidCache;
	private final DNetCache dnetCache;
	/**
	 * Keyed by type string, so the three caches are visited in HashMap order, not insertion order.
	 */
	private final Map caches;
	
	public CacheManager(Context context, File baseDir) {
		objectCache = new ObjectCache(context, baseDir, this);
		fidCache = new FidCache(context, baseDir, this);
		dnetCache = new DNetCache(context, baseDir, this);
		
		caches = new HashMap();
		caches.put("obj6", objectCache);
		caches.put("fid6", fidCache);
		caches.put("dnet", dnetCache);
	}
	
	/**
	 * A missing or non-matching type key throws JSONException, which is ignored, so refresh
	 * receives null and skips that half of its work.
	 */
	private void updateCache(HttpClient2 client, String secret, JSONObject fids, JSONObject removed, ResourceCache cache) {
		JSONObject offeredFids = null;
		try {
			if (fids != null) {
				offeredFids = fids.getJSONObject(cache.getType());
			}
		} catch (JSONException e) {
		}
		JSONArray removedNames = null;
		try {
			if (removed != null) {
				removedNames = removed.getJSONArray(cache.getType());
			}
		} catch (JSONException e) {
		}
		cache.refresh(offeredFids, removedNames, client, secret);
	}
	
	public void scanAll() {
		for (Iterator it = caches.values().iterator(); it.hasNext(); ) {
			((ResourceCache) it.next()).scan();
		}
	}
	
	public void updateAll(HttpClient2 client, String secret, JSONObject fids, JSONObject removed) {
		for (Iterator it = caches.values().iterator(); it.hasNext(); ) {
			ResourceCache rc = (ResourceCache) it.next();
			updateCache(client, secret, fids, removed, rc);
		}
	}
	
	/**
	 * A cache whose commit throws ends the loop, so caches not yet visited keep their staged
	 * changes.
	 */
	public void commitAll(AdDatabase db) throws SchedulingException {
		for (Iterator it = caches.values().iterator(); it.hasNext(); ) {
			((ResourceCache) it.next()).commit(db);
		}
	}
	
	public void closeAll() {
		for (Iterator it = caches.values().iterator(); it.hasNext(); ) {
			((ResourceCache) it.next()).close();
		}
	}
	
	/**
	 * The dnet cache may be empty without affecting readiness.
	 */
	public boolean isReady() {
		return objectCache.hasEntries() && fidCache.hasEntries();
	}

	public ObjectCache getObjectCache() {
		return objectCache;
	}

	public FidCache getFidCache() {
		return fidCache;
	}

	public DNetCache getDnetCache() {
		return dnetCache;
	}
}
