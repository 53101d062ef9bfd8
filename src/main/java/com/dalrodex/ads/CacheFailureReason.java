/*
 * Wraps the integer cause of a failed ad caching attempt; toString uses it as an index into
 * REASON_STRINGS.
 */
package com.dalrodex.ads;

public class CacheFailureReason {
    public static final int UNKNOWN = 0;
    public static final int NO_INVENTORY = 1;
    public static final int UNKNOWN_VENDOR_ERROR = 2;
    public static final int PROVIDER_NOT_INITIALIZED = 3;
    public static final int NO_CONNECTION = 4;
    public static final int ALREADY_CACHED = 5;

    /**
     * The order must match the constants: NO_CONNECTION is 4, so index 4 holds "NoConnection".
     */
    private static final String[] REASON_STRINGS = new String[] {"Unknown",
        "NoInventory", "UnknownVendorError", "ProviderNotInitialized", "NoConnection",
        "AlreadyCached" };

    private int mReason;

    public CacheFailureReason(int reason) {
        mReason = reason;
    }

    public int getReason() {
        return mReason;
    }

    @Override
    public String toString() {
        return REASON_STRINGS[mReason];
    }
}
