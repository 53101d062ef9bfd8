/*
 * Wraps AdColony's plain video and V4VC ad objects as two providers that share one finish
 * listener. Caching builds a fresh ad object for the zone and asks it at once whether it is ready.
 * If it is not, the failure reason depends only on whether the device is offline. AdColony
 * availability changes, heard once setListener(VideoAdListener) has run, can later report caching
 * complete for either zone. Showing records the placement and the kind, which the shared listener
 * reads when playback ends to pick the listener to notify and the outcome to report.
 */
package com.dalrodex.ads.adapters;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.dalrodex.ads.CacheFailureReason;
import com.dalrodex.ads.IncentivisedVideoAdListener;
import com.dalrodex.ads.IncentivisedVideoAdProvider;
import com.dalrodex.ads.VideoAdListener;
import com.dalrodex.ads.VideoAdProvider;
import com.dalrodex.api.ads.VideoKind;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.AppContextHolder;
import com.dalrodex.utils.L;

/**
 * Provides adapters for AdColony ads.
 */
public class AdColonyAdapter implements VideoAdProvider, IncentivisedVideoAdProvider {
    /**
     * Both ad fields stay null until the matching cache call, so the hasCached methods report
     * false if called before caching.
     */
    private AdColonyV4VCAd mIncentivisedVideoAd;
    private AdColonyVideoAd mVideoAd;

    /**
     * Shared by both ad kinds; the branch it takes is chosen by mLastDisplayedVideoAdType as set
     * by the most recent show call.
     */
    private AdColonyAdListener mAdColonyAdListener = new AdColonyAdListener() {
        @Override
        public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {
            if (L.isEnabled()) {
                L.i("AdColony video ad finished");
            }
            // For example, after showVideoAd("menu"), a finished ad that was shown reports
            // onVideoShowCompleted with "menu"; any other kind takes the incentivised branch.
            if (mLastDisplayedVideoAdType == VideoKind.NonIncentivised) {
                if (adColonyAd.shown()) {
                    mVideoAdListener.onVideoShowCompleted(AdColonyAdapter.this, mLastVideoAdPlacement);
                } else if (adColonyAd.skipped() || adColonyAd.canceled()) {
                    mVideoAdListener.onVideoShowSkipped(AdColonyAdapter.this, mLastVideoAdPlacement);
                } else {
                    mVideoAdListener.onVideoShowFailed(AdColonyAdapter.this, mLastVideoAdPlacement);
                }
            } else {
                if (adColonyAd.shown()) {
                    mIncentivisedVideoAdListener.onIncentivisedVideoShowCompleted(
                            AdColonyAdapter.this, mLastVideoAdPlacement);
                } else if (adColonyAd.skipped() || adColonyAd.canceled()) {
                    mIncentivisedVideoAdListener.onIncentivisedVideoShowSkipped(
                            AdColonyAdapter.this, mLastVideoAdPlacement);
                } else {
                    mIncentivisedVideoAdListener.onIncentivisedVideoShowFailed(AdColonyAdapter.this,
                            mLastVideoAdPlacement);
                }
            }
        }

        @Override
        public void onAdColonyAdStarted(AdColonyAd adColonyAd) {
            if (L.isEnabled()) {
                L.i("AdColony video ad started");
            }
        }
    };

    /**
     * Fixed at construction; the availability listener matches incoming zone ids against these two
     * values.
     */
    private String mAdColonyVideoZoneId;
    private String mAdColonyIncentivisedVideoZoneId;

    private IncentivisedVideoAdListener mIncentivisedVideoAdListener;
    private VideoAdListener mVideoAdListener;

    private int mIncentivisedFailCount = 0;
    private int mVideoFailCount = 0;

    /**
     * Defaults to incentivised, so a finish event before any show call goes to the incentivised
     * listener.
     */
    private VideoKind mLastDisplayedVideoAdType = VideoKind.Incentivised;

    /**
     * Placement that was provided when the last video ad was shown
     */
    private String mLastVideoAdPlacement;

    public AdColonyAdapter(String videoZoneId,
                           String incentivisedVideoZoneId) {

        mAdColonyVideoZoneId = videoZoneId;
        mAdColonyIncentivisedVideoZoneId = incentivisedVideoZoneId;
    }

