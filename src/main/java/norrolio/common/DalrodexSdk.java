/*
 * Entry point that a host game drives through a lifecycle listener. onApplicationStart fetches
 * services from the MoDi injector, sets up sync adapters, billing, notifications and navigation,
 * and stores the results in static fields that the static getters return. init then bootstraps,
 * initialises awards and billing, and runs a first user-data sync on its own thread, reporting a
 * DalrodexInitResult through a Future. requestUserSync ties a random sync id to a one-shot
 * listener that unblocks categories and runs the caller's callback. addSyncAdapter must run before
 * onApplicationStart, and the static fields it sets stay null until it has run.
 */
package norrolio.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.CollectionUtils;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;
import com.dalrodex.utils.StrictModeDisabler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Exchanger;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import lannero.ad.sdk.LanneRoSDK;

import norrolio.common.billing.AmazonStoreBilling;
import norrolio.common.billing.GooglePlayBilling;
import norrolio.common.mvc.INavigationManager;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.common.services.catalog.ICatalogService;
import norrolio.common.services.notifications.GameNotificationsManager;
import norrolio.common.services.promotions.PromotionsService;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.common.services.sync.impl.SyncIntentService;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;
import norrolio.gameconsole.common.IPackageStateReceiverObservable;
import norrolio.gameconsole.common.PackageStateEventArgs;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.core.models.messages.BadgeUnlockedMessage;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.models.messages.MissionUpdatedMessage;
import norrolio.gameconsole.core.models.messages.NewMissionMessage;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IGooglePlayService;
import norrolio.gameconsole.services.IWelcomeNotificationManager;
import norrolio.gameconsole.services.impl.WelcomeNotificationManager;
import norrolio.gameconsole.sync.CatalogSyncAdapter;
import norrolio.gameconsole.sync.MissionsSyncAdapter;
import norrolio.gameconsole.sync.RemotelyControlledVarsSyncAdapter;
import norrolio.gameconsole.sync.UserDataDownSyncAdapter;
import norrolio.gameconsole.sync.UserDataUpSyncAdapter;
import norrolio.gameconsole.views.OverlayManager;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.MissionWallDrawerView;

public class DalrodexSdk {
	/**
	 * Key in the general prefs holding the wall-clock millis of the last init call; a missing
	 * value reads as 0, which checkIfUpdated treats as a first launch.
	 */
	private static final String PREF_LAST_TIME_SDK_LAUNCHED = "DalrodexSDK.LastTimeSDKLaunched";
	/**
	 * Intent extra keys that showCatalog, showDrawer and showGamePage fill with the calling
	 * package name and one of the LAUNCH_EVENT_* values below.
	 */
	public static final String BUNDLED_PACKAGE_NAME_KEY = "norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY";
	public static final String BUNDLED_LAUNCH_EVENT_KEY = "norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY";
	/**
	 * Values stored under BUNDLED_LAUNCH_EVENT_KEY: showCatalog uses MORE_GAMES, showDrawer uses
	 * DRAWER and showGamePage uses MISSION_PAGE; the others are not set anywhere in this class.
	 */
	public static final String LAUNCH_EVENT_EXIT_GAME = "launchEvent_exitGame";
	public static final String LAUNCH_EVENT_DRAWER = "launchEvent_drawer";
	public static final String LAUNCH_EVENT_MORE_GAMES = "launchEvent_moreGames";
	public static final String LAUNCH_EVENT_GOTO_MENU_MORE_GAMES = "launchEvent_gotoMenuMoreGames";
	public static final String LAUNCH_EVENT_MISSION_PAGE = "launchEvent_gameMissionPage";
	public static final String LAUNCH_EVENT_OVERLAY = "launchEvent_overlay";
    public static final String LAUNCH_EVENT_GAME_NOTIFICATION = "launchEvent_gameNotification";
    public static final String LAUNCH_EVENT_GAME_LAUNCHER = "launchEvent_gameFromLauncher";
	private static final String PREF_SOCIAL_PROFILE = "social.profile";
	private static final String PREF_SOCIAL_PROFILE_DATA = "social.profile.data";
	protected static final String CLOUD_VAR_BASIC_DATA_MIGRATED = "##BasicDataMigrated##";
	protected static final String CLOUD_VAR_ALL_DATA_MIGRATED = "##AllDataMigrated##";
	/**
	 * Name of a separate FilePref that keeps the version last seen by checkIfUpdated, split into
	 * the four keys below.
	 */
	private static final String VERSION_INFO_PREF_NAME = "norrolio.common.DalrodexSdk.version.info";
	private static final String VERSION_INFO_PREF_KEY_MAJOR = "version.major";
	private static final String VERSION_INFO_PREF_KEY_MINOR = "version.minor";
	private static final String VERSION_INFO_PREF_KEY_BUILD = "version.build";
	private static final String VERSION_INFO_PREF_KEY_VERSION_CODE = "version.version.code";
    public static final String EXTERNAL_DIRECTORY = ".norrolio_dalrodex";
	/**
	 * Keys of the two query parameters appended to the notifications URL: a "major.minor.build"
	 * version string and the shortened package name.
	 */
	private static final String QUERY_PARAMS_KEY_GAME_VERSION = "gv";
	private static final String QUERY_PARAMS_KEY_GAME_NAME = "gn";
	public static final String GENERAL_PREFS_NAME = "momins.game";
	public static final String INSTALLATION_PREFS_NAME = "installation";
    public static final String DALRODEX_STANDALONE_PACKAGE_NAME = "dalrodex.norrolio.gameconsole.com";
	
	/**
	 * Created only when a notifications download URI is configured; it runs one delayed task, and
	 * that task shuts the executor down.
	 */
	public static ScheduledExecutorService sNotificationsSyncInitExecutor;

	public static final int MAX_ALLOWED_AWARD_VALUE = 745000;

    public static final String GAME_LAUNCH_SOURCE_EXTRA = "game.launch.source";
    
	/**
	 * Stays null unless settings.gameNotificationsDownloadUri was non-null at onApplicationStart,
	 * so getNotificationsManager can return null.
	 */
	private static GameNotificationsManager mNotificationsManager;
	
	public static boolean mGameRunning = false;

	/**
	 * Set by the game around interstitials; onGamePause skips its upload sync while this is true
	 * and then clears it on every pause.
	 */
	private static boolean isInterstitialBeingDisplayed = false;

    public static boolean isInterstitialBeingDisplayed() {
        return isInterstitialBeingDisplayed;
    }

    public static void setInterstitialBeingDisplayed(boolean isBeingDisplayed) {
        isInterstitialBeingDisplayed = isBeingDisplayed;
    }

