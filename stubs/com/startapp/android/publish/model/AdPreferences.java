/*
 * Stand-in for the StartApp SDK's com.startapp.android.publish.model.AdPreferences: the location an
 * ad load is made for.
 */
package com.startapp.android.publish.model;

public class AdPreferences {
    private double mLatitude;
    private double mLongitude;

    public AdPreferences setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public AdPreferences setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }
}
