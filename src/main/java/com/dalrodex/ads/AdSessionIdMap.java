/*
 * Keeps one random session id for each provider and media type, stored under the provider's id
 * plus a media-type suffix. A newSession call replaces any earlier id for that key with a fresh
 * random UUID string. The matching getSessionId overload reads it back, and returns null until
 * newSession has run for that provider and type.
 */
package com.dalrodex.ads;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AdSessionIdMap {

    /**
     * Maps a key such as "abc_video", built from a provider with id "abc", to that provider's
     * current session UUID string.
     */
    private final Map<String, String> mMap;

    public AdSessionIdMap() {
        mMap = new HashMap<String, String>();
    }

    public String getSessionId(BannerProvider provider) {
        // Each media type uses its own suffix, so one provider registered for two types keeps two
        // separate sessions.
        String cacheKey = provider.getId() + "_banner";
        return mMap.get(cacheKey);
    }

    public String getSessionId(IncentivisedVideoAdProvider provider) {
        String cacheKey = provider.getId() + "_incentivised";
        return mMap.get(cacheKey);
    }

    public String getSessionId(InterstitialProvider provider) {
        String cacheKey = provider.getId() + "_interstitial";
        return mMap.get(cacheKey);
    }

    public String getSessionId(VideoAdProvider provider) {
        String cacheKey = provider.getId() + "_video";
        return mMap.get(cacheKey);
    }

    public void newSession(BannerProvider provider) {
        String cacheKey = provider.getId() + "_banner";
        mMap.put(cacheKey, UUID.randomUUID().toString());
    }

    public void newSession(IncentivisedVideoAdProvider provider) {
        String cacheKey = provider.getId() + "_incentivised";
        mMap.put(cacheKey, UUID.randomUUID().toString());
    }

    public void newSession(InterstitialProvider provider) {
        String cacheKey = provider.getId() + "_interstitial";
        mMap.put(cacheKey, UUID.randomUUID().toString());
    }

    public void newSession(VideoAdProvider provider) {
        String cacheKey = provider.getId() + "_video";
        mMap.put(cacheKey, UUID.randomUUID().toString());
    }

}
