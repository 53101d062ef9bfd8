/*
 * Registers the application's dependency bindings with MoDi. performMappings pairs each requested
 * interface or class with the implementation to supply, using mapSingleton for services,
 * repositories, sync adapters and a few views, and map for the remaining views, dialog controllers
 * and helpers. Two nested classes exist to be bound here. MyExecutor is a scheduled thread pool of
 * THREAD_POOL_SIZE threads that stands behind Executor and ScheduledExecutorService.
 * SyncIntentServiceConfigurator stores the sync timing values given to setConfiguration and
 * replays them into a SyncIntentService through configure, so setConfiguration has to run first or
 * the service receives zeros.
 */
package norrolio.common;

import com.dalrodex.utils.IHttpClientFactory;
import com.dalrodex.utils.ISharedPreferencesHelper;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;
import com.dalrodex.utils.SettingsLoader;
import com.dalrodex.utils.SharedPreferencesHelper;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.components.mailslot.impl.MailslotServiceImpl;
import norrolio.common.logger.PersistentPrint;
import norrolio.common.logger.faults.LoggedExceptionHandler;
import norrolio.common.logger.faults.LoggedExceptionHandlerImpl;
import norrolio.common.mvc.BaseView;
import norrolio.common.mvc.INavigationManager;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.account.impl.AccountServiceImpl;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.common.services.analytics.RemoteLoggerAnalytics;
import norrolio.common.services.catalog.ICatalogService;
import norrolio.common.services.catalog.impl.CatalogServiceImpl;
import norrolio.common.services.notifications.GameNotificationsManager;
import norrolio.common.services.notifications.GameNotificationsSyncAdapter;
import norrolio.common.services.preferences.SynchronizedPreferences;
import norrolio.common.services.sync.ILockSyncProvider;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncService;
import norrolio.common.services.sync.impl.SyncAdapterProviderImpl;
import norrolio.common.services.sync.impl.SyncIntentService;
import norrolio.common.services.sync.impl.SyncServiceImpl;
import norrolio.common.utils.SafeHttpClientFactory;
import norrolio.common.utils.SettingsLoaderImpl;
import norrolio.gameconsole.common.IPackageStateReceiverObservable;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.common.PackageStateReceiverObservable;
import norrolio.gameconsole.common.ResourceHelper;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.controllers.GameDialogController;
import norrolio.gameconsole.controllers.GoToMenuDialogController;
import norrolio.gameconsole.controllers.LevelUpDialogController;
import norrolio.gameconsole.controllers.MissionCompletedDialogController;
import norrolio.gameconsole.controllers.UserDataSyncController;
import norrolio.gameconsole.controllers.impl.GameDialogControllerImpl;
import norrolio.gameconsole.controllers.impl.GoToMenuDialogControllerImpl;
import norrolio.gameconsole.controllers.impl.LevelUpDialogControllerImpl;
import norrolio.gameconsole.controllers.impl.MissionCompletedDialogControllerImpl;
import norrolio.gameconsole.controllers.impl.RedirectToMarketViewControllerImpl;
import norrolio.gameconsole.controllers.impl.UserDataSyncControllerImpl;
import norrolio.gameconsole.core.repositories.AppRepository;
import norrolio.gameconsole.core.repositories.AppRepositoryHelper;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.core.repositories.TutorialStateRepo;
import norrolio.gameconsole.core.repositories.impl.CloudVariableRepositoryImpl;
import norrolio.gameconsole.core.repositories.impl.MissionRepositoryImpl;
import norrolio.gameconsole.core.repositories.impl.TutorialStateRepoImpl;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IUserAgentProvider;
import norrolio.gameconsole.services.IWelcomeNotificationManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.services.TutorialManager;
import norrolio.gameconsole.services.TutorialManagerImpl;
import norrolio.gameconsole.services.impl.AppManager;
import norrolio.gameconsole.services.impl.AwardsManagerImpl;
import norrolio.gameconsole.services.impl.BootstrapServiceImpl;
import norrolio.gameconsole.services.impl.ConnectivityMonitor;
import norrolio.gameconsole.services.impl.ImageCacheImpl;
import norrolio.gameconsole.services.impl.NavigationManager;
import norrolio.gameconsole.services.impl.DalrodexAnalytics;
import norrolio.gameconsole.services.impl.WebKitUserAgentProvider;
import norrolio.gameconsole.services.impl.WelcomeNotificationManager;
import norrolio.gameconsole.social.FacebookSocialNetwork;
import norrolio.gameconsole.sync.CatalogSyncAdapter;
import norrolio.gameconsole.sync.MissionsSyncAdapter;
import norrolio.gameconsole.sync.RemotelyControlledVarsSyncAdapter;
import norrolio.gameconsole.sync.UserDataDownSyncAdapter;
import norrolio.gameconsole.sync.UserDataUpSyncAdapter;
import norrolio.gameconsole.views.GameDialogView;
import norrolio.gameconsole.views.GoToMenuDialogView;
import norrolio.gameconsole.views.IGamePageView;
import norrolio.gameconsole.views.IMissionWallDrawerView;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.IPersonalBarView;
import norrolio.gameconsole.views.IRedirectToMarketView;
import norrolio.gameconsole.views.IUserDataSyncView;
import norrolio.gameconsole.views.LevelUpDialogView;
import norrolio.gameconsole.views.MissionCompletedDialogView;
import norrolio.gameconsole.views.OverlayManager;
import norrolio.gameconsole.views.TutorialView;
import norrolio.gameconsole.views.impl.GameDialogViewImpl;
import norrolio.gameconsole.views.impl.GamePageViewImpl;
import norrolio.gameconsole.views.impl.GoToMenuDialogViewImpl;
import norrolio.gameconsole.views.impl.LevelUpDialogViewImpl;
import norrolio.gameconsole.views.impl.MissionCompletedDialogViewImpl;
import norrolio.gameconsole.views.impl.MissionWallDrawerView;
import norrolio.gameconsole.views.impl.MissionWallView;
import norrolio.gameconsole.views.impl.OverlayManagerImpl;
import norrolio.gameconsole.views.impl.PersonalBarView;
import norrolio.gameconsole.views.impl.RedirectToMarketViewImpl;
import norrolio.gameconsole.views.impl.TutorialViewImpl;
import norrolio.gameconsole.views.impl.UserDataSyncView;

