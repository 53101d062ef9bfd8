/*
 * Coordinates ads for the app: banner, interstitial, video and incentivised video providers
 * register here, each gets an inner listener, and AdLogic keeps the registry and picks which
 * provider serves a show request. Show methods check the persisted disabled flag first. They then
 * ask AdLogic for a provider that matches a filter, call it, and report the outcome as a
 * slash-separated remote log line through report. Provider callbacks return to the inner listener
 * classes, which report results, notify the app-level event listeners and start caching the next
 * ad. Failed caching is retried after a delay that grows with a per-provider failure count up to a
 * cap. Analytics variables go to a native method whose library is loaded when the class
 * initialises.
 */
package com.dalrodex.ads;

import android.util.Log;

import com.norrolio.logger.RemoteLogger;
import com.dalrodex.ads.logic.BannerFilter;
import com.dalrodex.ads.logic.IncentivisedVideoAdsFilter;
import com.dalrodex.ads.logic.InterstitialFilter;
import com.dalrodex.ads.logic.VideoAdsFilter;
import com.dalrodex.api.ads.BannerAlignment;
import com.dalrodex.api.ads.IntersititialAdKind;
import com.dalrodex.api.ads.VideoKind;
import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.utils.AndroidScheduler;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.AppContextHolder;
import com.dalrodex.utils.L;

import java.util.List;

/**
 * All state is per instance except AdLogic.lastLocation, which every report reads statically and
 * which falls back to "Unknown" when no location has been set.
 */
public class AdManager {

    /**
     * Prefixes debug logs and also begins every remote report line that report builds, so changing
     * it changes the report format.
     */
    public static final String TAG = "Ads_Management";
    /**
     * Created once in the constructor and never replaced; reset and syncConfiguration act on this
     * same instance. It supplies the registered providers, the provider selection for show calls,
     * and the configuration id, origin and selected location written into caching reports.
     */
    private AdLogic mAdLogic;
    /**
     * Each registerAdProvider call overwrites these listener fields with a new instance, and
     * providers registered earlier keep the instance they were given. None of the listener classes
     * has fields of its own; they read only the enclosing AdManager, so every instance behaves the
     * same.
     */
    private BannerManagerListener mBannerManagerListener;
    private InterstitialManagerListener mInterstitialManagerListener;
    private IncentivisedVideoAdManagerListener mIncentivisedVideoAdManagerListener;
    private VideoAdManagerListener mVideoAdManagerListener;
    /**
     * Optional. When it is unset, setBannerAlignment only logs a warning and the requested
     * alignment is dropped rather than stored.
     */
    private BannerAlignmentProvider mBannerAlignmentProvider;
    /**
     * Set by showBanner just before the provider shows its banner, and cleared by hideBanner. Null
     * means hideBanner has nothing to hide.
     */
    private BannerProvider mActiveBannerProvider;
    /**
     * Receives onEnded for both video kinds, told apart by VideoKind. Several show paths and
     * provider callbacks call it without a null check, so set it with setVideoAdEventListener
     * before showing videos or caching them.
     */
    private VideoAdEventListener mVideoAdEventListener;
    /**
     * Receives interstitial outcomes. Only onInterstitialShown checks it for null, so set it
     * before calling showInterstitial or letting a provider report clicks, failures or hides.
     */
    private InterstitialAdEventListener mInterstitialAdEventListener;
    /**
     * Consulted only by onBackPressed; with no handler, back presses are reported as unhandled.
     */
    private AdManager.BackPressedHandler mBackPressedHandler;
    /**
     * In-memory copy of the persisted disable flag: loaded in the constructor and changed only
     * through toggleAdsState. Each show method checks it before asking AdLogic for a provider.
     */
    private boolean mAdsDisabled;
    /**
     * Base step of the retry backoff: each scheduleCacheRetry multiplies it by the provider's
     * current failure count.
     */
    private final int DELAY_INTERVAL_BETWEEN_FAILURES_MS;
    /**
     * Upper bound applied to that product, so delays stop growing once the count times the base
     * reaches it.
     */
    private final int MAX_DELAY_INTERVAL_BETWEEN_FAILURES_MS;

    /**
     * Steps run in a fixed order: AdLogic is built from configPath, then both retry intervals are
     * read from DalrodexConfig, then the disabled flag is restored from AdsPreferencesStorage.
     */
    public AdManager(String configPath) {
        if (L.isEnabled())
            L.d("%s - Initializing Ad Manager", TAG);
        mAdLogic = new AdLogic(configPath);
        // Both retry delays are read once at construction; changes to DalrodexConfig afterwards
        // do not affect retries already scheduled or future backoff on this instance.
        DELAY_INTERVAL_BETWEEN_FAILURES_MS = DalrodexConfig.getInstance().getAdsDelayIntervalBetweenFailuresMs();
        MAX_DELAY_INTERVAL_BETWEEN_FAILURES_MS = DalrodexConfig.getInstance().getAdsMaxDelayIntervalBetweenFailuresMs();
        // Restores the value that toggleAdsState persisted, so disabling ads lasts beyond the
        // lifetime of this manager instance.
        mAdsDisabled = AdsPreferencesStorage.getInstance().isAdsDisabled();
    }

    /**
     * Every caller passes mAdLogic.getConfigurationId() as json and the last location's country
     * code, or "Unknown", as userLocation. The fields always appear in the same order, so a
     * success line reads
     * "Preloading/Result=Success/Json=.../UserLocation=.../SelectedLocationType=.../SelectedLocation=.../MediaType=.../AdProvider=...".
     */
    private static void reportCachingSuccess(String json, String userLocation, String selectedLocationType, String selectedLocation, String mediaType, String adProvider) {
        StringBuilder message = new StringBuilder();
        message.append("Preloading/Result=Success");
        message.append("/Json=" + json);
        message.append("/UserLocation=" + userLocation);
        message.append("/SelectedLocationType=" + selectedLocationType);
        message.append("/SelectedLocation=" + selectedLocation);
        message.append("/MediaType=" + mediaType);
        message.append("/AdProvider=" + adProvider);
        report(message.toString());
    }

    /**
     * The timing values used in this class are "Launch" from cacheAll, "AfterSuccess" after a
     * completed show or an interstitial hide, "AfterFailure" after a failed show or a scheduled
     * retry, and "AfterSkipped" after a skipped video. Callers send this report right after they
     * ask the provider to cache, not before.
     */
    private static void reportCachingStarted(String timing, String json, String userLocation, String selectedLocationType, String selectedLocation, String mediaType, String adProvider) {
        StringBuilder message = new StringBuilder();
        message.append("Preloading/Started");
        message.append("/Timing=" + timing);
        message.append("/Json=" + json);
        message.append("/UserLocation=" + userLocation);
        message.append("/SelectedLocationType=" + selectedLocationType);
        message.append("/SelectedLocation=" + selectedLocation);
        message.append("/MediaType=" + mediaType);
        message.append("/AdProvider=" + adProvider);
        report(message.toString());
    }

