/*
 * Keeps the missions shown on a mission wall as MissionWallEntry wrappers in two sorted sets. The
 * ready set holds missions whose game app was found in the local app repository, and the pending
 * set holds the rest. A full load runs in an AsyncTask started on the main thread. Observers of
 * the mission and app repositories, registered in onResume and removed in onPause, then add or
 * move entries one batch at a time, and each batch ends by handing the ready set to the view.
 * Reads and writes of the two sets, including swapping them when the sort order changes, hold
 * mSetsUsageSync. onCreate must run before any of this, since it creates the sets and the
 * mission-to-app cache.
 */
package norrolio.gameconsole.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.CollectionUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.common.PackageStateEventArgs;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppLaunchProvider;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.IUserDataSyncView;

/**
 * Base mission wall controller. Responsible for showing the missions wrapped in {@link MissionWallEntry} objects.
 */
public abstract class AbstractMissionWallController implements IMissionWallController, IUserDataSyncView.Listener {

    /**
     * Filter passed to the awards manager on every full load; finer per-mission filtering is left
     * to mFilterPredicate in addMissionEntry.
     */
    public static final IAwardsManager.MissionsFilter DEFAULT_FILTER = IAwardsManager.MissionsFilter.None;
    /**
     * Starting value of mLastSortOrder, so the sets built in onCreate use this order until
     * sortMissions picks another.
     */
    public static final IAwardsManager.MissionsSortOrder DEFAULT_SORT_ORDER = IAwardsManager.MissionsSortOrder.Featured;

    protected IMissionWallView mView;
    protected ActivityControlProvider mActivityControlProvider;

    /**
     * Missions whose apps are missing will be added to the pending missions set. They will migrate to the "ready" missions once the apps
     * are added to the local apps repository.
     */
    private SortedSet<MissionWallEntry> mReadyMissionWallEntries;
    /**
     * Both sets share one comparator and are replaced, not cleared, when the sort order changes,
     * so a reference kept outside mSetsUsageSync may point to a set no longer in use.
     */
    private SortedSet<MissionWallEntry> mPendingMissionWallEntries;

    /**
     * Sort order last applied by sortMissions; onCreate and each full fetch reuse it so a reload
     * keeps the chosen order.
     */
    private IAwardsManager.MissionsSortOrder mLastSortOrder = DEFAULT_SORT_ORDER;
    /**
     * Lock for both entry sets and for the moment initSets swaps them; background tasks and the
     * main-thread view updates both take it.
     */
    private final Object mSetsUsageSync = new Object();

    protected final IAwardsManager mAwardsManager;
    protected final IAppManager mAppManager;
    protected final IMissionRepository mMissionRepository;
    protected final Context mContext;
    protected final IAnalyticsManager mAnalyticsManager;

    private MissionRepositoryObserver mMissionsRepoObserver;
    /**
     * Both observers are created lazily on register and set to null on unregister, so each
     * onResume registers a fresh instance.
     */
    private AppRepositoryObserver mAppUpdatesObserver;

    // mission id -> app

    /**
     * Caches mission id to application mapping. It is used when resolving the app of a specific mission.
     */
    private Map<Long, Application> mMissionIdToAppCache;

