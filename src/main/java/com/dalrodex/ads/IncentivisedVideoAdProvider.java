package com.dalrodex.ads;

/**
 * Interface for an ad provider that supports incentivised video
 *
 */
public interface IncentivisedVideoAdProvider extends BaseAdProvider {
	/**
	 * Caches an Incentivised Video that will be shown to the user later
	 */
	void cacheIncentivisedVideoAd();

	/**
	 * @return The number of failed caches for Incentivised Video since last successful cache
	 */
	int getIncentivisedVideoCacheFailCount();

	/**
	 * @return True if the provider has a valid cached video Ad.
	 */
	boolean hasCachedIncentivisedVideoAd();

	/**
	 * Sets the cache fail count to the specified number
	 * 
	 * @param newCount
	 *            - the new number of failed cache attemps
	 */
	void setIncentivisedVideoCacheFailCount(int newCount);

	/**
	 * Sets the listener that will collect events from the given provider
	 */
	void setListener(IncentivisedVideoAdListener listener);

	/*****************************
	 * Incentivised Video Methods
	 *****************************/

	/**
	 * Shows an incentivised Video AD to the user
	 * @param placement - the name of the placement from where the ad is called
	 */
	boolean showIncentivisedVideoAd(String placement);

}