    /**
     * reason is the CacheFailureReason's toString, so the text written after "/Reason=" depends on
     * that class. Banner failures never reach this method.
     */
    private static void reportCachingFailed(String reason, String json, String userLocation, String selectedLocationType, String selectedLocation, String mediaType, String adProvider) {
        StringBuilder message = new StringBuilder();
        message.append("Preloading/Result=Failure");
        message.append("/Reason=" + reason);
        message.append("/Json=" + json);
        message.append("/UserLocation=" + userLocation);
        message.append("/SelectedLocationType=" + selectedLocationType);
        message.append("/SelectedLocation=" + selectedLocation);
        message.append("/MediaType=" + mediaType);
        message.append("/AdProvider=" + adProvider);
        report(message.toString());
    }

    /**
     * Called only from the interstitial failure branch that handles reason code 5. It replaces the
     * failure report and the retry for that case.
     */
    private static void reportAlreadyCached(String json, String userLocation, String selectedLocationType, String selectedLocation, String mediaType, String adProvider) {
        StringBuilder message = new StringBuilder();
        message.append("Preloading/Result=AlreadyCached");
        message.append("/Json=" + json);
        message.append("/UserLocation=" + userLocation);
        message.append("/SelectedLocationType=" + selectedLocationType);
        message.append("/SelectedLocation=" + selectedLocation);
        message.append("/MediaType=" + mediaType);
        message.append("/AdProvider=" + adProvider);
        report(message.toString());
    }

    /**
     * Stores the disable ads flag and reports it to analytics.
     */
    private void toggleAdsState(final boolean adsDisabledState) {
        // Only later show calls see the change. A banner that is already showing is not hidden,
        // and ads that are already cached stay cached.
        mAdsDisabled = adsDisabledState;
        // Persisting here is what lets the constructor restore the same state the next time an
        // AdManager is created.
        AdsPreferencesStorage.getInstance().setAdsDisabled(adsDisabledState);
        // The boolean is turned into the text "true" or "false" by string concatenation before it
        // crosses to native code.
        setCustomVariableForAnalytics("disable_ads", "" + adsDisabledState);

        if (L.isEnabled())
            L.d("%s - disable_ads: " + adsDisabledState, TAG);
    }

    /**
     * Wraps a message as TAG/message/conn=<connectivity report>. For example,
     * "ClickedAd/MediaType=Banner/AdProvider=x" becomes
     * "Ads_Management/ClickedAd/MediaType=Banner/AdProvider=x/conn=..." and is sent to the remote
     * logger at Log.VERBOSE. Connectivity is read from the application context at the moment each
     * report is made.
     */
    static void report(final String message) {
        String connectionReport = AndroidUtils.getConnectivityReport(AppContextHolder.getApplicationContext());
        String rc = AndroidUtils.usFormat("%s/%s/conn=%s", TAG, message, connectionReport);
        RemoteLogger.getFactory().getRemoteLogger().log(Log.VERBOSE, TAG, rc, true);
    }

    /**
     * Caches ads from all providers.
     */
    public void cacheAll() {
        // Walks the providers AdLogic has registered, in list order. A provider that implements
        // several provider interfaces is asked to cache once for each kind it implements.
        if (L.isEnabled())
            L.d("%s - cacheAll() called", TAG);
        final List<BaseAdProvider> providers = mAdLogic.getRegisteredProviders();
        for (int i = 0; i < providers.size(); i++) {
            final BaseAdProvider provider = providers.get(i);

            // Banner caching is started without a "Preloading/Started" report. The other three
            // kinds each send one with timing "Launch" right after their cache call.
            if (provider instanceof BannerProvider) {
                cacheBanner((BannerProvider) provider);
            }
            if (provider instanceof InterstitialProvider) {
                cacheInterstitial((InterstitialProvider) provider);
                reportCachingStarted("Launch",
                        mAdLogic.getConfigurationId(),
                        AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                        mAdLogic.getConfigurationOrigin(),
                        mAdLogic.getSelectedLocation(),
                        "Interstitial",
                        provider.getId());
            }
            if (provider instanceof VideoAdProvider) {
                cacheVideoAd((VideoAdProvider) provider);
                reportCachingStarted("Launch",
                        mAdLogic.getConfigurationId(),
                        AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                        mAdLogic.getConfigurationOrigin(),
                        mAdLogic.getSelectedLocation(),
                        "Video",
                        provider.getId());
            }
            if (provider instanceof IncentivisedVideoAdProvider) {
                cacheIncentivisedVideoAd((IncentivisedVideoAdProvider) provider);
                reportCachingStarted("Launch",
                        mAdLogic.getConfigurationId(),
                        AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                        mAdLogic.getConfigurationOrigin(),
                        mAdLogic.getSelectedLocation(),
                        "IncentivisedVideo",
                        provider.getId());
            }
        }
    }

    /**
     * Caching a banner from a certain provider.
     *
     * @param bannerProvider - the banner provider.
     */
    public void cacheBanner(BannerProvider bannerProvider) {
        if (L.isEnabled())
            L.d("%s - Caching banner from provider: %s", TAG, bannerProvider.getId());
        bannerProvider.cacheBanner();
    }

    /**
     * Caching an incentivised video ad from a certain provider.
     *
     * @param incentivisedVideoAdProvider - the incentivised video ad provider.
     */
    public void cacheIncentivisedVideoAd(IncentivisedVideoAdProvider incentivisedVideoAdProvider) {
        // Called at launch, after each completed, failed or skipped show, and from the retry
        // runnable. Each of those callers sends its own "Preloading/Started" report; this method
        // sends none.
        if (L.isEnabled())
            L.d("%s - Caching incentivised video ad from provider: %s", TAG, incentivisedVideoAdProvider.getId());
        incentivisedVideoAdProvider.cacheIncentivisedVideoAd();
    }

    /**
     * Caching an interstitial from a certain provider.
     *
     * @param interstitialProvider - the interstitial provider.
     */
    public void cacheInterstitial(InterstitialProvider interstitialProvider) {
        // Called at launch, after every interstitial hide and from the retry runnable. The caching
        // result returns through InterstitialManagerListener.
        if (L.isEnabled())
            L.d("%s - Caching interstitial from provider: %s", TAG, interstitialProvider.getId());
        interstitialProvider.cacheInterstitial();
    }

    /**
     * Caching a video ad from a certain provider.
     *
     * @param videoAdProvider - the video ad provider.
     */
    public void cacheVideoAd(VideoAdProvider videoAdProvider) {
        // Called at launch, after each completed, failed or skipped video show and from the retry
        // runnable. The result returns through VideoAdManagerListener.
        if (L.isEnabled())
            L.d("%s - Caching video ad from provider: %s", TAG, videoAdProvider.getId());
        videoAdProvider.cacheVideoAd();
    }

    /**
     * Disable ads.
     */
    public void disableAds() {
        // Persists the flag as well, so the block survives re-creation of the manager.
        toggleAdsState(true);
    }

    /**
     * Enable ads.
     */
    public void enableAds() {
        // Clears both the in-memory flag and the stored one, and updates the analytics variable.
        toggleAdsState(false);
    }

