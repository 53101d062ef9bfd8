/*
 * Builds AdLogic over a stored configuration and hand-driven test networks to check which network
 * is picked per place and what happens when none has an ad, then drives AdManager and reads the
 * scheduler's queue to check retry delays after caching failures.
 */
package com.dalrodex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrodex.ads.adapters.AbstractInterstitialProvider;
import com.dalrodex.ads.logic.InterstitialFilter;
import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.services.ServicesProvider;
import com.dalrodex.services.location.Location;
import com.dalrodex.utils.AndroidScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The rules the ads rest on: which network AdLogic picks, and when a network that failed to cache is asked again. */
@RunWith(RobolectricTestRunner.class)
public class AdsRulesTest {

    /**
     * Paris and Berlin share a continent but not a country, and Tokyo matches no entry used below;
     * the picks rely on this.
     */
    private static final Location PARIS = new Location(48.85, 2.35, 0, "FR", "EUROPE");
    private static final Location BERLIN = new Location(52.52, 13.4, 0, "DE", "EUROPE");
    private static final Location TOKYO = new Location(35.68, 139.69, 0, "JP", "ASIA");

    @Test
    public void theCountrysOrderComesBeforeTheContinentsBeforeTheDefault() throws Exception {
        AdLogic logic = adLogic(entry("*", "A,B,C") + "," + entry("EUROPE", "B,C,A") + "," + entry("FR", "C,A,B"),
                new Network("A", true), new Network("B", true), new Network("C", true));

        // Paris has an FR entry, Berlin falls back to EUROPE, and Tokyo and an unknown place fall
        // to the * entry, so each gets a different order's first network.
        assertEquals("C", pick(logic, PARIS));
        assertEquals("B", pick(logic, BERLIN));
        assertEquals("A", pick(logic, TOKYO));
        assertEquals("A", pick(logic, null));
    }

    @Test
    public void theFirstNetworkInOrderThatFitsAndHasAnAdCachedIsPicked() throws Exception {
        Network overlayOnly = new Network("O", true);
        overlayOnly.mOverlay = true;
        Network uncached = new Network("U", false);
        Network a = new Network("A", true);
        AdLogic logic = adLogic(entry("FR", "O,U,A"), a, uncached, overlayOnly);
        // O is skipped because pick asks for a non-overlay ad, U because nothing is cached, so A
        // is the first that fits.
        assertEquals("A", pick(logic, PARIS));

        // No entry for the place: the order the networks were registered in.
        assertEquals("A", pick(logic, TOKYO));
        // With A emptied and U filled, the registration order a, uncached, overlayOnly gives U for
        // Tokyo.
        a.mCached = false;
        uncached.mCached = true;
        assertEquals("U", pick(logic, TOKYO));

        uncached.mCached = false;
        // Now only the overlay network has an ad, so nothing fits and AdLogic throws.
        try {
            pick(logic, PARIS);
            fail("no network has an ad");
        } catch (ProviderUnavailableException expected) {
        }
    }

    @Test
    public void aNetworkThatFailedToCacheIsAskedAgainLaterTheMoreItFails() throws Exception {
        AdManager manager = new AdManager(DalrodexConfig.getInstance().getAdsConfigUrl());
        Network network = new Network("A", false);
        manager.registerAdProvider(network);
        // Retries go to AndroidScheduler's private executor, so its queue is read by reflection to
        // see each scheduled delay.
        Field pool = AndroidScheduler.class.getDeclaredField("sPool");
        pool.setAccessible(true);
        BlockingQueue<Runnable> retries = ((ScheduledThreadPoolExecutor) pool.get(null)).getQueue();

        // 5000 ms more per failure, up to 60000 ms (DalrodexConfig.xml).
        long[] delays = {5000, 10000, 15000, 20000, 25000, 30000, 35000, 40000, 45000, 50000, 55000, 60000, 60000};
        // Thirteen failures in a row: the twelfth reaches the 60000 ms cap and the thirteenth
        // stays there.
        for (long delay : delays) {
            network.failToCache(CacheFailureReason.NO_INVENTORY);
            RunnableScheduledFuture<?> retry = takeRetry(retries);
            long left = retry.getDelay(TimeUnit.MILLISECONDS);
            // Up to 2000 ms may pass between scheduling and this read, so the delay left may fall
            // short by that much.
            assertTrue(left + " ms for " + delay, left <= delay && left > delay - 2000);
            if (delay == 5000) {
                // Running the first retry by hand must ask the network to cache exactly once.
                retry.run();
                assertEquals(1, network.mCacheRequests);
            }
        }

        // A successful cache resets the failure count, so the next failure waits at most 5000 ms
        // again.
        network.cacheOnce();
        network.failToCache(CacheFailureReason.NO_INVENTORY);
        assertTrue(takeRetry(retries).getDelay(TimeUnit.MILLISECONDS) <= 5000);
        network.failToCache(CacheFailureReason.ALREADY_CACHED);
        assertNull("nothing to retry when the ad is already cached", takeRetry(retries));
    }

