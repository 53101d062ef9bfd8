/*
 * Runs one-time application startup from a single shared instance. It installs the app context and
 * injection mappings, passes storage paths and a reporter id to native code, turns on debug
 * logging, and starts the remote logger. It then sets up A/B testing, runs an optional engine
 * callback found by class name, starts the push service and starts cross-promotion. The steps
 * share the loaded config and the A/B testing manager held in fields. Their order matters because
 * later steps read state that earlier ones set.
 */
package com.dalrodex.playscapeapp;

import android.app.Application;

import com.norrolio.logger.RemoteLogger;
import com.dalrodex.abtesting.ABTestingManager;
import com.dalrodex.abtesting.ExternalABTestingMethods;
import com.dalrodex.abtesting.IABTestingSubscriber;
import com.dalrodex.abtesting.amazon.AmazonABTestingManager;
import com.dalrodex.gcm.services.IPushManager;
import com.dalrodex.gcm.services.ServiceProvider;
import com.dalrodex.iap.AndroidRemoteLoggerAspect;
import com.dalrodex.optin.dialog.IOptInDialog;
import com.dalrodex.optin.dialog.IOptOutMenuView;
import com.dalrodex.optin.dialog.OptInDialog;
import com.dalrodex.optin.dialog.OptInDialogController;
import com.dalrodex.optin.dialog.OptOutMenu;
import com.dalrodex.optin.dialog.OptOutMenuController;
import com.dalrodex.optin.dialog.SubscriptionService;
import com.dalrodex.optin.dialog.SubscriptionServiceImpl;
import com.dalrodex.optin.lifecycle.OptinManager;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.AppContextHolder;
import com.dalrodex.utils.L;
import com.dalrodex.utils.MoDi;

import java.io.File;
import java.io.IOException;
import java.util.List;

import norrolio.common.MoDiMapper;
import norrolio.common.DalrodexSdk;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.common.services.analytics.RemoteLoggerAnalytics;

public class DalrodexStartup {
    /**
     * Chosen by initRemoteLogger: an Amazon package origin uses AMAZON_CAMPAIGN_ID, and any other
     * origin uses this one.
     */
    private static final String GOOGLE_CAMPAIGN_ID = "game_log";
    private static final String AMAZON_CAMPAIGN_ID = "amazon_game_log";
    private static final String L_TAG = "Dalrodex-Log";
    /**
     * Loaded by callStartupCallback. If no class has this name, startup continues without error.
     */
    private static final String ENGINE_STARTUP_CLASS_NAME = "com.dalrodex.playscapeapp.EngineStartupCallback";
    private static final int DEFAULT_CP_INIT_TIMEOUT = 10;

    /**
     * Assigned in the static block only after both native libraries load. If either load throws,
     * the class fails to initialize and no instance exists.
     */
    private static final DalrodexStartup sInstance;

    private DalrodexConfig mDalrodexConfig;
    /**
     * Set after the context and mapper are installed and before any later step. A second call
     * therefore hits the guard even if the first call threw partway through.
     */
    private boolean mOnCreateInvoked = false;
    private boolean mDebugMode;
    private static final String BUNDLED_META_DATA_REPORTER_ID = "DALRODEX_REPORTER_ID";

    /**
     * Stays null unless the config enables A/B testing.
     */
    private ABTestingManager mABTestingManager = null;

    /**
     * Implemented by the class named in ENGINE_STARTUP_CLASS_NAME, which needs an accessible
     * no-argument constructor for newInstance. It receives the application after A/B testing is
     * set up and before push and cross-promotion start.
     */
    public interface StartupCallback {
        void onCreate(Application app);
    }

    static {
        // The shared STL library must load before dalrodex_pubkit, which links against it; the
        // native methods below resolve only after both loads succeed.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("dalrodex_pubkit");
        // Creating the instance here ties it to class initialization, so getInstance cannot be
        // reached before the libraries are loaded.
        sInstance = new DalrodexStartup();
    }

    DalrodexStartup() {
    }

    public static DalrodexStartup getInstance() {
        return sInstance;
    }

    /**
     * Exceptions from any step propagate to the caller. initJni runs before L.enable, so its
     * probe-failure log appears only if logging was already enabled elsewhere.
     */
    public void onCreate(Application app) throws Exception {
        if (mOnCreateInvoked) {
            throw new IllegalStateException("onCreate() cannot be alled twice");
        }

        AppContextHolder.setContext(app);
        // Installed before anything resolves through MoDi, so later lookups such as the activity
        // lifecycle's OptinManager use the AppMapper bindings.
        MoDi.overrideMapper(new AppMapper());

        mOnCreateInvoked = true;

        mDalrodexConfig = DalrodexConfig.getInstance();
        // The config needs the context before initJni reads the reporter id from it.
        mDalrodexConfig.setContext(app);

        initJni(app);

        // Read after initJni, so debug logging is enabled only from here on.
        mDebugMode = mDalrodexConfig.getDebugMode();

        if (mDebugMode)
            L.enable(L_TAG);

        initRemoteLogger(app);

        initABTestingSystem(app);

        callStartupCallback(app);

        AutomatedEventLoger automatedEventLoger = new AutomatedEventLoger(app.getApplicationContext());
        AndroidRemoteLoggerAspect.initListener(automatedEventLoger);

        // ServiceProvider must be initialized with the application before getInstance is asked for
        // the push manager.
        ServiceProvider.init(app);
        ServiceProvider.getInstance(IPushManager.class).onStartup();

        initDalrodexCrossPromotion(app);

        if (L.isEnabled()) L.d("dalrodex startup on create finished");
    }