    /**
     * The provider type is turned into its enum constant name, because KnownProviders does not
     * override toString. Configuration held by AdLogic takes priority, and DalrodexConfig is only
     * the fallback.
     */
    public String getProviderId(final KnownProviders providerType, String adName) {
        String id = mAdLogic.getAdConfig().getProviderId(providerType.toString(), adName);
        // Reached only when the ad configuration has no id for this type and name. If
        // DalrodexConfig has none either, the method returns null.
        if (id == null) {
            id = DalrodexConfig.getInstance().getAdProviderId(providerType.toString(), adName);
        }
        return id;
    }

    /**
     * @param filterNonOverlays whether or not the ad to select should support non-overlays.
     * @param filterOverlays    whether or not the ad to select should support overlays.
     * @return true if there is a cached interstitial, false otherwise.
     */
    public boolean hasCachedInterstitial(boolean filterNonOverlays, boolean filterOverlays) {
        // Queries AdLogic with a null placement and with location override off, while
        // showInterstitial passes the placement fragment and true. A ProviderUnavailableException
        // counts as "not cached" and is never rethrown.
        boolean $result = false;
        InterstitialProvider interstitialProvider = null;
        try {
            interstitialProvider = mAdLogic.getInterstitialProvider(new InterstitialFilter(filterNonOverlays, filterOverlays), null, false);
            // Stays false when the exception skips this line, which also keeps
            // interstitialProvider null for the branch below.
            $result = interstitialProvider != null;
        } catch (ProviderUnavailableException ex) {
            // No op
        }

        // The provider id is read only on the true branch, where the provider is known to be
        // non-null.
        if ($result) {
            if (L.isEnabled())
                L.d("%s - hasCachedInterstitial: Interstitial cached (supportNonOverlays:%s, supportOverlays:%s) : id:%s", TAG, filterNonOverlays, filterOverlays, interstitialProvider.getId());
        } else {
            if (L.isEnabled())
                L.d("%s - hasCachedInterstitial: No interstitial cached (supportNonOverlays :%s, supportOverlays:%s)", TAG, filterNonOverlays, filterOverlays);
        }
        return $result;
    }

    /**
     * Hides the currently shown banner.
     */
    public void hideBanner() {
        // Reports and hides only the provider that the last successful showBanner recorded.
        // Banners shown by any other route are not tracked here.
        if (L.isEnabled())
            L.d("%s - hideBanner", TAG);

        if (mActiveBannerProvider == null) {
            if (L.isEnabled())
                L.d("%s - Cannot hide banner: no active banner provider.", TAG);
        } else {
            // Null when the provider has no recorded placement; the AdPlacement field is then left
            // out of the report instead of being written as "null".
            String lastBannerPlacement = mActiveBannerProvider.getLastBannerPlacement();
            StringBuilder message = new StringBuilder();
            message.append("HideAd/Result=Success");
            message.append(lastBannerPlacement != null ? "/AdPlacement=" + lastBannerPlacement : "");
            message.append("/MediaType=Banner");
            message.append("/AdProvider=" + mActiveBannerProvider.getId());
            // The success report is sent before the provider is told to hide, so it is recorded
            // whatever hideBanner does afterwards.
            report(message.toString());

            mActiveBannerProvider.hideBanner();
            // Clearing the field makes a second hideBanner call only log, and it lets the next
            // showBanner set a new active provider.
            mActiveBannerProvider = null;
        }
    }

    /**
     * Returning false tells the caller the back press was not consumed, which is always the result
     * when no handler is set.
     */
    public boolean onBackPressed() {
        if (mBackPressedHandler != null) {
            return mBackPressedHandler.onBackPressed();
        }

        return false;
    }

    /**
     * Register a class that implements BannerProvider with the AdManager, this allows the
     * AdManager to request display of banners etc.
     *
     * @param bannerProvider - the banner provider.
     */
    public void registerAdProvider(BannerProvider bannerProvider) {
        // The listener is attached before AdLogic registers the provider, so the provider already
        // has a listener when cacheAll or a show path later reaches it.
        if (L.isEnabled())
            L.d("%s - Registering a new banner ad provider: %s", TAG, bannerProvider.getId());
        mBannerManagerListener = new BannerManagerListener();
        bannerProvider.setListener(mBannerManagerListener);
        mAdLogic.register(bannerProvider);
    }

    /**
     * Register a class that implements IncentivisedVideoAdProvider with the AdManager, this allows
     * the AdManager to request caching and display of incentivised video ads etc.
     *
     * @param incentivisedVideoAdProvider - the incentivised video ad provider.
     */
    public void registerAdProvider(IncentivisedVideoAdProvider incentivisedVideoAdProvider) {
        // Same order as the banner overload: attach a fresh listener, then register with AdLogic.
        if (L.isEnabled())
            L.d("%s - Registering a new incentivised video ad provider: %s", TAG, incentivisedVideoAdProvider.getId());
        mIncentivisedVideoAdManagerListener = new IncentivisedVideoAdManagerListener();
        incentivisedVideoAdProvider.setListener(mIncentivisedVideoAdManagerListener);
        mAdLogic.register(incentivisedVideoAdProvider);
    }

    /**
     * Register a class that implements InterstitialProvider with the AdManager, this allows
     * the AdManager to request display of interstitials etc.
     *
     * @param interstitialProvider - the interstitial provider.
     */
    public void registerAdProvider(InterstitialProvider interstitialProvider) {
        // Same order as the other overloads. The new listener replaces
        // mInterstitialManagerListener, but providers registered earlier keep the listener they
        // were given.
        if (L.isEnabled())
            L.d("%s - Registering a new interstitial provider: %s", TAG, interstitialProvider.getId());
        mInterstitialManagerListener = new InterstitialManagerListener();
        interstitialProvider.setListener(mInterstitialManagerListener);
        mAdLogic.register(interstitialProvider);
    }

    /**
     * Register a class that implements VideoAdProvider with the AdManager, this allows
     * the AdManager to request caching and display of video ads etc.
     *
     * @param videoAdProvider - the video ad provider.
     */
    public void registerAdProvider(VideoAdProvider videoAdProvider) {
        // Same pattern for video providers. Caching is not started here; cacheAll or a show
        // callback starts it.
        if (L.isEnabled())
            L.d("%s - Registering a new video ad provider: %s", TAG, videoAdProvider.getId());
        mVideoAdManagerListener = new VideoAdManagerListener();
        videoAdProvider.setListener(mVideoAdManagerListener);
        mAdLogic.register(videoAdProvider);
    }

    /**
     * Resets the ad configuration.
     */
    public void reset() {
        // Delegates entirely to initAdLogic. The disabled flag, the active banner and the event
        // listeners held here are left as they are.
        if (L.isEnabled())
            L.d("%s - Resetting ad configuration", TAG);
        mAdLogic.initAdLogic();
    }

    /**
     * Passing null removes the handler, and onBackPressed then returns false.
     */
    public void setBackPressedHandler(AdManager.BackPressedHandler mBackPressedHandler) {
        this.mBackPressedHandler = mBackPressedHandler;
    }

