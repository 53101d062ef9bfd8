/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the
 * stand-ins under stubs/ are this device's Play services, so they are always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here, whatever the device.
        return ConnectionResult.SUCCESS;
    }
}
