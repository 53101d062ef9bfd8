package com.dalrodex.ads;

import com.dalrodex.api.ads.IntersititialAdKind;

/**
 * Listener interface for events of an interstitial provider
 *
 */
public interface InterstitialListener {
	/**
	 * Callback should be called when an interstitial has been finished downloading to the cache
	 */
	void onInterstitialCachingComplete(InterstitialProvider adsProvider);

	/**
	 * Callback for failing to cach an interstitial provided by the Ads provider
	 */
	void onInterstitialCachingFailed(InterstitialProvider adsProvider, CacheFailureReason reason);

	/**
	 * Event callback send when an interstitial provided by the Ads provider was clicked by the user
	 */
	void onInterstitialClicked(InterstitialProvider adsProvider, String placement, IntersititialAdKind interstitialAdKind);

	/**
	 * Event callback for failing to display an interstitial provided by the Ads provider for some reason
	 */
	void onInterstitialDisplayFailed(InterstitialProvider adsProvider, String placement, IntersititialAdKind interstitialAdKind);

	/**
	 * Callback for when an interstitial is hidden
	 */
	void onInterstitialHidden(InterstitialProvider adsProvider, IntersititialAdKind kind, boolean clicked);

	/**
	 * Event callback for showing an interstitial provided by the Ads provider
	 */
	void onInterstitialShown(InterstitialProvider adsProvider, String placement, IntersititialAdKind interstitialAdKind);

}