	/**
	 * Runs the static init of the mail slot message types.
	 */
	private static void initMailslot() {
		// Called near the end of onApplicationStart, after the bootstrappers have been added.
		BadgeUnlockedMessage.init();
		LevelUpMessage.init();
		MissionCompletedMessage.init();
		MissionUpdatedMessage.init();
		NewMissionMessage.init();
	}

	/**
	 * Single shared instance: getLifecycleListener returns it and addSyncAdapter queues into it,
	 * so adapters queued early are the ones initSync registers.
	 */
	private static SdkLifecycleListener myLifecycleListener = new SdkLifecycleListener();

    /**
     * Callbacks the host forwards: onApplicationStart from its Application, the
     * onMainActivityCreate variants from its main activity, and the game, crash and exit hooks
     * afterwards.
     */
    public interface LifecycleListener {
        void onApplicationStart(Application app, Settings settings);

        void onCrash();

        void onGameExit();

        void onGamePause();

        void onGameStart();

        void onMainActivityCreate(Activity activity);

        void onMainActivityCreate(Activity activity, int mainContentViewId);

        void onMainActivityCreate(Activity activity, View mainContentView);
    }

    /**
     * Plain holder read during onApplicationStart and initSync; only the delayed notifications
     * task reads a field again later, about ten seconds on.
     */
    public static class Settings {
        public boolean remotelyControlledVarsEnabled;
        public String gameId;
        public String syncMissionsUrl;
        public String syncCatalogUrl;
        public String syncResolutionsUrl;
        public String syncCategoriesUrl;
        public String remotelyControlledVarsDownloadUri;
        public String userDataUpdateUrl;
        public String userDataLoginUrl;
        /**
         * Copied into DEFAULT_SYNC_INIT_TIMEOUT_SECONDS and passed doubled as the configurator's
         * last argument, e.g. 15 becomes 30.
         */
        public int initDelaySeconds;
        /**
         * This field and the delay, interval and launch fields that follow are passed unchanged to
         * SyncIntentService.Configurator in initSync.
         */
        public float failureRecedeFactor;
        public int initialFailureDelayMin;
        public int maxFailureDelayMin;
        public int minMinutesBetweenSyncs;
        public long maxMinutesFromLastLaunch;
        public int minRandomDelaySec;
        public int maxRandomDelaySec;
        public int periodicSyncMinutes;
        public String catalogCategory;
        public String welcomeNotificationUrl;
        public String defaultCurrencyExternalId;
        /**
         * When null or empty, the LanneRo campaign id is not set.
         */
        public String lanneRoCampaignId;
        /**
         * When null, no billing object is created and init skips billing setup.
         */
        public String billingPublicKey;
        public String predefinedBadgesAssetsFile;
        /**
         * When null, the notifications manager is never fetched or started.
         */
        public String gameNotificationsDownloadUri;
        public AndroidUtils.OriginMode originMode;
        public boolean promotionsEnabled;
        public String promotionsSyncUrl;
        public PromotionsService.SelectRequiredBannersCallback promotionsBannersCallback;
        public long promotionsMaxBannerSizeBytes;
    }

    /**
     * Implementation behind getLifecycleListener; it owns the queue of extra sync adapters and
     * fills most of DalrodexSdk's static fields.
     */
    private static class SdkLifecycleListener implements LifecycleListener {
        private IAnalytics mAnalytics;

		/**
		 * Set as the very last step of onApplicationStart, so an exception earlier in that method
		 * leaves addSyncAdapter still accepting adapters.
		 */
		private boolean mOnApplicationStartDone;

		/**
		 * Adapters queued through addSyncAdapter, grouped by category; initSync registers them
		 * with the provider. An adapter given two categories sits in both lists.
		 */
		private Map<SyncAdapterCategory, List<SyncAdapter>> mCategoriesToSyncAdapters =
			new HashMap<SyncAdapterCategory, List<SyncAdapter>>();

		/**
		 * Called with no categories, this queues nothing; adding the same adapter twice to a
		 * category queues it twice, and initSync registers both entries.
		 */
		private void addSyncAdapter(SyncAdapter adapter, SyncAdapterCategory... categories) {
			if (mOnApplicationStartDone)
				throw new RuntimeException("Cannot call addSyncAdapter() after calling SdkLifeCycleListener.onApplicationStart()");

			for (SyncAdapterCategory category : categories) {
				List<SyncAdapter> adapters = mCategoriesToSyncAdapters.get(category);

				if (adapters == null) {
					adapters = new ArrayList<SyncAdapter>();
					mCategoriesToSyncAdapters.put(category, adapters);
				}

				adapters.add(adapter);
			}
		}

