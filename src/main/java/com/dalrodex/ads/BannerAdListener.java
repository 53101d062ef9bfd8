/*
 * Callbacks through which a banner provider reports clicks and caching results.
 */
package com.dalrodex.ads;

public interface BannerAdListener {
    void onBannerAdClicked(BannerProvider provider, String reason);

    void onBannerAdCachingComplete(BannerProvider provider);

    void onBannerAdCachingFailed(BannerProvider provider, CacheFailureReason reason);
}
