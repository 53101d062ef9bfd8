/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest: a request built with the
 * test devices the kit names, and the error codes the kit's AdMob adapters switch on (compile-time
 * constants).
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    /**
     * Google Mobile Ads uses 2 and 3 for these two codes.
     */
    public static final int ERROR_CODE_NETWORK_ERROR = 1;
    public static final int ERROR_CODE_NO_FILL = 2;

    /**
     * Names the emulator among a request's test devices.
     */
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private final List<String> mTestDevices;

    private AdRequest(List<String> testDevices) {
        mTestDevices = new ArrayList<String>(testDevices);
    }

    public static final class Builder {
        private final List<String> mTestDevices = new ArrayList<String>();

        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(mTestDevices);
        }
    }
}
