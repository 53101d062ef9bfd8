package com.dalrodex.ads;

import com.dalrodex.ads.logic.BannerFilter;
import com.dalrodex.ads.logic.IncentivisedVideoAdsFilter;
import com.dalrodex.ads.logic.InterstitialFilter;
import com.dalrodex.ads.logic.VideoAdsFilter;
import com.dalrodex.services.location.Location;
import com.dalrodex.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ad logic main class. Loads providers list and provides selection functionality.
 *
 */
public class AdLogic {

    /**
     * Listener for ad config events
     *
     */
    public class ConfigChangedListener {
        /**
         * Runs on whatever thread the configuration reports the change from; initAdLogic takes the
         * lock, so it does not interleave with a provider selection in progress.
         */
        public void onConfigChanged() {
            if (L.isEnabled()) {
                L.d("onConfigChanged listener - Config has changed! Re-initializing Ad Logic.");
            }
            initAdLogic();
        }
    }

    /**
     * Registry key suffixes: a provider is stored under its id, "_", then one of these, so the
     * same id can be registered once per media type.
     */
    private static final String MEDIA_TYPE_BANNER = "Banner";
    private static final String MEDIA_TYPE_INCENTIVISED_VIDEO = "IncentivisedVideo";
    private static final String MEDIA_TYPE_INTERSTITIAL = "Interstitial";
    protected static final String MEDIA_TYPE_VIDEO = "Video";
    private static final String PROVIDER_NOT_AVAILABLE_MSG = "None of the valid providers are available";
    /**
     * Tag prefixed to some debug lines so they can be filtered in logs.
     */
    private static final String REDUCE_FLAG = "Ads_Management";

    private static final String MEDIA_TYPE_VIDEOFORMAT = MEDIA_TYPE_VIDEO;
    /** Configuration */
    private AdConfiguration mAdConfiguration;

    private List<String> mVideoProvidersIds;
    private List<String> mIncentivisedVideoProvidersIds;
    private List<String> mInterstitialProvidersIds;
    private List<String> mBannerProvidersIds;

    /** Default order of provider ids without using the config file. */
    private List<String> mDefaultBannerProvidersIds;
    private List<String> mDefaultInterstitialProvidersIds;
    private List<String> mDefaultIncentivisedVideoProvidersIds;
    private List<String> mDefaultVideoProvidersIds;

    private Map<String, BaseAdProvider> mIdsToAdProvidersMap = new HashMap<String, BaseAdProvider>();
    private ConfigChangedListener mConfigChangedListener = new ConfigChangedListener();
    private Object mLock = new Object();
    private String mConfigOrigin = "GameDefault";
    private String mConfigLocation = "Unknown";
    /**
     * Shared by all instances and read only when initAdLogic runs, so a new location takes effect
     * on the next re-initialization.
     */
    public static Location lastLocation = null;

    /**
     * Ad Logic initialization
     */
    public AdLogic(String adConfigFilePath) {

        // A non-null path reads a file configuration that notifies the listener on change; a null
        // path uses the mock configuration.
        String url = adConfigFilePath;

        if (L.isEnabled()) {
            L.d("Initializing Ad Logic with Config URL: %s", url);
        }
        // use the mock configuration when the config path is null
        if (url != null) {
            // The default lists must exist before register is called, or register throws
            // NullPointerException.
            mDefaultVideoProvidersIds = new ArrayList<String>();
            mDefaultIncentivisedVideoProvidersIds = new ArrayList<String>();
            mDefaultInterstitialProvidersIds = new ArrayList<String>();
            mDefaultBannerProvidersIds = new ArrayList<String>();
            mAdConfiguration = new FileAdConfiguration(url, mConfigChangedListener);
        } else {
            if (L.isEnabled()) {
                L.d("Using Mock Ad configuration");
            }
            mAdConfiguration = new MockAdConfiguration(adConfigFilePath);
            mDefaultVideoProvidersIds = new ArrayList<String>();
            mDefaultIncentivisedVideoProvidersIds = new ArrayList<String>();
            mDefaultInterstitialProvidersIds = new ArrayList<String>();
            mDefaultBannerProvidersIds = new ArrayList<String>();
        }
        // Runs after the fields are set because loading reads mAdConfiguration.
        initAdLogic();
    }

    private String getUserContinent() {
        return lastLocation == null ? null : lastLocation.getmContinentCode();
    }

    private String getUserCountry() {
        return lastLocation != null ? lastLocation.getmCountryCode() : null;
    }

