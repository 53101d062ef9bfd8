/*
 * Shows an AdMob banner view inside the container held by the base class, and reports load,
 * failure and click events to two listeners: the base provider listener, if any, and the
 * BannerAdListener. The constructor builds the view hidden, adds it to the container if the
 * container still exists, and starts a first load. Later loads go through cacheBanner, which posts
 * the same request through the base helper. The ready flag follows the last load result, and
 * showBanner records the placement that click reports carry.
 */
package com.dalrodex.ads.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dalrodex.ads.BannerAdListener;
import com.dalrodex.ads.BannerProvider;
import com.dalrodex.ads.CacheFailureReason;
import com.dalrodex.ads.adapters.base.AndroidViewBannersProvider;
import com.dalrodex.ads.adapters.base.BannersProvider;
import com.dalrodex.utils.L;

/**
 * Provides adapter for {@link BannerProvider} object.
 */
public class AdMobBannerAdapter extends AndroidViewBannersProvider<AdView> implements BannerProvider {
    private String mAdUnitId;
    private int mFailCount = 0;
    private BannerAdListener mBannerListener;
    private String mLastBannerPlacement;
    /**
     * True after the last load succeeded and false after it failed; hasCachedBanner returns it.
     */
    private boolean mReady;

    private AdView mAdView;
    private AdRequest mAdRequest;

    public AdMobBannerAdapter(Activity activity, ViewGroup parentView, String adUnitId, String testDeviceId) {
        super(activity, parentView, "AdMob");

        mAdUnitId = adUnitId;
        mAdView = new AdView(activity);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(adUnitId);
        // Starts GONE so it takes no space in the layout before a banner is shown.
        getAdView().setVisibility(View.GONE);

        // The container may be gone, in which case the view is created but never attached.
        ViewGroup parent = viewContainerRef.get();

        // Wrap-content size with zero margins and padding, so the banner takes up only its own
        // size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = 0;
        params.topMargin = 0;
        params.leftMargin = 0;
        params.rightMargin = 0;
        mAdView.setLayoutParams(params);
        mAdView.setPadding(0, 0, 0, 0);
        if (parent != null) {
            parent.addView(mAdView);
        }

        // Built once with testDeviceId and the emulator marked as test devices, then reused for
        // every later load.
        mAdRequest = new AdRequest.Builder()
                .addTestDevice(testDeviceId)
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        mAdView.loadAd(mAdRequest);

        setListener();
    }

    private void setListener() {
        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // we currently don't do anything on ad actually closed.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (L.isEnabled()) {
                    L.e("%s AdMob failed to load banner - Reason: %d", "Ads_Management", errorCode);
                }
                // Clears readiness so hasCachedBanner reports false until a later load succeeds.
                mReady = false;

                BannersProvider.Listener listener = getListener();
                if (listener != null) {
                    listener.onAdReceiveFailed(AdMobBannerAdapter.this);
                }

                // mBannerListener has no null check here, so setListener(BannerAdListener) must
                // have run before any load ends.
                CacheFailureReason reason = AdMobErrorTranslator.translateErrorCode(errorCode);
                mBannerListener.onBannerAdCachingFailed(AdMobBannerAdapter.this, reason);

            }

            @Override
            public void onAdLeftApplication() {
                // we currently don't do anything on ad left the app
            }

            @Override
            public void onAdLoaded() {
                if (L.isEnabled()) {
                    L.d("AdMob ad received: %dx%d ad real received dimensions:: %dx%d",
                            mAdView.getAdSize().getWidth(),
                            mAdView.getAdSize().getHeight(),
                            mAdView.getAdSize().getWidthInPixels(mAdView.getContext()),
                            mAdView.getAdSize().getHeightInPixels(mAdView.getContext()));
                }
                mReady = true;
                BannersProvider.Listener listener = getListener();
                if (listener != null) {
                    // AdMob gives no ad type here, so Unknown is passed.
                    listener.onAdReceived(AdMobBannerAdapter.this, BannersProvider.AdType.Unknown);
                }

                mBannerListener.onBannerAdCachingComplete(AdMobBannerAdapter.this);
            }

            @Override
            public void onAdOpened() {
                // Opening the ad counts as a click for both listeners.
                onClickedAd();
            }

            private void onClickedAd() {
                if (L.isEnabled()) {
                    L.d("%s - AdMob ad clicked", "Ads_Management");
                }

                BannersProvider.Listener listener = getListener();
                if (listener != null) {
                    listener.onAdClicked(AdMobBannerAdapter.this);
                }
                // Carries the placement from the last showBanner call, or null if none was made.
                mBannerListener.onBannerAdClicked(AdMobBannerAdapter.this, mLastBannerPlacement);
            }
        });
    }

    @Override
    protected void abortAdRequest() {
        // no current request mechanism for AdMob ads
    }

    @Override
    public void cacheBanner() {
        sendAdRequest();
    }

    @Override
    protected void destroyAdView(AdView adView) {
        adView.destroy();
    }

    @Override
    protected AdView getAdView() {
        return mAdView;
    }

    @Override
    public int getBannerCacheFailCount() {
        return mFailCount;
    }

    @Override
    public String getId() {
        return "AdMob";
    }

    @Override
    public String getLastBannerPlacement() {
        return mLastBannerPlacement;
    }

    @Override
    protected String getUnitId() {
        return mAdUnitId;
    }

    @Override
    public boolean hasCachedBanner() {
        // Readiness reflects the last load result, not whether the banner is visible.
        return isReady();
    }

    @Override
    public void hideBanner() {
        hide();
    }

    @Override
    protected boolean isReady() {
        return mReady;
    }

    /**
     * Lifecycle hooks for the host activity to call; each one skips its work if the view is null.
     */
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    public void onResume() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void sendAdRequest() {
        // Posts the load through the base helper inMainLooper, reusing the request built in the
        // constructor each time.
        inMainLooper(new Runnable() {
            @Override
            public void run() {
                mAdView.loadAd(mAdRequest);
            }
        });
    }

    @Override
    public void setBannerCacheFailCount(int value) {
        mFailCount = value;
    }

    @Override
    public void setListener(BannerAdListener listener) {
        // Rejects null at once, since the load and click callbacks call this listener without a
        // check.
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null!");
        }
        mBannerListener = listener;
    }

    @Override
    public void showBanner(String placement) {
        if (L.isEnabled()) {
            L.d("%s - Showing banner", "Ads_Management");
        }
        // The placement is stored before show so that a click during display reports it.
        mLastBannerPlacement = placement;

        show();
    }
}
