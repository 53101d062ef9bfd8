/*
 * Wires a set of third-party ad SDKs into one activity and keeps them in step with its lifecycle.
 * onCreate builds a full-size overlay container, creates an AdManager from the configured ads URL,
 * and runs one init method per SDK. Each init method reads that SDK's IDs from the manager, starts
 * the SDK, registers an adapter, and sets an enabled flag. If every SDK starts, the manager caches
 * ads, gets banner-alignment and back-press handlers, and is passed to the subclass hook. The
 * enabled flags then decide which SDKs receive pause, resume, start, stop and destroy calls.
 * Location callbacks store the last known location in AdLogic and reset the manager when the
 * country changes.
 */
package com.dalrodex.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.chartboost.sdk.Chartboost;
import com.jirbo.adcolony.AdColony;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMLog;
import com.millennialmedia.android.MMSDK;
import com.dalrodex.ads.adapters.AdColonyAdapter;
import com.dalrodex.ads.adapters.AdMobBannerAdapter;
import com.dalrodex.ads.adapters.AdMobInterstitialAdapter;
import com.dalrodex.ads.adapters.ChartboostAdapter;
import com.dalrodex.ads.adapters.MillennialMediaInterstitialAdapter;
import com.dalrodex.ads.adapters.StartAppAdapter;
import com.dalrodex.ads.adapters.VungleAdapter;
import com.dalrodex.api.ads.BannerAlignment;
import com.dalrodex.iap.AndroidRemoteLoggerAspect;
import com.dalrodex.lifecycle.ActivityLifeCycle;
import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.services.ServicesProvider;
import com.dalrodex.services.location.Location;
import com.dalrodex.services.location.LocationListener;
import com.dalrodex.services.location.LocationServices;
import com.dalrodex.services.location.LocationServicesListener;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.L;
import com.vungle.sdk.VunglePub;

/**
 * Subclasses only supply onAdsManagerReady; every lifecycle callback assumes onCreate has already
 * run, because mAdManager and mLocationServices are null until then.
 */
public abstract class AdsLifeCycle implements ActivityLifeCycle, LocationServicesListener {
    private static final String TAG = "Ads_Management";
    /**
     * Host activity passed to every SDK and adapter, and the owner of the view tree that the
     * banner container is added to.
     */
    private final Activity mActivity;
    private MMInterstitial mMillennialMediaInterstitial;
    private AdMobBannerAdapter mAdMobBannerAdapter;
    /**
     * The enabled flags are set only by a successful init method and stay false otherwise, so
     * lifecycle forwarding never touches an SDK that was not started.
     */
    private boolean mStartAppEnabled;
    private StartAppAdapter mStartAppAdapter;
    private boolean mAdMobAdsEnabled;
    /**
     * Overlay created by initAdContainer; the AdMob banner adapter places its banner in it and the
     * alignment provider changes its gravity.
     */
    private RelativeLayout mAdContainer;
    private boolean mVungleEnabled;
    private boolean mAdColonyEnabled;
    private LocationServices mLocationServices;
    private boolean mChartboostEnabled;
    private Chartboost mChartboost;
    private ChartboostAdapter.ChartboostListener mChartboostListener;
    /**
     * Created in onCreate before any init method runs, because each one looks up its provider IDs
     * through it.
     */
    private AdManager mAdManager;

    public AdsLifeCycle(Activity activity) {
        mActivity = activity;
    }

    /**
     * AdColony is enabled only when all three IDs are non-empty; if any one is missing, nothing is
     * configured and false is returned.
     */
    private boolean initAdColony() {
        final String appId = mAdManager.getProviderId(AdManager.KnownProviders.Adcolony, "AppId");
        final String videoZoneId = mAdManager.getProviderId(AdManager.KnownProviders.Adcolony, "VideoZoneId");
        final String incentZoneId = mAdManager.getProviderId(AdManager.KnownProviders.Adcolony, "IncentivisedVideoZoneId");

        boolean isInitialized;

        if (strNotEmpty(appId) && strNotEmpty(videoZoneId) && strNotEmpty(incentZoneId)) {
            AndroidUtils.PackageOrigin pkgInfo = AndroidUtils.getPackageOrigin(mActivity, mActivity.getPackageName());
            // The store field follows where the package was installed from: an Amazon origin gives
            // "store:amazon", and any other origin gives "store:google".
            final boolean amazonApp = pkgInfo.getOrigin() == AndroidUtils.PackageOrigin.Origin.Amazon;

            String storeField = "store:" + (amazonApp ? "amazon" : "google");
            String optOptions = "," + "skippable";

            // For a Google install the options string comes out as
            // "version:1.0,store:google,skippable".
            AdColony.configure(mActivity,
                    "version:" + "1.0" + "," + storeField + optOptions,
                    appId,
                    videoZoneId,
                    incentZoneId);

            final AdColonyAdapter adapter = new AdColonyAdapter(videoZoneId, incentZoneId);

            // One adapter instance serves both video roles; the casts choose which
            // registerAdProvider overload receives it.
            mAdManager.registerAdProvider((VideoAdProvider) adapter);
            mAdManager.registerAdProvider((IncentivisedVideoAdProvider) adapter);

            mAdColonyEnabled = true;
            isInitialized = true;
            if (L.isEnabled()) {
                L.d("%s - AdColony Video Ads Enabled, "
                        + "AppId = %s, VideoZoneId = %s IncentivisedVideoZoneId = %s", TAG,
                        appId, videoZoneId, incentZoneId);
            }
        } else {
            isInitialized = false;
            if (L.isEnabled()) {
                L.d("%s - AdColony Videos Disabled", TAG);
            }
        }
        return isInitialized;
    }