    private String getUserOS() {
        return AdConfiguration.ANDROID_DEVICE;
    }

    /**
     * Returns null when the config map has no entry for country, continent or "*", so callers fall
     * back to registration order. Returns an empty list when the map itself is null, which callers
     * treat as "configured empty" and skip the media type entirely.
     */
    private List<String> loadOrderedProviderIds(String type, String userOS, String userCountry, String userContinent) {

        if (L.isEnabled()) {
            L.d("Initializing providers for - Type: %s , OS: %s Country: %s, Continent: %s",
                            type, userOS, userCountry, userContinent);
        }

        // A fresh copy, so later edits to the configuration's lists don't change this order.
        List<String> ids = new ArrayList<String>();
        Map<AdConfigurationParameters, List<String>> configMap = mAdConfiguration.getAdConfigurationMap();
        if (configMap != null) {
            // Country and continent may be null when no location is known; those keys then can't
            // match any entry.
            AdConfigurationParameters userParamsCountry = new AdConfigurationParameters(userCountry, userOS, type);
            AdConfigurationParameters userParamsContinent = new AdConfigurationParameters(userContinent, userOS, type);
            AdConfigurationParameters defaultParams = new AdConfigurationParameters("*", userOS, type);

            List<String> countryIds = configMap.get(userParamsCountry);
            List<String> continentIds = configMap.get(userParamsContinent);
            List<String> defaultIds = configMap.get(defaultParams);

            /* prefer country, then continent, then the wildcard default entries */
            if (countryIds != null) {
                if (L.isEnabled()) {
                    L.d("Loading providers based on country.");
                }
                // Origin and location are overwritten on every call, so after initAdLogic they
                // reflect the last media type loaded, which is banner.
                mConfigOrigin = "Country";
                mConfigLocation = userCountry;
                ids.addAll(countryIds);
            } else if (continentIds != null) {
                if (L.isEnabled()) {
                    L.d("Loading providers based on continent.");
                }
                mConfigOrigin = "Continent";
                mConfigLocation = userContinent;
                ids.addAll(continentIds);
            } else if (defaultIds != null) {
                if (L.isEnabled()) {
                    L.d("Loading providers based on default entries.", REDUCE_FLAG);
                }
                mConfigOrigin = "Default";
                mConfigLocation = "*";
                ids.addAll(defaultIds);
            } else {
                if (L.isEnabled()) {
                    L.e("No default entries available! Check the config file. (Using bootstrap configuration...)");
                }
                // Null, not empty: null means fall back to registration order, while an empty list
                // means no provider for this type.
                ids = null;
            }
        }
        return ids;
    }

    public AdConfiguration getAdConfig() {
        return mAdConfiguration;
    }