		/**
		 * Must be the first call into the SDK, since it fills sApp, the services and the billing
		 * objects that later methods use. The steps run in a required order: sApp and the services
		 * are set first, then the query parameters, promotions and notifications, then sync, then
		 * the bootstrappers and the version check.
		 */
		@Override
		public void onApplicationStart(final Application app, final Settings settings) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }
            };

            task.execute();

			// Must be set before getAppPref, the package-origin lookup and checkIfUpdated, all of
			// which read sApp.
			sApp = app;

			AndroidUtils.setOriginMode(settings.originMode);

			// StrictMode exists only from API level 9 (GINGERBREAD), so older devices skip the
			// call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				StrictModeDisabler.disableStrictMode(app);
			}

			MoDi deps = MoDi.getInjector(app);

			// Public static field written only here; it reads 0 until onApplicationStart runs.
			DEFAULT_SYNC_INIT_TIMEOUT_SECONDS = settings.initDelaySeconds;

			sSyncService = deps.getInstance(SyncService.class);

			sDefaultCurrencyExternalId = settings.defaultCurrencyExternalId;

			// If the game does not configure a currency, "dalrodex_coins" is used.
			if (null == sDefaultCurrencyExternalId) {
				sDefaultCurrencyExternalId = "dalrodex_coins";
			}

			mCatalogService = deps.getInstance(ICatalogService.class);
			mAccountService = deps.getInstance(IAccountService.class);

            mAnalytics = deps.getInstance(IAnalytics.class);

			sBillingPublicKey = settings.billingPublicKey;

            sUserLoginServerUri = settings.userDataLoginUrl;

			// The origin picks the billing backend: Google gives GooglePlayBilling and Amazon
			// gives AmazonStoreBilling. Any other origin, or a null key, creates neither.
			AndroidUtils.PackageOrigin.Origin origin =
					AndroidUtils.getPackageOrigin(sApp, sApp.getPackageName()).getOrigin();

			if (null != settings.billingPublicKey) {
				if (origin == AndroidUtils.PackageOrigin.Origin.Google) {
					sGooglePlayBilling = MoDi.getInjector(app).getInstance(GooglePlayBilling.class);
				} else if (origin == AndroidUtils.PackageOrigin.Origin.Amazon) {
					sAmazonStoreBilling = MoDi.getInjector(app).getInstance(AmazonStoreBilling.class);
				}
			}

			// Built before the notifications task, which reads these parameters when it runs ten
			// seconds later.
			initGameQueryParameters(app, settings);

			// Needs getAppPref and sSyncService, so it has to come after both are set above.
			if (settings.promotionsEnabled) {
				PromotionsService.init(app, getAppPref(), sSyncService, settings.promotionsSyncUrl,
						settings.promotionsBannersCallback, settings.promotionsMaxBannerSizeBytes);
			}

			// Start notifications loading in a new thread and delay the initialization for 10 seconds.
			if (null != settings.gameNotificationsDownloadUri) {
				sNotificationsSyncInitExecutor = Executors.newSingleThreadScheduledExecutor();

				mNotificationsManager = deps.getInstance(GameNotificationsManager.class);

				// The task reads settings when it runs, not when it is scheduled. The finally
				// block ends the executor thread even if setUrl or start throws; such an exception
				// stays in the discarded ScheduledFuture.
				sNotificationsSyncInitExecutor.schedule(new Runnable() {
					@Override
					public void run() {
						try {
							// Appends the copied gv and gn parameters to the configured URI.
							mNotificationsManager.setUrl(HttpUtils.addQueryParams(settings.gameNotificationsDownloadUri, getGameQueryParameters()));

							// When the manager reports notifications disabled, it is kept, and
							// getNotificationsManager still returns it, but it is never started.
							if (mNotificationsManager.getNotificationsEnabled()) {
								mNotificationsManager.start();
							} else {
								if (L.isEnabled()) {
									L.d("Notifications subsystem is disabled, doing nothing.");
								}
							}
						} finally {
							sNotificationsSyncInitExecutor.shutdown();
						}
					}
				}, 10, TimeUnit.SECONDS);
			} else {
				if (Ln.isDebugEnabled()) {
					Ln.d("Notifications download uri is null, disabling notifications subsystem...");
				}
			}

			Resources appResources = app.getApplicationContext().getResources();

			IPackageStateReceiverObservable packageStateChangedObservable =
					deps.getInstance(IPackageStateReceiverObservable.class);

			// getPackageStateChangedObserver caches one observer, so every start registers the
			// same instance.
			packageStateChangedObservable.registerObserver(getPackageStateChangedObserver(app));

			// getIdentifier returns 0 when the app declares no bool resource with this name;
			// MonitoredWakeLock.enableMonitoring then keeps its current value.
			final int monitor_wakelock_Identifier = appResources.getIdentifier("enable_monitor_wakelock", "bool", app.getPackageName());

			if (monitor_wakelock_Identifier != 0) {
				MonitoredWakeLock.enableMonitoring = appResources.getBoolean(monitor_wakelock_Identifier);
			}

			if (Ln.isVerboseEnabled()) {
				Ln.v("initialize navigation manager");
			}

			INavigationManager navigationManager = deps.getInstance(INavigationManager.class);

			// These names map navigation requests to the catalog, award dialog, mission wall
			// drawer and game page screens.
			navigationManager.registerView("CatalogScreen", Catalog.class);
			navigationManager.registerView("AwardDialog", GameDialogActivity.class);
			navigationManager.registerView("PersonalBar", MissionWallDrawerView.class);
			navigationManager.registerView("GamePage", GamePageActivity.class);

            String lanneRoCampaignId = settings.lanneRoCampaignId;

            if (StringUtils.isNotEmpty(lanneRoCampaignId)) {
				if (Ln.isVerboseEnabled()) {
					Ln.v("Setting up LanneRo...");
				}
				LanneRoSDK.setmCampainID(lanneRoCampaignId);
			}

            // Also schedules periodic sync through schedulePeriodicSync at its end.
            initSync(app, settings);

            deps.getInstance(CatalogController.class).configure(settings.catalogCategory);
            ((WelcomeNotificationManager) deps.getInstance(IWelcomeNotificationManager.class))
                    .configure(settings.welcomeNotificationUrl);

            // Until this assignment, isBootstrapped returns false whatever the service's state.
            sBootstrapService = deps.getInstance(BootstrapService.class);

            sBootstrapService.addBootstrapper(deps.getInstance(MailslotCreationBootstrapper.class));

            // we bootstrap the catalog and missions adapters while bootstrapping the application
            sBootstrapService.addBootstrapper(deps.getInstance(CatalogSyncAdapter.class));
            sBootstrapService.addBootstrapper(deps.getInstance(MissionsSyncAdapter.class));

			// call the static init of mail slot objects
			initMailslot();

            // Reads the last-launch time, which only init writes. On a fresh install that value is
            // still 0, so the current version is stored without logging an update.
            checkIfUpdated();

			mOnApplicationStartDone = true;
		}

        /**
         * Registers the built-in adapters, then the queued ones, then configures backoff and
         * schedules periodic sync. The catalog and missions adapters both go under the Catalog
         * category and get the same four URLs. The user-data up and down adapters share the update
         * and login URLs.
         */
        private void initSync(final Application app, final Settings settings) {
    		MoDi deps = MoDi.getInjector(app);

            SyncAdapterProvider syncAdapterProvider = deps.getInstance(SyncAdapterProvider.class);

            CatalogSyncAdapter catalogSyncAdapter = deps.getInstance(CatalogSyncAdapter.class);
            catalogSyncAdapter.configure(settings.syncCategoriesUrl, settings.syncResolutionsUrl,
                    settings.syncCatalogUrl, settings.syncMissionsUrl);

            deps.getInstance(MissionsSyncAdapter.class)
                    .configure(settings.syncCategoriesUrl, settings.syncResolutionsUrl,
                            settings.syncCatalogUrl, settings.syncMissionsUrl);

            syncAdapterProvider.registerSyncAdapter(catalogSyncAdapter, SyncAdapterCategory.Catalog);
            syncAdapterProvider.registerSyncAdapter(deps.getInstance(MissionsSyncAdapter.class), SyncAdapterCategory.Catalog);

            // The remotely controlled vars adapter is registered only when enabled, and then needs
            // both a download URI and a game id.
            if (settings.remotelyControlledVarsEnabled) {
                RemotelyControlledVarsSyncAdapter rcVarsSyncAdapter = deps.getInstance(RemotelyControlledVarsSyncAdapter.class);

                rcVarsSyncAdapter.setDownloadUri(settings.remotelyControlledVarsDownloadUri);
                rcVarsSyncAdapter.setGameId(settings.gameId);

                syncAdapterProvider.registerSyncAdapter(rcVarsSyncAdapter, SyncAdapterCategory.RemotelyControlledVars);
            }

            UserDataDownSyncAdapter userDataDownSyncAdapter = deps.getInstance(UserDataDownSyncAdapter.class);
            userDataDownSyncAdapter.setSyncUri(settings.userDataUpdateUrl);
            userDataDownSyncAdapter.setGetServerIDUri(settings.userDataLoginUrl);
            syncAdapterProvider.registerSyncAdapter(userDataDownSyncAdapter, SyncAdapterCategory.UserDataDown);

            UserDataUpSyncAdapter userDataUpSyncAdapter = deps.getInstance(UserDataUpSyncAdapter.class);
            userDataUpSyncAdapter.setSyncUri(settings.userDataUpdateUrl);
            userDataUpSyncAdapter.setGetServerIDUri(settings.userDataLoginUrl);
            syncAdapterProvider.registerSyncAdapter(userDataUpSyncAdapter, SyncAdapterCategory.UserDataUp);

            // Queued adapters are registered after the built-in ones; categories come out in
            // HashMap order, which is not defined.
            for (SyncAdapterCategory category : mCategoriesToSyncAdapters.keySet()) {
                List<SyncAdapter> syncAdapters = mCategoriesToSyncAdapters.get(category);

                for (SyncAdapter syncAdapter : syncAdapters) {
                    syncAdapterProvider.registerSyncAdapter(syncAdapter, category);
                }
            }

            float failureRecedeFactor = settings.failureRecedeFactor;
            int initialFailureDelayMin = settings.initialFailureDelayMin;
            int maxFailureDelayMin = settings.maxFailureDelayMin;
            int minRandomDelaySec = settings.minRandomDelaySec;
            int maxRandomDelaySec = settings.maxRandomDelaySec;
            int minMinutesBetweenSyncs = settings.minMinutesBetweenSyncs;
            int periodicSyncMinutes = settings.periodicSyncMinutes;
            long maxMonutesFromLastLaunch = settings.maxMinutesFromLastLaunch;

            SyncIntentService.Configurator configurator = deps
                    .getInstance(SyncIntentService.Configurator.class);

            // The argument order differs from the Settings field order: initialFailureDelayMin
            // comes before failureRecedeFactor.
            configurator.setConfiguration(
                    initialFailureDelayMin,
                    failureRecedeFactor,
                    maxFailureDelayMin,
                    minRandomDelaySec,
                    maxRandomDelaySec,
                    minMinutesBetweenSyncs,
                    periodicSyncMinutes,
                    maxMonutesFromLastLaunch,
                    settings.initDelaySeconds*2);

            schedulePeriodicSync(app);
        }

        /**
         * Detects an app update by comparing only the version code with the stored one. Example:
         * stored 1.2.3 (41) and current 1.2.4 (42) logs "update/from=1.2.3(41)/to=1.2.4(42)" and
         * stores the new values. A major, minor or build change with the same code goes unnoticed.
         * A launch seen before but with no stored version logs from=0.0.0(0).
         */
        private void checkIfUpdated() {
            FilePref updateTestPref = new FilePref(sApp, DalrodexSdk.VERSION_INFO_PREF_NAME);
            // Reads indexes 0 to 3: major, minor, build and version code.
            int[] version = AndroidUtils.getMyVersion(sApp);

            int curMajor = version[0];
            int curMinor = version[1];
            int curBuild = version[2];
            int curVersionCode = version[3];

            int lastMajor = updateTestPref.getInt(DalrodexSdk.VERSION_INFO_PREF_KEY_MAJOR, 0);
            int lastMinor = updateTestPref.getInt(DalrodexSdk.VERSION_INFO_PREF_KEY_MINOR, 0);
            int lastBuild = updateTestPref.getInt(DalrodexSdk.VERSION_INFO_PREF_KEY_BUILD, 0);
            int lastVersionCode = updateTestPref.getInt(DalrodexSdk.VERSION_INFO_PREF_KEY_VERSION_CODE, 0);

            boolean updated = false;

            // Zero means init has never written the launch time, which counts as a first install:
            // the version is stored but no analytics are logged.
            if (DalrodexSdk.getLastDalrodexSDKLaunched() == 0) {
                updated = true;
            }

            if (DalrodexSdk.getLastDalrodexSDKLaunched() != 0 &&
                    curVersionCode != lastVersionCode) {

                updated = true;

                String updateAnalytics = AndroidUtils.usFormat(
                        "update/from=%d.%d.%d(%d)/to=%d.%d.%d(%d)",
                        lastMajor, lastMinor, lastBuild, lastVersionCode, curMajor, curMinor,
                        curBuild, curVersionCode);

                mAnalytics.logAnalytics(updateAnalytics);
            }

            if (updated) {
                updateTestPref.edit().putInt(DalrodexSdk.VERSION_INFO_PREF_KEY_MAJOR, curMajor)
                        .putInt(DalrodexSdk.VERSION_INFO_PREF_KEY_MINOR, curMinor)
                        .putInt(DalrodexSdk.VERSION_INFO_PREF_KEY_BUILD, curBuild)
                        .putInt(DalrodexSdk.VERSION_INFO_PREF_KEY_VERSION_CODE,
                                curVersionCode).commit();
            }
        }

        /**
         * Lets promotions and notifications sync while the game is in the foreground.
         */
        @Override
        public void onGameStart() {
            // Allow promotions and notifications sync while game is in the foreground
            DalrodexSdk.getSyncService().allowSyncOf(
                    SyncAdapterCategory.Promotions, SyncAdapterCategory.Notifications);
        }

		/**
		 * On exit this requests a down sync (dataUp false) with an Integer.MAX_VALUE timeout, then
		 * unblocks notifications and promotions. Each callback only logs an Exit analytics event
		 * tagged with the connection type.
		 */
		@Override
		public void onGameExit() {
            final Runnable exitSuccessTask = new Runnable() {
                @Override
                public void run() {
                    String conn =
                            String.valueOf(AndroidUtils.getConnectionType(sApp));
                    mAnalytics.logAnalytics("Sync/Exit/Success/conn=" + conn);
                }
            };

            final Runnable exitFailureTask = new Runnable() {
                @Override
                public void run() {
                    String conn =
                            String.valueOf(AndroidUtils.getConnectionType(sApp));
                    mAnalytics.logAnalytics("Sync/Exit/Failure/conn=" + conn);
                }
            };

            final Runnable exitTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    String conn =
                            String.valueOf(AndroidUtils.getConnectionType(sApp));
                    mAnalytics.logAnalytics("Sync/Exit/Timeout/conn=" + conn);
                }
            };

            List<SyncAdapterCategory> syncAdaptersToUnblock = Arrays.asList(
                    SyncAdapterCategory.Notifications, SyncAdapterCategory.Promotions);

            requestUserSync(false, syncAdaptersToUnblock,
                    exitSuccessTask, exitFailureTask, exitTimeoutTask, Integer.MAX_VALUE);
		}

        /**
         * Requests an up sync when pause syncing is enabled and no interstitial is flagged. The
         * flag is cleared afterwards either way, so an interstitial suppresses only the one pause
         * that follows it being set.
         */
        @Override
        public void onGamePause() {
            if (DalrodexSdk.sEnableOnPauseSync && !(DalrodexSdk.isInterstitialBeingDisplayed())) {
                final Runnable pauseSuccessTask = new Runnable() {
                    @Override
                    public void run() {
                        String conn =
                                String.valueOf(AndroidUtils.getConnectionType(sApp.getApplicationContext()));
                        mAnalytics.logAnalytics("Sync/Suspend/Success/conn=" + conn);
                    }
                };

                final Runnable pauseFailureTask = new Runnable() {
                    @Override
                    public void run() {
                        String conn =
                                String.valueOf(AndroidUtils.getConnectionType(sApp.getApplicationContext()));
                        mAnalytics.logAnalytics("Sync/Suspend/Failure/conn=" + conn);
                    }
                };

                final Runnable pauseTimeoutTask = new Runnable() {
                    @Override
                    public void run() {
                        String conn =
                                String.valueOf(AndroidUtils.getConnectionType(sApp.getApplicationContext()));
                        mAnalytics.logAnalytics("Sync/Suspend/Timeout/conn=" + conn);
                    }
                };

                List<SyncAdapterCategory> syncAdaptersToUnblock = Arrays.asList(
                        SyncAdapterCategory.Notifications, SyncAdapterCategory.Promotions);

                requestUserSync(true, syncAdaptersToUnblock,
                        pauseSuccessTask, pauseFailureTask, pauseTimeoutTask, Integer.MAX_VALUE);
            }
            DalrodexSdk.setInterstitialBeingDisplayed(false);
        }

		/**
		 * Blocks user-data upload after a crash until something allows UserDataUp again, such as a
		 * later requestUserSync(true, ...) from onGamePause.
		 */
		@Override
		public void onCrash() {
			DalrodexSdk.getSyncService().disallowSyncOf(SyncAdapterProvider.SyncAdapterCategory.UserDataUp);
		}

		/**
		 * The game keeps its own content view; only the overlay manager is attached.
		 */
		@Override
		public void onMainActivityCreate(final Activity activity) {
			MoDi.getInjector(activity).getInstance(OverlayManager.class).onCreate(activity);
		}

		/**
		 * Must be called before the activity sets its own content view, otherwise setContentView
		 * throws IllegalStateException. The game layout is then wrapped in the SDK container.
		 */
		@Override
		public void onMainActivityCreate(final Activity activity, final int mainContentViewId) {
			DalrodexSdk.setContentView(activity, mainContentViewId);
			MoDi.getInjector(activity).getInstance(OverlayManager.class).onCreate(activity);
		}

		@Override
		public void onMainActivityCreate(final Activity activity, final View mainContentView) {
			DalrodexSdk.setContentView(activity, mainContentView);
			MoDi.getInjector(activity).getInstance(OverlayManager.class).onCreate(activity);
		}
	}

	/**
	 * Creates the observer lazily and caches it statically, so the appManager captured on the
	 * first call is the one used for good. For each package event, it looks up the app by package
	 * name in the local repository and updates its installed state. An IOException during the
	 * lookup, or an unknown package, skips the update.
	 */
	private static IObserver<PackageStateEventArgs> getPackageStateChangedObserver(final Application app) {
		final IAppManager appManager = MoDi.getInjector(app).getInstance(IAppManager.class);
		if (mPackageStateChangedObserver == null) {
			mPackageStateChangedObserver = new IObserver<PackageStateEventArgs>() {
				@Override
				public void onChanged(IObservable<PackageStateEventArgs> sender, PackageStateEventArgs args) {
					norrolio.gameconsole.core.models.Application curApp = null;

					try {
						curApp = appManager.getLocalRepository().getByPackage(args.getPackageName());
					} catch (java.io.IOException e) {
						Ln.e(e);
					}

					if (null != curApp) {
						try {
							if (Ln.isDebugEnabled()) {
								Ln.d("Updating app installed state of app %s", curApp.toString());
							}
							appManager.updateAppState(curApp);
						} catch (java.io.IOException e) {
							Ln.e(e, "Failed to update the app [%s] state after installation", curApp.toString());
						}
					}
				}
			};
		}

		return mPackageStateChangedObserver;
	}

	private static IObserver<PackageStateEventArgs> mPackageStateChangedObserver;

	private static IGooglePlayService mGooglePlayService;

	private static ICatalogService mCatalogService;

	private static IAccountService mAccountService;
    private static boolean sDebug;
    private static String sUserLoginServerUri;
    private static String sDefaultCurrencyExternalId;
    private static String sBillingPublicKey;
    private static GooglePlayBilling sGooglePlayBilling;
	private static AmazonStoreBilling sAmazonStoreBilling;

	/**
	 * Zero until onApplicationStart copies settings.initDelaySeconds into it.
	 */
	public static int DEFAULT_SYNC_INIT_TIMEOUT_SECONDS;
	/**
	 * Set by init's sync to the caller's timeoutMs and used as the limit on the init thread's
	 * wait.
	 */
	private static long mSyncTimeout = 0;

	/**
	 * Cleared at the start of each init sync and set when the wait times out; a result that
	 * arrives later does not clear it.
	 */
	private static final AtomicBoolean sInitTimedOut = new AtomicBoolean(false);

	private static SyncService sSyncService;
	private static BootstrapService sBootstrapService;

	private static Application sApp;

	private static Thread.UncaughtExceptionHandler sDefaultExceptionHandler;
    
    /**
     * Never null after onApplicationStart, which falls back to "dalrodex_coins"; null before it.
     */
    public static String getDefaultCurrencyId() {
        return sDefaultCurrencyExternalId;
    }

    public static GameNotificationsManager getNotificationsManager() {
    	return mNotificationsManager;
    }

	/**
	 * Defaults to true, so pause syncing happens unless the game turns it off with
	 * enableOnPauseSync.
	 */
	private static boolean sEnableOnPauseSync = true;

    public static void enableOnPauseSync(boolean enable) {
        sEnableOnPauseSync = enable;
    }

	public static final IGooglePlayService getGooglePlayService() {
		return mGooglePlayService;
	}

	public static final void setGooglePlayService(final IGooglePlayService googlePlayService) {
		mGooglePlayService = googlePlayService;
	}

	/**
	 * Filled once in onApplicationStart and empty before it; repeated starts overwrite the same
	 * two keys.
	 */
	private static Map<String, String> sGameQueryParameters = new HashMap<String, String>();
	
	/**
	 * Example: a version array starting {1, 2, 3} gives gv = "1.2.3"; gn is the shortened form of
	 * the app's package name.
	 */
	private static void initGameQueryParameters(final Application app, final Settings settings) {
		final int[] version = AndroidUtils.getMyVersion(app);

		sGameQueryParameters.put(QUERY_PARAMS_KEY_GAME_VERSION, AndroidUtils.usFormat("%d.%d.%d", version[0], version[1], version[2]));
		sGameQueryParameters.put(QUERY_PARAMS_KEY_GAME_NAME, AndroidUtils.getShortenedPackageName(app.getPackageName()));
	}

	/**
	 * Returns a copy, so callers can add parameters without changing the shared map.
	 */
	public static Map<String, String> getGameQueryParameters() {
		return new HashMap<String, String>(sGameQueryParameters);
	}

	/**
	 * Returns 0 when init has never run; needs sApp, so it fails before onApplicationStart.
	 */
	public static long getLastDalrodexSDKLaunched() {
		return getAppPref().getLong(PREF_LAST_TIME_SDK_LAUNCHED, 0);
	}
	
	public static void setLastDalrodexSDKLaunched() {
		getAppPref().edit().putLong(PREF_LAST_TIME_SDK_LAUNCHED, System.currentTimeMillis()).commit();
	}

    public static String getServerUri() {
        return sUserLoginServerUri;
    }

    /*
     * Bootstraps and then runs a first user data sync on a background thread.
     */
    public static Future<DalrodexInitResult> init(final Application app, final int timeoutMs, final List<SyncAdapterProvider.SyncAdapterCategory> categoriesToUnblockAfterSync) throws IllegalStateException {
        // Needs onApplicationStart to have run, since requestUserSync and the billing check use
        // sSyncService and sApp. The Future resolves to the worse of the bootstrap and sync
        // results.
        final MoDi injector = MoDi.getInjector(app);
		// Written before any background work, so even a failed init counts as a launch for later
		// checkIfUpdated calls.
		setLastDalrodexSDKLaunched();
		// Each call gets its own single-thread executor. Shutting it down right after submit still
		// lets the submitted task finish, and then frees the thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		final Future<DalrodexInitResult> initResult = executor.submit(new Callable<DalrodexInitResult>() {
			@Override
			public DalrodexInitResult call() throws Exception {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				DalrodexInitResult ret;

				// The int Integer.MAX_VALUE is widened to the long timeout bootstrap expects.
				if (bootstrap(Integer.MAX_VALUE)) {
					ret = DalrodexInitResult.SUCCESS;
				} else {
					ret = DalrodexInitResult.FAILURE;
				}

                // Runs whether or not bootstrap succeeded.
                MoDi.getInjector(app).getInstance(IAwardsManager.class).init();


				// Same condition under which onApplicationStart created sGooglePlayBilling, so the
				// object exists here as long as the origin has not changed.
				if ((null != sBillingPublicKey) &&
					   (AndroidUtils.getPackageOrigin(sApp, sApp.getPackageName()).getOrigin() == AndroidUtils.PackageOrigin.Origin.Google)) {
					sGooglePlayBilling.init(sBillingPublicKey);

                    Ln.d("Purchase: checking for unconsumed items to consume them now");
                    sGooglePlayBilling.checkForUnconsumedItems();
                }

                // The enum order is INTERRUPTED < FAILURE < TIMEOUT < SUCCESS, and the smaller
                // value wins. Bootstrap SUCCESS with sync TIMEOUT gives TIMEOUT; bootstrap FAILURE
                // with sync TIMEOUT stays FAILURE.
                DalrodexInitResult syncResult = sync();

                if (syncResult.compareTo(ret) < 0) {
                    ret = syncResult;
                }

				return ret;
			}

			/**
			 * Bootstrap is being called when initializing application in order to make sure the system is bootstrapped
			 * before any usage by the application itself.
			 */
			private boolean bootstrap(long timeout) {
                // Returns true at once when already bootstrapped, and false on IOException. Any
                // other exception escapes call() and fails the Future.
                BootstrapService bootstrap = injector.getInstance(BootstrapService.class);

				if (!bootstrap.isBootstrapped()) {
					try {
						if (Ln.isVerboseEnabled()) {
							Ln.v("Bootstrapping");
						}

                        bootstrap.bootstrap(timeout);
                    } catch (IOException e) {
                        Ln.e(e, "Bootstrap activate failed with exception");
                        return false;
                    }
				} else {
					if (Ln.isVerboseEnabled()) {
						Ln.v("Already bootstrapped");
					}
				}
				return true;
			}
			
			// Waits for the sync outcome through an Exchanger. Each callback offers its result and
			// blocks until a partner takes it, while this thread offers null and waits up to
			// timeoutMs. If this side times out, a helper thread takes over the waiting, so a late
			// callback still finds a partner.
			private DalrodexInitResult sync() {
                List<SyncAdapterCategory> syncAdaptersToUnblock = categoriesToUnblockAfterSync;

				final Exchanger<DalrodexInitResult> exchanger = new Exchanger<DalrodexInitResult>();
                DalrodexInitResult ret = DalrodexInitResult.SUCCESS;

                final Runnable success = new Runnable() {
					@Override
					public void run() {
                        String conn =
                                String.valueOf(AndroidUtils.getConnectionType(sApp.getApplicationContext()));
                        MoDi.getInjector(app).getInstance(IAnalytics.class).logAnalytics("Sync/Preroll/Success/conn=" + conn);
                        try {
							// This blocks the thread that runs the callback until the init thread
							// or the background helper takes the value.
							exchanger.exchange(DalrodexInitResult.SUCCESS);
						} catch (InterruptedException e) {
							if (Ln.isDebugEnabled()) {
								Ln.d(e, "Interrupted!");
							}
						}
					}};

				final Runnable failure = new Runnable() {
					@Override
					public void run() {
                        String conn =
                                String.valueOf(AndroidUtils.getConnectionType(sApp.getApplicationContext()));
                        MoDi.getInjector(app).getInstance(IAnalytics.class).logAnalytics("Sync/Preroll/Failure/conn=" + conn);
                        try {
							exchanger.exchange(DalrodexInitResult.FAILURE);
						} catch (InterruptedException e) {
							if (Ln.isDebugEnabled()) {
								Ln.d(e, "Interrupted!");
							}
						}
					}};

				final Runnable timeout = new Runnable() {
					@Override
					public void run() {
                        String conn =
                                String.valueOf(AndroidUtils.getConnectionType(sApp.getApplicationContext()));
                        MoDi.getInjector(app).getInstance(IAnalytics.class).logAnalytics("Sync/Preroll/Timeout/conn=" + conn);
                        try {
							exchanger.exchange(DalrodexInitResult.TIMEOUT);
						} catch (InterruptedException e) {
							if (Ln.isDebugEnabled()) {
								Ln.d(e, "Interrupted!");
							}
						}
					}};

				if (Ln.isVerboseEnabled()) {
					Ln.v("Syncing user data from Dalrodex init...");
				}

				// Reset here, so a timeout from an earlier init does not carry over.
				sInitTimedOut.set(false);

				mSyncTimeout = timeoutMs;

				// The same timeout goes to the sync service and to the local wait. When both
				// expire together, the helper thread receives the service's TIMEOUT value.
				requestUserSync(false, syncAdaptersToUnblock, success, failure, timeout, timeoutMs);

				try {
                    if (Ln.isDebugEnabled()) {
                        Ln.d("Waiting for exchange...");
                    }
					// Returns the value the callback offered; this side's null is what the
					// callback receives.
					ret = exchanger.exchange(null, mSyncTimeout, TimeUnit.MILLISECONDS);

					return ret;
				} catch (InterruptedException e) {
					ret = DalrodexInitResult.INTERRUPTED;

					return ret;
				} catch (TimeoutException e) {
					ret = DalrodexInitResult.TIMEOUT;

					sInitTimedOut.set(true);

					Executor executor = Executors.newSingleThreadExecutor();

					// keep waiting for the late sync result in the background
					executor.execute(new Runnable() {
						@Override
						public void run() {
							try {
                                // Waits without a limit and only logs the late result; the init
                                // Future has already resolved to TIMEOUT.
                                DalrodexInitResult result = exchanger.exchange(null);
                                if (Ln.isDebugEnabled()) {
                                    Ln.d("Dalrodex sync has finished later, probably due to late catalog sync with result: %s", result);
                                }
							} catch (InterruptedException e) {
							}
						}});

					return ret;
				} finally {
                    if (Ln.isDebugEnabled()) {
                        Ln.d("Exchange completed with result: %s", ret);
                    }
				}
			}
		});

		executor.shutdown();

		return initResult;
	}
	
	/**
	 * Starts a sync tagged with a random id and attaches a one-shot listener that reacts only to
	 * that id. On success, failure or timeout, the listener detaches itself, unblocks the given
	 * categories, then runs the matching callback. Any callback may be null. The init sync passes
	 * the timeout in milliseconds.
	 */
	public static void requestUserSync(final boolean dataUp,
			final List<SyncAdapterProvider.SyncAdapterCategory> categoriesToUnblockAfterSync, 
			final Runnable successCallback, final Runnable failureCallback, final Runnable timeoutCallback, long timeout) {
        // Only one direction is allowed per call; the other user-data category keeps its current
        // blocked state.
        if (dataUp) {
		    sSyncService.allowSyncOf(SyncAdapterCategory.UserDataUp);
        } else {
            sSyncService.allowSyncOf(SyncAdapterCategory.UserDataDown);
        }

		// Taken after the allow call above, so that change does not count as a difference when
		// unblockAdapters compares lists.
		final List<SyncAdapterCategory> categoriesBlockedBeforeSync = sSyncService.getBlockedCategories();

		// Any int, negatives included, is valid; events are matched by equality alone.
		final int sysncId = new Random(System.currentTimeMillis()).nextInt();

		// Added before syncNow, so the start event cannot arrive before the listener exists.
		sSyncService.addListener(new SyncListener() {
			@Override
			public void onSyncStarted(int syncId) {
				if (syncId == sysncId) {
                    if (Ln.isDebugEnabled()) {
                        final String syncMsg = "Started user data sync " + (dataUp? " UP ": " DOWN ");

                        Ln.d(syncMsg + " syncId = " + syncId);
                    }
                }
			}

			@Override
			public void onSyncTimeout(int syncId) {
				if (syncId == sysncId) {
					sSyncService.removeListener(this);
					unblockAdapters();
					sSyncService.removeListener(this);

					if (null != timeoutCallback) {
						timeoutCallback.run();
					}
				}
			}

			@Override
			public void onSyncSuccess(int syncId) {
				if (syncId == sysncId) {
					if (Ln.isDebugEnabled()) {
						Ln.d("onSyncSuccess");
					}

					sSyncService.removeListener(this);
					unblockAdapters();
					sSyncService.removeListener(this);

					if (null != successCallback) {
						successCallback.run();
					}
				}
			}

			@Override
			public void onSyncFailure(int syncId) {
				if (syncId == sysncId) {
					if (Ln.isDebugEnabled()) {
						Ln.d("onSyncFailure");
					}

					sSyncService.removeListener(this);
					unblockAdapters();
					sSyncService.removeListener(this);

					if (null != failureCallback) {
						failureCallback.run();
					}
				}
			}

			// Per-adapter events are ignored; only whole-sync outcomes matter here.
			@Override
			public void onAdapterStart(int syncId, Class<?> adapter) {
			}

			@Override
			public void onAdapterFailure(int syncId, Class<?> adapter) {
			}

			@Override
			public void onAdapterSuccess(int syncId, Class<?> adapter) {
			}

			// Unblocks only when the blocked list still matches the snapshot from before the sync.
			// Example: the snapshot was [Notifications, Promotions] and Catalog got blocked
			// meanwhile, so nothing is unblocked. A null list also unblocks nothing.
			private void unblockAdapters() {
				if (!CollectionUtils
						.collectionsEqual(sSyncService.getBlockedCategories(),
								categoriesBlockedBeforeSync)) {
					if (Ln.isDebugEnabled()) {
						Ln
						.d("UserDataSync won't unblock categories because blocked categories were changed during sync.");
					}					
				} else if (null != categoriesToUnblockAfterSync) {
					sSyncService
							.allowSyncOf(categoriesToUnblockAfterSync
									.toArray(new SyncAdapterCategory[categoriesToUnblockAfterSync.size()]));
				}
			}
		});

		sSyncService.syncNow(sysncId, true, timeout);
	}
	
	/**
	 * The declaration order is used by init's compareTo, which picks the worse result, so
	 * reordering these changes init's outcome.
	 */
	public static enum DalrodexInitResult {
		INTERRUPTED,
		FAILURE,
		TIMEOUT,
		SUCCESS
	}

	public static final LifecycleListener getLifecycleListener() {
		return myLifecycleListener;
	}

	public static final ICatalogService getCatalogService() {
		return mCatalogService;
	}

	public static final IAccountService getAccountService() {
		return mAccountService;
	}

	/**
	 * Stores the string as given; getSocialProfileData returns null until this has been called.
	 * Both need sApp.
	 */
	public static void persistSocialProfileJson(final String jsonData) {
		new FilePref(sApp, PREF_SOCIAL_PROFILE).edit().putString(
				PREF_SOCIAL_PROFILE_DATA, jsonData).commit();
	}

	public static String getSocialProfileData() {
		return new FilePref(sApp, PREF_SOCIAL_PROFILE).getString(
				PREF_SOCIAL_PROFILE_DATA, null);
	}

	/**
	 * Enables the game/catalog/drawer to register a sync adapter
	 */
	public static void registerSyncAdapter(Context context, SyncAdapter adapter,
			SyncAdapterCategory category) {
		// Registers right away, before or after onApplicationStart, while addSyncAdapter only
		// queues and throws once start has completed.
		MoDi.getInjector(context).getInstance(SyncAdapterProvider.class)
				.registerSyncAdapter(adapter, category);
	}

	/**
	 * Queues a sync adapter to be registered when the application starts
	 */
	public static void addSyncAdapter(SyncAdapter adapter, SyncAdapterCategory... categories) {
		// Throws RuntimeException once onApplicationStart has completed.
		myLifecycleListener.addSyncAdapter(adapter, categories);
	}

	/**
	 * Schedules the periodic sync of the registered sync adapters
	 */
	public static void schedulePeriodicSync(Context context) {
		// Same call that initSync makes at the end of onApplicationStart.
		MoDi.getInjector(context).getInstance(SyncService.class)
				.schedulePeriodicSync();
	}

	/**
	 * @return Dalrodex SDK offers an API to access SyncService sync
	 *         awareness capabilities
	 */
	public static final SyncService getSyncService() {
		return sSyncService;
	}

	/**
	 * A store or application developer can activate a pre-existing catalog UI
	 */
	public static Intent showCatalog(Context origin, Bundle extras) {
		// Passes flags 0, so the intent carries no flags. When origin is not an Activity, use the
		// three-argument form with FLAG_ACTIVITY_NEW_TASK, which Android requires for starting an
		// activity from a non-activity context.
		return showCatalog(origin, extras, 0);
	}

	/**
	 * A store or application developer can activate a pre-existing catalog UI
	 */
	public static Intent showCatalog(Context origin, Bundle extras, int flags) {
		Intent intent = new Intent(origin, Catalog.class);
		intent.putExtra(BUNDLED_PACKAGE_NAME_KEY, origin.getPackageName());
		intent.putExtra(BUNDLED_LAUNCH_EVENT_KEY, LAUNCH_EVENT_MORE_GAMES);

		// Extras are added after the SDK keys, so caller extras can override the package name and
		// launch event.
		if (null != extras) {
			intent.putExtras(extras);
		}

		intent.setAction("android.intent.action.VIEW");

        // Replaces any flags rather than adding to them.
        intent.setFlags(flags);

        origin.startActivity(intent);

		return intent;
	}

	/**
	 * A store or application developer can activate a pre-existing catalog UI on the drawer section
	 */
	public static Intent showDrawer(Context origin, Bundle extras) {
		Intent intent = new Intent(origin, Catalog.class);
		// Here extras go in first, so the SDK keys and openMissionWall always override caller
		// values with the same names.
		if (null != extras) {
			intent.putExtras(extras);
		}

		intent.putExtra(BUNDLED_PACKAGE_NAME_KEY, origin.getPackageName());
		intent.putExtra(BUNDLED_LAUNCH_EVENT_KEY, LAUNCH_EVENT_DRAWER);

		intent.putExtra("openMissionWall", true);
		intent.setAction("android.intent.action.VIEW");		
		
		origin.startActivity(intent);

		return intent;
	}


    /**
     * A store or application developer can activate a pre-existing catalog UI on the GamePage
     */
    public static Intent showGamePage(Context origin, Bundle extras) {
        Intent intent = new Intent(origin, GamePageActivity.class);
        intent.putExtra(BUNDLED_PACKAGE_NAME_KEY, origin.getPackageName());
        intent.putExtra(BUNDLED_LAUNCH_EVENT_KEY, LAUNCH_EVENT_MISSION_PAGE);

        // As in showCatalog, caller extras can override the package name and launch event set just
        // above.
        if (null != extras) {
            intent.putExtras(extras);
        }

        intent.setAction("android.intent.action.VIEW");

        origin.startActivity(intent);

        return intent;
    }

    public static final String SHOW_GAME_PAGE_ACTION = "norrolio.common.DalrodexSdk.SHOW_GAME_PAGE_ACTION";

	private static void setContentView(Activity activity, final int contentViewResId) {
		// Inflating with a null parent drops the layout params of the inflated root.
		setContentView(activity, activity.getLayoutInflater().inflate(contentViewResId, null));
	}

	/**
	 * Precondition: the activity's content frame must still be empty. The SDK container layout,
	 * looked up by name, is set as the content, and the game view is appended to the container's
	 * first child, which must be a ViewGroup.
	 */
	private static void setContentView(Activity activity, final View contentView) {
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);

		if (root.getChildCount() > 0) {
			throw new IllegalStateException("Your activity has already called setContentView()!");
		}

		activity.setContentView(
				AndroidUtils.getResLayoutIdByName(activity, "dalrodex_game_layout_container"));

		root = (ViewGroup) activity.findViewById(android.R.id.content);

		((ViewGroup) root.getChildAt(0)).addView(contentView);
	}

	/**
	 * A new FilePref object each call, but the same name, so every call sees the same stored
	 * values; needs sApp.
	 */
	public static FilePref getAppPref() {
		return new FilePref(sApp, GENERAL_PREFS_NAME);
	}

	public static OverlayManager getOverlayManager() {
		// Uses sApp, so it only works after onApplicationStart.
		return MoDi.getInjector(sApp).getInstance(OverlayManager.class);
	}

	public static boolean showOverlay(Activity activity, Runnable action, int watchId) {
		return MoDi.getInjector(activity).getInstance(OverlayManager.class).showOverlay(activity, action, watchId);
	}

	public static void setOnCrashAction(Runnable onCrashAction) {
	}

	public static Thread.UncaughtExceptionHandler getDefaultExceptionHandler() {
		return sDefaultExceptionHandler;
	}

	/**
	 * False before onApplicationStart as well as before bootstrapping finishes.
	 */
	public static boolean isBootstrapped() {
		return (null != sBootstrapService) && sBootstrapService.isBootstrapped();
	}

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    /**
     * True only when running inside the package named by DALRODEX_STANDALONE_PACKAGE_NAME.
     */
    public static boolean isStandalone(Context context) {
        return DALRODEX_STANDALONE_PACKAGE_NAME.equals(context.getPackageName());
    }

	/**
	 * Reflects only the most recent init's wait and stays true after a late result, until the next
	 * init resets it.
	 */
	public static boolean isInitTimedOut() {
		return sInitTimedOut.get();
	}
}