    /**
     * Puts a full-size RelativeLayout inside the activity's first content child, so banners draw
     * over the app's own layout.
     */
    private void initAdContainer() {
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        View firstChild = content.getChildAt(0);
        if (!(firstChild instanceof ViewGroup)) {
            // Fails fast when the root child cannot hold children, because the container has to be
            // added to it.
            throw new RuntimeException("Topmost view of activity is not a ViewGroup descandant, type of view is: "
                    + firstChild.getClass());
        }
        mAdContainer = new RelativeLayout(mActivity);
        ViewGroup.MarginLayoutParams lp;
        ((ViewGroup) firstChild).addView(mAdContainer);

        // The params class matches the parent's type, so the parent accepts them and MATCH_PARENT
        // stretches the container in both directions.
        if (firstChild instanceof FrameLayout) {
            lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        } else if (firstChild instanceof RelativeLayout) {
            lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        } else if (firstChild instanceof LinearLayout) {
            // A LinearLayout parent is given LinearLayout params. These are MarginLayoutParams,
            // so the margin code below still applies.
            lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            throw new RuntimeException("Unsupported topmost container class: " + firstChild.getClass());
        }

        // Zero margins and padding let the container reach every edge of its parent, so top and
        // bottom gravity sit flush with the screen edges.
        lp.bottomMargin = 0;
        lp.topMargin = 0;
        lp.leftMargin = 0;
        lp.rightMargin = 0;
        mAdContainer.setLayoutParams(lp);
        mAdContainer.setPadding(0, 0, 0, 0);
    }

    /**
     * Only the banner ad unit ID is required; the test device ID is passed through even when it is
     * empty or null. This must run after initAdContainer, because the adapter receives
     * mAdContainer.
     */
    private boolean initAdMobBanner() {
        final String bannerAdUnitId = mAdManager.getProviderId(AdManager.KnownProviders.Admob, "BannersAdUnitId");
        final String testDeviceId = mAdManager.getProviderId(AdManager.KnownProviders.Admob, "TestDeviceId");
        boolean isInitialized;

        if (strNotEmpty(bannerAdUnitId)) {
            mAdMobBannerAdapter = new AdMobBannerAdapter(mActivity, mAdContainer, bannerAdUnitId, testDeviceId);
            mAdManager.registerAdProvider(mAdMobBannerAdapter);
            mAdMobAdsEnabled = true;
            isInitialized = true;
            if (L.isEnabled()) {
                L.d("%s - AdMob Banners Enabled, AdUnitId = %s, TestDeviceId = %s", TAG, bannerAdUnitId, testDeviceId);
            }
        } else {
            isInitialized = false;
            if (L.isEnabled()) {
                L.d("%s - AdMob Banners Disabled", TAG);
            }
        }
        return isInitialized;
    }

    /**
     * Has no enabled flag of its own, because no lifecycle callback is forwarded to this adapter.
     */
    private boolean initAdMobInterstitial() {
        final String interstialsAdUnitId = mAdManager.getProviderId(AdManager.KnownProviders.Admob, "InterstitialsAdUnitId");
        final String testDeviceId = mAdManager.getProviderId(AdManager.KnownProviders.Admob, "TestDeviceId");
        boolean isInitialized;

        if (strNotEmpty(interstialsAdUnitId)) {
            mAdManager.registerAdProvider(new AdMobInterstitialAdapter(mActivity, interstialsAdUnitId, testDeviceId));
            isInitialized = true;
            if (L.isEnabled()) {
                L.d("%s - AdMob Interstitials Enabled, AdUnitId = %s, TestDeviceId = %s", TAG, interstialsAdUnitId, testDeviceId);
            }
        } else {
            isInitialized = false;
            if (L.isEnabled()) {
                L.d("%s - AdMob Interstitials Disabled", TAG);
            }
        }
        return isInitialized;
    }

