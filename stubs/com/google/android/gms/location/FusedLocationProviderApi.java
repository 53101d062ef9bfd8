/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi, the
 * type of LocationServices.FusedLocationApi, with the one member the kit calls.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    Location getLastLocation(GoogleApiClient client);
}
