/*
 * Wraps one AdMob InterstitialAd, loading and showing it on the activity's UI thread and passing
 * its events to mListener from the base class. A successful load sets the loaded flag; opening the
 * ad or a failed load clears it, so each loaded ad counts as cached only until it is shown. The
 * placement saved by showInterstitial goes into the shown and click reports. The listener also
 * tracks whether the user left the app, so the hidden report can say whether the ad was clicked.
 */
package com.dalrodex.ads.adapters;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dalrodex.ads.CacheFailureReason;
import com.dalrodex.api.ads.IntersititialAdKind;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements AdMob support for interstitial ads
 */
public class AdMobInterstitialAdapter extends AbstractInterstitialProvider {
    /**
     * Read by hasCachedInterstitial and written from the ad callbacks; an AtomicBoolean makes each
     * write visible to reads on any thread.
     */
    private AtomicBoolean mIsLoaded = new AtomicBoolean();
    private Activity mActivity;
    private InterstitialAd mAd;
    private String mLastPlacement;
    private String mTestDeviceId;
    /**
     * Never reassigned, so every report carries NonOverlay, matching supportsNonOverlay.
     */
    private IntersititialAdKind mLastRequestedInterstitialType = IntersititialAdKind.NonOverlay;

    public AdMobInterstitialAdapter(Activity activity, String adUnitId, String testDeviceId) {
        mActivity = activity;
        mTestDeviceId = testDeviceId;

        mAd = new InterstitialAd(activity);
        mAd.setAdUnitId(adUnitId);

        mAd.setAdListener(new AdListener() {
            // Set when the user leaves the app through the ad and cleared when the ad closes, so
            // each close reports only its own click.
            private boolean mWasClicked = false;

            @Override
            public void onAdClosed() {
                // ad is hidden either by clicking or X
                mListener.onInterstitialHidden(AdMobInterstitialAdapter.this, mLastRequestedInterstitialType, mWasClicked);
                mWasClicked = false;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                CacheFailureReason reason = AdMobErrorTranslator.translateErrorCode(errorCode);
                mListener.onInterstitialCachingFailed(AdMobInterstitialAdapter.this, reason);
                // A failed load also clears the placement, so a report made before the next show
                // carries null.
                reset();
            }

            @Override
            public void onAdLeftApplication() {
                mWasClicked = true;
                mListener.onInterstitialClicked(AdMobInterstitialAdapter.this, mLastPlacement, mLastRequestedInterstitialType);
            }

            @Override
            public void onAdLoaded() {
                mIsLoaded.set(true);
                mListener.onInterstitialCachingComplete(AdMobInterstitialAdapter.this);
            }

            @Override
            public void onAdOpened() {
                // The loaded flag drops because a shown ad can't be shown again; the placement
                // stays for the shown and click reports.
                mIsLoaded.set(false);
                mListener.onInterstitialShown(AdMobInterstitialAdapter.this, mLastPlacement, mLastRequestedInterstitialType);
            }
        });
    }

    private void reset() {
        mLastPlacement = null;
        mIsLoaded.set(false);
    }

    @Override
    public void cacheInterstitial() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest.Builder builder = new AdRequest.Builder();
                // A null or blank test id adds no test device.
                if (mTestDeviceId != null && mTestDeviceId.trim().length() > 0) {
                    builder.addTestDevice(mTestDeviceId);
                }
                mAd.loadAd(builder.build());
            }
        });
    }

    @Override
    public String getId() {
        return "AdMob";
    }

    @Override
    public boolean hasCachedInterstitial() {
        return mIsLoaded.get();
    }

    @Override
    public boolean supportsNonOverlay() {
        return true;
    }

    @Override
    public boolean supportsOverlay() {
        return false;
    }

    @Override
    public void showInterstitial(String placement) {
        mLastPlacement = placement;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAd.show();
            }
        });
    }
}
