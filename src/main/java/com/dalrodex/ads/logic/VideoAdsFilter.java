/*
 * Predicate over video ad providers that accepts every provider, leaving any filtered collection
 * unchanged.
 */
package com.dalrodex.ads.logic;

import com.dalrodex.ads.VideoAdProvider;
import com.dalrodex.utils.CollectionUtils;

public class VideoAdsFilter implements CollectionUtils.Predicate<VideoAdProvider> {

	@Override
	public boolean accept(VideoAdProvider p) {
		return true;
	}
}
