/*
 * Stand-in for the Chartboost SDK's com.chartboost.sdk.Chartboost, with no network: the shared
 * instance, set up by onCreate with the app's ids and delegate, caches an interstitial when asked,
 * says whether it has one, and shows it when asked: the ad is shown, then closed on the next turn
 * of the main looper, or at once by the back button. Every event goes to the delegate on the main
 * looper, as the SDK's would.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;

public class Chartboost {
    /**
     * The location of the interstitials cached and shown with no location given.
     */
    private static final String DEFAULT_LOCATION = "Default";

    private static Chartboost sSharedChartboost;

    private Context mContext;
    private ChartboostDelegate mDelegate;
    private volatile boolean mHasCachedInterstitial;
    private boolean mShowingInterstitial;

    private Chartboost() {
    }

    public static synchronized Chartboost sharedChartboost() {
        if (sSharedChartboost == null) {
            sSharedChartboost = new Chartboost();
        }
        return sSharedChartboost;
    }

    /**
     * appId and appSignature are ignored here; the real SDK identifies the app with them.
     */
    public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
        mContext = activity.getApplicationContext();
        mDelegate = delegate;
        mHasCachedInterstitial = false;
        mShowingInterstitial = false;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The lifecycle calls do nothing in this stub, unlike the SDK's.
     */
    public void onStart(Activity activity) {
    }

    public void startSession() {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void cacheInterstitial() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mDelegate.shouldRequestInterstitial(DEFAULT_LOCATION)) {
                    return;
                }
                mHasCachedInterstitial = true;
                mDelegate.didCacheInterstitial(DEFAULT_LOCATION);
            }
        });
    }

    public boolean hasCachedInterstitial() {
        return mHasCachedInterstitial;
    }

    public void showInterstitial() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mHasCachedInterstitial) {
                    mDelegate.didFailToLoadInterstitial(DEFAULT_LOCATION, CBError.CBImpressionError.NO_AD_FOUND);
                    return;
                }
                if (!mDelegate.shouldDisplayInterstitial(DEFAULT_LOCATION)) {
                    return;
                }
                mHasCachedInterstitial = false;
                mShowingInterstitial = true;
                mDelegate.didShowInterstitial(DEFAULT_LOCATION);
                post(new Runnable() {
                    @Override
                    public void run() {
                        closeInterstitial();
                    }
                });
            }
        });
    }

    /**
     * Closes the interstitial on screen, if any.
     *
     * @return whether one was on screen.
     */
    public boolean onBackPressed() {
        return closeInterstitial();
    }

    private boolean closeInterstitial() {
        if (!mShowingInterstitial) {
            return false;
        }
        mShowingInterstitial = false;
        mDelegate.didCloseInterstitial(DEFAULT_LOCATION);
        mDelegate.didDismissInterstitial(DEFAULT_LOCATION);
        return true;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Handed to the delegate to confirm a click behind an age gate.
     */
    public interface CBAgeGateConfirmation {
    }
}
