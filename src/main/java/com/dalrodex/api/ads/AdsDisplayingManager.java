package com.dalrodex.api.ads;

import com.dalrodex.ads.ExternalAdsMethods;

/**
 * Manages whether Ads are enabled or disabled.
 */
public class AdsDisplayingManager {

	private static final String TAG = AdsDisplayingManager.class.getSimpleName();

	/**
	 * Disable all ads.
	 */
	public static void disableAds() {
		// Forwards straight to the ads module; this class holds no state of its own.
		ExternalAdsMethods.disableAds();
	}

	/**
	 * Enable all ads.
	 */
	public static void enableAds() {
		ExternalAdsMethods.enableAds();
	}

}