    /**
     * The alignment is forwarded straight away and not kept, so setting an alignment provider
     * later does not apply an alignment requested earlier.
     */
    public void setBannerAlignment(BannerAlignment alignment) {
        if (mBannerAlignmentProvider != null)
            mBannerAlignmentProvider.setBannerAlignment(alignment);
        else if (L.isEnabled())
            L.w("%s - mBannerAlignmentProvider is null!", TAG);
    }

    /**
     * May be replaced or cleared at any time; setBannerAlignment reads it on each call.
     */
    public void setBannerAlignmentProvider(BannerAlignmentProvider provider) {
        mBannerAlignmentProvider = provider;
    }

    /**
     * Sets the listener that will be notified on interstitial ad events.
     *
     * @param listener - the listener that will be notified on interstitial ad events
     */
    public void setInterstitialAdEventListener(InterstitialAdEventListener listener) {
        // Replaces any earlier listener. Interstitial outcomes go only to the listener set at the
        // moment the callback runs.
        mInterstitialAdEventListener = listener;
    }

    /**
     * Sets the listener that will be notified on ad events.
     *
     * @param listener - the listener that will be notified on ad events
     */
    public void setVideoAdEventListener(VideoAdEventListener listener) {
        // A single listener serves both incentivised and non-incentivised videos.
        mVideoAdEventListener = listener;
    }


    /**
     * Shows a cached banner (if there is one) for the given placement.
     *
     * @param placement the placement we want to show the banner in. Can be null.
     */
    public void showBanner(String placement) {
        // There are four outcomes, each reported: Blocked when ads are disabled, Success with the
        // provider id, Disabled when AdLogic returns no provider, and NoCachedProvider when
        // AdLogic throws. Nothing is returned, and no event listener is notified.
        if (L.isEnabled())
            L.d("%s - showBanner", TAG);
        // For example, placement "menu" gives "/AdPlacement=menu" and null gives "". The fragment
        // is appended to every report line in this method.
        String placementMessagePart = placement != null ? "/AdPlacement=" + placement : "";
        if (mAdsDisabled) {
            String message = "DisplayAd/Result=Failure/Reason=Blocked" +
                    placementMessagePart +
                    "/MediaType=Banner/AdProvider=All";
            report(message);
            L.d("%s - showBanner BLOCKED.", TAG);
        } else {
            try {
                final BannerFilter filter = new BannerFilter();
                boolean allowLocationOverride = true;
                // AdLogic receives the formatted fragment, not the raw placement. The provider's
                // showBanner below receives the raw placement.
                BannerProvider bannerProvider = mAdLogic.getBannerProvider(filter, placementMessagePart, allowLocationOverride);

                if (bannerProvider != null) {
                    // Recorded before showing, so hideBanner can reach this provider once
                    // showBanner has returned.
                    mActiveBannerProvider = bannerProvider;
                    bannerProvider.showBanner(placement);
                    if (L.isEnabled())
                        L.d("%s - Banner was shown (Placement: %s)", TAG, placement);
                    StringBuilder message = new StringBuilder();
                    message.append("DisplayAd/Result=Success");
                    message.append(placementMessagePart);
                    message.append("/MediaType=Banner");
                    message.append("/AdProvider=" + bannerProvider.getId());
                    report(message.toString());
                    // Refills the provider's cache straight after showing. The result comes back
                    // through BannerManagerListener, which schedules retries on failure.
                    cacheBanner(bannerProvider);
                } else {
                    // A null provider with no exception is reported as Result=Disabled with
                    // AdProvider=None, which keeps it apart from the NoCachedProvider failure
                    // below.
                    String message = "DisplayAd/Result=Disabled" +
                            placementMessagePart +
                            "/MediaType=Banner/AdProvider=None";
                    report(message);
                }
            } catch (ProviderUnavailableException e) {
                if (L.isEnabled())
                    L.w("%s - No banner provider found!", TAG);

                String message = "DisplayAd/Result=Failure/Reason=NoCachedProvider" +
                        placementMessagePart +
                        "/MediaType=Banner/AdProvider=All";
                report(message);
            }
        }
    }

    /**
     * Shows an incentivised video ad.
     *
     * @param placement the placement we want to show the incentivised video ad in. Can be
     *                  <code>null</code>.
     * @return <code>true</code> if an incentivised video ad was shown; <code>false</code>
     * otherwise.
     */
    public boolean showIncentivisedVideoAd(String placement) {
        // Returns true only when a provider was found and its showIncentivisedVideoAd returned
        // true. Blocked, no provider, an exception, or a false return from the provider all give
        // false.
        boolean $result = false;

        if (L.isEnabled())
            L.d("%s - showIncentivisedVideoAd", TAG);

        String placementMessagePart = placement != null ? "/AdPlacement=" + placement : "";
        if (mAdsDisabled) {
            String message = "DisplayAd/Result=Failure/Reason=Blocked" +
                    placementMessagePart +
                    "/MediaType=IncentivisedVideo/AdProvider=All";
            report(message);
            L.d("%s - showIncentivisedVideoAd BLOCKED.", TAG);
            // The listener hears Blocked synchronously, before this method returns false.
            mVideoAdEventListener.onEnded(VideoAdEventListener.State.Blocked, VideoKind.Incentivised);
        } else {
            try {
                boolean allowLocationOverride = true;
                IncentivisedVideoAdProvider incentivisedVideoAdProvider = mAdLogic.getIncentivisedVideoAdProvider(new IncentivisedVideoAdsFilter(),
                        placementMessagePart,
                        allowLocationOverride);
                if (incentivisedVideoAdProvider != null) {
                    // A false return sends no report and no listener call from this method; only a
                    // true return is reported as Success here.
                    $result = incentivisedVideoAdProvider.showIncentivisedVideoAd(placement);

                    if ($result) {
                        StringBuilder message = new StringBuilder();
                        message.append("DisplayAd/Result=Success");
                        message.append(placementMessagePart);
                        message.append("/MediaType=IncentivisedVideo");
                        message.append("/AdProvider=" + incentivisedVideoAdProvider.getId());
                        report(message.toString());
                    }
                } else {
                    // This branch reports Disabled but, unlike the Blocked and exception branches,
                    // does not call mVideoAdEventListener.onEnded.
                    String message = "DisplayAd/Result=Disabled" +
                            placementMessagePart +
                            "/MediaType=IncentivisedVideo/AdProvider=None";
                    report(message);
                    $result = false;
                }
            } catch (ProviderUnavailableException e) {
                if (L.isEnabled())
                    L.w("%s - No incentivised video ad provider found!", TAG);

                String message = "DisplayAd/Result=Failure/Reason=NoCachedProvider" +
                        placementMessagePart +
                        "/MediaType=IncentivisedVideo/AdProvider=All";
                report(message);
                // The listener hears Failed in addition to the NoCachedProvider report, and the
                // method returns false.
                mVideoAdEventListener.onEnded(VideoAdEventListener.State.Failed, VideoKind.Incentivised);
            }
        }

        return $result;
    }