    /**
     * @param bannerFilter
     *            filter to match specific banners
     * @param key
     *            suffix appended after the priority in reported events
     * @param report
     *            true if shall report AdEvents according to report policy.
     * @return a suitable banner provider or null if the provider list is configured to be empty.
     * @throws ProviderUnavailableException
     *             if none of the providers is available
     */
    public BannerProvider getBannerProvider(BannerFilter bannerFilter, String key, boolean report)
                    throws ProviderUnavailableException {

        // Selection and initAdLogic share mLock, so the id lists can't be swapped mid-iteration.
        synchronized (mLock) {
            BannerProvider selectedBanner = null;

            List<String> orderedList = null;

            if (mBannerProvidersIds != null) {
                // A config entry with no providers disables this media type: return null rather
                // than throw.
                if (mBannerProvidersIds.isEmpty()) {
                    if (L.isEnabled()) {
                        L.d("%s - Banner providers list configured to be empty. Skipping...", REDUCE_FLAG);
                    }
                    return null;
                }
                if (L.isEnabled()) {
                    L.d("%s - Searching for an available banner provider...", REDUCE_FLAG);
                }
                orderedList = mBannerProvidersIds;
            } else {
                if (L.isEnabled()) {
                    L.d("%s - Banner providers not initialized from config file. Searching for any available registered provider...",
                                    REDUCE_FLAG);
                }
                orderedList = mDefaultBannerProvidersIds;
            }
            // Priority is 1-based and counts every config position, including ids with no
            // registered provider, so reported priorities match the config order.
            int i = 0;
            for (String id : orderedList) {
                i++;
                String name = id + "_" + MEDIA_TYPE_BANNER;
                selectedBanner = (BannerProvider) mIdsToAdProvidersMap.get(name);
                if (selectedBanner == null) {
                    if (L.isEnabled()) {
                        L.d("%s - Provider Key doesn't exist: %s. Please check config file.", REDUCE_FLAG,
                                        name);
                    }
                    continue;
                }
                if (L.isEnabled()) {
                    L.d("%s - Checking provider: %s", REDUCE_FLAG, selectedBanner.getId());
                }
                // The first provider that passes the filter and already has a cached banner wins;
                // order decides preference.
                if ((bannerFilter.accept(selectedBanner)) && (selectedBanner.hasCachedBanner())) {
                    if (L.isEnabled()) {
                        L.d("%s - Provider accepted %s", REDUCE_FLAG, selectedBanner.getId());
                    }
                    break;
                }
                // Only one event per provider is reported; the filter rejection takes precedence
                // over not being cached.
                if (!bannerFilter.accept(selectedBanner) && report) {
                    // Event code example: at position 2 with key "_x" and provider "p", this gives
                    // "DisplayAd/Result=NotApplicable/Priority=2_x/MediaType=Banner/AdProvider=p".
                    String eventCode = "DisplayAd/Result=NotApplicable/Priority=" + i + key + "/MediaType="
                                    + MEDIA_TYPE_BANNER + "/AdProvider=" + selectedBanner.getId();
                    AdManager.report(eventCode);
                } else if (!selectedBanner.hasCachedBanner() && report) {
                    String eventCode = "DisplayAd/Result=NotCached/Priority=" + i + key + "/MediaType="
                                    + MEDIA_TYPE_BANNER + "/AdProvider=" + selectedBanner.getId();
                    AdManager.report(eventCode);
                }
                // not accepted, keep looking
                selectedBanner = null;
            } // for

            // Also thrown when the list was empty because nothing was registered, or when no id
            // matched a registered provider.
            if (selectedBanner == null) {
                throw new ProviderUnavailableException(PROVIDER_NOT_AVAILABLE_MSG);
            }
            return selectedBanner;
        }
    }

    /**
     * @return id of the current ad configuration.
     */
    public String getConfigurationId() {
        return mAdConfiguration.getId();
    }

    /**
     * @return the source of the ads configuration - either game default (in-game file),country based,continent based
     *         or "default" for the global "*" section.
     */
    public String getConfigurationOrigin() {
        return mConfigOrigin;
    }

    /**
     * @param incentivisedVideoFilter
     *            filter to match specific incentivised video ads
     * @param key
     *            suffix appended after the priority in reported events
     * @param report
     *            true if shall report AdEvents according to report policy.
     * @return a suitable incentivised video ad provider or null if the provider list is configured to be empty.
     * @throws ProviderUnavailableException
     *             if none of the providers is available
     */
    public IncentivisedVideoAdProvider getIncentivisedVideoAdProvider(IncentivisedVideoAdsFilter incentivisedVideoFilter, String key, boolean report) throws ProviderUnavailableException {


        synchronized (mLock) {
            IncentivisedVideoAdProvider selectedIncentivisedVideoAd = null;

            List<String> orderedList = null;

            // Same rules as banner selection: null list falls back to registration order, an empty
            // list returns null.
            if (mIncentivisedVideoProvidersIds != null) {
                if (mIncentivisedVideoProvidersIds.isEmpty()) {
                    if (L.isEnabled()) {
                        L.d("Incentivised video providers list configured to be empty. Skipping...");
                    }
                    return null;
                }
                if (L.isEnabled()) {
                    L.d("Searching for an available incentivised video ad provider...");
                }
                orderedList = mIncentivisedVideoProvidersIds;
            } else {
                if (L.isEnabled()) {
                    L.d("Incentivised video providers not initialized from config file. Searching for any available registered provider...");
                }
                orderedList = mDefaultIncentivisedVideoProvidersIds;
            }

            // Priority is 1-based and counts unregistered ids too.
            int i = 0;
            for (String id : orderedList) {
                i++;
                String name = id + "_" + MEDIA_TYPE_INCENTIVISED_VIDEO;
                selectedIncentivisedVideoAd = (IncentivisedVideoAdProvider) mIdsToAdProvidersMap.get(name);
                if (selectedIncentivisedVideoAd == null) {
                    if (L.isEnabled()) {
                        L.e("Provider Key doesn't exist: %s. Please check config file.", name);
                    }
                    continue;
                }

                if (L.isEnabled()) {
                    L.d("Checking provider: %s", selectedIncentivisedVideoAd.getId());
                }
                if ((incentivisedVideoFilter.accept(selectedIncentivisedVideoAd))
                                && (selectedIncentivisedVideoAd.hasCachedIncentivisedVideoAd())) {
                    if (L.isEnabled()) {
                        L.d("Provider accepted: %s", selectedIncentivisedVideoAd.getId());
                    }
                    break;
                }
                // A filter rejection is reported in preference to a missing cached ad.
                if (!incentivisedVideoFilter.accept(selectedIncentivisedVideoAd) && report) {
                    String eventCode = "DisplayAd/Result=NotApplicable/Priority=" + i + key + "/MediaType="
                                    + MEDIA_TYPE_INCENTIVISED_VIDEO + "/AdProvider="
                                    + selectedIncentivisedVideoAd.getId();
                    AdManager.report(eventCode);
                } else if (!selectedIncentivisedVideoAd.hasCachedIncentivisedVideoAd() && report) {
                    String eventCode = "DisplayAd/Result=NotCached/Priority=" + i + key + "/MediaType="
                                    + MEDIA_TYPE_INCENTIVISED_VIDEO + "/AdProvider="
                                    + selectedIncentivisedVideoAd.getId();
                    AdManager.report(eventCode);
                }
                // not accepted, keep looking
                selectedIncentivisedVideoAd = null;
            } // for

            if (selectedIncentivisedVideoAd == null) {
                throw new ProviderUnavailableException(PROVIDER_NOT_AVAILABLE_MSG);
            }
            return selectedIncentivisedVideoAd;

        }
    }



