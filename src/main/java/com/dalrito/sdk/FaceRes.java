/*
 * Owns a native result pointer returned by DPlugin.extractFace: toBytes converts it to a byte
 * array, getHandle lends it to DPlugin.generateFace, and destroy or finalization frees it once.
 */
package com.dalrito.sdk;

public class FaceRes {

	private static native byte[] toByteArray0(long pointer);
	private static native void destroy0(long pointer);

	private long handle;

	public FaceRes(long handle) {
		this.handle = handle;
	}
	
	public byte[] toBytes() throws JniException {
		// A null conversion result becomes JniException.
		byte[] res = toByteArray0(handle);
		if (res == null)
			throw new JniException("Failed to create byte array from FidRes");
		return res;
	}

	public void destroy() {
		if (handle != 0) {
			destroy0(handle);
			handle = 0;
		}
	}
	
	public long getHandle() {
		return handle;
	} 
	
	@Override
	protected void finalize( ) throws Throwable {
		destroy();
		super.finalize();
	}

}