    /**
     * @param filterNonOverlays whether or not the ad to select should support non-overlays.
     * @param filterOverlays    whether or not the ad to select should support overlays.
     */
    public void showInterstitial(final boolean filterNonOverlays, final boolean filterOverlays, String placement) {
        if (L.isEnabled())
            L.d("%s - showInterstitial (supportNonOverlays: %s, supportOverlays: %s)", TAG, filterNonOverlays, filterOverlays);

        String placementMessagePart = placement != null ? "/AdPlacement=" + placement : "";
        if (mAdsDisabled) {
            String message = "DisplayAd/Result=Failure/Reason=Blocked" +
                    placementMessagePart +
                    "/MediaType=Interstitial/AdProvider=All";
            report(message);
            L.d("%s - showInterstitial (supportNonOverlays: %s, supportOverlays: %s) BLOCKED.", TAG, filterNonOverlays, filterOverlays);
            // The kind is NonOverlay whenever filterNonOverlays is true, even if filterOverlays is
            // also true, and Overlay otherwise. The same mapping is used on both failure branches
            // below.
            mInterstitialAdEventListener.onEnded(InterstitialAdEventListener.State.Blocked, filterNonOverlays ? IntersititialAdKind.NonOverlay : IntersititialAdKind.Overlay);
        } else {
            try {
                InterstitialFilter interstialFilter = new InterstitialFilter(filterNonOverlays, filterOverlays);
                final boolean allowLocationOverride = true;
                // As with the other show methods, AdLogic gets the "/AdPlacement=..." fragment or
                // an empty string, while the provider gets the raw placement.
                InterstitialProvider interstitialProvider = mAdLogic.getInterstitialProvider(interstialFilter, placementMessagePart, allowLocationOverride);

                if (interstitialProvider != null) {
                    // Only starts the display; shown, clicked, failed and hidden outcomes arrive
                    // later through InterstitialManagerListener.
                    interstitialProvider.showInterstitial(placement);
                } else {
                    String message = "DisplayAd/Result=Disabled" +
                            placementMessagePart +
                            "/MediaType=Interstitial/AdProvider=None";
                    report(message);
                    // Unlike the video paths, a null provider here also ends the event with
                    // Failure, so the caller is always notified.
                    mInterstitialAdEventListener.onEnded(InterstitialAdEventListener.State.Failure, filterNonOverlays ? IntersititialAdKind.NonOverlay : IntersititialAdKind.Overlay);
                }
            } catch (ProviderUnavailableException e) {
                if (L.isEnabled())
                    L.w("%s - No interstitial provider found!", TAG);

                String message = "DisplayAd/Result=Failure/Reason=NoCachedProvider" +
                        placementMessagePart +
                        "/MediaType=Interstitial/AdProvider=All";
                report(message);
                mInterstitialAdEventListener.onEnded(InterstitialAdEventListener.State.Failure, filterNonOverlays ? IntersititialAdKind.NonOverlay : IntersititialAdKind.Overlay);
            }
        }
    }

    /**
     * Shows a video ad.
     *
     * @param placement the placement we want to show the video ad in. Can be <code>null</code>.
     * @return <code>true</code> if a video ad was shown; <code>false</code> otherwise.
     */
    public boolean showVideoAd(String placement) {
        // Returns true only when a provider was found and its showVideoAd returned true. Blocked
        // and exception paths also notify the listener, but the null-provider path only reports.
        boolean $result = false;

        if (L.isEnabled())
            L.d("%s - showVideoAd", TAG);

        final String placementMessagePart = placement != null ? "/AdPlacement=" + placement : "";
        if (mAdsDisabled) {
            String message = "DisplayAd/Result=Failure/Reason=Blocked" +
                    placementMessagePart +
                    "/MediaType=Video/AdProvider=All";
            report(message);
            L.d("%s - showVideoAd BLOCKED.", TAG);
            mVideoAdEventListener.onEnded(VideoAdEventListener.State.Blocked, VideoKind.NonIncentivised);
        } else {
            try {
                final boolean allowLocationOverride = true;
                final VideoAdsFilter filter = new VideoAdsFilter();
                VideoAdProvider videoAdProvider = mAdLogic.getVideoAdProvider(filter, placementMessagePart, allowLocationOverride);

                if (videoAdProvider != null) {
                    // As with incentivised videos, a false return from the provider sends no
                    // report and no listener call here.
                    $result = videoAdProvider.showVideoAd(placement);
                    if ($result) {
                        String message = "DisplayAd/Result=Success" +
                                placementMessagePart +
                                "/MediaType=Video" +
                                "/AdProvider=" + videoAdProvider.getId();
                        report(message);
                    }
                } else {
                    String message = "DisplayAd/Result=Disabled" +
                            placementMessagePart +
                            "/MediaType=Video/AdProvider=None";
                    report(message);
                    // The result is already false; setting it again only makes the result of this
                    // branch explicit.
                    $result = false;
                }
            } catch (ProviderUnavailableException e) {
                if (L.isEnabled())
                    L.w("%s - No video ad provider found!", TAG);

                String message = "DisplayAd/Result=Failure/Reason=NoCachedProvider" +
                        placementMessagePart +
                        "/MediaType=Video/AdProvider=All";
                report(message);
                mVideoAdEventListener.onEnded(VideoAdEventListener.State.Failed, VideoKind.NonIncentivised);
            }
        }

        return $result;
    }

    /**
     * Syncs the ad configuration data.
     */
    public void syncConfiguration() {
        if (L.isEnabled())
            L.d("%s - Syncing configuration data", TAG);

        // Delegates the whole sync to AdLogic; nothing cached here, such as the retry intervals or
        // the disabled flag, is refreshed.
        mAdLogic.syncConfiguration();
    }

    /**
     * Lets the host decide whether a back press belongs to an ad on screen; AdManager only
     * forwards the call.
     */
    public interface BackPressedHandler {
        /**
         * @return true if the back press was handled.
         */
        boolean onBackPressed();
    }

    /**
     * Supplied by the host through setBannerAlignmentProvider; AdManager never aligns banners
     * itself.
     */
    public interface BannerAlignmentProvider {
        void setBannerAlignment(BannerAlignment alignment);
    }

    /**
     * The failure count lives on the provider, not in the listener, so each provider backs off on
     * its own schedule. Banner caching results are never sent through reportCaching*; only clicks
     * are reported.
     */
    private class BannerManagerListener implements BannerAdListener {

        private void scheduleCacheRetry(final BannerProvider sender, int count) {
            // delay = min(base × count, max). With a base of 5000 ms and a cap of 30000 ms,
            // failures 1, 2 and 3 wait 5000, 10000 and 15000 ms; the sixth and every later failure
            // wait 30000 ms. The multiplication is done in int before widening to long.
            long delay = Math.min(DELAY_INTERVAL_BETWEEN_FAILURES_MS * count, MAX_DELAY_INTERVAL_BETWEEN_FAILURES_MS);

            if (L.isEnabled())
                L.d("%s - Scheduling retry attempt for banner provider in %d ms", TAG, delay);

            // The runnable holds the sender and calls back into the enclosing AdManager, so the
            // retry goes through cacheBanner and any failure schedules the next, longer retry.
            AndroidScheduler.scheduleTask(new Runnable() {
                @Override
                public void run() {
                    if (L.isEnabled())
                        L.d("%s - Retrying caching of banner provider", TAG);

                    cacheBanner(sender);
                }
            }, delay);
        }

