/*
 * Stand-in for the Chartboost SDK's com.chartboost.sdk.ChartboostDelegate: the events and questions
 * the SDK sends the app, as the kit's ChartboostAdapter implements them.
 */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public interface ChartboostDelegate {
    boolean shouldRequestInterstitial(String location);

    boolean shouldRequestInterstitialsInFirstSession();

    boolean shouldDisplayInterstitial(String location);

    void didCacheInterstitial(String location);

    void didFailToLoadInterstitial(String location, CBError.CBImpressionError error);

    void didShowInterstitial(String location);

    void didClickInterstitial(String location);

    void didCloseInterstitial(String location);

    void didDismissInterstitial(String location);

    void didFailToRecordClick(String location, CBError.CBClickError error);

    boolean shouldPauseClickForConfirmation(Chartboost.CBAgeGateConfirmation callback);

    boolean shouldRequestMoreApps();

    boolean shouldDisplayMoreApps();

    boolean shouldDisplayLoadingViewForMoreApps();

    void didCacheMoreApps();

    void didFailToLoadMoreApps(CBError.CBImpressionError error);

    void didShowMoreApps();

    void didClickMoreApps();

    void didCloseMoreApps();

    void didDismissMoreApps();
}
