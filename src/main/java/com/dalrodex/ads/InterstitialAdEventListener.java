package com.dalrodex.ads;

import com.dalrodex.api.ads.IntersititialAdKind;

/**
 * An interface for registering to events that the {@link com.dalrodex.api.ads.IntersitialAd} will report.
 *
 */
public interface InterstitialAdEventListener {
	/**
	 * Reports that an interstitial ad has ended
	 *
	 * @param state
	 *              - How the interstitial ended
	 * @param interstitialAdKind
	 *              - The kind of ad that has ended
	 */
	public void onEnded(final State state, final IntersititialAdKind interstitialAdKind);

	/**
	 * Reports that an ad has been shown on screen.
	 * @param interstitialAdKind
	 *              - The kind of ad that was shown
	 */
	public void onShown(final IntersititialAdKind interstitialAdKind);
	
	/**
	 * Has no success value: a shown ad ends as Skipped or Clicked.
	 */
	enum State {
		Failure, Skipped, Clicked, Blocked
	}
}
