package com.dalrodex.api.ads;

import com.dalrodex.ads.ExternalAdsMethods;

/**
 * Manages banner ads - showing, hiding
 */
public class BannerAd {

	private static final String TAG = BannerAd.class.getSimpleName();
	
	private static BannerAd sInstance = new BannerAd();
	
	private BannerAd() {
		// private constructor for singleton
	}
	
	/**
	 * The single instance is created when the class loads.
	 */
	public static BannerAd getInstnace() {
		return sInstance;
	}
	
	/**
	 * Displays a banner advertisement at some location on the screen.
	 * 
	 * @param bannerAlignment The alignment of the banner advertisement.
	 * @param targetEntryPoint The location in the application that the method is called from.
	 */
	public void displayBannerAd(BannerAlignment bannerAlignment, String targetEntryPoint) {
	    // The alignment is passed by ordinal, so reordering BannerAlignment changes which position
	    // the ads module receives.
	    ExternalAdsMethods.displayBannerAd(bannerAlignment.ordinal(), targetEntryPoint);
	}
	
	/**
	 * Hides the banner advertisement.
	 */
	public void hideBannerAd() {
		ExternalAdsMethods.hideBannerAd();
	}
	
	/**
	 * Gets whether the banner is currently being shown or not.
	 * @return true if a banner is being shown, false otherwise
	 */
	public boolean isBannerShown() {
		return ExternalAdsMethods.isBannerShown();
	}
	
	
	
}