    /**
     * If the SDK returns no lifecycle listener, the settings are built but not delivered, and
     * cross-promotion is skipped without error.
     */
    private void initDalrodexCrossPromotion(Application app) throws Exception {
        DalrodexSdk.Settings mSettings = initCrossPromotionSettings();
        DalrodexSdk.LifecycleListener cpLifecycle = DalrodexSdk.getLifecycleListener();
        if(cpLifecycle != null) cpLifecycle.onApplicationStart(app, mSettings);
        if (L.isEnabled()){
            long startTime = System.currentTimeMillis();
            L.d("DalrodexApp.onCreate() took: %d", System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Copies config values one by one into a fresh SDK settings object. Any getter that throws
     * aborts onCreate.
     */
    private DalrodexSdk.Settings initCrossPromotionSettings() throws Exception {
        DalrodexSdk.Settings result = new DalrodexSdk.Settings();

        result.catalogCategory = mDalrodexConfig.getCPMainCategory();
        result.lanneRoCampaignId = mDalrodexConfig.getLanneRoCampaignId();
        result.welcomeNotificationUrl = mDalrodexConfig.getCPWelcomeNotificationUrl();
        result.userDataUpdateUrl = mDalrodexConfig.getCPUserDataUpdateUrl();
        result.userDataLoginUrl = mDalrodexConfig.getCPuserDataLoginUrl();
        result.syncCategoriesUrl = mDalrodexConfig.getCPCategoriesUrl();
        result.syncResolutionsUrl = mDalrodexConfig.getCPResolutionsUrl();
        result.syncCatalogUrl = mDalrodexConfig.getCPCatalogUrl();
        result.syncMissionsUrl = mDalrodexConfig.getCPMissionsUrl();

        // The timing and back-off values are passed through exactly as configured; no range is
        // checked here.
        result.initDelaySeconds = mDalrodexConfig.getCPInitTimeout();
        result.initialFailureDelayMin = mDalrodexConfig.getCPSyncInitialFailureDelayMin();
        result.failureRecedeFactor = mDalrodexConfig.getCPSyncFailureRecedeFactor();
        result.maxFailureDelayMin = mDalrodexConfig.getCPSyncMaxFailureDelayMin();
        result.minRandomDelaySec = mDalrodexConfig.getCPSyncMinRandomDelaySec();
        result.maxRandomDelaySec = mDalrodexConfig.getCPSyncMaxRandomDelaySec();
        result.minMinutesBetweenSyncs = mDalrodexConfig.getCPSyncMinMinutesBetweenSyncs();
        result.periodicSyncMinutes = mDalrodexConfig.getCPSyncPeriodicSyncMinutes();
        result.maxMinutesFromLastLaunch = mDalrodexConfig.getCPSyncMaxMinutesFromLastLaunch();

        result.gameNotificationsDownloadUri = mDalrodexConfig.getCPNotificationDownloadUrl();

        // Fixed rather than read from the config.
        result.originMode = AndroidUtils.OriginMode.Auto;

        return result;
    }

    /**
     * A missing class is logged and ignored, and a failed instantiation or access is logged. A
     * ClassCastException, when the class does not implement StartupCallback, is not caught. Nor is
     * any exception thrown inside callback.onCreate, so both propagate out of onCreate.
     */
    private void callStartupCallback(Application app) {
        try {
            Class<?> callbackClass = Class.forName(ENGINE_STARTUP_CLASS_NAME);

            try {
                DalrodexStartup.StartupCallback callback =
                        (DalrodexStartup.StartupCallback) callbackClass.newInstance();

                if (L.isEnabled()) {
                    L.d("Executing engine callback...");
                }

                callback.onCreate(app);

                if (L.isEnabled()) {
                    L.d("Executing engine finished...");
                }

            } catch (InstantiationException e) {
                if (L.isEnabled()) {
                    L.e(e, "Failed instansiating engine callback.");
                }
            } catch (IllegalAccessException e) {
                if (L.isEnabled()) {
                    L.e(e, "Failed invoking engine callback.");
                }
            }

        } catch (ClassNotFoundException e) {
            if (L.isEnabled()) {
                L.d("Engine callback NOT found, continuing as usual...");
            }
        }
    }

    /**
     * Hands native code the internal files directory, then an external directory that has passed a
     * write probe, then the reporter id, in that order.
     */
    private void initJni(Application app) {
        String path = app.getFilesDir().getAbsolutePath();
        setPrivateFilesPath(path);
        File file = app.getExternalFilesDir(null);

        // Stays empty unless the probe file can be created in external storage; the probe is
        // deleted once the path is taken.
        path = "";
        if (file != null) {
            // The current time in the name keeps probe names distinct from launch to launch.
            file = new File(file, "test_file" + System.currentTimeMillis() + "___.tmp");
            try {
                file.createNewFile();
            } catch (IOException e) {
                if (L.isEnabled()) L.e(e, "Failed creating probe file in external storage.");
            }
            // If createNewFile fails without an exception and the file does not exist, the path
            // stays empty.
            if (file != null && file.exists()) {
                // The parent is the external files directory itself. The probe only confirms that
                // it can be written.
                path = file.getParentFile().getAbsolutePath();
                file.delete();
            }
        }
        setPublicFilesPath(path);

        String reporterId = mDalrodexConfig.getReporterId();
        initReport(reporterId);
    }

    /**
     * For example, a package whose origin reports Amazon logs under "amazon_game_log", and any
     * other origin logs under "game_log".
     */
    private void initRemoteLogger(Application app) {
        String campaignId = GOOGLE_CAMPAIGN_ID;
        AndroidUtils.PackageOrigin packageOrigin = AndroidUtils.getPackageOrigin(app, app.getPackageName());
        if (packageOrigin.getOrigin() == AndroidUtils.PackageOrigin.Origin.Amazon) {
            campaignId = AMAZON_CAMPAIGN_ID;
        }
        RemoteLogger.init(app, mDalrodexConfig.getRemoteLoggerUrl(), campaignId,
                mDalrodexConfig.getPublishingKitVersion(),
                mDalrodexConfig.getReporterId(),
                mDalrodexConfig.getRemoteLoggerDumpSizeThresholdBytes(),
                -1,
                mDalrodexConfig.getRemoteLoggerFileSizeLimitBytes(),
                mDalrodexConfig.getRemoteLoggerEntrySizeLimitBytes());
    }

    /**
     * Subscribers are registered and the manager is published before the asynchronous fetch
     * starts, so they are in place before any fetched data can be handled.
     */
    private void initABTestingSystem(Application app)  {
        if(mDalrodexConfig.getEnableABTestingSystem()){
            mABTestingManager = new AmazonABTestingManager(app);
            registerABTestingSubscribers();
            ExternalABTestingMethods.setABTestingManager(mABTestingManager);
            mABTestingManager.getExperimentsDataFromServerAsync();
        }
    }

    /**
     * Each experiment's type is loaded as a class and built with its no-argument constructor. It
     * is then registered under the experiment's name. A missing or uninstantiable class is logged
     * and only that experiment is skipped. A class that does not implement IABTestingSubscriber
     * throws an uncaught ClassCastException. An empty list registers nothing.
     */
    private void registerABTestingSubscribers(){
        List<ExperimentConfigElement> experimentsConfig = mDalrodexConfig.getAllExperimentsConfig();
        for(ExperimentConfigElement experiment : experimentsConfig) {
            try {
                Class<?> callbackClass = Class.forName(experiment.getExperimentType());

                try {
                    IABTestingSubscriber subscriber = (IABTestingSubscriber) callbackClass.newInstance();

                    if(L.isEnabled()) {
                        L.d("Register subscriber type %s for experiment %s",
                                experiment.getExperimentType(),
                                experiment.getExperimentName());
                    }

                    mABTestingManager.RegisterABTestingSubscriber(experiment.getExperimentName(), subscriber);

                } catch (InstantiationException e) {
                    if(L.isEnabled()) {
                        L.e(e,
                                "Failed instansiating subscriber %s for experiment %s",
                                experiment.getExperimentType(),
                                experiment.getExperimentName());
                    }
                } catch (IllegalAccessException e) {
                    if(L.isEnabled()) {
                        L.e(e,
                                "Failed invoking subscriber %s for experiment %s",
                                experiment.getExperimentType(),
                                experiment.getExperimentName());
                    }
                }

            } catch (ClassNotFoundException e) {
                if(L.isEnabled()) {
                    L.e("subscriber %s for experiment %s NOT found",
                            experiment.getExperimentType(),
                            experiment.getExperimentName());
                }
            }
        }
    }

    /**
     * The three native methods are called only from initJni, in the order private path, public
     * path, reporter id.
     */
    private native void setPrivateFilesPath(String path);

    private native void setPublicFilesPath(String path);

    private native void initReport(String id);

    /**
     * super.performMappings runs first, so these bindings are added after the base mappings.
     * Interfaces are bound to the listed implementations; the last three calls map concrete
     * classes directly.
     */
    private class AppMapper extends MoDiMapper {

        @Override
        protected void performMappings() {
            super.performMappings();
            mapSingleton(SubscriptionService.class, SubscriptionServiceImpl.class);
            mapSingleton(IAnalytics.class, RemoteLoggerAnalytics.class);
            map(IOptOutMenuView.class, OptOutMenu.class);
            map(IOptInDialog.class, OptInDialog.class);

            map(OptinManager.class);
            map(OptInDialogController.class);
            map(OptOutMenuController.class);
        }
    }
}
