/*
 * Drives the game catalog screen: it keeps a filtered, sorted list of Application entries from the
 * local repository, each paired with an AppPresentation, and tells observers when that list
 * changes. The filter mode (offline, promoted or one category) decides both which apps pass
 * applyFilter and how the comparator orders them. Switching mode goes through initApps, which
 * clears the list at once and, after a short quiet timer, reloads every app in an AsyncTask. Two
 * atomic filter digests keep a reload from running when the loaded list already matches the
 * requested filter. Card taps go through appActivated to a game page, a launch or an install form,
 * and later activity, download and registration results carry on from mLastGameClicked. onResume
 * and onPause attach and detach the repository observer and the sync listener, and a finished user
 * sync triggers a reload.
 */
package norrolio.gameconsole.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.CollectionUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import norrolio.common.DalrodexSdk;
import norrolio.common.mvc.BaseController;
import norrolio.common.mvc.INavigationManager;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.common.PackageStateEventArgs;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IReadableAppRepository;
import norrolio.gameconsole.services.AppManagerProgressEventArgs;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IWelcomeNotificationManager;
import norrolio.gameconsole.views.ICatalogView;
import norrolio.gameconsole.views.IMissionWallDrawerView;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.GameCatalogView;

public class CatalogController extends BaseController implements IProcessListener<AppManagerProgressEventArgs>, IObserver<ListChangedEventArgs>, SyncListener {
    public static final int DOWNLOADED_SUCCESSFULLY = 1;
    /**
     * Used as both the length and the tick interval of the refresh timer in initApps, so several
     * filter changes within 150 ms collapse into one reload.
     */
    private static final int INIT_QUIESCENT_TIME_MS = 150;
    /**
     * Sentinel stored in the digest counters to mean no filter list is loaded or requested.
     * initApps puts it into the current digest so the pending reload always sees a mismatch.
     */
    private static final int NO_FILTER_DIGEST = -1;
    private static final String REDIRECT_DIALOG_SHOW_COUNT_KEY = "MARKET_REDIRECT_DIALOG_COUNT";
    private static final String SHARED_PREF_NAME = "norrolio.gameconsole.controllers.CatalogController.PREFS";
    private ActivityControlProvider mActivityControlProvider;
    private boolean mAboutToShowGamePage;
    private IAnalytics mAnalytics;
    private IAnalyticsManager mAnalyticsMgr;
    /**
     * Presentation for each listed Application, keyed by the Application itself, so lookups depend
     * on Application's equals and hashCode. Holds exactly the apps in mSortedApps.
     */
    private Map<Application, AppPresentation> mAppPresentations;
    private IAppManager mAppMgr;
    private IReadableAppRepository mAppRespository;
    private List<String> mCategories;
    private IConnectivityMonitor mConnectivityMonitor;
    private Context mContext;
    /**
     * Category used by ONLINE_GAMES_BY_CATEGORY filtering and sorting. It is also part of the
     * filter digest in every mode.
     */
    private String mFilterCategory;
    private CatalogFilterMode mFilterMode;
    /**
     * Quiet-period timer from initApps. A new call cancels the running one before starting
     * another.
     */
    private CountDownTimer mRefreshTimer;
    private IMissionWallDrawerView mMissionWallDrawerView;
    private Handler mHandler;
    /**
     * App the user last activated. onDownloadResult and onRegistrationSuccess continue the flow
     * started for it, and appActivated may replace it with a refreshed copy.
     */
    private Application mLastGameClicked = null;
    private String mLastVisitedGame;
    /**
     * Set by the package-state observer when a known package is added. onResume consumes it by
     * refreshing the mission wall.
     */
    private boolean mNewAppInstalled;
    private IObserver<PackageStateEventArgs> mPackageStateChangedObserver;

    public enum CatalogFilterMode{
        OFFLINE_GAMES,
        PROMOTED_GAMES,
        ONLINE_GAMES_BY_CATEGORY
    };

    /**
     * Orders apps ascending by the sort order that matches the current filter mode, reading
     * mFilterMode at compare time. For example, in OFFLINE_GAMES with sort orders 3 and 1, the
     * result is 3 - 1 = 2, so the app with order 1 comes first.
     */
    private Comparator<Application> mSortOrderComparator = new Comparator<Application>() {
        @Override
        public int compare(Application lhs, Application rhs) {
            int result = 0;

            switch (mFilterMode) {
                case OFFLINE_GAMES:
                    result = lhs.getSortOrder() - rhs.getSortOrder();

                    break;
                case PROMOTED_GAMES:
                    result = lhs.getSortOrder(mPromotedCategory) - rhs.getSortOrder(mPromotedCategory);

                    break;
                case ONLINE_GAMES_BY_CATEGORY:
                    result = lhs.getSortOrder(mFilterCategory) - rhs.getSortOrder(mFilterCategory);

                    break;
            }

            return result;
        }
    };

    /**
     * Display order of the catalog. Indices passed to getApp and appActivated refer to positions
     * in this list.
     */
    private List<Application> mSortedApps;
    private boolean mShowingPurchaseDialog;
    private IWelcomeNotificationManager mWelcomeNotificationManager;
    private Executor mExecutor;
    private final CatalogFilterMode DEFAULT_CATALOG_VIEW = CatalogFilterMode.PROMOTED_GAMES;
    /**
     * Makes sure only one presentation per controller gets the swipe hint. It is set to true once
     * and never cleared.
     */
    private Boolean mShownSwipeHint;
    /**
     * Guards init so the welcome check and the first load run only once per controller.
     */
    private boolean doOnce = false;

