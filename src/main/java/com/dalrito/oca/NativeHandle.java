/*
 * Holds a native object address in a public field that other classes pass to native calls; release
 * hands it to nd once and zeroes it, so later release or finalize calls do nothing.
 */
package com.dalrito.oca;

public class NativeHandle {
	public long address = 0;

	private static native long nM0();
	private static native void nd(long address);
	private static native long nto(long address);
	
	public NativeHandle() {
		super();
		address = nM0();
	}
	
	public NativeHandle(long address) {
		super();
		// A zero address is refused.
		if (address == 0)
			throw new UnsupportedOperationException("Native object address is NULL");
		this.address = address;
	}

	public long getValue() {
		return nto(address);
	}
	
	public void release() {
		if (address != 0) {
			nd(address);
			address = 0;
		}
	}
	
	@Override
    protected void finalize( ) throws Throwable {
        release();
		super.finalize();
    }

}