    /**
     * @param interstitialFilter
     *            filter to match specific interstitials
     * @param key
     *            suffix appended after the priority in reported events
     * @param report
     *            true if shall report AdEvents according to report policy.
     * @return a suitable interstitial provider or null if the provider list is configured to be empty.
     * @throws ProviderUnavailableException
     *             if none of the providers is available
     */
    public InterstitialProvider getInterstitialProvider(InterstitialFilter interstitialFilter, String key, boolean report)
                    throws ProviderUnavailableException {

        synchronized (mLock) {
            InterstitialProvider selectedInterstitial = null;

            List<String> orderedList = null;
            // Same rules as banner selection: null list falls back to registration order, an empty
            // list returns null.
            if (mInterstitialProvidersIds != null) {
                if (mInterstitialProvidersIds.isEmpty()) {
                    if (L.isEnabled()) {
                        L.d("Interstitial providers list configured to be empty. Skipping...");
                    }
                    return null;
                }
                if (L.isEnabled()) {
                    L.d("Searching for an available interstitial provider...");
                }
                orderedList = mInterstitialProvidersIds;
            } else {
                if (L.isEnabled()) {
                    L.d("Interstitial providers not initialized from config file. Searching for any available registered provider...");
                }
                orderedList = mDefaultInterstitialProvidersIds;
            }

            // Priority is 1-based and counts unregistered ids too.
            int i = 0;
            for (String id : orderedList) {
                i++;
                String name = id + "_" + MEDIA_TYPE_INTERSTITIAL;
                selectedInterstitial = (InterstitialProvider) mIdsToAdProvidersMap.get(name);
                if (selectedInterstitial == null) {
                    if (L.isEnabled()) {
                        L.e("Provider Key doesn't exist: %s. Please check config file.", name);
                    }
                    continue;
                }

                if (L.isEnabled()) {
                    L.d("Checking provider: %s", selectedInterstitial.getId());
                }
                if ((interstitialFilter.accept(selectedInterstitial)) && (selectedInterstitial.hasCachedInterstitial())) {
                    if (L.isEnabled()) {
                        L.d("Provider accepted: %s", selectedInterstitial.getId());
                    }
                    break;
                }
                if (!interstitialFilter.accept(selectedInterstitial) && report) {
                    String eventCode = "DisplayAd/Result=NotApplicable/Priority=" + i + key + "/MediaType="
                                    + MEDIA_TYPE_INTERSTITIAL + "/AdProvider=" + selectedInterstitial.getId();
                    AdManager.report(eventCode);
                } else if (!selectedInterstitial.hasCachedInterstitial() && report) {
                    String eventCode = "DisplayAd/Result=NotCached/Priority=" + i + key + "/MediaType="
                                    + MEDIA_TYPE_INTERSTITIAL + "/AdProvider=" + selectedInterstitial.getId();
                    AdManager.report(eventCode);
                }
                // not accepted, keep looking
                selectedInterstitial = null;
            } // for

            if (selectedInterstitial == null) {
                throw new ProviderUnavailableException(PROVIDER_NOT_AVAILABLE_MSG);
            }
            return selectedInterstitial;

        }
    }