    private int mPurchasePlanID = 0;

    private ICatalogView mView;

    private Application mUpdate;

    /**
     * Digest of the filter most recently asked for through initApps.
     */
    private final AtomicInteger mRequestedFilterMode;
    /**
     * Digest of the filter the loaded list was built with. A reload is skipped when it equals
     * mRequestedFilterMode.
     */
    private final AtomicInteger mCurrentFilterMode;
    /**
     * Starts as null, so the first call to any setFilterMode method always goes ahead instead of
     * returning early.
     */
    private CatalogFilterMode mPreviousFilterMode;
    private boolean mLoadedPurchasePlans = false;
    /**
     * While true, add and clear handling update the lists without notifying observers. The bulk
     * reload uses this so it sends a single Refresh.
     */
    private boolean mSuppressObservableEvents;
    /**
     * Set through configure. Promoted filtering and sorting use it as the category key.
     */
    private String mPromotedCategory;

    private SyncService mSyncService;

    @Inject
    public CatalogController(IAppManager appManager, INavigationManager navigationManager, IAnalyticsManager analyticsManager, IConnectivityMonitor connectivityMonitor, Executor executor, IWelcomeNotificationManager welcomeMgr, IResourceHelper resourceHelper, IAnalytics analytics, Context context) throws IOException {
        super(navigationManager);

        mAppPresentations = new HashMap<Application, AppPresentation>();
        mShowingPurchaseDialog = false;
        mShownSwipeHint = false;
        mRequestedFilterMode = new AtomicInteger(NO_FILTER_DIGEST);
        mFilterMode = DEFAULT_CATALOG_VIEW;
        mFilterCategory = null;
        mCurrentFilterMode = new AtomicInteger(0);
        mSortedApps = new ArrayList<Application>();
        mSuppressObservableEvents = false;
        mCategories = null;
        mPromotedCategory = null;

        mNewAppInstalled = false;

        mAnalytics = analytics;
        mSyncService = MoDi.getInjector(context).getInstance(SyncService.class);
        mAppMgr = appManager;
        mAnalyticsMgr = analyticsManager;
        mConnectivityMonitor = connectivityMonitor;
        mContext = context;
        mWelcomeNotificationManager = welcomeMgr;
        mExecutor = executor;
        mHandler = new Handler(Looper.getMainLooper());

        mAppRespository = mAppMgr.getLocalRepository();
    }

    /**
     * Turns the filter triple into an int by formatting mode, promoted category and category
     * joined with '#' and hashing the text. Identical triples always give the same digest, which
     * is how the reload code compares filters cheaply.
     */
    protected static final int digestViewFilter(CatalogFilterMode filterMode, String promotedCategory, String bundledCategory) {
        return AndroidUtils.usFormat("%s#%s#%s", filterMode.toString(), promotedCategory, bundledCategory).hashCode();
    }

    /**
     * Builds a fresh presentation marked Available with the app's current state. The category
     * label is hidden in category mode, because every listed app then belongs to the selected
     * category.
     */
    private AppPresentation getAppPresentation(Application app) {
        AppPresentation result = AppPresentation.fromApplication(
                app, AppPresentation.Availability.Available, app.getState());

        if (mFilterMode == CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
            result.setShowCategoryLabel(false);
        } else {
            result.setShowCategoryLabel(true);
        }

        return result;
    }

    /**
     * Reloads the repository record by the presentation's ID. This is how view-side presentations
     * map back to Application objects.
     */
    private Application getRealApplication(AppPresentation app) throws IOException {
        return mAppRespository.get(app.getID());
    }

    /**
     * Routes repository events to the matching handler. Actions other than Add, Update, Remove and
     * Clear are ignored.
     */
    private void handleChangeEvent(ListChangedEventArgs args) {
        if (ListChangedEventArgs.Action.Add.equals(args.getAction())) {
            handleRepositoryAddEvent(args);
        } else if (ListChangedEventArgs.Action.Update.equals(args.getAction())) {
            handleRepositorySetEvent(args);
        } else if (ListChangedEventArgs.Action.Remove.equals(args.getAction())) {
            handleRepositoryRemoveEvent(args);
        } else if (ListChangedEventArgs.Action.Clear.equals(args.getAction())) {
            handleRepositoryClearEvent(args);
        }
    }

    /**
     * Adds the app only if it passes the current filter, then re-sorts the whole list so positions
     * always follow the comparator. Observers get a full Refresh unless a bulk load is suppressing
     * events.
     */
    private void handleRepositoryAddEvent(ListChangedEventArgs args) {
        Application app = (Application) args.getFirstAffected();

        if (applyFilter(app)) {
            AppPresentation presentation = getAppPresentation(app);

            mAppPresentations.put(app, presentation);
            mSortedApps.add(app);
            Collections.sort(mSortedApps, mSortOrderComparator);

            if (!mSuppressObservableEvents) {
                notifyObservers(new ListChangedEventArgs(ListChangedEventArgs.Action.Refresh, 0, mSortedApps));
            }
        }
    }

