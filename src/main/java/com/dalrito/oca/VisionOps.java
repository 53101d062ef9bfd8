/*
 * Static wrappers that pass the addresses of two NativeHandle objects, plus an index in the second
 * form, to the native functions t0 and f0.
 */
package com.dalrito.oca;

public class VisionOps {
	
	private static native void t0(long sourceAddress, long destAddress);
	private static native void f0(long sourceAddress, long destAddress, int index);

    public static void combine(NativeHandle source, NativeHandle dest) {
    	t0(source.address, dest.address);
    }

    /**
     * The index is passed on without any range check.
     */
    public static void combineWithIndex(NativeHandle source, NativeHandle dest, int index) {
    	f0(source.address, dest.address, index);
    }

}
