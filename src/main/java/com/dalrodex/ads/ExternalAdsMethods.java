package com.dalrodex.ads;

import com.dalrodex.api.ads.BannerAlignment;
import com.dalrodex.api.ads.IntersititialAdKind;
import com.dalrodex.api.ads.VideoKind;
import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.utils.L;

/**
 * Static entry points used by external engines (such as Unity) to drive the ad manager.
 *
 */
public final class ExternalAdsMethods {
	/**
	 * The instance of our ad manager that we're using
	 */
	private static AdManager sAdManager;
	
	/**
	 * Tracks only calls made through this class; it is set on display and cleared on hide, so a
	 * banner shown or hidden elsewhere is not reflected.
	 */
	private static boolean sBannerShown;

	/**
	 * Disables serving of ads during runtime.
	 */
	public static void disableAds() {
		if (sAdManager != null) {
			sAdManager.disableAds();
		}
	}

	/**
	 * Displays a banner ad with the given alignment.
	 *
	 * @param bannerAdAlignmentIndex
	 *            - the index of the {@link BannerAlignment} enum for the alignment of the ad on the screen
	 * @param placement
	 *            - the name of the placement from where the ad is called
	 */
	public static void displayBannerAd(int bannerAdAlignmentIndex, String placement) {
		if (sAdManager != null) {
			// The index maps straight onto the enum's declaration order, so reordering
			// BannerAlignment changes meaning for callers, and an index outside the range throws
			// ArrayIndexOutOfBoundsException.
			sAdManager.setBannerAlignment(BannerAlignment.values()[bannerAdAlignmentIndex]);
			sAdManager.showBanner(placement);
			// Set only after showBanner returns, so the flag stays false if showing throws.
			sBannerShown = true;
		} else {
			// Without a manager, only debug mode fails loudly; otherwise the call is silently
			// ignored.
			@SuppressWarnings("deprecation")
			final DalrodexConfig psConfig = DalrodexConfig.getInstance();

			if (psConfig.getDebugMode()) {
				throw new RuntimeException("setAdManager() wasn't called!");
			}
		}
	}

	/**
	 * Shows an interstitial ad that matches the kind passed by the developer.
	 *
	 * @param intersititialAdKindIndex
	 *            - the index of the {@link IntersititialAdKind} enum for the type of ad to display as determined by
	 *            the developer
	 * @param placement
	 *            - the name of the placement from where the ad is called
	 */
	public static void displayInterstitialAd(int intersititialAdKindIndex, String placement) {
		// Resolved before the null check, so a bad index throws even when no manager has been set.
		IntersititialAdKind adKind = IntersititialAdKind.values()[intersititialAdKindIndex];

		if (sAdManager != null) {
			// Both maps to requesting both styles; for example, Overlay gives nonOverlay=false and
			// overlay=true.
			boolean shouldShowNonOverlay = (adKind == IntersititialAdKind.Both)
					|| (adKind == IntersititialAdKind.NonOverlay);
			boolean shouldShowOverlay = (adKind == IntersititialAdKind.Both) || (adKind == IntersititialAdKind.Overlay);

			sAdManager.showInterstitial(shouldShowNonOverlay, shouldShowOverlay, placement);
		} else {
			final DalrodexConfig psConfig = DalrodexConfig.getInstance();

			if (psConfig.getDebugMode()) {
				throw new RuntimeException(
						"setAdManager() wasn't called! - did you disabled the ads manager system?");
			}
		}
	}

	/**
	 * Shows a video ad of the given kind to the user
	 * 
	 * @param videoKindIndex
	 *            - the index of the {@link VideoKind} enum for the type of ad to display as determined by
	 *            the developer
	 * @param placement
	 *            - the name of the placement from where the ad is called
	 */
	public static void displayVideoAd(int videoKindIndex, String placement) {
		// Any kind other than Incentivised falls through to the regular video path.
		VideoKind videoKind = VideoKind.values()[videoKindIndex];

		if (sAdManager != null) {
			if (videoKind == VideoKind.Incentivised) {
				sAdManager.showIncentivisedVideoAd(placement);
			} else {
				sAdManager.showVideoAd(placement);
			}
		} else {
			@SuppressWarnings("deprecation")
			final DalrodexConfig psConfig = DalrodexConfig.getInstance();

			if (psConfig.getDebugMode()) {
				throw new RuntimeException("setAdManager() wasn't called!");
			}
		}
	}

