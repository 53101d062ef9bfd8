/*
 * Provides StartApp interstitials as a non-overlay provider. The constructor starts the StartApp
 * SDK and creates the single StartAppAd used for both loading and showing. Loading and showing are
 * posted to the activity's UI thread. When a last known location exists, its coordinates are
 * attached to the load request. Load and display outcomes reach the inherited mListener through
 * listeners created on each call, so that listener must be set before caching or showing.
 */
package com.dalrodex.ads.adapters;

import android.app.Activity;

import com.dalrodex.ads.AdLogic;
import com.dalrodex.ads.AdsPreferencesStorage;
import com.dalrodex.ads.CacheFailureReason;
import com.dalrodex.api.ads.IntersititialAdKind;
import com.dalrodex.services.location.Location;
import com.dalrodex.utils.L;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.model.AdPreferences;

/**
 * StartApp adapter.
 */
public class StartAppAdapter extends AbstractInterstitialProvider {
    /**
     * Serves both as the provider id and as the log tag.
     */
    private final static String TAG = "StartApp";
    /**
     * Never reassigned, so every reported event carries NonOverlay.
     */
    private IntersititialAdKind mLastRequestedInterstitialType = IntersititialAdKind.NonOverlay;
    private Activity mActivity;
    private StartAppAd mInterstitial;

    /**
     * Ctor
     *
     * @param activity the activity.
     * @param devId    the developer id.
     * @param appId    the application id.
     */
    public StartAppAdapter(Activity activity, String devId, String appId) {
        // The SDK is initialized with the negation of AdsPreferencesStorage's ads-disabled setting
        // as its last argument, and this runs before the StartAppAd is created.
        mActivity = activity;

        //Initialize the StartApp SDK
        StartAppSDK.init(activity, devId, appId, !AdsPreferencesStorage.getInstance().isAdsDisabled());

        mInterstitial = new StartAppAd(activity);
    }

    @Override
    public void cacheInterstitial() {

        mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A fresh listener is built per load. Failures always
                                        // report reason 0, because the SDK's Ad argument is not
                                        // inspected.
                                        AdEventListener adListener = new AdEventListener() {
                                            @Override
                                            public void onFailedToReceiveAd(Ad arg0) {
                                                mListener.onInterstitialCachingFailed(StartAppAdapter.this, new CacheFailureReason(0));
                                            }

                                            @Override
                                            public void onReceiveAd(Ad arg0) {
                                                mListener.onInterstitialCachingComplete(StartAppAdapter.this);
                                            }
                                        };

                                        // Read once from the shared static in AdLogic. Without a
                                        // location, the plain loadAd overload is used.
                                        Location lastLocation = AdLogic.lastLocation;
                                        AdPreferences adpref = null;

                                        if (lastLocation != null) {
                                            if (L.isEnabled()) {
                                                L.d("%s - StartApp with location!", TAG);
                                            }

                                            // Only latitude and longitude are set. No other
                                            // preference is customized.
                                            adpref = new AdPreferences()
                                                    .setLatitude(AdLogic.lastLocation.getmLatitude())
                                                    .setLongitude(AdLogic.lastLocation.getmLongitude());
                                        }

                                        //Check if ad preferences exist
                                        if (adpref != null) {
                                            mInterstitial.loadAd(adpref, adListener);
                                        } else {
                                            mInterstitial.loadAd(adListener);
                                        }
                                    }
                                }

        );
    }

    @Override
    public String getId() {
        return TAG;
    }

    /**
     * Checks if there is a StartApp interstitial that is cached and ready to be displayed.
     *
     * @return true if there is a cached StartApp interstitial, false otherwise.
     */
    @Override
    public boolean hasCachedInterstitial() {
        // Readiness comes from the SDK object itself, so no local flag needs updating on load or
        // show.
        return mInterstitial.isReady();
    }

    /**
     * Called when onBackPressed() is triggered
     */
    public void onBackPressed() {
        // These three methods only forward to the StartAppAd, and the activity has to call them
        // from its own back-press and lifecycle hooks.
        mInterstitial.onBackPressed();
    }

    public void onPause() {
        mInterstitial.onPause();
    }

    public void onResume() {
        mInterstitial.onResume();
    }

    @Override
    public void showInterstitial(final String placement) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The placement comes from the final parameter captured here, not from a stored
                // field, so overlapping show calls each keep their own placement.
                boolean result = mInterstitial.showAd(new AdDisplayListener() {
                    @Override
                    public void adClicked(Ad arg0) {
                        // A click is reported only as a hidden event with the flag true. No
                        // separate click event is raised.
                        mListener.onInterstitialHidden(StartAppAdapter.this, mLastRequestedInterstitialType, true);
                    }

                    @Override
                    public void adDisplayed(Ad arg0) {
                        mListener.onInterstitialShown(StartAppAdapter.this, placement, mLastRequestedInterstitialType);
                    }

                    @Override
                    public void adHidden(Ad arg0) {
                        mListener.onInterstitialHidden(StartAppAdapter.this, mLastRequestedInterstitialType, false);
                    }

                    @Override
                    public void adNotDisplayed(Ad arg0) {
                        // A not-displayed ad is reported as hidden with the flag false, the same
                        // as a normal close.
                        mListener.onInterstitialHidden(StartAppAdapter.this, mLastRequestedInterstitialType, false);
                    }
                });

                // The display-failure event comes only from showAd's false return, not from
                // adNotDisplayed.
                if (!result) {
                    mListener.onInterstitialDisplayFailed(StartAppAdapter.this, placement, mLastRequestedInterstitialType);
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
