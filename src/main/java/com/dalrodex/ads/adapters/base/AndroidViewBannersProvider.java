package com.dalrodex.ads.adapters.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dalrodex.utils.L;

/**  A base class for {@link BannersProvider} implementations whose ad banners are Android Views.
 *
 * @param <T> The View type used for the ad banner.
 */
public abstract class AndroidViewBannersProvider<T extends View> extends BannersProvider {
    /**
     *  Whether the ad view should currently be visible.
     *  This variable is only used on the main thread.
     */
    protected boolean visible = true;

    public AndroidViewBannersProvider(Activity activity, ViewGroup viewContainer, String providerName) {
        super(activity, viewContainer, providerName);
    }

    /**
     * Runs on the main thread; the view is detached from its container before the request is
     * aborted and the view destroyed, matching the order destroyAdView expects.
     */
    @Override
    public void destroy() {
        inMainLooper(new Runnable() {
            @Override
            public void run() {
                abortScheduledRefresh();
                T adView = getAdView();
                if (adView != null) {
                    // The container is held weakly and may already be gone; the view is still
                    // destroyed then.
                    ViewGroup parent = viewContainerRef.get();
                    if (parent != null) {
                        parent.removeView(adView);
                    }
                    abortAdRequest();
                    destroyAdView(adView);
                }
            }
        });
    }

    /**
     *  Destroys the given ad view. Called after abortAdRequest().
     *  @param adView (not null)
     */
    protected abstract void destroyAdView(T adView);

    /**
     * @return The ad view, or null if there is none.
     */
    protected abstract T getAdView();

    /**
     * Cancels the pending refresh and any open request before hiding, so no later load can bring
     * the banner back.
     */
    @Override
    public void hide() {
        inMainLooper(new Runnable() {
            @Override
            public void run() {
                abortScheduledRefresh();
                abortAdRequest();
                visible = false;
                T adView = getAdView();
                if (adView != null) {
                    if (L.isEnabled()) {
                        // The hide still takes effect through visible even when there is no ad
                        // view yet.
                        L.d("%s - Hiding ad view", "Ads_Management");
                    }
                    adView.setVisibility(View.GONE);
                } else
                if (L.isEnabled()) {
                    L.d("%s - No ad view - nothing to hide", "Ads_Management");
                }
            }
        });
    }

    /**
     *  Whether an ad is loaded in the ad view (regardless of whether it's currently visible).
     */
    protected abstract boolean isReady();

    /**
     *  Sends an ad request and makes the ad view visible if an ad is ready.
     */
    @Override
    public void show() {
        inMainLooper(new Runnable() {
            @Override
            public void run() {
                // A request is sent on every show even when an ad is already loaded.
                sendAdRequest();
                visible = true;
                T adView = getAdView();
                if (adView != null) {
                    if (L.isEnabled()) {
                        L.d("%s - Showing ad view", "Ads_Management");
                    }
                    // If nothing is loaded yet, the view keeps its current visibility and the
                    // listener is not told; visible records the wish to show.
                    if (isReady()) {
                        adView.setVisibility(View.VISIBLE);
                        // Tell listener that the banner has been shown:
                        Listener listener = getListener();
                        if (listener != null) {
                            listener.onAdShown(AndroidViewBannersProvider.this);
                        }
                    }
                } else
                    if (L.isEnabled()) {
                        L.d("%s - No ad view - nothing to show", "Ads_Management");
                    }
            }
        });
    }
}
