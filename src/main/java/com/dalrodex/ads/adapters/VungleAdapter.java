/*
 * Wraps the VunglePub SDK as both a regular and an incentivised video provider, which share the
 * SDK's single video availability. Caching does not fetch anything: both cache methods check
 * availability at once and report completion or failure synchronously. Each show call records the
 * placement and video kind first, so the single global event listener can route the completed or
 * skipped result to the matching listener. That event listener is installed only by
 * setListener(VideoAdListener), so that call is needed even when only incentivised videos are
 * shown.
 */
package com.dalrodex.ads.adapters;

import com.dalrodex.ads.CacheFailureReason;
import com.dalrodex.ads.IncentivisedVideoAdListener;
import com.dalrodex.ads.IncentivisedVideoAdProvider;
import com.dalrodex.ads.VideoAdListener;
import com.dalrodex.ads.VideoAdProvider;
import com.dalrodex.api.ads.VideoKind;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.AppContextHolder;
import com.dalrodex.utils.L;
import com.vungle.sdk.VunglePub;

/**
 * Adapter for Vungle SDK.
 */
public class VungleAdapter implements VideoAdProvider, IncentivisedVideoAdProvider {
    /**
     * Passed to displayIncentivizedAdvert on every incentivised show.
     */
    private static final boolean USE_CLOSE_BUTTON_WITH_INCENTIVISED_VIDEO = true;
    private final static boolean ENABLE_BACK_BUTTON_WITH_NON_INCENTIVISED = false;
    private final static boolean ENABLE_BACK_BUTTON_WITH_INCENTIVISED = true;
    /**
     * Shared by both video kinds and overwritten by each show call. The event listener reads it to
     * name the placement.
     */
    private String mLastVideoAdPlacement;
    private VideoAdListener mVideoAdListener;
    private IncentivisedVideoAdListener mIncentivisedVideoAdListener;
    /**
     * Both counters are changed only through their setters.
     */
    private int mIncentivisedFailCount = 0;
    private int mVideoFailCount = 0;
    /**
     * Routes onVungleView results. Its default sends events for an unshown video to the regular
     * listener.
     */
    private VideoKind mLastDisplayedVideoAdType = VideoKind.NonIncentivised;

    /**
     * Ctor
     */
    public VungleAdapter() {
        // Static SDK settings that apply process-wide: the back button is off for regular videos
        // and on for incentivised ones.
        VunglePub.setBackButtonEnabled(ENABLE_BACK_BUTTON_WITH_NON_INCENTIVISED);
        VunglePub.setIncentivizedBackButtonEnabled(ENABLE_BACK_BUTTON_WITH_INCENTIVISED);
    }

    @Override
    public void cacheIncentivisedVideoAd() {
        // Reports synchronously and never asks the SDK to load. The listener must already be set,
        // or this throws a NullPointerException.
        if (hasCachedIncentivisedVideoAd()) {
            mIncentivisedVideoAdListener.onIncentivisedVideoCachingCompleted(this);
        } else {
            CacheFailureReason reason;
            // When the device is offline the reason is 4. In every other case it is 0, whatever
            // the actual cause.
            if (AndroidUtils.getConnectionType(AppContextHolder.getApplicationContext()) == AndroidUtils.CONNECTION_TYPE.Offline) {
                reason = new CacheFailureReason(4);
            } else {
                reason = new CacheFailureReason(0);
            }

            mIncentivisedVideoAdListener.onIncentivisedVideoCachingFailed(this, reason);
        }
    }

    @Override
    public void cacheVideoAd() {
        // Same immediate check and reason choice as the incentivised path, but reported to the
        // regular listener.
        if (hasCachedVideoAd()) {
            mVideoAdListener.onVideoCachingCompleted(this);
        } else {
            CacheFailureReason reason;
            if (AndroidUtils.getConnectionType(AppContextHolder.getApplicationContext()) == AndroidUtils.CONNECTION_TYPE.Offline) {
                reason = new CacheFailureReason(4);
            } else {
                reason = new CacheFailureReason(0);
            }

            mVideoAdListener.onVideoCachingFailed(this, reason);
        }
    }

    @Override
    public String getId() {
        return "Vungle";
    }

