package com.dalrodex.ads.logic;

import com.dalrodex.ads.IncentivisedVideoAdProvider;
import com.dalrodex.utils.CollectionUtils;

/**
 * Filter for incentivised video ads providers; accepts all of them.
 */
public class IncentivisedVideoAdsFilter implements CollectionUtils.Predicate<IncentivisedVideoAdProvider> {

	/**
	 * Accepts every provider; no incentivised video provider is filtered out.
	 */
	@Override
	public boolean accept(IncentivisedVideoAdProvider adProvider) {
		return true;
	}

}
