/*
 * Wraps a native detector created from a settings string, converts its flat integer output into
 * AdTag objects, and frees the native detector once on close or finalization.
 */
package com.dalrito.sdk;

import com.dalrito.oca.AdTag;
import com.dalrito.oca.NativeHandle;
import com.dalrito.oca.Rect;

public class ObjectDetector {
	
	private static native long init0(String settings);
	private static native void destroy0(long pointer);
	private static native int[] detect0(long odHandle, long imageHandle);
	
	private long handle;
	
	public ObjectDetector(String settings) {
		this.handle = init0(settings);
	}
	
	public void close() {
		if (handle != 0) {
			destroy0(handle);
			handle = 0;
		}
	}
	
	/**
	 * The native array holds five ints per tag: left, top, right, bottom, then the AdTag's second
	 * argument. For 10 ints, tag 0 uses indices 0 to 4 and tag 1 uses 5 to 9; trailing ints short
	 * of a full group are dropped by the division.
	 */
	public AdTag[] detect(NativeHandle image) {
		int[] coords = detect0(handle, image.address);
		AdTag[] result = new AdTag[coords.length / 5];
		// Starts at -1 because each read pre-increments; Java evaluates the arguments left to
		// right, which keeps the edges in order.
		int offset = -1;
		for (int i = 0; i < result.length; i++) {
			result[i] = new AdTag(new Rect(coords[++offset], coords[++offset], coords[++offset], coords[++offset]), coords[++offset]);
		}
		return result;
	}
	
	@Override
	protected void finalize( ) throws Throwable {
		close();
		super.finalize();
	}

}