    @Override
    public int getIncentivisedVideoCacheFailCount() {
        return mIncentivisedFailCount;
    }

    @Override
    public int getVideoCacheFailCount() {
        return mVideoFailCount;
    }

    @Override
    public boolean hasCachedIncentivisedVideoAd() {
        // There is no separate incentivised availability check, so both kinds are ready or not
        // ready together.
        return hasCachedVideoAd();
    }

    @Override
    public boolean hasCachedVideoAd() {
        // Whether logging is enabled is passed as the SDK argument.
        return VunglePub.isVideoAvailable(L.isEnabled());
    }

    @Override
    public void setIncentivisedVideoCacheFailCount(int failCount) {
        mIncentivisedFailCount = failCount;
    }

    @Override
    public void setListener(IncentivisedVideoAdListener listener) {
        mIncentivisedVideoAdListener = listener;
    }

    @Override
    public void setListener(VideoAdListener listener) {
        // Registers the SDK's one global event listener. Calling this again replaces the previous
        // registration.
        mVideoAdListener = listener;

        VunglePub.setEventListener(new VunglePub.EventListener() {
            @Override
            public void onVungleAdEnd() {
                if (L.isEnabled()) {
                    L.d("Vungle video ad ended");
                }
            }

            @Override
            public void onVungleAdStart() {
                if (L.isEnabled()) {
                    L.d("Vungle video ad started");
                }
            }

            @Override
            public void onVungleView(double totalPlayTime, double videoSize) {
                if (L.isEnabled()) {
                    L.i("Vungle video ad - Viewed: %.2f , Total Ad Length: %.2f", totalPlayTime, videoSize);
                }

                // A view counts as completed when play time, rounded to whole seconds, reaches the
                // video length rounded the same way; a shorter rounded play time counts as skipped.
                if (Math.round(totalPlayTime) >= Math.round(videoSize)) {
                    // For example, 14.6s played of a 15.2s video rounds to 15 against 15 and
                    // counts as completed, while 14.4s rounds to 14 and counts as skipped. Regular
                    // results call the video listener unguarded, and incentivised results are
                    // dropped if no incentivised listener is set.
                    if (mLastDisplayedVideoAdType == VideoKind.NonIncentivised) {
                        mVideoAdListener.onVideoShowCompleted(VungleAdapter.this, mLastVideoAdPlacement);
                    } else if (mIncentivisedVideoAdListener != null) {
                        mIncentivisedVideoAdListener.onIncentivisedVideoShowCompleted(VungleAdapter.this, mLastVideoAdPlacement);
                    }
                } else {
                    if (mLastDisplayedVideoAdType == VideoKind.NonIncentivised) {
                        mVideoAdListener.onVideoShowSkipped(VungleAdapter.this, mLastVideoAdPlacement);
                    } else if (mIncentivisedVideoAdListener != null) {
                        mIncentivisedVideoAdListener.onIncentivisedVideoShowSkipped(VungleAdapter.this, mLastVideoAdPlacement);
                    }
                }
            }
        });
    }

    @Override
    public void setVideoCacheFailCount(int failCount) {
        mVideoFailCount = failCount;
    }

    @Override
    public boolean showIncentivisedVideoAd(String placement) {
        mLastVideoAdPlacement = placement;
        // Set before display so onVungleView sends the result to the incentivised listener.
        mLastDisplayedVideoAdType = VideoKind.Incentivised;
        boolean result = VunglePub.displayIncentivizedAdvert(USE_CLOSE_BUTTON_WITH_INCENTIVISED_VIDEO);
        if (!result) {
            // The failure is reported to the listener and also returned, so callers get it both
            // ways.
            mIncentivisedVideoAdListener.onIncentivisedVideoShowFailed(this, placement);
        }
        return result;
    }

    @Override
    public boolean showVideoAd(String placement) {
        mLastVideoAdPlacement = placement;
        // Resets the kind so a previous incentivised show cannot misroute this video's result.
        mLastDisplayedVideoAdType = VideoKind.NonIncentivised;
        boolean result = VunglePub.displayAdvert();
        if (!result) {
            mVideoAdListener.onVideoShowFailed(this, placement);
        }
        return result;
    }
}
