/*
 * Drives the SDK from a game's lifecycle through one lazily created listener per process. The
 * listener reads its settings once when it is built and forwards application, activity and game
 * events to the internal SDK listener. The first main-activity creation records a game start and
 * launches SDK init, which syncs the notification and promotion categories, and caches the
 * resulting future. Every later call wraps that same future in a new DalrodexInitTask, whose
 * execute waits for init to finish.
 */
package norrolio.publicsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;

import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;
import com.dalrodex.utils.SettingsLoader;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapterProvider;

public class DalrodexPublicSdk {
    private static final String PREF_NAME = "DalrodexPublicSdk";
    /**
     * The stored value comes from System.currentTimeMillis, so it is in milliseconds since the
     * epoch.
     */
    private static final String PREF_LAST_GAME_LAUNCH_TIME_UNIXTIME = "last.game.launch.time.unixtime";

    private static final String MOB_PARTNER_CAMPAIGN_ID = "558";
    private static final String EXTERNAL_APP_COMPILER_VERSION = "external";
    /**
     * It is multiplied by 1000 before being passed to init, so the default of 6 becomes 6000.
     */
    private static final int DEFAULT_INIT_TIMEOUT_SECONDS = 6;

    public static class DalrodexLifecycleListener {
        private final Application mApp;
        private final DalrodexSdk.LifecycleListener mInternalListener;
        private final DalrodexSdk.Settings mSettings;
        /**
         * Null until the first commonInit call; once set it is never replaced, so one listener
         * starts init at most once.
         */
        private Future<DalrodexSdk.DalrodexInitResult> mInitResult;

        /**
         * Settings are read here, so the debug logging switch in readSettings takes effect as soon
         * as the listener is built.
         */
        protected DalrodexLifecycleListener(Application app) {
            mInternalListener = DalrodexSdk.getLifecycleListener();
            mApp = app;
            mSettings = readSettings();
        }

        public void onApplicationCreate() {
            mInternalListener.onApplicationStart(mApp, mSettings);
        }

        public void onGameExit(){
            mInternalListener.onGameExit();
        }

        public void onGamePause() {
            mInternalListener.onGamePause();
        }

        /**
         * Notifies the SDK of the game start and stores the launch time.
         */
        public void onGameStart() {
            mInternalListener.onGameStart();

            FilePref pref = new FilePref(mApp, PREF_NAME);
            long curTime = System.currentTimeMillis();
            // Each call overwrites the time saved by the previous game start.
            pref.edit().putLong(PREF_LAST_GAME_LAUNCH_TIME_UNIXTIME, curTime).commit();
        }

        /**
         * All three overloads forward to the matching internal overload and then share commonInit.
         */
        public DalrodexInitTask onMainActivityCreate(Activity callerActivity, View mainLayout) {
            DalrodexSdk.getLifecycleListener().onMainActivityCreate(callerActivity, mainLayout);
            return commonInit();
        }

        public DalrodexInitTask onMainActivityCreate(Activity callerActivity, int publishId) {
            DalrodexSdk.getLifecycleListener().onMainActivityCreate(callerActivity, publishId);
            return commonInit();
        }

        public DalrodexInitTask onMainActivityCreate(Activity callerActivity) {
            DalrodexSdk.getLifecycleListener().onMainActivityCreate(callerActivity);
            return commonInit();
        }

        private DalrodexInitTask commonInit() {
            if (mInitResult == null) {
                // If either field is missing, commonInit throws IllegalStateException instead of
                // starting init.
                if (mApp != null && mSettings != null) {
                    DalrodexLifecycleListener lifecycleListener = getLifecycleListener(mApp);

                    // This records the game start and its launch time before init begins.
                    lifecycleListener.onGameStart();

                    // sync the notification and promotion categories
                    final List<SyncAdapterProvider.SyncAdapterCategory> providers =
                            Arrays.asList(SyncAdapterProvider.SyncAdapterCategory.Notifications, SyncAdapterProvider.SyncAdapterCategory.Promotions);
                    // With the default initDelaySeconds of 6, this passes a delay of 6000.
                    mInitResult = DalrodexSdk.init(mApp, mSettings.initDelaySeconds * 1000, providers);
                } else {
                    throw new IllegalStateException("DalrodexSdk: onMainActivityCreate() was called before onApplicationCreate()");
                }
            }

            // Each call returns a new wrapper, but every wrapper holds the same cached future.
            return new DalrodexInitTask(mInitResult);
        }

