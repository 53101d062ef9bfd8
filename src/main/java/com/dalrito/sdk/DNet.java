/*
 * Holds a native object created from a settings string, runs it on the native image behind a
 * NativeHandle to get a byte array, and frees it once on close or finalization.
 */
package com.dalrito.sdk;

import com.dalrito.oca.NativeHandle;

public class DNet {

	private static native long initNative(String settings);
	private static native void destroyNative(long pointer);
	private static native byte[] runNetNative(long dnetPointer, long imagePointer);

	private long m_handle;

	public DNet(String settings) {
		m_handle = initNative(settings);
	}

	/**
	 * Zeroing the handle makes repeated close calls and the finalizer skip the native free.
	 */
	public void close() {
		if (m_handle != 0) {
			destroyNative(m_handle);
			m_handle = 0;
		}
	}

	public byte[] run(NativeHandle image) {
		return runNetNative(m_handle, image.address);
	}

	@Override
	protected void finalize( ) throws Throwable {
		close();
		super.finalize();
	}

}