    @Override
    public void cacheIncentivisedVideoAd() {
        // Each call makes a new ad object and drops the previous one, so readiness is judged for
        // the new object only.
        mIncentivisedVideoAd = new AdColonyV4VCAd(mAdColonyIncentivisedVideoZoneId);
        if (hasCachedIncentivisedVideoAd()) {
            // The incentivised listener must already be set; this path has no null check.
            mIncentivisedVideoAdListener.onIncentivisedVideoCachingCompleted(this);
        } else {
            CacheFailureReason reason;
            // Only the connection type picks the reason: offline gives 4, the same value
            // AdMobErrorTranslator uses for a network error, and anything else gives 0.
            AndroidUtils.CONNECTION_TYPE connectionType =
                    AndroidUtils.getConnectionType(AppContextHolder.getApplicationContext());
            if (connectionType == AndroidUtils.CONNECTION_TYPE.Offline) {
                reason = new CacheFailureReason(4);
            } else {
                reason = new CacheFailureReason(0);
            }
            mIncentivisedVideoAdListener.onIncentivisedVideoCachingFailed(this, reason);
        }
    }

    @Override
    public void cacheVideoAd() {
        // Same flow as cacheIncentivisedVideoAd, but for the plain video zone and listener.
        mVideoAd = new AdColonyVideoAd(mAdColonyVideoZoneId);
        if (hasCachedVideoAd()) {
            mVideoAdListener.onVideoCachingCompleted(this);
        } else {
            CacheFailureReason reason;
            AndroidUtils.CONNECTION_TYPE connectionType =
                    AndroidUtils.getConnectionType(AppContextHolder.getApplicationContext());
            if (connectionType == AndroidUtils.CONNECTION_TYPE.Offline) {
                reason = new CacheFailureReason(4);
            } else {
                reason = new CacheFailureReason(0);
            }
            mVideoAdListener.onVideoCachingFailed(this, reason);
        }
    }

    @Override
    public String getId() {
        return "AdColony";
    }

    /**
     * Both fail counts are only stored here; this class never changes them itself.
     */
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
        // False if cacheIncentivisedVideoAd has not run yet.
        return mIncentivisedVideoAd != null && mIncentivisedVideoAd.isReady();
    }

    @Override
    public boolean hasCachedVideoAd() {
        // False if cacheVideoAd has not run yet.
        return mVideoAd != null && mVideoAd.isReady();
    }

    @Override
    public void setIncentivisedVideoCacheFailCount(int value) {
        mIncentivisedFailCount = value;
    }

    @Override
    public void setListener(IncentivisedVideoAdListener listener) {
        mIncentivisedVideoAdListener = listener;
    }

    /**
     * Only this overload registers the availability listener. Each call registers one more
     * availability listener and keeps the old ones.
     */
    @Override
    public void setListener(VideoAdListener listener) {
        mVideoAdListener = listener;
        // Only availability turning on is handled. Zone ids are compared to the video zone first,
        // so if both ids were equal only the video listener would hear of it.
        AdColony.addAdAvailabilityListener(new AdColonyAdAvailabilityListener() {
            @Override
            public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {
                if (available) {
                    if (zoneId.equals(mAdColonyVideoZoneId) && mVideoAdListener != null) {
                        mVideoAdListener.onVideoCachingCompleted(AdColonyAdapter.this);
                    } else if (zoneId.equals(mAdColonyIncentivisedVideoZoneId) &&
                            mIncentivisedVideoAdListener != null) {
                        mIncentivisedVideoAdListener.onIncentivisedVideoCachingCompleted(
                                AdColonyAdapter.this);
                    }
                }
            }
        });
    }

    @Override
    public void setVideoCacheFailCount(int value) {
        mVideoFailCount = value;
    }

    @Override
    public boolean showIncentivisedVideoAd(String placement) {
        // Placement and kind are stored before the null check so that the finish callback reports
        // against this call.
        mLastVideoAdPlacement = placement;
        mLastDisplayedVideoAdType = VideoKind.Incentivised;
        boolean shown = false;
        // Returns true whenever an ad object exists, ready or not; the real outcome arrives later
        // through the finish callback.
        if (mIncentivisedVideoAd != null) {
            mIncentivisedVideoAd.withListener(mAdColonyAdListener).show();
            shown = true;
        }
        return shown;
    }

    @Override
    public boolean showVideoAd(String placement) {
        mLastVideoAdPlacement = placement;
        mLastDisplayedVideoAdType = VideoKind.NonIncentivised;
        boolean shown = false;
        // Mirrors showIncentivisedVideoAd for the plain video ad.
        if (mVideoAd != null) {
            mVideoAd.withListener(mAdColonyAdListener).show();
            shown = true;
        }
        return shown;
    }
}