/**
 * The only override is performMappings, which holds every binding; the nested classes below carry
 * no state beyond what those bindings need.
 */
public class MoDiMapper extends MoDi.AbstractMapper {

    /**
     * Gives ScheduledThreadPoolExecutor a no-argument constructor that fixes the core pool size at
     * THREAD_POOL_SIZE. A scheduled pool runs tasks only on its core threads, so at most five run
     * at once and the rest wait in its queue.
     */
    private static class MyExecutor extends ScheduledThreadPoolExecutor
    {
        public MyExecutor()
        {
            // Reading the constant here works even though it is declared further down, because a
            // static final int initialised with a literal is a compile-time constant.
            super(THREAD_POOL_SIZE);
        }
    }

    /**
     * Holds the sync timing values between a setConfiguration call and a later configure call; the
     * nine fields map one to one onto the parameters of both methods.
     */
    private static class SyncIntentServiceConfigurator implements SyncIntentService.Configurator
    {
        protected int mInitialFailureDelayMin;
        protected float mFailureRecedeFactor;
        protected int mMaxFailureDelayMin;
        protected int mMinRandomDelaySec;
        protected int mMaxRandomDelaySec;
        protected int mMinMinutesBetweenSyncs;
        protected int mPeriodicSyncMinutes;
        protected long mMaxMinutesFromLastLaunch;
        private int mInitialScheduleDelaySeconds;

        @Override
        public void configure(SyncIntentService syncService)
        {
            // The arguments are positional and mostly ints, so their order must match
            // SyncIntentService.configure exactly; swapping two of them still compiles but mixes
            // up the delays. Minutes, seconds and the float factor pass through unconverted.
            syncService.configure(
                    mInitialFailureDelayMin,
                    mFailureRecedeFactor,
                    mMaxFailureDelayMin,
                    mMinRandomDelaySec,
                    mMaxRandomDelaySec,
                    mMinMinutesBetweenSyncs,
                    mPeriodicSyncMinutes,
                    mMaxMinutesFromLastLaunch, mInitialScheduleDelaySeconds);
        }

