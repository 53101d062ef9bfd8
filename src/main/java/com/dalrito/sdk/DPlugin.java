/*
 * Wraps a native object created from a settings file path and drives a two-step native flow.
 * extractFace produces a native result held in a FaceRes, and generateFace turns that result plus
 * the same image into bytes. Each step names its native routine by a fixed string and reports a
 * zero or null return as JniException.
 */
package com.dalrito.sdk;

import com.dalrito.oca.NativeHandle;

import java.io.File;

import org.json.JSONObject;

public class DPlugin {

	private static native long init0(String settings);
	private static native long fid0(long dpluginHandle, String extractor, long imageHandle, long cparserHandle, JSONObject settings);
	private static native byte[] fac0(String generator, long imageHandle, long fidresHandle, JSONObject settings);
	private static native void destroy0(long pointer);

	private long handle = 0;

	public DPlugin(File settingsPath) {
		// The absolute path is passed, so a relative File is resolved against the process working
		// directory here.
		handle = init0(settingsPath.getAbsolutePath());
	}
	
	/**
	 * The returned FaceRes owns the native result and must not be destroyed until generateFace has
	 * used it.
	 */
	public FaceRes extractFace(NativeHandle image, CParser cparser, JSONObject settings) throws JniException {
		long res = fid0(handle, "liba50fid.1", image.address, cparser.getHandle(), settings);
		if (res == 0)
			throw new JniException("liba50fid returned NULL");
		return new FaceRes(res);
	}

	public void close() {
		if (handle != 0) {
			destroy0(handle);
			handle = 0;
		}
	}

	/**
	 * Unlike extractFace, this call does not use this object's handle.
	 */
	public byte[] generateFace(NativeHandle image, FaceRes fidres, JSONObject settings) throws JniException {
		byte[] res = fac0("libb50fac.1", image.address, fidres.getHandle(), settings);
		if (res == null)
			throw new JniException("libb50fac returned NULL");
		return res;
	}

	@Override
	protected void finalize( ) throws Throwable {
		close();
		super.finalize();
	}
}
