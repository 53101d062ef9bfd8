package com.dalrodex.ads;

/**
 * Each implementation reports through supportsNonOverlay and supportsOverlay which interstitial
 * styles it can serve, so a show request can be matched to a provider that supports that style.
 */
public interface InterstitialProvider extends BaseAdProvider {
	/**
	 * Caches an Interstitial that will be shown to the user later
	 */
	void cacheInterstitial();

	/**
	 * @return The number of failed caches for interstitials since last successful cache
	 */
	int getInterstitialCacheFailCount();

	/**
	 * @return True if the provider has a valid cached Interstitial
	 */
	boolean hasCachedInterstitial();
	
	/**
	 * Sets the cache fail count to the specified number
	 * 
	 * @param newCount
	 *            - the new number of failed cache attemps
	 */
	void setInterstitialCacheFailCount(int newCount);

	
	/**
	 * Sets the listener that will collect events from the given provider
	 */
	void setListener(InterstitialListener listener);

	/**************************
	 * Interstitial Methods
	 **************************/

	/**
	 * Shows a fullpage interstitial messages to the user
	 * @param placement - the name of the placement from where the ad is called
	 */
	void showInterstitial(String placement);

	/**
	 * @return True if the provider supports managing and displaying of non-overlay interstitials, false otherwise
	 */
	boolean supportsNonOverlay();

	/**
	 * @return True if the provider supports managing and displaying of overlay interstitials, false otherwise
	 */
	boolean supportsOverlay();
}