    /** Takes the one retry scheduled, or null. */
    private static RunnableScheduledFuture<?> takeRetry(BlockingQueue<Runnable> retries) {
        // Copies the queue so it can be checked; more than one pending retry fails the test.
        Runnable[] scheduled = retries.toArray(new Runnable[0]);
        assertTrue(scheduled.length <= 1);
        if (scheduled.length == 0) {
            return null;
        }
        // Removing the retry keeps it from running and leaves the queue empty for the next
        // failure.
        retries.remove(scheduled[0]);
        return (RunnableScheduledFuture<?>) scheduled[0];
    }

    /** Ads logic over a kept configuration with these interstitial entries, the networks registered in order. */
    private static AdLogic adLogic(String entries, Network... networks) throws Exception {
        // The entries are stored under AdsConfigJson before the AdLogic is built from the config
        // url.
        ServicesProvider.instance.getStorageServices().setProperty("AdsConfigJson",
                ("{\"Id\":\"rules\",\"Config\":[" + entries + "]}").getBytes("UTF-8"));
        AdLogic logic = new AdLogic(DalrodexConfig.getInstance().getAdsConfigUrl());
        // Registration order is the fallback when no entry fits the place, as the Tokyo picks
        // show.
        for (Network network : networks) {
            logic.register(network);
        }
        return logic;
    }

    private static String entry(String location, String providers) {
        // For example entry("FR", "C,A,B") gives
        // {"Location":"FR","MediaType":"INTERSTITIAL","OS":"ANDROID","Providers":"C,A,B"}.
        return "{\"Location\":\"" + location + "\",\"MediaType\":\"INTERSTITIAL\",\"OS\":\"ANDROID\",\"Providers\":\""
                + providers + "\"}";
    }

    /** The network picked for a non-overlay interstitial for a user at the place. */
    private static String pick(AdLogic logic, Location place) throws ProviderUnavailableException {
        // The place is a static on AdLogic and initAdLogic runs after it on every pick, so each
        // pick works from the place just set; null stands for a user with no known place.
        AdLogic.lastLocation = place;
        logic.initAdLogic();
        return logic.getInterstitialProvider(new InterstitialFilter(true, false), "", false).getId();
    }

    /** An ad network that caches only when the test says so. */
    private static class Network extends AbstractInterstitialProvider {
        private final String mId;
        /**
         * What hasCachedInterstitial reports; tests flip it to empty or fill a network.
         */
        boolean mCached;
        /**
         * Makes the network overlay-only; supportsNonOverlay reports its inverse.
         */
        boolean mOverlay;
        /**
         * Counts cacheInterstitial calls for the retry test.
         */
        int mCacheRequests;

        Network(String id, boolean cached) {
            mId = id;
            mCached = cached;
        }

        /**
         * Reports a caching failure with the given reason through the listener the base class
         * holds.
         */
        void failToCache(int reason) {
            mListener.onInterstitialCachingFailed(this, new CacheFailureReason(reason));
        }

        /**
         * Reports a successful cache, which the retry test uses to reset the backoff.
         */
        void cacheOnce() {
            mListener.onInterstitialCachingComplete(this);
        }

        @Override
        public void cacheInterstitial() {
            // Only counts the request; whether an ad is cached stays as mCached says.
            mCacheRequests++;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public boolean hasCachedInterstitial() {
            return mCached;
        }

        @Override
        public void showInterstitial(String placement) {
        }

        @Override
        public boolean supportsNonOverlay() {
            return !mOverlay;
        }

        @Override
        public boolean supportsOverlay() {
            return mOverlay;
        }
    }
}