        @Override
        public void onBannerAdCachingComplete(BannerProvider sender) {
            if (L.isEnabled())
                L.d("%s - Banner caching succeeded - Provider: %s", TAG, sender.getId());

            // Resetting to zero makes the next failure start again from the base delay.
            sender.setBannerCacheFailCount(0);
        }

        @Override
        public void onBannerAdCachingFailed(BannerProvider sender, CacheFailureReason reason) {
            // Every banner failure schedules a retry whatever the reason, unlike interstitials,
            // which skip the retry for reason code 5.
            int count = sender.getBannerCacheFailCount() + 1;
            sender.setBannerCacheFailCount(count);

            if (L.isEnabled())
                L.d("%s - Banner caching failed (Failures count: %d) - Provider: %s", TAG, count, sender.getId());

            scheduleCacheRetry(sender, count);
        }

        @Override
        public void onBannerAdClicked(BannerProvider sender, String placement) {
            // The placement comes from the provider's callback and is left out when null, matching
            // the format of the other click reports.
            StringBuilder message = new StringBuilder();
            message.append("ClickedAd");
            message.append(placement != null ? "/AdPlacement=" + placement : "");
            message.append("/MediaType=Banner");
            message.append("/AdProvider=" + sender.getId());
            report(message.toString());
        }
    }

    /**
     * Each show outcome (completed, failed, skipped) notifies the video event listener with
     * VideoKind.Incentivised and then starts caching the next ad straight away, so a cached ad is
     * sought again after every show.
     */
    private class IncentivisedVideoAdManagerListener implements IncentivisedVideoAdListener {

        private void scheduleCacheRetry(final IncentivisedVideoAdProvider sender, int count) {
            // Same linear backoff as the banner listener, driven by the provider's
            // incentivised-video failure count.
            long delay = Math.min(DELAY_INTERVAL_BETWEEN_FAILURES_MS * count, MAX_DELAY_INTERVAL_BETWEEN_FAILURES_MS);

            if (L.isEnabled())
                L.d("%s - Scheduling retry attempt for incentivised video provider in %d ms", TAG, delay);

            AndroidScheduler.scheduleTask(new Runnable() {
                @Override
                public void run() {
                    if (L.isEnabled())
                        L.d("%s - Retrying caching of incentivised video provider", TAG);
                    cacheIncentivisedVideoAd(sender);
                    // Reported after the cache call with timing "AfterFailure", which is the same
                    // label used after a failed show.
                    reportCachingStarted("AfterFailure",
                            mAdLogic.getConfigurationId(),
                            AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                            mAdLogic.getConfigurationOrigin(),
                            mAdLogic.getSelectedLocation(),
                            "IncentivisedVideo",
                            sender.getId());
                }
            }, delay);
        }

        @Override
        public void onIncentivisedVideoCachingCompleted(IncentivisedVideoAdProvider sender) {
            if (L.isEnabled())
                L.d("%s - Incentivised video caching succeeded - Provider: %s", TAG, sender.getId());

            // The success report comes before the count is reset; both use the sender that
            // completed caching.
            reportCachingSuccess(mAdLogic.getConfigurationId(),
                    AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                    mAdLogic.getConfigurationOrigin(),
                    mAdLogic.getSelectedLocation(),
                    "IncentivisedVideo",
                    sender.getId());
            // Resetting here lets a later failure start again from the base delay.
            sender.setIncentivisedVideoCacheFailCount(0);
        }

        @Override
        public void onIncentivisedVideoCachingFailed(IncentivisedVideoAdProvider sender, CacheFailureReason reason) {
            // Increment and store come first, so the retry below uses the updated count: the first
            // failure uses count 1, which is exactly the base delay.
            int count = sender.getIncentivisedVideoCacheFailCount() + 1;
            sender.setIncentivisedVideoCacheFailCount(count);

            if (L.isEnabled())
                L.d("%s - Incentivised video caching failed (Failures count: %d - Provider: %s", TAG, count, sender.getId());

            // The reason's text goes into the failure report's Reason field. Every reason leads to
            // a retry.
            String reasonString = reason.toString();
            reportCachingFailed(reasonString,
                    mAdLogic.getConfigurationId(),
                    AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                    mAdLogic.getConfigurationOrigin(),
                    mAdLogic.getSelectedLocation(),
                    "IncentivisedVideo",
                    sender.getId());

            scheduleCacheRetry(sender, count);
        }

        @Override
        public void onIncentivisedVideoClicked(IncentivisedVideoAdProvider sender, String placement) {
            StringBuilder message = new StringBuilder();
            message.append("ClickedAd");
            message.append(placement != null ? "/AdPlacement=" + placement : "");
            message.append("/MediaType=IncentivisedVideo");
            message.append("/AdProvider=" + sender.getId());
            report(message.toString());
        }

        @Override
        public void onIncentivisedVideoShowCompleted(IncentivisedVideoAdProvider sender, String placement) {
            if (L.isEnabled())
                L.d("%s - Incentivised video show completed - Provider: %s", TAG, sender.getId());

            // The listener is notified before the next ad is cached, so the host learns the result
            // even if caching the next ad takes time.
            mVideoAdEventListener.onEnded(VideoAdEventListener.State.Completed, VideoKind.Incentivised);

            // Caching the next incentivised video ad
            if (L.isEnabled())
                L.d("%s - Caching the next incentivised video ad...", TAG);
            // Caching starts right after each completed show; the following report uses timing
            // "AfterSuccess".
            cacheIncentivisedVideoAd(sender);
            reportCachingStarted("AfterSuccess",
                    mAdLogic.getConfigurationId(),
                    AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                    mAdLogic.getConfigurationOrigin(),
                    mAdLogic.getSelectedLocation(),
                    "IncentivisedVideo",
                    sender.getId());
        }

        @Override
        public void onIncentivisedVideoShowFailed(IncentivisedVideoAdProvider sender, String placement) {
            if (L.isEnabled())
                L.d("%s - Incentivised video show failed - Provider: %s", TAG, sender.getId());

            // Failure reason is fixed as "Unknown" because the callback carries no reason.
            StringBuilder message = new StringBuilder();
            message.append("DisplayAd/Result=Failure/Reason=Unknown");
            message.append(placement != null ? "/AdPlacement=" + placement : "");
            message.append("/MediaType=IncentivisedVideo");
            message.append("/AdProvider=" + sender.getId());
            report(message.toString());

            // The listener hears Failed here, and the ad is then cached again with timing
            // "AfterFailure".
            mVideoAdEventListener.onEnded(VideoAdEventListener.State.Failed, VideoKind.Incentivised);

            // Caching the next incentivised video ad
            if (L.isEnabled())
                L.d("%s - Caching the next incentivised video ad...", TAG);
            cacheIncentivisedVideoAd(sender);
            reportCachingStarted("AfterFailure",
                    mAdLogic.getConfigurationId(),
                    AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                    mAdLogic.getConfigurationOrigin(),
                    mAdLogic.getSelectedLocation(),
                    "IncentivisedVideo",
                    sender.getId());
        }

