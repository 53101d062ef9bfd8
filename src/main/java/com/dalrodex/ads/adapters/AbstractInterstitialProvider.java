/*
 * Base for interstitial providers that holds a cache-failure counter and the listener that
 * subclasses report events to. The counter is only stored and returned here; whoever calls the
 * setter decides when it changes. The listener starts as an object whose callbacks do nothing, so
 * a subclass can call mListener before setListener has ever run.
 */
package com.dalrodex.ads.adapters;

import com.dalrodex.ads.CacheFailureReason;
import com.dalrodex.ads.InterstitialListener;
import com.dalrodex.ads.InterstitialProvider;
import com.dalrodex.api.ads.IntersititialAdKind;

/**
 * Provides generic implementation for various classes.
 */
public abstract class AbstractInterstitialProvider implements InterstitialProvider {
    /**
     * Starts at zero and changes only through setInterstitialCacheFailCount.
     */
    private int mFailCount = 0;

    /**
     * Do-nothing default, so subclass callbacks need no null check until a real listener is set.
     */
    protected InterstitialListener mListener = new InterstitialListener() {
        @Override
        public void onInterstitialCachingComplete(InterstitialProvider interstitialProvider) {
        }

        @Override
        public void onInterstitialCachingFailed(InterstitialProvider interstitialProvider, CacheFailureReason reason) {
        }

        @Override
        public void onInterstitialShown(InterstitialProvider interstitialProvider, String placement, IntersititialAdKind kind) {
        }

        @Override
        public void onInterstitialClicked(InterstitialProvider interstitialProvider, String placement, IntersititialAdKind kind) {
        }

        @Override
        public void onInterstitialHidden(InterstitialProvider interstitialProvider, IntersititialAdKind kind, boolean clicked) {
        }

        @Override
        public void onInterstitialDisplayFailed(InterstitialProvider interstitialProvider, String placement, IntersititialAdKind kind) {
        }
    };

    @Override
    public int getInterstitialCacheFailCount() {
        return mFailCount;
    }

    @Override
    public void setInterstitialCacheFailCount(int value) {
        mFailCount = value;
    }

    @Override
    public void setListener(InterstitialListener listener) {
        mListener = listener;
    }
}