    /**
     * @return a list of registered Ad providers.
     */
    public List<BaseAdProvider> getRegisteredProviders() {
        List<BaseAdProvider> registeredProviders = new ArrayList<BaseAdProvider>();
        // One provider can be registered under several media types, so it appears several times
        // among the values; duplicates are dropped while first-seen order is kept.
        for (BaseAdProvider p : mIdsToAdProvidersMap.values()) {
            if (!registeredProviders.contains(p)) {
                registeredProviders.add(p);
            }
        }
        return registeredProviders;
    }

    /**
     * @return Current location used in config files: country code, continent code, * or Unknown if none was
     *         selected.
     */
    public String getSelectedLocation() {
        return mConfigLocation;
    }

    /**
     * @param videoFilter
     *            filter to match specific video ads
     * @param key
     *            suffix appended after the priority in reported events
     * @param report
     *            true if shall report AdEvents according to report policy.
     * @return a suitable video ad provider or null if the provider list is configured to be empty.
     * @throws ProviderUnavailableException
     *             if none of the providers is available
     */
    public VideoAdProvider getVideoAdProvider(VideoAdsFilter videoFilter, String key, boolean report) throws ProviderUnavailableException {

        synchronized (mLock) {
            VideoAdProvider selectedVideo = null;

            List<String> orderedList = null;

            // Same rules as banner selection: null list falls back to registration order, an empty
            // list returns null.
            if (mVideoProvidersIds != null) {
                if (mVideoProvidersIds.isEmpty()) {
                    if (L.isEnabled()) {
                        L.d("Video providers list configured to be empty. Skipping...");
                    }
                    return null;
                }
                if (L.isEnabled()) {
                    L.d("Searching for an available video ad provider...");
                }
                orderedList = mVideoProvidersIds;
            } else {
                if (L.isEnabled()) {
                    L.d("Video providers not initialized from config file. Searching for any available registered provider...");
                }
                orderedList = mDefaultVideoProvidersIds;
            }

            // Priority is 1-based and counts unregistered ids too.
            int i = 0;
            for (String id : orderedList) {
                i++;
                String name = id + "_" + MEDIA_TYPE_VIDEO;
                selectedVideo = (VideoAdProvider) mIdsToAdProvidersMap.get(name);
                if (selectedVideo == null) {
                    if (L.isEnabled()) {
                        L.e("Provider Key doesn't exist: %s. Please check config file.", name);
                    }
                    continue;
                }

                if (L.isEnabled()) {
                    L.d("Checking provider: %s", selectedVideo.getId());
                }
                if ((videoFilter.accept(selectedVideo)) && (selectedVideo.hasCachedVideoAd())) {
                    if (L.isEnabled()) {
                        L.d("Provider accepted: %s", selectedVideo.getId());
                    }
                    break;
                }
                if (!videoFilter.accept(selectedVideo) && report) {
                    // MEDIA_TYPE_VIDEOFORMAT equals MEDIA_TYPE_VIDEO, so the events read
                    // "MediaType=Video".
                    String eventCode = "DisplayAd/Result=NotApplicable/Priority=" + i + key + "/MediaType="
                                    + MEDIA_TYPE_VIDEOFORMAT + "/AdProvider=" + selectedVideo.getId();
                    AdManager.report(eventCode);
                } else if (!selectedVideo.hasCachedVideoAd() && report) {
                    String eventCode = "DisplayAd/Result=NotCached/Priority=" + i + key + "/MediaType="
                                    + MEDIA_TYPE_VIDEOFORMAT + "/AdProvider=" + selectedVideo.getId();
                    AdManager.report(eventCode);
                }
                // not accepted, keep looking
                selectedVideo = null;
            }

            if (selectedVideo == null) {
                throw new ProviderUnavailableException(PROVIDER_NOT_AVAILABLE_MSG);
            }
            return selectedVideo;
        }
    }