    /**
     * The handler always returns true, so the manager treats the back press as handled whatever
     * StartApp and Chartboost actually did.
     */
    private void initBackPressedHandler() {
        mAdManager.setBackPressedHandler(new AdManager.BackPressedHandler() {
            @Override
            public boolean onBackPressed() {
                AdsLifeCycle.this.onBackPressed();
                return true;
            }
        });
    }

    private void initBannerAlignmentProvider() {
        mAdManager.setBannerAlignmentProvider(new AdManager.BannerAlignmentProvider() {
            @Override
            public void setBannerAlignment(BannerAlignment alignment) {
                // A one-element array lets the Runnable below read the value computed here; an
                // alignment not matched by any case leaves 0, which is Gravity.NO_GRAVITY.
                final int[] gravity = new int[1];
                switch (alignment) {
                    case TopMiddle:
                        gravity[0] = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        break;
                    case TopLeft:
                        gravity[0] = Gravity.TOP | Gravity.LEFT;
                        break;
                    case TopRight:
                        gravity[0] = Gravity.TOP | Gravity.RIGHT;
                        break;
                    case BottomMiddle:
                        gravity[0] = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        break;
                    case BottomLeft:
                        gravity[0] = Gravity.BOTTOM | Gravity.LEFT;
                        break;
                    case BottomRight:
                        gravity[0] = Gravity.BOTTOM | Gravity.RIGHT;
                        break;
                }
                // The gravity change is posted to the UI thread, since the alignment can be set
                // from any thread and views may only be changed on the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdContainer.setGravity(gravity[0]);
                        mAdContainer.invalidate();
                    }
                });
            }
        });
    }

    /**
     * Chartboost needs both the app ID and the signature before it starts.
     */
    private boolean initChartboost() {
        final String appId = mAdManager.getProviderId(AdManager.KnownProviders.Chartboost, "AppId");
        final String appSignature = mAdManager.getProviderId(AdManager.KnownProviders.Chartboost, "AppSignature");

        boolean isInitialized;

        if (strNotEmpty(appId) && strNotEmpty(appSignature)) {
            mChartboost = Chartboost.sharedChartboost();
            // The listener and the adapter refer to each other. The listener is created first,
            // because onCreate needs it, and setAdapter then links it to the adapter so SDK
            // callbacks reach the adapter.
            mChartboostListener = new ChartboostAdapter.ChartboostListener();
            mChartboost.onCreate(mActivity, appId, appSignature, mChartboostListener);

            ChartboostAdapter adapter = new ChartboostAdapter(mChartboost, mChartboostListener);
            mChartboostListener.setAdapter(adapter);

            mAdManager.registerAdProvider(adapter);

            mChartboostEnabled = true;
            isInitialized = true;
            if (L.isEnabled()) {
                // the signature is a secret and stays out of the log
                L.d("%s - Chartboost Interstitials Enabled, AppId = %s, AppSignature = %s", TAG, appId, "***");
            }
        } else {
            isInitialized = false;
            if (L.isEnabled()) {
                L.d("%s - Chartboost Interstitials Disabled", TAG);
            }
        }
        return isInitialized;
    }

    private boolean initMillennialMedia() {
        final String apid = mAdManager.getProviderId(AdManager.KnownProviders.MillennialMedia, "AppId");

        boolean isInitialized;

        if (strNotEmpty(apid)) {
            // The SDK is initialized before the interstitial object is built and given its ID.
            MMSDK.initialize(mActivity);

            // more verbose SDK logging while our own logging is on
            if (L.isEnabled()) {
                MMLog.setLogLevel(3);
            } else {
                MMLog.setLogLevel(2);
            }

            mMillennialMediaInterstitial = new MMInterstitial(mActivity);
            mMillennialMediaInterstitial.setApid(apid);

            mAdManager.registerAdProvider(new MillennialMediaInterstitialAdapter(mActivity, mMillennialMediaInterstitial));
            isInitialized = true;

            if (L.isEnabled()) {
                L.d("%s - MillennialMedia Enabled with AppId = %s", TAG, apid);
            }
        } else {
            isInitialized = false;
            if (L.isEnabled()) {
                L.d("%s - MillennialMedia Disabled", TAG);
            }
        }

        return isInitialized;
    }

    private boolean initStartApp() {
        final String devId = mAdManager.getProviderId(AdManager.KnownProviders.Startapp, "DeveloperId");
        final String appId = mAdManager.getProviderId(AdManager.KnownProviders.Startapp, "AppId");

        boolean isInitialized;

        // Both the developer ID and the app ID must be present; the adapter is kept in a field
        // because pause, resume and back-press calls go to it.
        if (strNotEmpty(devId) && strNotEmpty(appId)) {
            mStartAppAdapter = new StartAppAdapter(mActivity, devId, appId);
            mAdManager.registerAdProvider(mStartAppAdapter);
            mStartAppEnabled = true;
            isInitialized = true;
            if (L.isEnabled()) {
                L.d("%s - StartApp Interstitials Enabled, DeveloperId = %s, AppId = %s", TAG, devId, appId);
            }
        } else {
            isInitialized = false;
            if (L.isEnabled()) {
                L.d("%s - StartApp Interstitials Disabled", TAG);
            }
        }
        return isInitialized;
    }

    private boolean initVungle() {
        final String appId = mAdManager.getProviderId(AdManager.KnownProviders.Vungle, "AppId");
        boolean isInitialized;

        if (strNotEmpty(appId)) {
            // The SDK is started before the adapter is registered; like AdColony, one adapter
            // serves both the plain and the incentivised video roles.
            VunglePub.init(mActivity, appId);
            final VungleAdapter adapter = new VungleAdapter();
            mAdManager.registerAdProvider((VideoAdProvider) adapter);
            mAdManager.registerAdProvider((IncentivisedVideoAdProvider) adapter);
            mVungleEnabled = true;
            isInitialized = true;
            if (L.isEnabled()) {
                L.d("%s - Vungle Video Ads Enabled with AppId: %s", TAG, appId);
            }
        } else {
            isInitialized = false;
            if (L.isEnabled()) {
                L.d("%s - Vungle Video Ads Disabled", TAG);
            }
        }
        return isInitialized;
    }

    /**
     * Both null and "" count as empty, while whitespace such as " " counts as a value and enables
     * the provider.
     */
    private static boolean strNotEmpty(String str) {
        return str != null && !"".equals(str);
    }

    /**
     * The short-circuit keeps mChartboost from being touched when Chartboost is disabled; true
     * means Chartboost consumed the back press.
     */
    protected boolean chartboostOnBackPressed() {
        return mChartboostEnabled && mChartboost.onBackPressed();
    }

    protected AdManager getAdManager() {
        return mAdManager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only reports the result to the remote logger aspect; no ad SDK receives it.
        AndroidRemoteLoggerAspect.aspectOf().adviceOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // StartApp is called without a flag check; this holds only because a completed onCreate
        // guarantees that every provider, StartApp included, was initialized.
        mStartAppAdapter.onBackPressed();
        chartboostOnBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The container comes first because initAdMobBanner hands it to the banner adapter.
        initAdContainer();
        mAdManager = new AdManager(DalrodexConfig.getInstance().getAdsConfigUrl());

        mLocationServices = ServicesProvider.instance.getLocationServices();
        // The listener is set here so that the location service, started in onStart, can report
        // back to this object.
        mLocationServices.setListener(this);

        // All seven init methods run before the check below, so the exception message reports
        // every flag. For example, with no Vungle AppId the message starts with
        // "isVungleInitialized=false" and all other providers are still started.
        final boolean isVungleInitialized = initVungle();
        final boolean isAdColonyInitialized = initAdColony();
        final boolean isStartAppInitialized = initStartApp();
        final boolean isChartboostInitialized = initChartboost();
        final boolean isMillenniaMediaInitialized = initMillennialMedia();
        final boolean isAdMobInterstitialInitialized = initAdMobInterstitial();
        final boolean isAdMobBannerInitialized = initAdMobBanner();

        // A single provider without IDs aborts onCreate with an exception, so caching, both
        // handlers and onAdsManagerReady are never reached.
        if (!isVungleInitialized
                || !isAdColonyInitialized
                || !isStartAppInitialized
                || !isChartboostInitialized
                || !isMillenniaMediaInitialized
                || !isAdMobInterstitialInitialized
                || !isAdMobBannerInitialized) {
            throw new IllegalArgumentException(String.format(
                    "Atleast one of the ad providers is not initialized. isVungleInitialized=%b, " +
                            "isAdColonyInitialized=%b, isStartAppInitialized=%b, isChartboostInitialized=%b, " +
                            "isMillenniaMediaInitialized=%b, isAdMobInterstitialInitialized=%b, isAdMobBannerInitialized=%b",
                    isVungleInitialized, isAdColonyInitialized, isStartAppInitialized,
                    isChartboostInitialized, isMillenniaMediaInitialized, isAdMobInterstitialInitialized,
                    isAdMobBannerInitialized));
        }

        // Caching starts only after every provider has registered, so each one is included.
        mAdManager.cacheAll();

        initBannerAlignmentProvider();
        initBackPressedHandler();
        // The subclass receives the manager only after providers, cache requests and both handlers
        // are in place.
        onAdsManagerReady(mAdManager);
    }

    protected abstract void onAdsManagerReady(AdManager adManager);

    /**
     * Only the AdMob banner and Chartboost get a destroy call; the other SDKs are only paused.
     */
    @Override
    public void onDestroy() {
        if (mAdMobAdsEnabled) {
            mAdMobBannerAdapter.onDestroy();
        }
        if (mChartboostEnabled) {
            mChartboost.onDestroy(mActivity);
        }
    }

    @Override
    public void onLocationConnected() {
        if (L.isEnabled()) {
            L.d("%s - Location service connected", TAG);
        }

        // A non-null location whose country code matches AdLogic.lastLocation changes nothing. A
        // new country, or no earlier location, is stored, persisted and followed by a manager
        // reset. A null location falls back to the stored copy, which resets the manager without
        // being saved again.
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationAvailable(Location currentLocation) {
                if (currentLocation != null) {
                    if (L.isEnabled()) {
                        L.d("%s - New location available", TAG);
                    }

                    // Only the country code is compared, so a move inside the same country, for
                    // example from one city to another with code "US", does not reset the manager.
                    if (AdLogic.lastLocation != null && AdLogic.lastLocation.getmCountryCode().equals(currentLocation.getmCountryCode())) {
                        if (L.isEnabled()) {
                            L.d("%s - Location remains unchanged.", TAG);
                        }
                        return;
                    }

                    // save the location and reset the ad providers
                    AdLogic.lastLocation = currentLocation;
                    ServicesProvider.instance.getLocationServices().saveLocationToPersistentStorage(currentLocation);

                    mAdManager.reset();

                } else {
                    if (L.isEnabled()) {
                        L.d("%s - No location available - retrieving location from persistent storage", TAG);
                    }

                    // Used when the service has no current fix; if nothing was saved earlier, the
                    // call returns null and the state stays as it was.
                    currentLocation = ServicesProvider.instance.getLocationServices().loadLocationFromPersistentStorage();

                    if (currentLocation != null) { // load location if previously saved
                        AdLogic.lastLocation = currentLocation;
                        mAdManager.reset();
                    }
                }
            }
        };

        ServicesProvider.instance.getLocationServices().retrieveLocation(listener);
    }

    @Override
    public void onLocationConnectionFailed() {
        if (L.isEnabled()) {
            L.d("%s - Location service connection failed", TAG);
        }
    }

    @Override
    public void onLocationDisconnected() {
        if (L.isEnabled()) {
            L.d("%s - Location service disconnected", TAG);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    /**
     * Chartboost is not paused here; it is stopped in onStop instead.
     */
    @Override
    public void onPause() {
        if (mVungleEnabled) {
            VunglePub.onPause();
        }
        if (mAdColonyEnabled) {
            AdColony.pause();
        }

        if (mAdMobAdsEnabled) {
            mAdMobBannerAdapter.onPause();
        }

        if (mStartAppEnabled) {
            mStartAppAdapter.onPause();
        }
    }

    @Override
    public void onResume() {
        // The configuration is synced on every resume, before the SDKs are resumed.
        mAdManager.syncConfiguration();

        if (mVungleEnabled) {
            VunglePub.onResume();
        }
        if (mAdColonyEnabled) {
            AdColony.resume(mActivity);
        }
        if (mAdMobAdsEnabled) {
            mAdMobBannerAdapter.onResume();
        }
        if (mStartAppEnabled) {
            mStartAppAdapter.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
        mLocationServices.onStart();
        if (mChartboostEnabled) {
            mChartboost.onStart(mActivity);
            // A new Chartboost session begins on every start, right after the SDK is notified.
            mChartboost.startSession();
        }
    }

    @Override
    public void onStop() {
        mLocationServices.onStop();
        if (mChartboostEnabled) {
            mChartboost.onStop(mActivity);
        }
    }
}
