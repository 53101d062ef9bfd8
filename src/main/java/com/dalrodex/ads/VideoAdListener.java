package com.dalrodex.ads;

/**
 * Listener interface for events of a video ad provider
 *
 */
public interface VideoAdListener {
	/**
	 * Callback should be called when a video has been finished downloading to the cache
	 */
	void onVideoCachingCompleted(VideoAdProvider adsProvider);

	/**
	 * Callback for failing to cach a video provided by the Ads provider
	 */
	void onVideoCachingFailed(VideoAdProvider adsProvider, CacheFailureReason reason);

	/**
	 * Event callback send when a video provided by the Ads provider was clicked by the user
	 */
	void onVideoClicked(VideoAdProvider adsProvider, String placement);

	/**
	 * Event callback send when a video provided by the ad provider has been shown to completion
	 */
	void onVideoShowCompleted(VideoAdProvider adsProvider, String placement);

	/**
	 * Event callback for failing to display a video provided by the Ads provider for some reason
	 */
	void onVideoShowFailed(VideoAdProvider adsProvider, String placement);

	/**
	 * Event callback for skipping a video provided by the Ads provider
	 */
	void onVideoShowSkipped(VideoAdProvider adsProvider, String placement);

}