        /**
         * Only stores the values, with no range checks. Nothing reaches a service until configure
         * is called, and calling this again replaces every field at once.
         */
        @Override
        public void setConfiguration(int initialFailureDelayMin, float failureRecedeFactor, int maxFailureDelayMin,
                                     int minRandomDelaySec, int maxRandomDelaySec, int minMinutesBetweenSyncs,
                                     int periodicSyncMinutes, long maxMinutesFromLastLaunch, int initialDelaySeconds)
        {
            mInitialFailureDelayMin = initialFailureDelayMin;
            mFailureRecedeFactor = failureRecedeFactor;
            mMaxFailureDelayMin = maxFailureDelayMin;
            mMinRandomDelaySec = minRandomDelaySec;
            mMaxRandomDelaySec = maxRandomDelaySec;
            mMinMinutesBetweenSyncs = minMinutesBetweenSyncs;
            mPeriodicSyncMinutes = periodicSyncMinutes;
            mMaxMinutesFromLastLaunch = maxMinutesFromLastLaunch;
            mInitialScheduleDelaySeconds = initialDelaySeconds;
        }
    }


    /**
     * Core thread count for MyExecutor, and so the number of tasks that executor can run at the
     * same time.
     */
    private static final int THREAD_POOL_SIZE = 5;

