/*
 * Wraps a Chartboost instance as an interstitial provider that only offers overlay interstitials.
 * Caching, cache checks and showing go straight to the Chartboost object, and the outcomes arrive
 * later as ChartboostDelegate callbacks on the nested ChartboostListener. That listener turns them
 * into InterstitialListener events that name the adapter, the last placement and the ad kind.
 * Before any event arrives, the caller must hand the ChartboostListener both the adapter
 * (setAdapter) and an InterstitialListener (constructor or setListener). Otherwise the callbacks
 * dereference null.
 */
package com.dalrodex.ads.adapters;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.dalrodex.ads.CacheFailureReason;
import com.dalrodex.ads.InterstitialListener;
import com.dalrodex.ads.InterstitialProvider;
import com.dalrodex.api.ads.IntersititialAdKind;
import com.dalrodex.utils.L;

/**
 * Adapter for Chartboost
 */
public class ChartboostAdapter implements InterstitialProvider {

    /**
     * Every cache, check and show call goes to this SDK object. The constructor guarantees it is
     * non-null and has a context.
     */
    private Chartboost mChartboost;
    /**
     * Held for the caller through the getter and setter only. Nothing in this class changes it.
     */
    private int mFailCount = 0;

    /**
     * Static, so all adapter instances share it. It is assigned only here, so every show, click
     * and hide event reports Overlay.
     */
    @SuppressWarnings("StaticVariableMayNotBeInitialized")
    private static IntersititialAdKind mLastRequestedInterstitialType = IntersititialAdKind.Overlay;

    /**
     * Public so the nested listener can read the placement of the last show call when reporting a
     * show or a click.
     */
    public String mLastInterstitialPlacement;

    /**
     * Not null-checked in the constructor, yet setListener dereferences it. A null here makes
     * setListener throw a NullPointerException.
     */
    private ChartboostListener mChartboostListener;

    /**
     * Ctor
     *
     * @param chartboost the chartboost object.
     */
    public ChartboostAdapter(Chartboost chartboost, ChartboostListener chartboostListener) {
        // Fails fast so later calls never hit a null SDK object.
        if (chartboost == null) {
            throw new IllegalArgumentException("chartboost cannot be null!");
        }

        // Rejects an SDK object without a context, before anything is stored.
        if (chartboost.getContext() == null) {
            throw new IllegalArgumentException("The passed chartboost object must be initialized with the application context!");
        }

        mChartboost = chartboost;

        mChartboostListener = chartboostListener;
    }

    @Override
    public void cacheInterstitial() {
        if (L.isEnabled()) {
            L.d("%s - Caching a Chartboost interstitial", "Ads_Management");
        }

        // Returns nothing. The result only comes back through didCacheInterstitial or
        // didFailToLoadInterstitial on the delegate.
        mChartboost.cacheInterstitial();
    }

    @Override
    public String getId() {
        return "Chartboost";
    }

    @Override
    public int getInterstitialCacheFailCount() {
        return mFailCount;
    }

    @Override
    public boolean hasCachedInterstitial() {
        // Asks the SDK on every call, because the adapter keeps no cached flag of its own.
        boolean res = mChartboost.hasCachedInterstitial();
        if (L.isEnabled()) {
            L.d("%s - Chartboost interstitial cached: %b", "Ads_Management", res);
        }

        return res;
    }

    @Override
    public void setInterstitialCacheFailCount(int failCount) {
        mFailCount = failCount;
    }

