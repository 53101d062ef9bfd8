/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics, with no
 * network: the hits its trackers send are kept, in order, where the game's side can read them
 * (getHits), except in a dry run. With auto activity reports on, an activity start sends a screen
 * view through each tracker that tracks activities.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private final List<Tracker> mTrackers = new ArrayList<Tracker>();
    private final List<Map<String, String>> mHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private volatile boolean mDryRun;
    private boolean mAutoActivityReports;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new GoogleAnalytics(appContext);
        }
        return sInstance;
    }

    /**
     * The application is ignored: unlike the SDK, which hooks its activity callbacks, this stub
     * reports only activities that call reportActivityStart.
     */
    public void enableAutoActivityReports(Application application) {
        mAutoActivityReports = true;
    }

    /**
     * @param seconds how often locally kept hits would be dispatched; with no network they are
     *                kept as soon as sent.
     */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public void dispatchLocalHits() {
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(this, trackingId);
        mTrackers.add(tracker);
        return tracker;
    }

    public void reportActivityStart(Activity activity) {
        if (!mAutoActivityReports) {
            return;
        }
        List<Tracker> trackers;
        synchronized (this) {
            trackers = new ArrayList<Tracker>(mTrackers);
        }
        for (Tracker tracker : trackers) {
            if (tracker.isAutoActivityTracking()) {
                Map<String, String> hit = new HashMap<String, String>();
                hit.put("type", "screenview");
                hit.put("screen", activity.getClass().getName());
                tracker.send(hit);
            }
        }
    }

    public void reportActivityStop(Activity activity) {
    }

    /**
     * @return the hits sent so far, in order, each with its tracker's id ("tid").
     */
    public List<Map<String, String>> getHits() {
        return mHits;
    }

    void keep(Map<String, String> hit) {
        if (!mDryRun) {
            mHits.add(hit);
        }
    }
}