    /**
     * Bindings fall into groups: core services and repositories, storage and package-state
     * helpers, page views, the executor, dialog view and controller pairs, sync infrastructure,
     * account and catalog services, tutorial, user-data sync, and error handling and analytics.
     */
    @Override
    protected void performMappings() {
        map(Ln.Print.class, PersistentPrint.class);
        // Binds BaseView to itself with map, unlike most view interfaces further down, which use
        // mapSingleton.
        map(BaseView.class);
        mapSingleton(IAppRepository.class, AppRepository.class);
        mapSingleton(IAppManager.class, AppManager.class);
        mapSingleton(INavigationManager.class, NavigationManager.class);
        mapSingleton(IAnalyticsManager.class, DalrodexAnalytics.class);
        mapSingleton(IConnectivityMonitor.class, ConnectivityMonitor.class);
        mapSingleton(IWelcomeNotificationManager.class, WelcomeNotificationManager.class);
        mapSingleton(IHttpClientFactory.class, SafeHttpClientFactory.class);
        mapSingleton(IResourceHelper.class, ResourceHelper.class);
        mapSingleton(MailslotService.class, MailslotServiceImpl.class);
        mapSingleton(IAwardsManager.class, AwardsManagerImpl.class);
        mapSingleton(IMissionRepository.class, MissionRepositoryImpl.class);
        mapSingleton(ICloudVariableRepository.class, CloudVariableRepositoryImpl.class);
        mapSingleton(IUserAgentProvider.class, WebKitUserAgentProvider.class);
        mapSingleton(ISharedPreferencesHelper.class, SharedPreferencesHelper.class);
        mapSingleton(BootstrapService.class, BootstrapServiceImpl.class);
        mapSingleton(ImageCache.class, ImageCacheImpl.class);

        // AppRepositoryHelper backs both IConsoleStorageProvider here and ILockSyncProvider
        // further down; MoDi keys singletons by the requested type, so the class is mapped as a
        // singleton of its own and both interfaces resolve to that one instance (one sync lock).
        mapSingleton(AppRepositoryHelper.class);
        mapSingleton(IConsoleStorageProvider.class, AppRepositoryHelper.class);
        mapSingleton(IPackageStateReceiverObservable.class, PackageStateReceiverObservable.class);

        // GamePageViewImpl and MissionWallDrawerView are singletons, while the mission wall and
        // personal bar views are bound with map.
        mapSingleton(IGamePageView.class, GamePageViewImpl.class);
        map(IMissionWallView.class, MissionWallView.class);
        map(IPersonalBarView.class, PersonalBarView.class);
        mapSingleton(IMissionWallDrawerView.class, MissionWallDrawerView.class);

        // CatalogController is bound to itself as a singleton, with no interface in front of it.
        mapSingleton(CatalogController.class);

        // Follows the same shape as AppRepositoryHelper above: the pool class is registered as a
        // singleton of its own before Executor and ScheduledExecutorService are pointed at it with
        // map.
        mapSingleton(MyExecutor.class);
        map(Executor.class, MyExecutor.class);
        map(ScheduledExecutorService.class, MyExecutor.class);

        // The redirect-to-market view and its controller are bound with map, like the dialog pairs
        // below; the controller is bound to its concrete class rather than an interface.
        map(IRedirectToMarketView.class, RedirectToMarketViewImpl.class);
        map(RedirectToMarketViewControllerImpl.class);

        // Each dialog is a view interface plus a controller interface, and both halves are bound
        // with map rather than mapSingleton.
        map(GameDialogView.class, GameDialogViewImpl.class);
        map(GameDialogController.class, GameDialogControllerImpl.class);

        map(GoToMenuDialogView.class, GoToMenuDialogViewImpl.class);
        map(GoToMenuDialogController.class, GoToMenuDialogControllerImpl.class);

        map(LevelUpDialogView.class, LevelUpDialogViewImpl.class);
        map(LevelUpDialogController.class, LevelUpDialogControllerImpl.class);

        map(MissionCompletedDialogView.class, MissionCompletedDialogViewImpl.class);
        map(MissionCompletedDialogController.class, MissionCompletedDialogControllerImpl.class);

        // The four data sync adapters are bound to themselves as singletons, with no interfaces in
        // front of them.
        mapSingleton(CatalogSyncAdapter.class);
        mapSingleton(MissionsSyncAdapter.class);
        mapSingleton(UserDataDownSyncAdapter.class);
        mapSingleton(UserDataUpSyncAdapter.class);

        // SyncIntentService is bound to itself as a singleton next to the SyncService interface,
        // and its Configurator is bound a few lines below.
        mapSingleton(SyncService.class, SyncServiceImpl.class);
        mapSingleton(SyncIntentService.class);
        // Points at the same AppRepositoryHelper class that is registered above for
        // IConsoleStorageProvider.
        mapSingleton(ILockSyncProvider.class, AppRepositoryHelper.class);
        mapSingleton(SyncAdapterProvider.class, SyncAdapterProviderImpl.class);
        // Registered with mapSingleton; the configurator's fields stay zero until setConfiguration
        // is called on it.
        mapSingleton(SyncIntentService.Configurator.class, SyncIntentServiceConfigurator.class);

        mapSingleton(IAccountService.class, AccountServiceImpl.class);
        mapSingleton(ICatalogService.class, CatalogServiceImpl.class);
        mapSingleton(GameNotificationsManager.class);
        mapSingleton(GameNotificationsSyncAdapter.class);
        mapSingleton(SynchronizedPreferences.class);

        mapSingleton(RemotelyControlledVarsSyncAdapter.class);

        // The tutorial state repository is a singleton, while the tutorial manager and view are
        // bound with map.
        mapSingleton(TutorialStateRepo.class, TutorialStateRepoImpl.class);
        map(TutorialManager.class, TutorialManagerImpl.class);
        map(TutorialView.class, TutorialViewImpl.class);

        map(UserDataSyncController.class, UserDataSyncControllerImpl.class);
        // The user-data sync view is a singleton even though its controller is bound with map.
        mapSingleton(IUserDataSyncView.class, UserDataSyncView.class);

        mapSingleton(OverlayManager.class, OverlayManagerImpl.class);
        mapSingleton(LoggedExceptionHandler.class, LoggedExceptionHandlerImpl.class);
        map(FacebookSocialNetwork.class);
        map(SettingsLoader.class, SettingsLoaderImpl.class);
        // Two analytics bindings coexist: IAnalyticsManager goes to DalrodexAnalytics near the
        // top, and IAnalytics goes to RemoteLoggerAnalytics here.
        mapSingleton(IAnalytics.class, RemoteLoggerAnalytics.class);
    }
}
