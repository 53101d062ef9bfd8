/*
 * Holds a single net file. load checks that a file opens as a DNet, onLoaded keeps the latest
 * entry, and the net is opened lazily on first use and closed by unload.
 */
package com.dalrito.sdk.cache;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.dalrito.oca.NativeHandle;
import com.dalrito.sdk.DNet;
import com.dalrito.sdk.NetException;
import com.dalrito.sdk.storage.RecordLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DNetCache extends ResourceCache {
	private DNet net;
	private CacheEntry entry;
	
	public DNetCache(Context context, File dir, CacheManager manager) {
		super(context, dir, manager);
	}
	
	/**
	 * A failed open is swallowed; because net stays null, the next call tries again.
	 */
	private DNet getNet() {
		if (net == null && entry != null) {
			try {
				net = new DNet(entry.getFile().getAbsolutePath());
			} catch (NetException e) {
			}
		}
		return net;
	}
	
	// Returns this cache when the file opens as a net, null otherwise.
	@Override
	protected Object load(File file, boolean add) {
		Object rc = this;
		try {
			new DNet(file.getAbsolutePath()).close();
			if (add) {
				RecordLog.log(342, 343, file.getName());
			}
		} catch (NetException e) {
			if (add) {
				RecordLog.logExceptionWith(342, e, 344, file.getName());
			}
			rc = null;
		}
		return rc;
	}

	@Override
	public String getType() {
		return "dnet";
	}

	public void detect(NativeHandle handle, JSONObject json, JSONObject time) {
		long t = SystemClock.elapsedRealtime();
		DNet net = getNet();
		if (net != null) {
			byte[] buf = net.run(handle);
			t = SystemClock.elapsedRealtime() - t;
			// A null run result is put as null, which JSONObject treats as removing that key,
			// while the run time is still recorded.
			String s = (buf != null ? Base64.encodeToString(buf, Base64.NO_WRAP) : null);
			try {
				json.put(entry.getName(), s);
				time.put(entry.getName(), t);
			} catch (JSONException e) {
			}
		}
	}
	
	@Override
	protected void onLoaded(CacheEntry entry, Object handle, boolean add) {
		this.entry = entry;
	}

	/**
	 * Closes the open net whatever name is passed; entry is kept, so getNet reopens from it unless
	 * onLoaded replaces it first.
	 */
	@Override
	protected void unload(String name) {
		if (net != null) {
			net.close();
			net = null;
		}
	}
}
