/*
 * Predicate that keeps an interstitial provider only when it supports at least one display mode
 * this filter was built to allow.
 */
package com.dalrodex.ads.logic;

import com.dalrodex.ads.InterstitialProvider;
import com.dalrodex.utils.CollectionUtils;

public class InterstitialFilter implements CollectionUtils.Predicate<InterstitialProvider>{

	private boolean supportNonOverlay;
	private boolean supportOverlay;
	
	public InterstitialFilter(boolean supportNonOverlay, boolean supportOverlay) {
		this.supportOverlay = supportOverlay;
		this.supportNonOverlay = supportNonOverlay;
	}
	
	@Override
	public boolean accept(InterstitialProvider interstitialManager) {
		// With arguments (false, true), a provider supporting only non-overlay is rejected, and
		// one supporting overlay passes.
		return (this.supportOverlay && interstitialManager.supportsOverlay()) ||
				(this.supportNonOverlay && interstitialManager.supportsNonOverlay());
	}

}
