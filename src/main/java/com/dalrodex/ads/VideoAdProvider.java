package com.dalrodex.ads;

/**
 * Interface for an ad provider that supports Video
 *
 */
public interface VideoAdProvider extends BaseAdProvider {
	/**
	 * Caches a Video that will be shown to the user later
	 */
	void cacheVideoAd();

	/**
	 * @return The number of failed caches for Video since last successful cache
	 */
	int getVideoCacheFailCount();

	/**
	 * @return True if the provider has a valid cached video Ad.
	 */
	boolean hasCachedVideoAd();

	/**
	 * Sets the listener that will collect events from the given provider
	 */
	void setListener(VideoAdListener listener);

	/**
	 * Sets the cache fail count to the specified number
	 * 
	 * @param newCount
	 *            - the new number of failed cache attemps
	 */
	void setVideoCacheFailCount(int newCount);


	/**************************
	 * Video Methods
	 **************************/

	/**
	 * Shows a Video AD to the user
	 * @param placement - the name of the placement from where the ad is called
	 */
	boolean showVideoAd(String placement);
}