        private DalrodexSdk.Settings readSettings() {
            new FilePref(mApp, PREF_NAME);
            SettingsLoader settingsReader = MoDi.getInjector(mApp).getInstance(SettingsLoader.class);
            // When the "debug" setting is true, SDK debug mode and logging are switched on for the
            // application package.
            if (settingsReader.readBoolean("debug", false)) {
                DalrodexSdk.setDebug(true);
                Ln.init(mApp);
                L.enable(mApp.getPackageName());
            }

            DalrodexSdk.Settings s = new DalrodexSdk.Settings();

            s.catalogCategory = "Featured";

            s.predefinedBadgesAssetsFile = "predefined_badges.json";

            // Sync retry and timing values come from the settings, with defaults used when a key
            // is absent.
            s.initialFailureDelayMin = settingsReader.readInt("SyncInitialFailureDelayMin", 2);
            s.failureRecedeFactor = settingsReader.readFloat("SyncFailureRecedeFactor", 1.5f);
            // The default is 60 * 5 = 300 minutes.
            s.maxFailureDelayMin = settingsReader.readInt("SyncMaxFailureDelayMin", 60 * 5);
            s.minRandomDelaySec = settingsReader.readInt("SyncMinRandomDelaySec", 0);
            s.maxRandomDelaySec = settingsReader.readInt("SyncMaxRandomDelaySec", 60);
            s.minMinutesBetweenSyncs = settingsReader.readInt("SyncMinMinutesBetweenSyncs", 2);
            // The default is 60 * 25 = 1500 minutes, which is 25 hours.
            s.periodicSyncMinutes = settingsReader.readInt("SyncPeriodicSyncMinutes", 60 * 25);
            // The default is 60 * 24 * 7 = 10080 minutes, which is one week.
            s.maxMinutesFromLastLaunch = settingsReader.readInt("SyncMaxMinutesFromLastLaunch", 60 * 24 * 7);
            s.initDelaySeconds = DEFAULT_INIT_TIMEOUT_SECONDS;
            s.lanneRoCampaignId = MOB_PARTNER_CAMPAIGN_ID;
            s.gameNotificationsDownloadUri = settingsReader.readString("GameNotificationsDownloadUrl", "http://notification.example/Services/CompressedNotificationService/json/GetGamesNotifications.json");
            s.welcomeNotificationUrl = settingsReader.readString("WelcomeNotificationsDownloadUrl", "http://cdn.example/app_launch/getNotification");
            s.userDataUpdateUrl = settingsReader.readString("UserDataUpdateUrl", "https://gameconsole.example/Services/ClientAccountService/json/UpdateUserData");
            // The URL keeps {clientUserId} and {idType} placeholders for later filling.
            s.userDataLoginUrl = settingsReader.readString("UserDataLoginUrl", "https://gameconsole.example/Services/ClientAccountService/json/GetServerUserId?clientUserId={clientUserId}&idType={idType}");
            s.syncCategoriesUrl = settingsReader.readString("SyncCategoriesUrl", "http://gameconsole.example/services/CompressedCatalogService/json/GetCompressedTags?catalogName=App_Launch");
            s.syncResolutionsUrl = settingsReader.readString("SyncResolutionsUrl", "http://cdn.example/app_launch/getallresolutions");
            // The %1$d and %2$d format slots take the width and then the height.
            s.syncCatalogUrl = settingsReader.readString("SyncCatalogUrl", "http://gameconsole.example/services/CompressedCatalogService/json/GetCompressedApps?catalogName=App_Launch&width=%1$d&height=%2$d&supportDiff=true");
            s.syncMissionsUrl = settingsReader.readString("SyncMissionsUrl", "http://gameconsole.example/services/CompressedCatalogService/json/GetCompressedMissions?catalogName=App_Launch&supportDiff=true");
            return s;
        }

    }

    private static DalrodexLifecycleListener sLifeCycleListener;

    public static DalrodexLifecycleListener getLifecycleListener(Context context) {
        // Locking on the class means that concurrent first calls create only one listener.
        synchronized (DalrodexPublicSdk.class) {
            if (sLifeCycleListener == null) {
                // The listener holds the application context rather than the caller's context;
                // that context must be an Application instance, or this cast fails.
                sLifeCycleListener = new DalrodexLifecycleListener((Application)context.getApplicationContext());
            }

            return sLifeCycleListener;
        }
    }

    public static class DalrodexInitTask {
        private final Future<DalrodexSdk.DalrodexInitResult> mInitResult;

        private DalrodexInitTask(Future<DalrodexSdk.DalrodexInitResult> initResult) {
            this.mInitResult = initResult;
        }

        public DalrodexSdk.DalrodexInitResult execute() {
            try {
                // This waits with no timeout, so the calling thread stays blocked until init
                // finishes.
                return mInitResult.get();
            } catch (InterruptedException e) {
                Ln.e(e, "DalrodexInitTask getResult exception");
            } catch (ExecutionException e) {
                Ln.e(e, "DalrodexInitTask getResult exception");
            }
            // Reached only after an interruption or a failure in init, so callers must handle a
            // null result.
            return null;
        }
    }
}
