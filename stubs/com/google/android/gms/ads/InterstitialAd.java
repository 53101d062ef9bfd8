/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd, with no network:
 * loadAd has an ad at once and reports onAdLoaded; show, once loaded, reports onAdOpened and then
 * onAdClosed. Every event goes to the listener set at that time, on the main looper as the SDK's
 * would. The ad units of the ads shown are kept, in order, where the game's side can read them.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InterstitialAd {
    /**
     * The ad unit of every ad shown, in order.
     */
    public static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener;
    private volatile boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Unlike Google Mobile Ads, which throws IllegalStateException when no ad unit id is set, this
     * stub loads without one.
     */
    public void loadAd(AdRequest request) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                shown.add(mAdUnitId);
                if (mAdListener != null) {
                    mAdListener.onAdOpened();
                }
                // The ad is on screen until this next turn of the main looper, when it closes.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdListener != null) {
                            mAdListener.onAdClosed();
                        }
                    }
                });
            }
        });
    }
}
