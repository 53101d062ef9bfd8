/*
 * Banner source contract: cache, show at a placement, hide, and a settable count of caching
 * failures.
 */
package com.dalrodex.ads;

public interface BannerProvider extends BaseAdProvider {
    void cacheBanner();

    void showBanner(String placement);

    void setListener(BannerAdListener listener);

    void hideBanner();

    boolean hasCachedBanner();

    String getLastBannerPlacement();

    void setBannerCacheFailCount(int count);

    int getBannerCacheFailCount();
}