        @Override
        public void onIncentivisedVideoShowSkipped(IncentivisedVideoAdProvider sender, String placement) {
            if (L.isEnabled())
                L.d("%s - Incentivised video show skipped - Provider: %s", TAG, sender.getId());

            // Skips are reported with Result=Skipped and do not count as failures, so the
            // provider's cache failure count is left as it is.
            StringBuilder message = new StringBuilder();
            message.append("DisplayAd/Result=Skipped");
            message.append(placement != null ? "/AdPlacement=" + placement : "");
            message.append("/MediaType=IncentivisedVideo");
            message.append("/AdProvider=" + sender.getId());
            report(message.toString());

            // Notified as Skipped before re-caching with timing "AfterSkipped".
            mVideoAdEventListener.onEnded(VideoAdEventListener.State.Skipped, VideoKind.Incentivised);

            // Caching the next incentivised video ad
            if (L.isEnabled())
                L.d("%s - Caching the next incentivised video ad...", TAG);
            cacheIncentivisedVideoAd(sender);
            reportCachingStarted("AfterSkipped",
                    mAdLogic.getConfigurationId(),
                    AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                    mAdLogic.getConfigurationOrigin(),
                    mAdLogic.getSelectedLocation(),
                    "IncentivisedVideo",
                    sender.getId());
        }
    }

    /**
     * Interstitial outcomes flow here after showInterstitial. Shown, clicked, display failure and
     * hidden-without-completion each end up in mInterstitialAdEventListener, and every hide starts
     * caching the next interstitial.
     */
    private class InterstitialManagerListener implements InterstitialListener {

        private void scheduleCacheRetry(final InterstitialProvider sender, int count) {
            // Same backoff formula as the other listeners, using the interstitial failure count
            // stored on the provider.
            long delay = Math.min(DELAY_INTERVAL_BETWEEN_FAILURES_MS * count, MAX_DELAY_INTERVAL_BETWEEN_FAILURES_MS);

            if (L.isEnabled())
                L.d("%s - Scheduling retry attempt for interstitial provider in %d ms", TAG, delay);

            // The retry re-caches first and then reports "Preloading/Started" with timing
            // "AfterFailure".
            AndroidScheduler.scheduleTask(new Runnable() {
                @Override
                public void run() {
                    if (L.isEnabled())
                        L.d("Retrying caching of interstitial provider", TAG);
                    cacheInterstitial(sender);
                    reportCachingStarted("AfterFailure",
                            mAdLogic.getConfigurationId(),
                            AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                            mAdLogic.getConfigurationOrigin(),
                            mAdLogic.getSelectedLocation(),
                            "Interstitial",
                            sender.getId());
                }
            }, delay);
        }

        @Override
        public void onInterstitialCachingComplete(InterstitialProvider sender) {
            if (L.isEnabled())
                L.d("%s - Interstitial caching succeeded - Provider: %s", TAG, sender.getId());

            // Reported on every successful cache, including re-caches started after a hide.
            reportCachingSuccess(mAdLogic.getConfigurationId(),
                    AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                    mAdLogic.getConfigurationOrigin(),
                    mAdLogic.getSelectedLocation(),
                    "Interstitial",
                    sender.getId());
            // The reset also clears counts built up by reason-5 results, since those increment the
            // count too.
            sender.setInterstitialCacheFailCount(0);
        }

        @Override
        public void onInterstitialCachingFailed(InterstitialProvider sender, CacheFailureReason reason) {
            // The count is increased before the reason is checked, so even the reason-5 branch
            // raises it.
            int count = sender.getInterstitialCacheFailCount() + 1;
            sender.setInterstitialCacheFailCount(count);

            if (L.isEnabled())
                L.d("%s - Interstitial caching failed (Failures count: %d) - Provider: %s", TAG, count, sender.getId());

            // Reason 5: the interstitial is already cached, so no retry is scheduled
            if (reason.getReason() == 5) {
                // The count still grows in this branch, so a later genuine failure waits longer
                // than the base delay until a successful cache resets the count.
                reportAlreadyCached(mAdLogic.getConfigurationId(),
                        AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                        mAdLogic.getConfigurationOrigin(),
                        mAdLogic.getSelectedLocation(),
                        "Interstitial",
                        sender.getId());
            } else {
                String failureMessage = reason.toString();
                reportCachingFailed(failureMessage,
                        mAdLogic.getConfigurationId(),
                        AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                        mAdLogic.getConfigurationOrigin(),
                        mAdLogic.getSelectedLocation(),
                        "Interstitial",
                        sender.getId());
                // Only failures other than reason code 5 reach the retry.
                scheduleCacheRetry(sender, count);
            }
        }

        @Override
        public void onInterstitialClicked(InterstitialProvider sender, String placement, IntersititialAdKind adKind) {
            StringBuilder message = new StringBuilder();
            message.append("ClickedAd");
            message.append(placement != null ? "/AdPlacement=" + placement : "");
            message.append("/MediaType=Interstitial");
            message.append("/AdProvider=" + sender.getId());
            report(message.toString());
            // A click also ends the interstitial event for the host with Clicked.
            mInterstitialAdEventListener.onEnded(InterstitialAdEventListener.State.Clicked, adKind);
        }

        @Override
        public void onInterstitialDisplayFailed(InterstitialProvider sender, String placement, IntersititialAdKind adKind) {
            StringBuilder message = new StringBuilder();
            message.append("DisplayAd/Result=Failure/Reason=Unknown");
            message.append(placement != null ? "/AdPlacement=" + placement : "");
            message.append("/MediaType=Interstitial");
            message.append("/AdProvider=" + sender.getId());
            report(message.toString());
            // Display failures are reported with reason "Unknown" and end the event with Failure;
            // caching the next interstitial is not started here.
            mInterstitialAdEventListener.onEnded(InterstitialAdEventListener.State.Failure, adKind);
        }

        @Override
        public void onInterstitialHidden(InterstitialProvider sender, IntersititialAdKind adKind, boolean isCompleted) {
            if (L.isEnabled())
                L.d("%s - Interstitial hidden, caching the next interstitial - Provider: %s", TAG, sender.getId());

            // Caching the next interstitial
            cacheInterstitial(sender);
            // Caching is started after every hide, and reported as "AfterSuccess" whether or not
            // the ad was completed.
            reportCachingStarted("AfterSuccess",
                    mAdLogic.getConfigurationId(),
                    AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                    mAdLogic.getConfigurationOrigin(),
                    mAdLogic.getSelectedLocation(),
                    "Interstitial",
                    sender.getId());
            // Only an incomplete hide produces an onEnded (Skipped); a completed hide notifies the
            // host of nothing here.
            if (isCompleted == false) {
                mInterstitialAdEventListener.onEnded(InterstitialAdEventListener.State.Skipped, adKind);
            }
        }

        @Override
        public void onInterstitialShown(InterstitialProvider sender, String placement, IntersititialAdKind adKind) {
            StringBuilder message = new StringBuilder();
            message.append("DisplayAd/Result=Success");
            message.append(placement != null ? "/AdPlacement=" + placement : "");
            message.append("/MediaType=Interstitial");
            message.append("/AdProvider=" + sender.getId());
            report(message.toString());
            // The only null-guarded use of mInterstitialAdEventListener in this class; a missing
            // listener just skips the onShown notice.
            if (mInterstitialAdEventListener != null)
                mInterstitialAdEventListener.onShown(adKind);
        }
    }