    @Override
    public void setListener(InterstitialListener listener) {
        // Checked here because the nested listener would otherwise store the null and fail on the
        // next SDK callback.
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null!");
        }
        // Replaces whatever listener the ChartboostListener held, so the most recent call wins.
        mChartboostListener.setListener(listener);
    }

    @Override
    public void showInterstitial(String placement) {
        // Stored before showing because didShowInterstitial and didClickInterstitial read this
        // field later. A second show call before those callbacks overwrites it.
        mLastInterstitialPlacement = placement;
        mChartboost.showInterstitial();
    }

    @Override
    public boolean supportsNonOverlay() {
        return false;
    }

    @Override
    public boolean supportsOverlay() {
        return true;
    }

    /**
     * Chartboost delegate that forwards interstitial events to an InterstitialListener.
     */
    public static class ChartboostListener implements ChartboostDelegate {

        /**
         * Every forwarding callback calls this without a null check, so it must be set before the
         * SDK raises events.
         */
        private InterstitialListener mListener;
        /**
         * Set only through setAdapter. It is both the source reported to the listener and the
         * place the last placement is read from.
         */
        private ChartboostAdapter mAdapter;

        /**
         * Leaves both the listener and the adapter null, so setListener and setAdapter must both
         * be called before callbacks arrive.
         */
        public ChartboostListener() {
        }

        public ChartboostListener(InterstitialListener listener) {
            mListener = listener;
        }

        /**
         * Maps NO_AD_FOUND to 1 and INTERNET_UNAVAILABLE to 4. Any other error keeps the default
         * 0; for example, any unlisted error yields new CacheFailureReason(0).
         */
        private CacheFailureReason translateErrorCode(CBError.CBImpressionError error) {
            int result = 0;
            switch (error) {
                case NO_AD_FOUND:
                    result = 1;
                    break;
                case INTERNET_UNAVAILABLE:
                    result = 4;
                    break;
            }

            return new CacheFailureReason(result);
        }

        @Override
        public void didCacheInterstitial(String location) {
            if (L.isEnabled()) {
                L.d("%s - didCacheInterstitial", "Ads_Management");
            }

            mListener.onInterstitialCachingComplete(mAdapter);
        }

        @Override
        public void didCacheMoreApps() {
            if (L.isEnabled()) {
                L.d("%s - didCacheMoreApps", "Ads_Management");
            }
        }

        @Override
        public void didClickInterstitial(String location) {
            if (L.isEnabled()) {
                L.d("%s - didClickInterstitial", "Ads_Management");
            }

            mListener.onInterstitialClicked(mAdapter, mAdapter.mLastInterstitialPlacement, mLastRequestedInterstitialType);
            mListener.onInterstitialHidden(mAdapter, mLastRequestedInterstitialType, true);
        }

        @Override
        public void didClickMoreApps() {
            if (L.isEnabled()) {
                L.d("%s - didClickMoreApps", "Ads_Management");
            }
        }

        @Override
        public void didCloseInterstitial(String location) {
            if (L.isEnabled()) {
                L.d("%s - didCloseInterstitial", "Ads_Management");
            }

            mListener.onInterstitialHidden(mAdapter, mLastRequestedInterstitialType, false);
        }

        @Override
        public void didCloseMoreApps() {
            if (L.isEnabled()) {
                L.d("%s - didCloseMoreApps", "Ads_Management");
            }
        }

        @Override
        public void didDismissInterstitial(String location) {
            if (L.isEnabled()) {
                L.d("%s - didDismissInterstitial", "Ads_Management");
            }
        }

        @Override
        public void didDismissMoreApps() {
            if (L.isEnabled()) {
                L.d("%s - didDismissMoreApps", "Ads_Management");
            }
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            if (L.isEnabled()) {
                L.e("%s - didFailToLoadInterstitial - Reason: %s", "Ads_Management", error);
            }

            mListener.onInterstitialCachingFailed(mAdapter, translateErrorCode(error));
        }

        @Override
        public void didFailToLoadMoreApps(CBError.CBImpressionError error) {
        }

        @Override
        public void didFailToRecordClick(String location, CBError.CBClickError error) {
            if (L.isEnabled()) {
                L.e("%s - didFailToLoadUrl - Reason: %s", "Ads_Management", error);
            }
        }

        @Override
        public void didShowInterstitial(String location) {
            if (L.isEnabled()) {
                L.d("%s - didShowInterstitial", "Ads_Management");
            }

            // Reports the stored placement, the same one used for clicks.
            mListener.onInterstitialShown(mAdapter, mAdapter.mLastInterstitialPlacement, mLastRequestedInterstitialType);
        }

        @Override
        public void didShowMoreApps() {
            if (L.isEnabled()) {
                L.d("%s - didShowMoreApps", "Ads_Management");
            }
        }

        public void setAdapter(ChartboostAdapter adapter) {
            mAdapter = adapter;
        }

        public void setListener(InterstitialListener listener) {
            mListener = listener;
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            if (L.isEnabled()) {
                L.d("%s - shouldDisplayInterstitial", "Ads_Management");
            }
            return true;
        }

        @Override
        public boolean shouldDisplayLoadingViewForMoreApps() {
            if (L.isEnabled()) {
                L.d("%s - shouldDisplayLoadingViewForMoreApps", "Ads_Management");
            }
            return false;
        }

        @Override
        public boolean shouldDisplayMoreApps() {
            if (L.isEnabled()) {
                L.d("%s - shouldDisplayMoreApps", "Ads_Management");
            }
            return false;
        }

        @Override
        public boolean shouldPauseClickForConfirmation(Chartboost.CBAgeGateConfirmation callback) {
            return false;
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            return true;
        }

        @Override
        public boolean shouldRequestInterstitialsInFirstSession() {
            return true;
        }

        @Override
        public boolean shouldRequestMoreApps() {
            return false;
        }
    }
}
