/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.Tracker: send hands each hit,
 * with the tracker's id and referrer, to its GoogleAnalytics, which keeps it (there is no network).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;
    private volatile String mReferrer;
    private volatile boolean mAutoActivityTracking;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void setReferrer(String referrer) {
        mReferrer = referrer;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
        mAutoActivityTracking = enabled;
    }

    boolean isAutoActivityTracking() {
        return mAutoActivityTracking;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("tid", mTrackingId);
        if (mReferrer != null) {
            hit.put("referrer", mReferrer);
        }
        mAnalytics.keep(hit);
    }
}