    /**
     * The constant names are used as configuration keys through toString in getProviderId, so
     * renaming a constant changes which provider id is looked up.
     */
    public enum KnownProviders {
        Vungle,
        MillennialMedia,
        Chartboost,
        Admob,
        Startapp,
        Adcolony
    }

    /**
     * Mirrors the incentivised listener for non-incentivised videos: every show outcome notifies
     * the listener with VideoKind.NonIncentivised and re-caches, and failures back off by the
     * provider's video failure count.
     */
    private class VideoAdManagerListener implements VideoAdListener {

        private void scheduleCacheRetry(final VideoAdProvider sender, int count) {
            // Same linear backoff capped at the configured maximum.
            long delay = Math.min(DELAY_INTERVAL_BETWEEN_FAILURES_MS * count, MAX_DELAY_INTERVAL_BETWEEN_FAILURES_MS);

            if (L.isEnabled())
                L.d("%s - Scheduling retry attempt for video provider in %d ms", TAG, delay);

            AndroidScheduler.scheduleTask(new Runnable() {
                @Override
                public void run() {
                    if (L.isEnabled())
                        L.d("%s - Retrying caching of video provider", TAG);
                    // Re-caches first, then reports with timing "AfterFailure".
                    cacheVideoAd(sender);
                    reportCachingStarted("AfterFailure",
                            mAdLogic.getConfigurationId(),
                            AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                            mAdLogic.getConfigurationOrigin(),
                            mAdLogic.getSelectedLocation(),
                            "Video",
                            sender.getId());
                }
            }, delay);
        }

        @Override
        public void onVideoCachingCompleted(VideoAdProvider sender) {
            L.d("%s - Video caching succeeded - Provider: %s", TAG, sender.getId());

            // Success is reported with media type "Video", and the failure count is then reset.
            reportCachingSuccess(mAdLogic.getConfigurationId(),
                    AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                    mAdLogic.getConfigurationOrigin(),
                    mAdLogic.getSelectedLocation(),
                    "Video",
                    sender.getId());
            sender.setVideoCacheFailCount(0);
        }

        @Override
        public void onVideoCachingFailed(VideoAdProvider sender, CacheFailureReason reason) {
            int count = sender.getVideoCacheFailCount() + 1;
            // Stored before the retry is scheduled, so the delay grows with each consecutive
            // failure.
            sender.setVideoCacheFailCount(count);

            if (L.isEnabled())
                L.d("%s - Video caching failed (Failures count: %d) - Provider: %s", TAG, count, sender.getId());

            String failureMessage = reason.toString();
            reportCachingFailed(failureMessage,
                    mAdLogic.getConfigurationId(),
                    AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                    mAdLogic.getConfigurationOrigin(),
                    mAdLogic.getSelectedLocation(),
                    "Video",
                    sender.getId());
            // Video failures always retry, whatever the reason.
            scheduleCacheRetry(sender, count);
        }

        @Override
        public void onVideoClicked(VideoAdProvider sender, String placement) {
            StringBuilder message = new StringBuilder();
            message.append("ClickedAd");
            message.append(placement != null ? "/AdPlacement=" + placement : "");
            message.append("/MediaType=Video");
            message.append("/AdProvider=" + sender.getId());
            // Clicks are only reported; the video event listener is not notified.
            report(message.toString());
        }

        @Override
        public void onVideoShowCompleted(VideoAdProvider sender, String placement) {
            if (L.isEnabled())
                L.d("%s - Video show completed - Provider: %s", TAG, sender.getId());

            // Completed goes to the listener before the next ad is cached.
            mVideoAdEventListener.onEnded(VideoAdEventListener.State.Completed, VideoKind.NonIncentivised);

            // Caching the next video ad
            if (L.isEnabled())
                L.d("%s - Caching the next video ad...", TAG);
            cacheVideoAd(sender);
            reportCachingStarted("AfterSuccess",
                    mAdLogic.getConfigurationId(),
                    AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                    mAdLogic.getConfigurationOrigin(),
                    mAdLogic.getSelectedLocation(),
                    "Video",
                    sender.getId());
        }

        @Override
        public void onVideoShowFailed(VideoAdProvider sender, String placement) {
            if (L.isEnabled())
                L.d("%s - Video show failed - Provider: %s", TAG, sender.getId());

            StringBuilder message = new StringBuilder();
            message.append("DisplayAd/Result=Failure/Reason=Unknown");
            message.append(placement != null ? "/AdPlacement=" + placement : "");
            message.append("/MediaType=Video");
            message.append("/AdProvider=" + sender.getId());
            report(message.toString());

            // The host hears Failed, and caching the next video starts at once with timing
            // "AfterFailure".
            mVideoAdEventListener.onEnded(VideoAdEventListener.State.Failed, VideoKind.NonIncentivised);

            // Caching the next video ad
            if (L.isEnabled())
                L.d("%s - Caching the next video ad...", TAG);
            cacheVideoAd(sender);
            reportCachingStarted("AfterFailure",
                    mAdLogic.getConfigurationId(),
                    AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                    mAdLogic.getConfigurationOrigin(),
                    mAdLogic.getSelectedLocation(),
                    "Video",
                    sender.getId());
        }

        @Override
        public void onVideoShowSkipped(VideoAdProvider sender, String placement) {
            if (L.isEnabled())
                L.d("%s - Video show skipped - Provider: %s", TAG, sender.getId());

            StringBuilder message = new StringBuilder();
            message.append("DisplayAd/Result=Skipped");
            message.append(placement != null ? "/AdPlacement=" + placement : "");
            message.append("/MediaType=Video");
            // This skip report is made of the Skipped result, the placement and the media type
            // only.
            report(message.toString());

            // Skips are passed to the host as Skipped, then the next video is cached with timing
            // "AfterSkipped".
            mVideoAdEventListener.onEnded(VideoAdEventListener.State.Skipped, VideoKind.NonIncentivised);

            // Caching the next video ad
            if (L.isEnabled())
                L.d("%s - Caching the next video ad...", TAG);
            cacheVideoAd(sender);
            reportCachingStarted("AfterSkipped",
                    mAdLogic.getConfigurationId(),
                    AdLogic.lastLocation == null ? "Unknown" : AdLogic.lastLocation.getmCountryCode(),
                    mAdLogic.getConfigurationOrigin(),
                    mAdLogic.getSelectedLocation(),
                    "Video",
                    sender.getId());
        }
    }

    /**
     * Implemented in native code; the only caller in this class is toggleAdsState, which passes
     * name "disable_ads" and a "true" or "false" value.
     */
    public static native void setCustomVariableForAnalytics(String name, String value);

    static {
        // Runs once when the class is initialised, before any instance exists, so the native
        // library is loaded before setCustomVariableForAnalytics can be called. Initialising the
        // class throws if the library cannot be loaded.
        System.loadLibrary("dalrodex_pubkit");
    }
}
