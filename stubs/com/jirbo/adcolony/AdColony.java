/*
 * Stand-in for the AdColony SDK's com.jirbo.adcolony.AdColony, with no network: configure loads
 * one video ad for each zone the app names, and a zone's ad, once loaded, is ready until shown,
 * after which the zone loads the next. Each change of a zone's availability goes to the
 * availability listeners, on the main looper as the SDK's would.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdColony {
    private static final Map<String, Boolean> sZoneReady = new HashMap<String, Boolean>();
    private static final List<AdColonyAdAvailabilityListener> sAvailabilityListeners =
            new ArrayList<AdColonyAdAvailabilityListener>();

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        synchronized (AdColony.class) {
            sZoneReady.clear();
            sAvailabilityListeners.clear();
            for (String zoneId : zoneIds) {
                sZoneReady.put(zoneId, false);
            }
        }
        for (String zoneId : zoneIds) {
            loadZone(zoneId);
        }
    }

    public static void pause() {
    }

    public static void resume(Activity activity) {
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        synchronized (AdColony.class) {
            sAvailabilityListeners.add(listener);
        }
    }

    static synchronized boolean isZoneReady(String zoneId) {
        return Boolean.TRUE.equals(sZoneReady.get(zoneId));
    }

    /**
     * Takes the zone's ready ad for showing.
     *
     * @return whether the zone had one.
     */
    static boolean takeZoneAd(String zoneId) {
        synchronized (AdColony.class) {
            if (!Boolean.TRUE.equals(sZoneReady.get(zoneId))) {
                return false;
            }
            sZoneReady.put(zoneId, false);
        }
        notifyAvailability(false, zoneId);
        return true;
    }

    /**
     * Loads an ad for the zone on the next turn of the main looper.
     */
    static void loadZone(final String zoneId) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (AdColony.class) {
                    if (!sZoneReady.containsKey(zoneId) || sZoneReady.get(zoneId)) {
                        return;
                    }
                    sZoneReady.put(zoneId, true);
                }
                notifyAvailability(true, zoneId);
            }
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void notifyAvailability(final boolean available, final String zoneId) {
        final List<AdColonyAdAvailabilityListener> listeners;
        synchronized (AdColony.class) {
            listeners = new ArrayList<AdColonyAdAvailabilityListener>(sAvailabilityListeners);
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (AdColonyAdAvailabilityListener listener : listeners) {
                    listener.onAdColonyAdAvailabilityChange(available, zoneId);
                }
            }
        });
    }
}