    /**
     * Called on AdLogic initialization and whenever config file has changed (onConfigChanged listener)
     */
    public void initAdLogic() {
        // Holds the same lock as selection so that readers never see a half-reloaded set of lists.
        synchronized (mLock) {
            if (L.isEnabled()) {
                L.d("Initializing Provider IDs used according to config map");
            }

            /* reset ids array */
            if (mVideoProvidersIds != null) {
                mVideoProvidersIds = null;
            }
            if (mIncentivisedVideoProvidersIds != null) {
                mIncentivisedVideoProvidersIds = null;
            }
            if (mBannerProvidersIds != null) {
                mBannerProvidersIds = null;
            }
            if (mInterstitialProvidersIds != null) {
                mInterstitialProvidersIds = null;
            }

            /* set user location parameters */
            String userOS = getUserOS();
            String userCountry = getUserCountry();
            String userContinent = getUserContinent();

            /*
             * Load into memory lists of providers Ids in correct order as specified in the config file. If no entry
             * matches, the list stays null and the default order is used.
             */
            mVideoProvidersIds = loadOrderedProviderIds(AdConfiguration.MEDIA_TYPE_VIDEO, userOS, userCountry,
                            userContinent);
            mIncentivisedVideoProvidersIds =
                            loadOrderedProviderIds(AdConfiguration.MEDIA_TYPE_INCENTIVISED_VIDEO, userOS, userCountry,
                                            userContinent);
            mInterstitialProvidersIds =
                            loadOrderedProviderIds(AdConfiguration.MEDIA_TYPE_INTERSTITIAL, userOS, userCountry,
                                            userContinent);
            mBannerProvidersIds = loadOrderedProviderIds(AdConfiguration.MEDIA_TYPE_BANNER, userOS, userCountry,
                            userContinent);
        }
    }

    /**
     * Register a BannerProvider to this ad logic. The order of registered providers is the default order.<br>
     * <b>Note:</b><br>
     * {@link #getBannerProvider(BannerFilter, String, boolean)} uses the order specified in the config file if there is
     * one, otherwise the order of registered providers.
     *
     * @param bannerProvider
     *            Provider to add
     */
    public void register(BannerProvider bannerProvider) {
        // Registering the same id twice replaces the map entry but appends a second copy to the
        // default order. This isn't locked against a concurrent selection.
        mIdsToAdProvidersMap.put(bannerProvider.getId() + "_" + MEDIA_TYPE_BANNER, bannerProvider);
        mDefaultBannerProvidersIds.add(bannerProvider.getId());
    }

    /**
     * Register an IncentivisedVideoAdProvider to this ad logic. The order of registered providers is the default
     * order.<br>
     * <b>Note:</b><br>
     * {@link #getIncentivisedVideoAdProvider(IncentivisedVideoAdsFilter, String, boolean)} uses the order specified in
     * the config file if there is one, otherwise the order of registered providers.
     *
     * @param incentivisedAdProvider
     *            Provider to add
     */
    public void register(IncentivisedVideoAdProvider incentivisedAdProvider) {
        // Key example: id "p" is stored as "p_IncentivisedVideo".
        mIdsToAdProvidersMap.put(incentivisedAdProvider.getId() + "_" + MEDIA_TYPE_INCENTIVISED_VIDEO,
                        incentivisedAdProvider);
        mDefaultIncentivisedVideoProvidersIds.add(incentivisedAdProvider.getId());
    }

    /**
     * Register an InterstitialProvider to this ad logic. The order of registered providers is the default order.<br>
     * <b>Note:</b><br>
     * {@link #getInterstitialProvider(InterstitialFilter, String, boolean)} uses the order specified in the config file
     * if there is one, otherwise the order of registered providers.
     *
     * @param interstitialProvider
     *            Provider to add
     */
    public void register(InterstitialProvider interstitialProvider) {
        // Key example: id "p" is stored as "p_Interstitial".
        mIdsToAdProvidersMap.put(interstitialProvider.getId() + "_" + MEDIA_TYPE_INTERSTITIAL, interstitialProvider);
        mDefaultInterstitialProvidersIds.add(interstitialProvider.getId());
    }

    /**
     * Register a VideoAdProvider to this ad logic. The order of registered providers is the default order.<br>
     * <b>Note:</b><br>
     * {@link #getVideoAdProvider(VideoAdsFilter, String, boolean)} uses the order specified in the config file if
     * there is one, otherwise the order of registered providers.
     *
     * @param videoAdProvider
     *            Provider to add
     */
    public void register(VideoAdProvider videoAdProvider) {
        // Key example: id "p" is stored as "p_Video".
        mIdsToAdProvidersMap.put(videoAdProvider.getId() + "_" + MEDIA_TYPE_VIDEO, videoAdProvider);
        mDefaultVideoProvidersIds.add(videoAdProvider.getId());
    }

    /**
     * Update config.
     */
    public void syncConfiguration() {
        mAdConfiguration.syncConfiguration();
    }
}
