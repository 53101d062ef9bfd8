/*
 * Predicate over banner providers that accepts every provider, so filtering with it keeps the
 * whole collection.
 */
package com.dalrodex.ads.logic;

import com.dalrodex.ads.BannerProvider;
import com.dalrodex.utils.CollectionUtils;

public class BannerFilter implements CollectionUtils.Predicate<BannerProvider> {

	@Override
	public boolean accept(BannerProvider adProvider) {
		return true;
	}
	
}
