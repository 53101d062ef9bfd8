package com.dalrodex.ads;

/**
 * Listener interface for events of an incentivised video ad provider
 *
 */
public interface IncentivisedVideoAdListener {
	/**
	 * Callback should be called when an incentivised video has been finished downloading to the cache
	 */
	void onIncentivisedVideoCachingCompleted(IncentivisedVideoAdProvider adsProvider);

	/**
	 * Callback for failing to cach a Video provided by the Ads provider
	 */
	void onIncentivisedVideoCachingFailed(IncentivisedVideoAdProvider adsProvider, CacheFailureReason reason);

	/**
	 * Event callback send when a Video provided by the Ads provider was clicked by the user
	 */
	void onIncentivisedVideoClicked(IncentivisedVideoAdProvider adsProvider, String placement);

	/**
	 * Event callback send when an incentivised Video provided by the ad provider has been successfully shown
	 */
	void onIncentivisedVideoShowCompleted(IncentivisedVideoAdProvider adsProvider, String placement);

	/**
	 * Event callback for failing to display a Video provided by the Ads provider for some reason
	 */
	void onIncentivisedVideoShowFailed(IncentivisedVideoAdProvider adsProvider, String placement);

	/**
	 * Event callback for Skipping a Video provided by the Ads provider
	 */
	void onIncentivisedVideoShowSkipped(IncentivisedVideoAdProvider adsProvider, String placement);

}