    /**
     * Copies the presentations before clearing, so the Clear event can still report how many items
     * were removed and which ones.
     */
    private void handleRepositoryClearEvent(ListChangedEventArgs args) {
        Collection<AppPresentation> presentations = new ArrayList<AppPresentation>(mAppPresentations.values());

        mAppPresentations.clear();
        mSortedApps.clear();

        if (!mSuppressObservableEvents) {
            notifyObservers(new ListChangedEventArgs(ListChangedEventArgs.Action.Clear, 0, presentations.size(), presentations));
        }
    }

    private void handleRepositoryRemoveEvent(ListChangedEventArgs args) {

    }

    /**
     * Replaces an app's presentation and position after a repository update, keeping any swipe
     * flag the old presentation carried. An app that no longer passes the filter is left as it was
     * in the list.
     */
    private void handleRepositorySetEvent(ListChangedEventArgs args) {
        final Application updatedApp = (Application) args.getFirstAffected();

        if (applyFilter(updatedApp)) {
            AppPresentation updatedAppPresentation = getAppPresentation(updatedApp);
            AppPresentation existingPresentation = mAppPresentations.get(updatedApp);

            if (existingPresentation != null) {
                updatedAppPresentation.setShowSwipeOnInit(existingPresentation.getShowSwipeOnInit());
            }

            mAppPresentations.put(updatedApp, updatedAppPresentation);

            // Keeps only the apps whose ID differs from the updated one. Any older copy with the
            // same ID is dropped before the new object is added and sorted into place.
            mSortedApps.retainAll(CollectionUtils.where(mSortedApps, new CollectionUtils.Predicate<Application>() {
                @Override
                public boolean accept(Application item) {
                    return item.getID() != updatedApp.getID();
                }
            }));

            mSortedApps.add(updatedApp);

            Collections.sort(mSortedApps, mSortOrderComparator);

            if (!mSuppressObservableEvents) {
                notifyObservers(new ListChangedEventArgs(ListChangedEventArgs.Action.Refresh, 0, mSortedApps));
            }
            // The first updated app with base sort order 0 gets the swipe hint. The flag is set
            // after observers were notified, so it takes effect when the presentation is next
            // read.
            if (!mShownSwipeHint && updatedApp.getSortOrder() == 0) {
                Ln.v("UIUpdater: Set: Showing Swipe hint for %s", updatedAppPresentation.getName());
                mShownSwipeHint = true;
                updatedAppPresentation.setShowSwipeOnInit(true);
            }
        }
    }

