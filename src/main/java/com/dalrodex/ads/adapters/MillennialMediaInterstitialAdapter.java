/*
 * Wraps a MillennialMedia MMInterstitial as an interstitial provider that only offers non-overlay
 * ads. Fetching and displaying run on the activity's UI thread. Results come back through a
 * RequestListener that setListener installs, so setListener must be called before
 * cacheInterstitial can report anything. A local hasCached flag, driven by those callbacks,
 * answers hasCachedInterstitial instead of asking the SDK.
 */
package com.dalrodex.ads.adapters;

import android.app.Activity;

import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.RequestListener;
import com.dalrodex.ads.CacheFailureReason;
import com.dalrodex.ads.InterstitialListener;
import com.dalrodex.api.ads.IntersititialAdKind;
import com.dalrodex.utils.L;

/**
 * Adapter for MillennialMedia
 */
public class MillennialMediaInterstitialAdapter extends AbstractInterstitialProvider {

    private Activity mActivity;
    /**
     * Saved by showInterstitial and read later by the launch callback and by the display-failure
     * path.
     */
    private String mLastInterstitialPlacement;
    /**
     * Never reassigned, so every event this adapter reports carries NonOverlay.
     */
    private IntersititialAdKind mLastRequestedInterstitialType = IntersititialAdKind.NonOverlay;
    private MMInterstitial mInterstitial;
    /**
     * Starts false. It becomes true after requestCompleted or a failure with code 17, and false
     * again when an overlay launches or on any other failure.
     */
    private boolean hasCached = false;
    private final static String mId = "MillennialMedia";

    /**
     * Ctor.
     *
     * @param activity      the activity.
     * @param mMInterstitial the MMInterstitial object.
     */
    public MillennialMediaInterstitialAdapter(Activity activity, MMInterstitial mMInterstitial) {
        // No null checks here. Both objects are used unguarded by the cache, show and listener
        // methods.
        mActivity = activity;
        mInterstitial = mMInterstitial;
    }

    @Override
    public void cacheInterstitial() {
        // Posted to the UI thread and returns at once. The outcome arrives through
        // requestCompleted or requestFailed.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInterstitial.fetch();
            }
        });
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public boolean hasCachedInterstitial() {
        return hasCached;
    }

    @Override
    public void setListener(final InterstitialListener listener) {
        // Kept in the inherited field for showInterstitial's failure path. The callbacks below use
        // the captured parameter instead.
        mListener = listener;
        mInterstitial.setListener(new RequestListener() {
            /**
             * Maps a MillennialMedia error code to a cache failure reason.
             *
             * @param errCode the error code to convert.
             * @return the matching cache failure reason.
             */
            private CacheFailureReason translateErrorCode(int errCode) {
                // For example, codes 14, 20 and 22 give 1, code 11 gives 4, code 17 gives 5, and
                // any other code gives 0.
                int result = 0;

                switch (errCode) {
                    case 14:
                    case 20:
                    case 22:
                        result = 1;
                        break;

                    case 11:
                        result = 4;
                        break;

                    case 17:
                        result = 5;
                        break;
                }

                return new CacheFailureReason(result);
            }

            @Override
            public void MMAdOverlayClosed(MMAd ad) {
                if (L.isEnabled()) {
                    L.d("%s - MillennialMedia overlay closed", "Ads_Management");
                }

                //Tell our listener that the user is done with the interstitial, and that it is hidden now.
                listener.onInterstitialHidden(MillennialMediaInterstitialAdapter.this, mLastRequestedInterstitialType, false);
            }

            @Override
            public void MMAdOverlayLaunched(MMAd ad) {
                if (L.isEnabled()) {
                    L.d("%s - MillennialMedia overlay launched", "Ads_Management");
                }

                // Cleared when the ad launches, so hasCachedInterstitial reports false until the
                // next requestCompleted.
                hasCached = false;
                listener.onInterstitialShown(MillennialMediaInterstitialAdapter.this, mLastInterstitialPlacement, mLastRequestedInterstitialType);
            }

            @Override
            public void MMAdRequestIsCaching(MMAd ad) {

            }

            @Override
            public void onSingleTap(MMAd ad) {
            }

            @Override
            public void requestCompleted(MMAd ad) {
                if (L.isEnabled()) {
                    L.d("%s - MillennialMedia interstitial request completed", "Ads_Management");
                }

                hasCached = true;
                listener.onInterstitialCachingComplete(MillennialMediaInterstitialAdapter.this);
            }

            @Override
            public void requestFailed(MMAd ad, MMException e) {
                if (L.isEnabled()) {
                    L.e(e, "MillennialMedia interstitial request failed");
                }

                // Code 17 means an ad is already cached
                hasCached = (e.getCode() == 17);
                // Forwarded even when code 17 has just set hasCached to true, so the listener sees
                // a failure with reason 5 while a cached ad is reported.
                listener.onInterstitialCachingFailed(MillennialMediaInterstitialAdapter.this, translateErrorCode(e.getCode()));
            }
        });
    }

    @Override
    public void showInterstitial(String placement) {
        // Stored before posting so the launch callback and the catch block below both see this
        // placement.
        mLastInterstitialPlacement = placement;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mInterstitial.display(true);
                } catch (MMException e) {
                    //The ad could not be displayed.
                    if (L.isEnabled()) {
                        L.e(e, "%s - Failed to display interstitial", "Ads_Management");
                    }

                    // Uses the stored field rather than the parameter, so a later show call made
                    // before this runnable runs would change the placement reported here.
                    mListener.onInterstitialDisplayFailed(MillennialMediaInterstitialAdapter.this, mLastInterstitialPlacement, mLastRequestedInterstitialType);
                }
            }
        });
    }

    @Override
    public boolean supportsNonOverlay() {
        return true;
    }

    @Override
    public boolean supportsOverlay() {
        return false;
    }
}
