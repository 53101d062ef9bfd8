/*
 * Runs every loaded object detector over a native handle and gathers each detector's tags and run
 * time into JSON keyed by detector name. Files are validated at load by opening and closing an
 * ObjectDetector; onLoaded then records a DetectorEntry per entry key, and detectAll or detect
 * read that map. detectAll can stop between detectors when its trigger condition lapses.
 */
package com.dalrito.sdk.cache;

import android.content.Context;
import android.os.SystemClock;

import com.dalrito.oca.AdTag;
import com.dalrito.oca.NativeHandle;
import com.dalrito.sdk.CacheRecord;
import com.dalrito.sdk.DetectionException;
import com.dalrito.sdk.JniException;
import com.dalrito.sdk.ObjectDetector;
import com.dalrito.sdk.scheduling.TriggerReceiver;
import com.dalrito.sdk.storage.RecordLog;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectCache extends ResourceCache {
	private Map detectors = new HashMap();
	
	public ObjectCache(Context context, File baseDir, CacheManager manager) {
		super(context, baseDir, manager);
	}

	/**
	 * A JNI failure is logged and that detector adds neither a time nor a result; the recorded
	 * time covers only the detect call, not the JSON and tag conversion.
	 */
	private void detectInto(String name, DetectorEntry de, CacheRecord cacheRecord, boolean cacheTags, NativeHandle handle, JSONObject json, JSONObject jsonTime) {
		long t = SystemClock.elapsedRealtime();
		AdTag [] tags;
		try {
			tags = de.getDetector().detect(handle);
		} catch (JniException e) {
			RecordLog.logExceptionWith(12, e, 262, name);
			return;
		}
		t = SystemClock.elapsedRealtime() - t;
		try {
			jsonTime.put(de.getName(), t);
		} catch (JSONException e) {
			RecordLog.logExceptionWith(12, e, 246, name);
		}
		
		// Only the detector keyed "ace" stores its tags in the record, and only when cacheTags is
		// set; detect passes a null record with cacheTags false.
		if (cacheTags) {
			if (name.equals("ace")) {
				cacheRecord.setTags(tags);
			}
		}
		
		JSONArray array = new JSONArray();
		for (AdTag tag : tags) {
			array.put(tag.toString());
		}
		
		try {
			json.put(de.getName(), array);
		} catch (JSONException e) {
			RecordLog.logExceptionWith(12, e, 68, name);
		}
	}
	
	@Override
	protected Object load(File file, boolean add) {
		ObjectDetector det = null;
		try {
			det = new ObjectDetector(file.getAbsolutePath());
			if (add) {
				RecordLog.log(12, 263, file.getName());
			}
			// Boolean.TRUE only marks success: the detector opened here is closed in finally, and
			// any exception, not just a JNI one, rejects the file.
			return Boolean.TRUE;
		} catch (Exception e) {
			RecordLog.logExceptionWith(12, e, 264, file.getName());
			return null;
		} finally {
			if (det != null) {
				det.close();
			}
		}
	}

	@Override
	public String getType() {
		return "obj6";
	}
	
	public JSONObject detectAll(CacheRecord cacheRecord, boolean cacheTags, NativeHandle handle, boolean abortable, TriggerReceiver trigger, JSONObject times) throws DetectionException {
		JSONObject json = new JSONObject();
		if (detectors.size() == 0) {
			return json;
		}
		
		for (Iterator it = detectors.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry cde = (Map.Entry) it.next();
			String name = (String) cde.getKey();
			DetectorEntry de = (DetectorEntry) cde.getValue();
			
			detectInto(name, de, cacheRecord, cacheTags, handle, json, times);
			
			// Checked after each detector, so an abort throws away the partial result but leaves
			// the times already written in the caller's object.
			if (abortable && !trigger.isConditionMet()) {
				throw new DetectionException();
			}
		}
		return json;
	}
	
	public void detect(NativeHandle handle, String name, JSONObject json, JSONObject jsonTime) {
		DetectorEntry de = (DetectorEntry) detectors.get(name);
		if (de != null) {
			detectInto(name, de, null, false, handle, json, jsonTime);
		}
	}
	
	@Override
	protected void onLoaded(CacheEntry entry, Object handle, boolean add) {
		detectors.put(entry.getKey(), new DetectorEntry(entry.getName(), entry.getFile()));
	}

	@Override
	protected void unload(String name) {
		detectors.remove(name);
	}
	
	/**
	 * Closes each entry but leaves them all in the map.
	 */
	@Override
	public void close() {
		for (Iterator it = detectors.values().iterator(); it.hasNext(); ) {
			DetectorEntry de = (DetectorEntry) it.next();
			de.close();
		}
	}
	
	public boolean hasEntries() {
		return !detectors.isEmpty();
	}
}