    /**
     * Requests a reload for the current filter. The list is cleared and observers are told
     * immediately, while the actual reload starts only when the quiet timer finishes.
     */
    private void initApps() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
        }

        mRefreshTimer = new CountDownTimer(INIT_QUIESCENT_TIME_MS, INIT_QUIESCENT_TIME_MS) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                initAppsWithPostAction(null);
            }
        }.start();

        // Recording the new request and resetting the current digest to the sentinel makes the
        // pending load run even when the same filter is asked for again.
        mRequestedFilterMode.set(digestViewFilter(mFilterMode, mPromotedCategory, mFilterCategory));
        mCurrentFilterMode.set(NO_FILTER_DIGEST);
        handleRepositoryClearEvent(new ListChangedEventArgs(ListChangedEventArgs.Action.Clear, 0, null));
    }

    /**
     * Reloads all apps for the current filter, then runs postAction on the main thread. The task
     * is posted through the main handler so the AsyncTask is created and finished there. If the
     * repository read fails, nothing changes and postAction does not run, which leaves the digests
     * mismatched so a later call retries.
     */
    private void initAppsWithPostAction(final Runnable postAction) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, List<Application>>() {
                    @Override
                    protected List<Application> doInBackground(Void... voids) {
                        // Skips the repository read if another load has already built the list for
                        // the requested filter.
                        if (mCurrentFilterMode.get() == mRequestedFilterMode.get()) {
                            return null;
                        }

                        try {
                            return mAppRespository.getAll();
                        } catch (IOException e) {
                            Ln.e("Problem initializing catalog: %s", e);
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(List<Application> apps) {
                        // Checked again because a different load may have finished while this one
                        // was reading.
                        if (mCurrentFilterMode.get() == mRequestedFilterMode.get()) {
                            return;
                        }

                        if (apps != null) {
                            Ln.v("Got list of updated applications, filtering");
                            // The digest and applyFilter both use the live filter fields, so the
                            // list matches the latest filter even if it changed during the read. A
                            // still-pending load then finds the digests equal and skips.
                            mCurrentFilterMode.set(digestViewFilter(mFilterMode, mPromotedCategory, mFilterCategory));
                            List<Application> filteredApps = CollectionUtils.where(apps, new CollectionUtils.Predicate<Application>() {
                                @Override
                                public boolean accept(Application item) {
                                    return applyFilter(item);
                                }
                            });

                            // Each add would otherwise send its own Refresh. With N filtered apps,
                            // observers get one Refresh instead of N.
                            mSuppressObservableEvents = true;

                            for (Application app : filteredApps) {
                                handleRepositoryAddEvent(new ListChangedEventArgs(ListChangedEventArgs.Action.Add, 0, app));
                            }

                            mSuppressObservableEvents = false;

                            notifyObservers(new ListChangedEventArgs(ListChangedEventArgs.Action.Refresh, 0, mSortedApps));

                            if (postAction != null) {
                                postAction.run();
                            }
                        }
                    }
                }.execute();
            }
        });
    }

    private void openDrawer() {
        mMissionWallDrawerView.openDrawerDelayed();
    }

    /**
     * Marks every listed app Available again and sends one Update per app, using its current index
     * in mSortedApps, unless events are suppressed.
     */
    private void resetAppsAvailabilityState() {
        for (Map.Entry<Application, AppPresentation> appPresentationEntry : mAppPresentations.entrySet()) {
            appPresentationEntry.getValue().setAvailability(AppPresentation.Availability.Available);
            if (!mSuppressObservableEvents) {
                notifyObservers(new ListChangedEventArgs(ListChangedEventArgs.Action.Update, mSortedApps.indexOf(appPresentationEntry.getKey()), appPresentationEntry.getValue()));
            }
        }
    }

    /**
     * Sets the flag that syncOnPause reads, then opens the game page for the app's package. Does
     * nothing when no activity provider has been set.
     */
    private void showGamePage(Application app){
        if(mActivityControlProvider != null){
            mAboutToShowGamePage = true;
            Bundle args = new Bundle();
            args.putString("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY", app.getPackage());

            //Launches the GamePageActivity
            mActivityControlProvider.startLocalActivity(GamePageActivity.class, args);
        }
    }

    /**
     * Requests a user-data sync for the given categories. The three callbacks log the outcome as
     * success, failure or timeout, together with the current connection type, under the
     * Sync/Suspend analytics path.
     */
    private void syncUserData(List<SyncAdapterCategory> syncAdapterCategories){
        DalrodexSdk.requestUserSync(false, syncAdapterCategories, new Runnable() {
            @Override
            public void run() {
                String connectionState = String.valueOf(AndroidUtils.getConnectionType(mContext));
                mAnalytics.logAnalytics("Sync/Suspend/Success/conn=" + connectionState);
            }
        }, new Runnable() {
            @Override
            public void run() {
                String connectionState = String.valueOf(AndroidUtils.getConnectionType(mContext));
                mAnalytics.logAnalytics("Sync/Suspend/Failure/conn=" + connectionState);
            }
        }, new Runnable() {
            @Override
            public void run() {
                String connectionState = String.valueOf(AndroidUtils.getConnectionType(mContext));
                mAnalytics.logAnalytics("Sync/Suspend/Timeout/conn=" + connectionState);
            }
        }, Integer.MAX_VALUE);
    }

    @Override
    public void OnProgress(Object sender, AppManagerProgressEventArgs args) {
    }

    /**
     * Out-of-range indices are ignored. The log line runs after activation, so it is skipped if
     * activation throws.
     */
    public void appActivated(int index) throws IOException{
        if (index >= 0 && index < mSortedApps.size()) {
            AppPresentation appPresentation = getApp(index);
            appActivated(getRealApplication(appPresentation));
            Ln.d("AppActivated: app activated with id %d, name %s (%s) and state %s", appPresentation.getID(), appPresentation.getName(), appPresentation.getPackageName(), appPresentation.getState().toString());
        }
    }

    public void appActivated(AppPresentation appPresentation) throws IOException {
        appActivated(getRealApplication(appPresentation));
    }

    /**
     * Records the tap, stamps the last-used date, then acts on the app state. Market apps only
     * open a game page: always when Remote, and only when installed on the device when Downloaded
     * or Installed. Other apps launch if installed on the device. Otherwise a Downloaded app opens
     * the install form with request code 101, and an Installed app that is missing is refreshed
     * and, if the repository knows its package, marked Remote with the stored APK path and ID.
     */
    public void appActivated(Application app) throws IOException {
        mLastGameClicked = app;

        Ln.d("AppActivated: mLastGameClicked activated with id %d, name %s (%s) and state %s", mLastGameClicked.getID(), mLastGameClicked.getName(), mLastGameClicked.getPackage(), mLastGameClicked.getState().toString());
        mAnalyticsMgr.gameCardClicked(mLastGameClicked);

        mLastGameClicked.setLastUsed(new Date());

        // Asked once up front, so every branch below uses the same answer about whether the
        // package is on the device.
        boolean isPresentInDeviceOs = mAppMgr.isInstalled(mLastGameClicked);
        switch (mLastGameClicked.getState()) {
            case Remote:

                if (app.isMarketApp()) {
                    showGamePage(mLastGameClicked);
                }

                break;
            case Downloaded:
                Ln.d("AppActivated: Game is downloaded: activated with id %d, name %s - isInstalled: %b",mLastGameClicked.getID(), mLastGameClicked.getName(), isPresentInDeviceOs);
                if (app.isMarketApp()) {
                    if (isPresentInDeviceOs) {
                        showGamePage(mLastGameClicked);
                    }
                }else if (isPresentInDeviceOs) {
                    mLastGameClicked = mAppMgr.updateAppState(mLastGameClicked);
                    launchApp(mLastGameClicked);
                } else {
                    mAnalyticsMgr.GameInstallStart(mLastGameClicked);
                    mView.setStatusText(R.string.CC_Installing);

                    try {
                        if (mLastGameClicked != null) {
                            getNavigation().displayInstallationForm(mView, mLastGameClicked.getAPKPath(), 101);
                        }
                    } catch (Exception e) {
                        Ln.e("Application activation failed - " + e.toString());
                    }

                }

                break;
            case Installed:
                if (app.isMarketApp()) {
                    if (isPresentInDeviceOs) {
                        showGamePage(mLastGameClicked);
                    }
                }else if (isPresentInDeviceOs) {
                    mLastGameClicked = mAppMgr.updateAppState(mLastGameClicked);
                    launchApp(mLastGameClicked);
                } else {
                    // The app record says Installed but the package is missing from the device, so
                    // the state is refreshed and then realigned with the repository record for
                    // that package.
                    mLastGameClicked = mAppMgr.updateAppState(mLastGameClicked);
                    Application downloadedApk = mAppRespository.getByPackage(mLastGameClicked.getPackage());
                    if (downloadedApk != null) {
                        mLastGameClicked.setState(Application.State.Remote);
                        mLastGameClicked.setAPKPath(downloadedApk.getAPKPath());
                        mLastGameClicked.setID(downloadedApk.getID());
                    }
                }
                break;
            default:
                Ln.e( "application with unfamiliar state encountered");
                break;
        }
    }

    /**
     * Decides membership for the current mode. Offline keeps every app that is not Remote.
     * Promoted and category modes keep apps whose category map has the relevant key; for example,
     * with mFilterCategory "Puzzle", only apps that have a "Puzzle" key pass.
     */
    protected boolean applyFilter(final Application app) {
        boolean result = false;

        switch (mFilterMode) {
            case OFFLINE_GAMES:
                result = app.getState() != Application.State.Remote;

                break;
            case PROMOTED_GAMES:
                result = app.getCategories().containsKey(mPromotedCategory);
                break;
            case ONLINE_GAMES_BY_CATEGORY:
                result =  app.getCategories().containsKey(mFilterCategory);
                break;
        }

        return result;
    }

    /**
     * Only stores the category and does not reload. It must be called before a promoted list is
     * built for that category to take effect.
     */
    public void configure(final String promotedCategory) {
        mPromotedCategory = promotedCategory;
    }

    public int count() {
        return mSortedApps.size();
    }

    /**
     * Returns null for indices outside the sorted list, so callers need to check.
     */
    public AppPresentation getApp(int i) {
        return i >= 0 && i < mSortedApps.size() ? mAppPresentations.get(mSortedApps.get(i)) : null;
    }

    /**
     * Returns null when the repository read fails.
     */
    public byte[] getAppThumbnail(AppPresentation app) {
        byte[] result = null;

        try {
            result = mAppRespository.getThumbnail(app.getID());
        } catch (IOException ignore) {
        }

        return result;
    }

    /**
     * Keeps only categories that have at least one app and caches them in mCategories, which
     * isCategoryBasedListAvailable reads. Callers receive a copy.
     */
    public ArrayList<String> getCategories() {
        mCategories = CollectionUtils.where(mAppRespository.getCategories(), new CollectionUtils.Predicate<String>() {
            @Override
            public boolean accept(String item) {
                return mAppRespository.getByCategory(item).size() > 0;
            }
        });

        return new ArrayList<String>(mCategories);
    }

    public String getLastUsedFilterCategory() {
        return mFilterCategory;
    }

    /**
     * Returns 0 when the repository count fails.
     */
    public int getNumCategories() {
        int result = 0;

        try {
            result = mAppRespository.getCategoriesCount();
        } catch (IOException ignore) {
        }

        return result;
    }

    /**
     * Created lazily, and the same instance is returned on every later call. Work is posted to the
     * main looper, and the flag is raised only for ADDED events whose package the local repository
     * knows.
     */
    public IObserver<PackageStateEventArgs> getPackageStateChangedObserver() {
        if (mPackageStateChangedObserver == null) {
            mPackageStateChangedObserver = new IObserver<PackageStateEventArgs>() {
                @Override
                public void onChanged(IObservable<PackageStateEventArgs> sender, final PackageStateEventArgs eventArgs) {
                    Handler handler = new Handler(mContext.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Application app = null;

                            try {
                                app = mAppMgr.getLocalRepository().getByPackage(eventArgs.getPackageName());
                            } catch (IOException ignore) {
                                Ln.e(ignore);
                            }

                            if ((app != null) &&
                                    (eventArgs.getPackageState() == PackageStateEventArgs.PackageState.ADDED)) {
                                mNewAppInstalled = true;
                            }
                        }
                    });
                }
            };
        }

        return mPackageStateChangedObserver;
    }

    /**
     * Acts on the result of the go-to menu dialog; unknown codes are ignored. More games opens the
     * catalog in promoted mode, which needs the activity provider to be an Activity because of the
     * cast. Return-to-game and more-missions look up the package stored by setLastGame and stop on
     * a lookup error or a missing record. More missions in other games opens the drawer.
     */
    public void handleGoToMenuResult(int resultCode) {
        Application lastVisitedGame = null;

        switch (resultCode) {
            case GameDialogActivity.RESULT_MORE_GAMES:
                Bundle categoryArgs = new Bundle();
                categoryArgs.putString("bundledCategoryExtra", CatalogFilterMode.PROMOTED_GAMES.toString());
                categoryArgs.putString("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", "launchEvent_gotoMenuMoreGames");

                DalrodexSdk.showCatalog((Activity) this.mActivityControlProvider, categoryArgs);
                break;
            case GameDialogActivity.RESULT_RETURN_TO_GAME:
                Ln.d("gotoMenu -> Returning to game %s",mLastVisitedGame);

                try {
                    lastVisitedGame = mAppRespository.getByPackage(mLastVisitedGame);
                } catch (IOException ex) {
                    Ln.e(ex, "gotoMenu -> Return to game  - Failed getting game with package %s",mLastVisitedGame);
                    break;
                }

                // lastVisitedGame is null when no game is stored for the package.
                if (lastVisitedGame != null) {
                    launchApp(lastVisitedGame);
                }
                break;
            case GameDialogActivity.RESULT_MORE_MISSIONS:
                try {
                    lastVisitedGame = mAppRespository.getByPackage(mLastVisitedGame);
                } catch (IOException ex) {
                    Ln.e(ex, "gotoMenu -> More Missions  - Failed getting game with package %s",mLastVisitedGame);
                    break;
                }

                if (lastVisitedGame != null) {
                    showGamePage(lastVisitedGame);
                }
                break;
            case GameDialogActivity.RESULT_MORE_MISSIONS_IN_OTHER_GAMES:
                openDrawer();
                break;
        }
    }

    /**
     * Runs once per controller. The welcome-notification check runs on the executor. The first
     * catalog load ends by running app cleanup in the background and then refreshing the mission
     * wall. The closing onRefresh(true) starts no sync, because onRefresh only syncs when the load
     * is not initial.
     */
    public void init(final Catalog catalog){

        if(!doOnce){
            doOnce = true;
            mExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    mWelcomeNotificationManager.checkForNewNotification();

                    if (mWelcomeNotificationManager.isNewNotificationAvailable()) {
                        String message = mWelcomeNotificationManager.getMessage();

                        if (StringUtils.isNotEmpty(message)) {
                            catalog.showMessage(catalog, mContext.getString(R.string.welcome_caption), message, false);
                        }

                        mWelcomeNotificationManager.deprecateMessage();
                    }
                }
            });

            initAppsWithPostAction(new Runnable() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    mAppMgr.cleanup();
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    catalog.refreshMissionWall();
                                }
                            }.execute();
                        }
                    });
                }
            });

            onRefresh(true);
        }
    }

    public boolean isAboutToShowGamePage(){
        return mAboutToShowGamePage;
    }

    /**
     * Depends on mCategories, which only getCategories and the two setFilterMode methods for
     * online and promoted refresh.
     */
    public boolean isCategoryBasedListAvailable(){
        return mCategories != null && mCategories.size() != 0;
    }

    /**
     * The launch is recorded in analytics first. A null app then skips the launch, and a launch
     * exception is logged rather than thrown.
     */
    public void launchApp(Application lastActivatedApp){
        mAnalyticsMgr.GameLaunched(lastActivatedApp);

        if (lastActivatedApp != null) {
            try {
                Ln.d("Launching app %s with id %d", lastActivatedApp.getName(), lastActivatedApp.getID());
                mAppMgr.launchApp(lastActivatedApp);
            } catch (Exception e) {
                Ln.e( "Application launch failed - " + e.toString());
            }
        }
    }

    /**
     * Stores the app so onDownloadResult can continue with it once the market flow reports back.
     */
    public void launchMarketAppAndStart(Application app) {
        mLastGameClicked = app;

        mAnalyticsMgr.GameDownloadStart(mLastGameClicked);

        getNavigation().displayPackageInMarket(mLastGameClicked.getPackage());
    }

    @Override
    public void onAdapterFailure(int syncId, Class<?> syncAdapter) {

    }

    @Override
    public void onAdapterStart(int syncId, Class<?> syncAdapter) {

    }

    @Override
    public void onAdapterSuccess(int syncId, Class<?> syncAdapter) {

    }

    /**
     * Repository events are applied on the main thread, the same thread as the reload's
     * onPostExecute, so list changes from both never run at the same time.
     */
    @Override
    public void onChanged(IObservable<ListChangedEventArgs> sender, final ListChangedEventArgs eventArgs) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleChangeEvent(eventArgs);
            }
        });
    }

    public void onDestroy(){
        Ln.v("unregistering remote and local observers");

        mAppRespository.unregisterObserver(this);
    }

    /**
     * For result 901 the app is looked up again by package to get its current APK path, then the
     * install form opens with request code 101. A lookup or navigation failure shows the failed
     * status text instead. For 902 and every other code a status text is shown and the grid is
     * refreshed.
     */
    public void onDownloadResult(int result) {
        Ln.v("onDownloadResult called");
        if(result == 901) {
            if(mLastGameClicked!=null) {
                try {
                    mView.setStatusText(mContext.getString(R.string.game_download_success));
                    String packageName = mLastGameClicked.getPackage();
                    mLastGameClicked = mAppRespository.getByPackage(packageName);
                    if (mLastGameClicked != null) {
                        mAnalyticsMgr.GameInstallStart(mLastGameClicked);
                        getNavigation().displayInstallationForm(mView, mLastGameClicked.getAPKPath(), 101);
                    } else {
                        Ln.e("Could not find app for package name: %s", packageName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mView.setStatusText(mContext.getString(R.string.game_download_failed_short));
                }
            }
        } else {
            if(result == 902){
                mView.setStatusText(mContext.getString(R.string.game_download_canceled));
            } else {
                mView.setStatusText(mContext.getString(R.string.game_download_failed_short));
            }
            mView.refreshGrid();
        }
    }

    /**
     * Only a completed download (progress 100) stores the app for onInstallUpdate and shows the
     * install prompt.
     */
    @Override
    public void onEnd(Object sender, AppManagerProgressEventArgs args) {
        if(args.getProgress() == 100){
            mUpdate = args.getApp();

            Ln.i("Update download has ended - showing install message dialog");
            mView.showInstallUpdateMessage();
        }
    }

    /**
     * Changes only the category, not the mode. Because the category is part of the digest, a
     * reload happens in every mode.
     */
    public void onFilterCategorySelected(String category) {
        mFilterCategory = category;

        mAnalyticsMgr.ChangedFilterMode(CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY, mFilterCategory);

        initApps();
    }

    /**
     * Relies on onEnd having stored mUpdate first, and uses request code 103.
     */
    public void onInstallUpdate(){
        getNavigation().displayInstallationForm(mView, mUpdate.getAPKPath(), 103);
    }

    /**
     * Mirrors onResume: detaches both listeners so no events arrive while paused.
     */
    public void onPause() {
        Ln.v("onPause - freeing soft references");

        mSyncService.removeListener(this);
        mAppRespository.unregisterObserver(this);
    }

    /**
     * User-started refresh: the view is told a refresh began, then sync id -2 starts. Its
     * completion, failure or timeout reaches onSyncSuccess, which reloads and re-allows syncing.
     */
    public void onRefresh(boolean isInitialLoad) {
        if (!isInitialLoad) {
            mView.onRefreshCatalogStart();

            DalrodexSdk.getSyncService().disallowSyncOf();
            mSyncService.syncNow(-2, true, Integer.MAX_VALUE);
        }
    }

    /**
     * Continues the flow for the last clicked app. Unlike appActivated, an app installed on the
     * device launches even when it is a market app. A Remote market app goes to the market page,
     * an Installed one launches, and a Downloaded one opens the install form.
     */
    public void onRegistrationSuccess() {
        //Resets the apps availability state to Available
        resetAppsAvailabilityState();
        if (mLastGameClicked != null) {
            if (mAppMgr.isInstalled(mLastGameClicked)) {
                try {
                    mLastGameClicked = mAppMgr.updateAppState(mLastGameClicked);
                } catch (IOException ignore) {
                    Ln.e("Could not update application state after registration accepted");
                }

                launchApp(mLastGameClicked);
            } else {
                if (mLastGameClicked.getState() == Application.State.Remote) {
                    if (mLastGameClicked.isMarketApp()) {
                        launchMarketAppAndStart(mLastGameClicked);
                    }
                } else if (mLastGameClicked.getState() == Application.State.Installed) {
                    launchApp(mLastGameClicked);
                } else if (mLastGameClicked.getState() == Application.State.Downloaded) {
                    mAnalyticsMgr.GameInstallStart(mLastGameClicked);
                    mView.setStatusText(R.string.CC_Installing);

                    try {
                        if (mLastGameClicked != null) {
                            getNavigation().displayInstallationForm(mView, mLastGameClicked.getAPKPath(), 101);
                        }
                    } catch (Exception e) {
                        Ln.e( "Application activation failed - " + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Clears the game-page flag, reattaches the listeners and applies any mission-wall refresh
     * deferred by the package observer.
     */
    public void onResume() {
        Ln.v("on resume - freeing soft references");

        mAboutToShowGamePage = false;

        mSyncService.addListener(this);
        mAppRespository.registerObserver(this);

        if (mNewAppInstalled) {
            Ln.v("Refreshed mission wall");
            mView.refreshMissionWall();
            mNewAppInstalled = false;
        }
    }

    @Override
    public void onStart(Object sender, AppManagerProgressEventArgs args) {
    }

    /**
     * Flips the card. Only the switch to the description view is sent to analytics, and an error
     * loading the app is ignored.
     */
    public void onSwipe(GameCatalogView galleryItem, boolean showDescription) {
        if (galleryItem != null) {
            galleryItem.swipeFlipMode(showDescription);

            if (showDescription) {
                try {
                    AppPresentation appPresentation = galleryItem.getApp();
                    Application app = getRealApplication(appPresentation);
                    mAnalyticsMgr.DescriptionViewed(app, true);
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Failures are handled the same way as successes, so a failed refresh still reloads the list
     * and re-allows syncing.
     */
    @Override
    public void onSyncFailure(final int syncId) {
        onSyncSuccess(syncId);
    }

    @Override
    public void onSyncStarted(int syncId) {

    }

    /**
     * Only sync id -2, the one onRefresh starts, causes a reload. Standalone mode then re-allows
     * Notifications only, while other modes re-allow Notifications and Promotions.
     */
    @Override
    public void onSyncSuccess(final int syncId) {
        if (syncId == -2) {
            initApps();

            if (DalrodexSdk.isStandalone(mContext)) {
                DalrodexSdk.getSyncService().allowSyncOf(SyncAdapterCategory.Notifications);
            } else {
                DalrodexSdk.getSyncService().allowSyncOf(SyncAdapterCategory.Notifications, SyncAdapterCategory.Promotions);
            }
        }
    }

    /**
     * Timeouts also take the success path.
     */
    @Override
    public void onSyncTimeout(int syncType) {
        onSyncSuccess(syncType);
    }

    /**
     * Opens the go-to menu dialog and passes its result code to handleGoToMenuResult. Needs an
     * activity provider to have been set.
     */
    public void openGotoMenu(boolean showMissionWallButton){
        //Launches the GameDialogActivity
        Bundle args = new Bundle();
        args.putString("DialogType", "GoToMenu");
        args.putBoolean("AfterTutorial", true);

        mActivityControlProvider.startLocalActivityForResult(GameDialogActivity.class, new ActivityControlProvider.ActivityResultCallback() {
            @Override
            public void onResult(int resultCode, Bundle args) {
                handleGoToMenuResult(resultCode);
            }
        }, args);
    }

    public void setActivityControlProvider(ActivityControlProvider provider) {
        mActivityControlProvider = provider;
    }

    public void setDrawerView(IMissionWallDrawerView missionWallDrawerView) {
        mMissionWallDrawerView = missionWallDrawerView;
    }

    /**
     * No-op if offline mode is already active. The category toolbar is hidden only when leaving
     * category mode. No connectivity check is made, because this filter relies only on local app
     * states.
     */
    public void setFilterModeOfflineGames() {
        if (mPreviousFilterMode != CatalogFilterMode.OFFLINE_GAMES) {
            mAnalyticsMgr.ChangedFilterMode(CatalogFilterMode.OFFLINE_GAMES, null);

            if (mFilterMode == CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
                mView.hideCategoryToolbar();
            }

            mFilterMode = CatalogFilterMode.OFFLINE_GAMES;
            mPreviousFilterMode = mFilterMode;

            initApps();
        }
    }

    /**
     * Returns true at once if category mode is already active. Otherwise it refreshes the
     * categories without dropping empty ones. It returns false when there are no categories and
     * the device is offline, where it shows the offline message, and also when online but still
     * without categories.
     */
    public boolean setFilterModeOnlineGamesByCategory(String category) {
        boolean result = false;

        if (mPreviousFilterMode == CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
            return true;
        }

        mCategories = mAppRespository.getCategories();
        if (!isCategoryBasedListAvailable()) {
            if (!mConnectivityMonitor.isConnected()) {
                mView.showOfflineModeMessage();

                return false;
            }
        }

        if (mCategories == null || mCategories.size() == 0) {
            return false;
        }

        mAnalyticsMgr.ChangedFilterMode(CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY, category);

        mFilterMode = CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY;
        mPreviousFilterMode = mFilterMode;
        mFilterCategory = category;

        ArrayList<String> categoryList = new ArrayList<String>(mCategories);
        // The promoted category is left out of the picker.
        categoryList.remove(mPromotedCategory);

        mView.setCategories(categoryList);

        // Overrides the category argument: the view opens on the first listed category when there
        // is one, while analytics recorded the requested one.
        if (!categoryList.isEmpty()) {
            mFilterCategory = categoryList.get(0);
        }

        mView.showCategoryToolbar();

        initApps();

        result = true;

        return result;
    }

    /**
     * Returns true at once if promoted mode is already active. Otherwise it rebuilds the list of
     * non-empty categories. Only the offline case with no categories fails; online with none still
     * switches. For example, categories A (2 apps) and B (0 apps) leave mCategories as [A].
     */
    public boolean setFilterModePromotedGames() {
        boolean result;

        if (mPreviousFilterMode == CatalogFilterMode.PROMOTED_GAMES) {
            return true;
        }

        this.mCategories = CollectionUtils.where(mAppRespository.getCategories(), new CollectionUtils.Predicate<String>() {
            @Override
            public boolean accept(String item) {
                return mAppRespository.getByCategory(item).size() > 0;
            }
        });
        Ln.v("setFilterModePromotedGames: Categories: %s", mCategories != null ? mCategories.toString() : "NULL");
        if (!isCategoryBasedListAvailable()) {
            if (!mConnectivityMonitor.isConnected()) {
                mView.showOfflineModeMessage();
                return false;
            }
        }

        mAnalyticsMgr.ChangedFilterMode(CatalogFilterMode.PROMOTED_GAMES, null);

        if (mFilterMode == CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
            mView.hideCategoryToolbar();
        }

        mFilterMode = CatalogFilterMode.PROMOTED_GAMES;
        mPreviousFilterMode = mFilterMode;

        initApps();
        result = true;

        return result;
    }

    /**
     * The stored value is later looked up as a package name by handleGoToMenuResult.
     */
    public void setLastGame(String name) {
        mLastVisitedGame = name;
    }

    public void setView(ICatalogView view) {
        mView = view;
    }

    /**
     * Standalone mode always syncs notifications, user data, catalog, remote vars and social on
     * pause. Otherwise UserDataUp sync is disallowed, but only when no game page is about to open.
     */
    public void syncOnPause() {
        List<SyncAdapterCategory> syncCategories =
                Arrays.asList(SyncAdapterCategory.Notifications,
                        SyncAdapterCategory.UserDataDown,
                        SyncAdapterCategory.Catalog,
                        SyncAdapterCategory.RemotelyControlledVars,
                        SyncAdapterCategory.Social);

        if (isAboutToShowGamePage()) {
            if (DalrodexSdk.isStandalone(mContext)) {
                syncUserData(syncCategories);
            }
        } else {
            if (DalrodexSdk.isStandalone(mContext)) {
                syncUserData(syncCategories);
            } else {
                DalrodexSdk.getSyncService().disallowSyncOf(SyncAdapterCategory.UserDataUp);
            }
        }
    }

    /**
     * Re-allows the same categories as onSyncSuccess: Notifications only in standalone mode, and
     * Notifications plus Promotions otherwise.
     */
    public void syncOnResume() {
        if (DalrodexSdk.isStandalone(mContext)) {
            DalrodexSdk.getSyncService().allowSyncOf(SyncAdapterCategory.Notifications);
        } else {
            DalrodexSdk.getSyncService().allowSyncOf(SyncAdapterCategory.Notifications, SyncAdapterCategory.Promotions);
        }
    }
}