    /**
     * Bound to the main looper so the AsyncTasks below are created and started on the UI thread,
     * as AsyncTask requires.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Inject
    public AbstractMissionWallController(IAwardsManager awardsManager, IAppManager appManager, IMissionRepository missionRepository,
                                         Context context, IAnalyticsManager analyticsManager) {

        mAwardsManager = awardsManager;
        mAppManager = appManager;
        mMissionRepository = missionRepository;
        mContext = context;
        mAnalyticsManager = analyticsManager;
    }

    /**
     * Builds an entry for one mission and files it in the ready or pending set, returning true
     * only when it went to the ready set. Callers hold mSetsUsageSync. Deprecated missions are
     * dropped unless already completed, as are missions the filter predicate rejects; both return
     * false, the same as a pending entry.
     */
    private boolean addMissionEntry(Mission mission, boolean ensureUnique) {

        if (mission.isDeprecated() && (!mission.isCompleted())) {
            return false;
        }

        if ((mFilterPredicate != null) && (!mFilterPredicate.accept(mission))) {
            return false;
        }

        Application missionApp = getMissionApp(mission);


        String missionAppName = null;
        boolean missionAppInstalled = false;
        if (missionApp != null) {
            missionAppName = missionApp.getName();
            missionAppInstalled = missionApp.getState() == Application.State.Installed;
        }

        MissionWallEntry missionWallEntry = new MissionWallEntry(mission, missionAppName, missionAppInstalled);

        // TreeSet.add ignores an element that compares equal to one already present, so without
        // these removals an updated mission would keep its old entry, and a mission whose app was
        // just found would also stay in the pending set.
        if (ensureUnique) {
            mReadyMissionWallEntries.remove(missionWallEntry);
            mPendingMissionWallEntries.remove(missionWallEntry);
        }

        // Missions whose app could be resolved are ready; the rest wait in the pending set.
        if (missionApp != null) {
            mReadyMissionWallEntries.add(missionWallEntry);
            return true;
        }

        else {
            mPendingMissionWallEntries.add(missionWallEntry);
            return false;
        }
    }

    /**
     * The awards manager's comparator for the order is wrapped so ties fall back to game and badge
     * ids; the new empty sets are swapped in under the lock so no task sees one old and one new
     * set.
     */
    private void initSets(IAwardsManager.MissionsSortOrder sortOrder) {
        final Comparator<MissionWallEntry> missionWallEntryComparator = new MissionWallEntryComparator(mAwardsManager.getMissionSortComparator(sortOrder));
        synchronized (mSetsUsageSync) {
            mReadyMissionWallEntries = new TreeSet<>(missionWallEntryComparator);
            mPendingMissionWallEntries = new TreeSet<>(missionWallEntryComparator);
        }
    }