	/**
	 * Enables serving of ads during runtime.
	 */
	public static void enableAds() {
		if (sAdManager != null) {
			sAdManager.enableAds();
		}
	}

	/**
	 * @return True if an ad kind specified by the intersitialAdKindIndex is currently cached and ready to be
	 *         displayed.
	 * 
	 * @param intersititialAdKindIndex
	 *            - the kind of ad that you want to check if it's ready in the cache
	 */
	public static boolean hasInterstitialInCache(int intersititialAdKindIndex) {
		final IntersititialAdKind intersititialAdKind;
		// Stays false when no manager is set outside debug mode, so callers see "nothing cached".
		boolean hasInterstitial = false;

		if (sAdManager != null) {
			// The index is only resolved once a manager exists, unlike displayInterstitialAd.
			intersititialAdKind = IntersititialAdKind.values()[intersititialAdKindIndex];

			// Determine which kinds of interstitial we're checking for
			switch (intersititialAdKind) {
				case Both:
					hasInterstitial = sAdManager.hasCachedInterstitial(true, true);
					break;

				case NonOverlay:
					hasInterstitial = sAdManager.hasCachedInterstitial(true, false);
					break;

				case Overlay:
					hasInterstitial = sAdManager.hasCachedInterstitial(false, true);
					break;
			}
		} else {
			@SuppressWarnings("deprecation")
			final DalrodexConfig psConfig = DalrodexConfig.getInstance();

			if (psConfig.getDebugMode()) {
				throw new RuntimeException("setAdManager() wasn't called!");
			}
		}

		// Kinds not listed in the switch leave the result false.
		return hasInterstitial;
	}

	/**
	 * Hides the banner ad that was shown by {@link #displayBannerAd(int, String)}
	 *
	 */
	public static void hideBannerAd() {
		if (sAdManager != null) {
			sAdManager.hideBanner();
			sBannerShown = false;
		} else {
			@SuppressWarnings("deprecation")
			final DalrodexConfig psConfig = DalrodexConfig.getInstance();

			if (psConfig.getDebugMode()) {
				throw new RuntimeException("setAdManager() wasn't called!");
			}
		}
	}

	/**
	 * Check if the banner ad is shown.
	 * 
	 * @see #displayBannerAd(int, String)
	 * @see #hideBannerAd()
	 * 
	 * @return true if the banner is shown, false otherwise.
	 */
	public static boolean isBannerShown() {
		return sBannerShown;
	}

	/**
	 * Should be called when the engine issues an onBackPressed request to see if they
	 * should handle the request further.
	 * 
	 * @return True if the event was handled by the ad manager and thus the engine should
	 *         not do anything on their side.
	 */
	public static boolean onBackPressed() {
		if (sAdManager != null) {
			return sAdManager.onBackPressed();
		} else {
			@SuppressWarnings("deprecation")
			final DalrodexConfig psConfig = DalrodexConfig.getInstance();

			if (psConfig.getDebugMode()) {
				throw new RuntimeException("setAdManager() wasn't called!");
			}
		}

		// Reporting false lets the engine handle the back press itself when no manager is
		// available.
		return false;
	}

	/**
	 * Sets the ad manager to be used on any calls to and from the engine.
	 *
	 * @param adManager
	 *            - The ad manager instance to be used
	 */
	public static void setAdManager(AdManager adManager) {
		// Passing null here turns all later calls back into no-ops, or debug-mode exceptions.
		sAdManager = adManager;

		if (L.isEnabled()) {
			L.d("%s setAdManager() called with %s", ExternalAdsMethods.class.getSimpleName(), adManager);
		}
	}
}
