package com.dalrodex.api.ads;

/**
 * Represents the kind of interstitial ad to display.
 */
public enum IntersititialAdKind {

	Overlay,
	
	NonOverlay,
	
	/**
	 * Either kind of ad.
	 */
	Both
}