    /**
     * Rebuilds both sets from the awards manager. The task is posted to the main handler so this
     * can be called from any thread. The rebuild runs in the background under the lock, and
     * onPostExecute on the main thread calls the subclass hook before showing the ready set.
     */
    public void fetchMissionsFromLocalRepositoryAsync() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        synchronized (mSetsUsageSync) {
                            long start = System.currentTimeMillis();

                            // Cleared rather than replaced, so the comparator for mLastSortOrder
                            // stays in effect.
                            mPendingMissionWallEntries.clear();
                            mReadyMissionWallEntries.clear();

                            Iterable<Mission> missions = mAwardsManager.getMissions(DEFAULT_FILTER, mLastSortOrder);
                            for (Mission m : missions) {
                                // ensureUnique is false because the sets were just emptied; a
                                // mission listed twice compares equal the second time and is
                                // ignored.
                                addMissionEntry(m, false);
                            }
                            Ln.v("Time took: %d", System.currentTimeMillis() - start);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        synchronized (mSetsUsageSync) {
                            onFinishedFetchingMissionsFromLocalRepo();
                            // An empty ready set is not sent, so the view keeps whatever it showed
                            // before.
                            if (mReadyMissionWallEntries.size() > 0) {
                                mView.setMissions(mReadyMissionWallEntries);
                            }
                        }
                    }
                }.execute((Void[]) null);
            }
        });
    }

    /**
     * Gets the application associated with a given mission, looked up by the mission's ID in the cache first.
     * @param mission the mission to check what application it invokes.
     * @return the value as stated above.
     */
    public Application getMissionApp(Mission mission) {
        if (mMissionIdToAppCache == null) {
            Ln.e("Dammit! mMissionIdToAppCache is null!!! mission:" + ((mission != null) ? mission.toString() : "missio:null"));
        }

        if (mission == null) {
            Ln.e("Dammit! mission is null!!!");
        }

        // Lookup order is the cache by mission id, then the local app repository by the mission's
        // game id. Only found apps are cached, so a mission whose app is missing is looked up
        // again on every call; an IOException from the repository counts as not found.
        Application missionApp = null;
        if (mMissionIdToAppCache.containsKey(mission.getID())) {
            missionApp = mMissionIdToAppCache.get(mission.getID());
        }

        else {
            try {
                missionApp = mAppManager.getLocalRepository().getByExternalId(mission.getGameId());
            } catch (IOException ignore) {
                // ignore the exception happen here
                // if we failed to get app by external id
            }
            if (missionApp != null) {
                mMissionIdToAppCache.put(mission.getID(), missionApp);
            }

            else {
                Ln.w("Attempt to load app for \"%s\" of game \"%s\" has failed, make sure GameExternalId in catalog.json and missions.json matches.",
                        mission.toString(), mission.getGameId());
            }
        }
        return missionApp;
    }

    @Override
    public ImageCache.ImageDataProvider getMissionIconProvider(final Mission mission) {
        // The icon bytes are read only when the image cache calls getImageData, not when the
        // provider is created.
        return new ImageCache.ImageDataProvider() {

            @Override
            public byte[] getImageData() throws IOException {
                return mAwardsManager.getMissionIcon(mission);
            }
        };
    }

    /**
     * Created on first request and reused afterwards, so whoever registers it can later unregister
     * the same instance.
     */
    private IObserver<PackageStateEventArgs> mPackageStateChangedObserver;

    /**
     * Returns an observer that marks the cached apps of an added package as installed.
     * &nbsp;
     * Notice: A check will be performed before to see that the status is currently not installed
     * @return the package state observer
     */
    public IObserver<PackageStateEventArgs> getPackageStateChangedObserver() {
        if (mPackageStateChangedObserver == null) {
            mPackageStateChangedObserver = new IObserver<PackageStateEventArgs>() {
                @Override
                public void onChanged(IObservable<PackageStateEventArgs> sender, PackageStateEventArgs arg) {
                    // Only ADDED events are handled. The cached Application objects are changed in
                    // place, while entries already built keep the installed flag they copied when
                    // created until addMissionEntry builds them again.
                    if (arg.getPackageState() == PackageStateEventArgs.PackageState.ADDED) {
                        for(Application app : mMissionIdToAppCache.values()) {
                            if (app.getPackage().equals(arg.getPackageName())
                                && (app.getState() != Application.State.Installed)) {
                                app.setState(Application.State.Installed);
                            }
                        }
                    }
                }
            };
        }
        return mPackageStateChangedObserver;
    }

    /**
     * Locked because a background task may be clearing or refilling the set at the same time.
     */
    protected int getReadyMissionsCount() {
        synchronized (mSetsUsageSync) {
            return mReadyMissionWallEntries.size();
        }
    }

    protected abstract IAnalyticsManager.MissionSelectionSource getSelectionSource();

    @Override
    public void onCreate(Bundle icicle) {
        // Must run before any fetch, observer callback or getMissionApp call, since they all use
        // the sets and cache created here. The cache is a ConcurrentHashMap because background
        // tasks write it while the main thread reads it.
        initSets(mLastSortOrder);
        mMissionIdToAppCache = new ConcurrentHashMap<>();
    }

    @Override
    public void onDestroy() {
    }

    protected abstract void onFinishedFetchingMissionsFromLocalRepo();

    @Override
    public void onMissionSelected(MissionWallEntry mission) {

        Mission wrappedMission = mission.getMission();

        // Completed missions only show a toast, when an activity control provider is set, and
        // launch nothing.
        if (wrappedMission.isCompleted()) {
            if (mActivityControlProvider != null) {
                mActivityControlProvider.showToast(R.string.mw_missionIsAlreadyCompleted);
            }

            return;
        }

        try {
            // The app is looked up in the repository directly, not through mMissionIdToAppCache.
            // If no app matches the game id nothing happens. mAppLaunchProvider must have been set
            // through setAppLaunchProvider before a mission with an app is selected.
            Application app = mAppManager.getLocalRepository().getByExternalId(wrappedMission.getGameId());
            if (app != null) {
                Ln.v("Activated application: %s, external Id: %s, state: %s", app.getName(), app.getExternalId(), app.getState());
                mAnalyticsManager.MissionSelected(app, wrappedMission, getSelectionSource());
                mAppLaunchProvider.launchApp(app);
            }
        }
        catch (IOException e) {
            Ln.e(e, "Cannot launch app of mission \"%s\" (gameExternalId: \"%s\")", wrappedMission.getTitle(), wrappedMission.getGameId());
        }
    }

    @Override
    public boolean onMissionsSortBarSwiped() {
        return false; // return true when you handled the event
    }

    @Override
    public void onMissionsStatsBarClicked() {
    }

    @Override
    public void onPause() {
        // Mirrors onResume: the view listener and both repository observers are removed so no
        // update reaches the view while paused.
        mView.removeListener(this);
        unregisterFromMissionRepositoryUpdates();
        unregisterFromAppRepositoryUpdates();
    }

    @Override
    public void onResume() {
        mView.addListener(this);
        // Since on onPause we unregister from updates from the repositories, we must register
        // for them here again.
        registerForMissionRepositoryUpdates();
        registerForAppRepositoryUpdates();
    }

    @Override
    public void onSortOrderSelect(IAwardsManager.MissionsSortOrder sortOrder) {
        sortMissions(sortOrder);
    }

    @Override
    public void onSyncDone() {
        if (Ln.isDebugEnabled()) {
            Ln.d("Updating progression stats due to user data sync.");
        }
        // A user data sync can change experience points and level, so the stats are computed
        // again.
        updatePlayerProgressionStats();
    }

    /**
     * We must remember to call this when getting into resume state.
     */
    protected void registerForAppRepositoryUpdates() {

        if (mAppUpdatesObserver == null) {
            mAppUpdatesObserver = new AppRepositoryObserver();
        }

        mAppManager.getLocalRepository().registerObserver(mAppUpdatesObserver);
    }

    /**
     * We must remember to call this when getting into resume state.
     */
    protected void registerForMissionRepositoryUpdates() {

        if (mMissionsRepoObserver == null) {
            mMissionsRepoObserver = new MissionRepositoryObserver();
        }

        mMissionRepository.registerObserver(mMissionsRepoObserver);
    }

    @Override
    public void setActivityControlProvider(ActivityControlProvider activityControlProvider) {
        mActivityControlProvider = activityControlProvider;
    }
    protected IAppLaunchProvider mAppLaunchProvider;

    public void setAppLaunchProvider(IAppLaunchProvider launchProvider) {

        mAppLaunchProvider = launchProvider;
    }

    private CollectionUtils.Predicate<Mission> mFilterPredicate;

    /**
     * Sets a predicate filter for the missions.
     * @param filterPredicate the filter to use by the controller
     */
    protected void setFilterPredicate(CollectionUtils.Predicate<Mission> filterPredicate) {
        mFilterPredicate = filterPredicate;
    }

    @Override
    public void setView(IMissionWallView view) {
        mView = view;
        mView.setIconProviderFactory(this);
    }

    /**
     * Moves every entry into new sets ordered by the new comparator, all under the lock, without
     * refetching. Example: switching from Featured to another order builds two empty trees with
     * the new comparator, and addAll then reinserts each old entry at its new position.
     */
    public void sortMissions(IAwardsManager.MissionsSortOrder sortOrder) {

        synchronized (mSetsUsageSync) {
            SortedSet<MissionWallEntry> readyMissionEntriesOldSortOrder = mReadyMissionWallEntries;
            SortedSet<MissionWallEntry> pendingMissionEntriesOldSortOrder = mPendingMissionWallEntries;

            initSets(sortOrder);

            mReadyMissionWallEntries.addAll(readyMissionEntriesOldSortOrder);
            mPendingMissionWallEntries.addAll(pendingMissionEntriesOldSortOrder);

            // Saved so a later full fetch, which clears the current sets and asks the awards
            // manager for this order, keeps it.
            mLastSortOrder = sortOrder;
        }

        // No need for time consuming task here since the lists are already in memory
        mView.setMissions(mReadyMissionWallEntries);
    }

    /**
     * We must remember to call this when getting into pause state.
     */
    protected void unregisterFromAppRepositoryUpdates() {
        // Setting the field to null lets the next register call create a fresh observer and makes
        // a second unregister do nothing.
        if (mAppUpdatesObserver != null) {
            mAppManager.getLocalRepository().unregisterObserver(mAppUpdatesObserver);
            mAppUpdatesObserver = null;
        }
    }

    /**
     * We must remember to call this when getting into pause state.
     */
    protected void unregisterFromMissionRepositoryUpdates() {
        if (mMissionsRepoObserver != null) {
            mMissionRepository.unregisterObserver(mMissionsRepoObserver);
            mMissionsRepoObserver = null;
        }
    }

    /**
     * Updates the view with the player's experience progression stats.
     */
    public void updatePlayerProgressionStats() {
        // A null next level means there is no level left to reach.
        ExperienceLevel nextLevel = mAwardsManager.getNextExperienceLevel();

        if (nextLevel == null) {
            // No further level to reach, so the stats are hidden.
            mView.setShowStats(false);
        }

        else {
            int currentXPValue = mAwardsManager.getExperiencePoints();
            mView.setNextExperienceLevelRank(nextLevel.getRank());
            mView.setCoinsBonus(mAwardsManager.getCurrentExperienceLevel().getBonusPercent());
            // Remaining experience is the next level's requirement minus current points; for
            // example, 500 required with 320 earned sends 180. The bonus shown comes from the
            // current level, not the next one.
            mView.setRemainingExperienceValue(nextLevel.getRequiredExperience() - currentXPValue);
        }
    }

    /**
     * Reacts to apps added or changed in the local app repository by promoting pending missions
     * whose game id equals an affected app's external id. It dispatches through
     * mActivityControlProvider, so that provider must be set before onResume registers this
     * observer.
     */
    private class AppRepositoryObserver implements IObserver<ListChangedEventArgs> {
        @Override
        public void onChanged(IObservable<ListChangedEventArgs> sender, final ListChangedEventArgs eventArgs) {

            AbstractMissionWallController.this.mActivityControlProvider.executeOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Collection<Application>, Void, Void>() {
                        @Override
                        protected Void doInBackground(Collection<Application>... params) {
                            synchronized (mSetsUsageSync) {

                                Collection<Application> apps = params[0];

                                // Matches are collected first and added afterwards because
                                // addMissionEntry removes from the pending set, and changing a
                                // TreeSet while iterating it throws
                                // ConcurrentModificationException.
                                Collection<Mission> missionsToUpdate = new ArrayList<>();

                                // Check which missions match the updated apps.
                                for (Application app : apps) {
                                    for (MissionWallEntry pending : mPendingMissionWallEntries) {
                                        if (pending.getMission().getGameId().equals(app.getExternalId())) {
                                            // Caching the app before addMissionEntry lets
                                            // getMissionApp find it without another repository
                                            // lookup, so the rebuilt entry lands in the ready set.
                                            mMissionIdToAppCache.put(pending.getMission().getID(), app);
                                            missionsToUpdate.add(pending.getMission());
                                        }
                                    }
                                }

                                // Hooray, add those missions!
                                for(Mission m : missionsToUpdate) {
                                    if (m != null) {
                                        addMissionEntry(m, true);
                                    }
                                    else {
                                        Ln.v("dammit, mission is null! wtf?");
                                    }
                                }
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            synchronized (mSetsUsageSync) {
                                // The ready set is sent even when no pending mission matched.
                                mView.setMissions(mReadyMissionWallEntries);
                            }
                        }
                    }.execute(new Collection[]{eventArgs.getAffected()});
                }
            });
        }
    }

    /**
     * Adds or refreshes entries for the missions the mission repository reports; the work is
     * posted to the main handler so the AsyncTask starts on the UI thread.
     */
    private class MissionRepositoryObserver implements IObserver<ListChangedEventArgs> {

        @Override
        public void onChanged(IObservable<ListChangedEventArgs> sender, final ListChangedEventArgs eventArgs) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    new AsyncTask<Collection<Mission>, Void, Void>() {

                        @Override
                        protected Void doInBackground(Collection<Mission>... params) {
                            synchronized (mSetsUsageSync) {

                                Collection<Mission> missions = params[0];
                                // Only Update events replace existing entries; for other actions
                                // an entry equal to one already present is ignored by the set.
                                boolean isUpdateAction = (eventArgs.getAction() == ListChangedEventArgs.Action.Update);

                                for (Mission m : missions) {
                                    Ln.v("Received onChanged() from the mission repo (isUpdate: %b) on mission: %s", isUpdateAction, m.toString());
                                    addMissionEntry(m, isUpdateAction);
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            synchronized (mSetsUsageSync) {
                                mView.setMissions(mReadyMissionWallEntries);
                            }
                        }
                    }.execute(new Collection[]{eventArgs.getAffected()});
                }
            });
        }
    }

    /**
     * Wraps a mission together with its app's name and installed flag as known when the entry was
     * built. Its identity is the pair of game id and badge id, used by equals, hashCode and,
     * through MissionWallEntryComparator, by the sorted sets.
     */
    public static class MissionWallEntry {

        private Mission mMission;
        private String mAppName;
        private boolean mIsAppInstalled;

        /**
         * Holds the most recent computed hashcode for the mission
         */
        private int mCachedHashCode = 0;

        /**
         * Creates a new instance of the <strong>MissionWallEntry</strong> class.
         * @param mission The <strong>Mission</strong> object wrapped in this MissionWallEntry instance.
         * @param missionAppName The name of the app associated with the mission. Pass null string if it hasn't
         *        been resolved yet.
         * @param isAppInstalled Whether the app associated with mission is installed or not.
         */
        public MissionWallEntry(Mission mission, String missionAppName, boolean isAppInstalled) {

            if (mission == null) {
                throw new IllegalArgumentException("Mission cannot be null in a MissionWallEntry!");
            }

            mMission = mission;
            mAppName = missionAppName;
            mIsAppInstalled = isAppInstalled;
        }

        @Override
        public boolean equals(Object obj) {

            // Entries are equal when their missions share the same badge and game ids.
            if (obj instanceof MissionWallEntry) {
                Mission otherMission = ((MissionWallEntry)obj).getMission();
                return (otherMission.getBadgeId().equals(this.getMission().getBadgeId()) &&
                    otherMission.getGameId().equals(this.getMission().getGameId()));
            }

            else {
                return false;
            }
        }

        public String getAppName() {
            return mAppName;
        }

        public Mission getMission() {
            return mMission;
        }

        @Override
        public int hashCode() {
            if (mCachedHashCode == 0) {
                // Computed on first call from the same two ids that equals compares, so equal
                // entries get equal hashes; 0 marks the value as not yet computed.
                mCachedHashCode = (mMission.getGameId() + mMission.getBadgeId()).hashCode();
            }

            return mCachedHashCode;
        }

        public boolean isAppInstalled() {
            return mIsAppInstalled;
        }

        public void setAppName(String appName) {
            this.mAppName = appName;
        }

        public void setIsAppInstalled(boolean mIsAppInstalled) {
            this.mIsAppInstalled = mIsAppInstalled;
        }

        public void setMission(Mission mission) {
            mMission = mission;
        }
    }

    /**
     * Orders entries by the awards manager's mission comparator for the current sort order, then
     * breaks ties by game id and badge id compared as strings.
     */
    private static class MissionWallEntryComparator implements Comparator<MissionWallEntry> {

        /**
         * Comparator used to sort the wrapped missions.
         */
        private Comparator<Mission> mMissionComparator;

        public MissionWallEntryComparator(Comparator<Mission> missionComparator) {
            mMissionComparator = missionComparator;
        }

        @Override
        public int compare(MissionWallEntry lhs, MissionWallEntry rhs) {
            // Equal entries compare as 0, so a TreeSet keeps only one of them. When the mission
            // comparator ties on entries that are not equal, ordering by game id and then badge id
            // stops the set from dropping one of them.
            if (lhs.equals(rhs)) {
                return 0;
            }

            else {
                int comparisonRes = mMissionComparator.compare(lhs.getMission(), rhs.getMission());
                if ((comparisonRes == 0) && (!lhs.getMission().equals(rhs.getMission()))) {
                    // String.valueOf turns a null id into "null" rather than throwing. Example:
                    // game ids "g1" and "g2" give a negative result, so the g1 entry sorts first.
                    comparisonRes = String.valueOf(lhs.getMission().getGameId()).compareTo(String.valueOf(rhs.getMission().getGameId()));
                    if (comparisonRes == 0) {
                        comparisonRes = String.valueOf(lhs.getMission().getBadgeId()).compareTo(String.valueOf(rhs.getMission().getBadgeId()));
                    }
                    return comparisonRes;
                }

                else {
                    return comparisonRes;
                }
            }
        }
    }
}
