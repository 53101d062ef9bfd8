/*
 * Keeps the local application catalog in step with a catalog source: bundled local assets during
 * bootstrap, or the server during sync. Both paths share one pipeline. It fetches categories,
 * picks the catalog resolution closest to the screen, fetches and parses the catalog, creates
 * newly seen apps in the repository and queues thumbnail downloads. It then runs the downloads on
 * the injected executor and copies the results onto the stored application objects in one batch
 * update. configure must be called first, or bootstrap and sync return false; the server timestamp
 * captured during a fetch is saved only when the whole sync succeeds.
 */
package norrolio.gameconsole.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.gameconsole.bootstrap.AbstractBootstrapper;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.sync.retrival.CatalogSize;
import norrolio.gameconsole.sync.retrival.LocalAssetsRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.ServerRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.SyncDataRetrivalStrategy;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for synchronizing the apps catalog db with the
 * apps fetched from the server.
 * 
 */
public class CatalogSyncAdapter extends AbstractBootstrapper implements SyncAdapter {

    /**
     * Set only by configure; bootstrap and sync both refuse to run while it is false.
     */
    private boolean mConfigured = false;
    /**
     * Defaults to true and is only handed to the server strategy built in sync; the local
     * bootstrap path never reads it.
     */
    private boolean mBypassNetworkCache = true;

    protected final Context mContext;
    protected final IAppRepository mAppRepository;

    protected final IResourceHelper mResourceHelper;

    protected final IConnectivityMonitor mConnMon;

    protected final IAppManager mAppManager;

    /**
     * The four endpoints stored by configure and passed unchanged to each new server strategy.
     */
    private String mCategoriesUrl;
    private String mResolutionsUrl;
    private String mCatalogUrl;
    private String mMissionsUrl;

    private final SyncAdaptersUtils mAdapterUtil;
    private final Executor mExecutor;

    /**
     * Server clock value captured by updateCatalog after the catalog request; sync clears it at
     * the start of each run and saves it as the next request timestamp only when the update
     * succeeds.
     */
    private long mCurrentServerSyncTime = 0;

    /**
     * Key under which SyncAdaptersUtils loads and saves the timestamp; it differs from the name
     * returned by getAdapterName.
     */
    private static final String ADAPTER_NAME = "CatalogSyncAdapter";

    @Inject
    public CatalogSyncAdapter(final Context context,
            final IAppRepository apps,
            final IResourceHelper resourceHelper,
            final IConnectivityMonitor connMon,
            final IAppManager appManager,
            final Executor executor)
    {
        super(UUID.fromString("d5a27fd2-b2e8-4c14-949a-58e81343537b"));
        Ln.v("CatalogSyncAdapter Created");
        mContext = context;
        mAppRepository = apps;
        mResourceHelper = resourceHelper;
        mConnMon = connMon;
        mAppManager = appManager;
        mExecutor = executor;

        mAdapterUtil = new SyncAdaptersUtils(mContext, ADAPTER_NAME);
        mCurrentServerSyncTime = 0L;
    }

    /**
     * Copies catalog data from a freshly parsed application onto the instance read from the
     * repository, so the stored object is the one passed to batchUpdate. State, viewability,
     * external id and thumbnail URL are not copied, and the thumbnail comes from the parsed app's
     * transient thumbnail, which a download task may have filled.
     */
    private void updateApp(final Application destApp, final Application updatedApp)
    {
        destApp.setName(updatedApp.getName());
        destApp.setPackage(updatedApp.getPackage());
        destApp.setAPKPath(updatedApp.getAPKPath());
        destApp.setFree(updatedApp.isFree());
        destApp.setNew(updatedApp.isNew());
        destApp.setCategories(updatedApp.getCategories());
        destApp.setDescription(updatedApp.getDescription());
        destApp.setThumbnail(updatedApp.getTransientThumbnail());
        destApp.setSortOrder(updatedApp.getSortOrder());
    }

    /**
     * Fills the catalog from bundled assets without checking connectivity; the preferences are
     * marked bootstrapped only on full success, so a failed run leaves them unmarked.
     */
    @Override
    public boolean bootstrap(SharedPreferences p, Countdown timeout)
            throws IOException
    {
        if(!mConfigured) {
            Ln.w("CatalogSyncAdapter wasn't configured - will not sync");
            return false;
        }
        Ln.v("Bootstrapping catalog...");
        LocalAssetsRetrivalStrategy localStrategy = new LocalAssetsRetrivalStrategy(mContext, mResourceHelper);
        boolean success = performLocalCatalogUpdate(localStrategy, timeout);
        if(success)
            markBootstrapped(p);
        return success;
    }

    /**
     * Must run before bootstrap or sync; the four URLs are stored exactly as given, with no
     * checks.
     */
    public void configure(final String categoriesUrl,
            final String resolutionsUrl,
            final String catalogUrl,
            final String missionsUrl)
    {
        mCategoriesUrl = categoriesUrl;
        mResolutionsUrl = resolutionsUrl;
        mCatalogUrl = catalogUrl;
        mMissionsUrl = missionsUrl;
        mConfigured = true;
    }

    @Override
    public String getAdapterName()
    {
        return "catalog";
    }

    /**
     * Returns a value indicating whether network cache is bypassed.
     *
     * @return	true if the network cache is bypassed
     */
    public boolean isBypassNetworkCache()
    {
        return mBypassNetworkCache;
    }

    @Override
    public boolean isForActiveUsersOnly()
    {
        return true;
    }

    /**
     * Two phases: updateCatalog parses everything and collects thumbnail tasks without running
     * them, and only if it fully succeeds does updateLocalRepository execute the tasks and write
     * updates. A false first phase means no download is started.
     */
    public boolean performLocalCatalogUpdate(final SyncDataRetrivalStrategy strategy,
            final Countdown timeout)
    {
        List<Application> apps = new ArrayList<Application>();
        List<Callable<Application> > tasks = new ArrayList<Callable<Application> >();
        if(!updateCatalog(strategy, apps, tasks, timeout))
            return false;
        return updateLocalRepository(apps, tasks, new ExecutorCompletionService<Application>(mExecutor));
    }

    /**
     * Selects one of the available catalog sizes that most fits the current
     * screen resolution.
     * 
     * @return		A CatalogSize object or null if no available resolution was found
     * @throws JSONException
     */
    public CatalogSize selectCatalog(final SyncDataRetrivalStrategy strategy, final Countdown timeout) throws JSONException {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point outSize = new Point();
        display.getSize(outSize);

        int bestW = 0, bestH = 0;

        // A 1920x1080 landscape display becomes w=1080, h=1920 after the swap below; candidate
        // sizes are compared exactly as listed, without any swap.
        int w = outSize.x;
        int h = outSize.y;

        if (w > h) { // normalize to portrait orientation
            int tmp = w;
            w = h;
            h = tmp;
        }

        Ln.v("Screen size: " + w + "x" + h);

        // A null answer means no resolution list was available and is reported as no selection
        // instead of an exception.
        String raw = strategy.getResolutionsJson((int) timeout.remaining());
        if(raw == null) {
            Ln.e("Error getting supported resolutions - content is missing or emptyd");
            return null;
        }
        Ln.v("Raw data recieved - %s", raw);

        JSONObject root = new JSONObject(raw);
        // The loop keeps the candidate with the smallest sum of width and height differences, and
        // the strict comparison keeps the first of equal candidates. For a 1080x1920 screen,
        // 720x1280 scores 360+640=1000 and 1080x1920 scores 0, so the latter wins.
        int minDiff = Integer.MAX_VALUE;
        JSONArray d = root.getJSONArray("d");
        int length = d.length();
        for (int i = 0; i < length; i++) {
            if (!d.isNull(i)) {
                JSONObject jres = d.getJSONObject(i);
                int candW = jres.getInt("w");
                int candH = jres.getInt("h");
                int diff = AndroidUtils.abs(w - candW) + AndroidUtils.abs(h - candH);
                if (diff < minDiff) {
                    bestW = candW;
                    bestH = candH;
                    minDiff = diff;
                }
            }
        }
        // Still 0x0 means the list was empty or held only nulls; a listed 0x0 size would also end
        // here.
        if (bestW == 0 && bestH == 0)
        {
            Ln.w("Can't find best resolution - maybe file has no supported resolutions?");
            return null;
        }

        Ln.v("Selected catalog size: " + bestW + "x" + bestH);
        CatalogSize selectedCatalogSize = new CatalogSize();
        selectedCatalogSize.Width = bestW;
        selectedCatalogSize.Height = bestH;

        return selectedCatalogSize;
    }

    public void setBypassNetworkCache(final boolean bypass)
    {
        mBypassNetworkCache = bypass;
    }

    /**
     * Pulls the catalog from the server starting at the saved timestamp, failing fast before any
     * fetch when unconfigured or offline.
     */
    @Override
    public boolean sync(final Countdown timeout) {
        if(!mConfigured) {
            Ln.w("CatalogSyncAdapter wasn't configured - will not sync");
            return false;
        }
        if(!mConnMon.isConnected()) {
            Ln.v("No data connection - cannot sync catalog");
            return false;
        }
        // Cleared before each run; updateCatalog sets it again once the catalog has been
        // requested.
        mCurrentServerSyncTime = 0L;
        long timestamp = mAdapterUtil.LoadAdapterTimestamp();

        if (Ln.isDebugEnabled())
        {
            Ln.d("%s will use %d timestamp", ADAPTER_NAME, timestamp);
        }

        Ln.v("Updating catalog from server...");
        SyncDataRetrivalStrategy strategy =
                new ServerRetrivalStrategy(
                        timestamp,
                        isBypassNetworkCache(),
                        mCategoriesUrl,
                        mResolutionsUrl,
                        mCatalogUrl,
                        mMissionsUrl);
        
        boolean success = performLocalCatalogUpdate(strategy, timeout);
        if(success)
        {
            if (Ln.isDebugEnabled())
            {
                Ln.d("%s new timestamp %d retreived from server", ADAPTER_NAME, mCurrentServerSyncTime);
            }
            // Because this runs only on success, after any failure, even one failed thumbnail, the
            // next sync asks again from the old timestamp.
            mAdapterUtil.SaveAdapterTimestamp(mCurrentServerSyncTime);
        }
        return success;
    }

    /**
     * Parses the given apps, creates the new ones in the repository,
     * prepares thumbnail download tasks and assigns the categories.
     *
     * Existing applications are not updated here; they should be updated
     * only after the image downloads have completed successfully
     * (in order to make the update atomic)
     *
     * @param appList		JSONObject containing the apps JSON array.
     * @return				A value indicating whether the update succeeded
     * @throws IOException
     */
    public boolean updateApplications(final JSONObject appList,
            final SyncDataRetrivalStrategy strategy,
            final Collection<Application> oldApps,
            final Map<String,List<String>> gameCategory,
            final List<Callable<Application> > tasks,
            final Countdown timeout) throws IOException
    {

        try {
            Map<String,Application> externalIdToApp = new HashMap<String, Application>();
            List<Application> newApps = new ArrayList<Application>();

            // Names of installed packages decide below whether each parsed app starts as Installed
            // or Remote.
            PackageManager pm = mContext.getPackageManager();
            List<PackageInfo> packageList = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
            Set<String> installedPackageNames = new HashSet<String>();
            for(PackageInfo p: packageList)
            {
                installedPackageNames.add(p.packageName);
            }

            if(timeout != null && timeout.expired())
            {
                Ln.d("Aborting sync - timeout");
                return false;
            }

            // External ids already stored decide which parsed apps are new; a failed query aborts,
            // since every app would otherwise be taken as new.
            Set<String> existigExternalIDs = new HashSet<String>();
            try
            {
                for (Application app: mAppRepository.getAll())
                {
                    existigExternalIDs.add(app.getExternalId());
                }
            }
            catch (IOException ex)
            {
                Ln.e(ex, "Can't query for all applications");
                // won't be good
                return false;
            }

            JSONArray d = appList.getJSONArray("d");
            final int length = d.length();
            // Null array slots are skipped but still count toward the index, so sort orders follow
            // array positions starting at 1.
            for (int i = 0; i < length; i++) {
                if (!d.isNull(i)) {
                    JSONObject jobj = d.getJSONObject(i);
                    // Only AppUri may be null; a missing Name, Package, Description, ExternalId,
                    // ThumnailUrl or IsUpdated field throws JSONException, which the outer catch
                    // turns into false for the whole update.
                    final String appPath = jobj.isNull("AppUri") ? null : jobj.getString("AppUri");
                    final String name = jobj.getString("Name");
                    final String packageName = jobj.getString("Package");
                    final String description = jobj.getString("Description");
                    final String externalId = jobj.getString("ExternalId");
                    final String thumUrl = jobj.getString("ThumnailUrl"); 
                    final boolean isUpdated = jobj.getBoolean("IsUpdated");
                    // free defaults to true when the key is absent, and new defaults to false.
                    boolean isFree = jobj.has("free") ? jobj.getBoolean("free") : true;
                    final boolean isNew = jobj.optBoolean("new", false);


                    final Application app = new Application();
                    app.setAPKPath(appPath);
                    app.setName(name);
                    app.setThumbnailUrl(thumUrl);
                    app.setPackage(packageName);
                    app.setViewable(true);
                    app.setNew(isNew);
                    app.setDescription(description);
                    app.setExternalId(externalId);

                    if (installedPackageNames.contains(packageName))
                    {
                        app.setState(Application.State.Installed);
                    }
                    else
                    {
                        app.setState(Application.State.Remote);
                    }
                    app.setFree(isFree);
                    app.setSortOrder(i +1);
                    
                    // A mutable holder, because the anonymous task below can only capture final
                    // locals; true means the app already exists in the repository.
                    final AtomicBoolean toUpdate = new AtomicBoolean(true);
                    if (!existigExternalIDs.contains(app.getExternalId())) {
                        Ln.v("Found new application: %s", app.getExternalId());
                        toUpdate.set(false);
                        newApps.add(app);
                    }

                    // Downloads are queued for every new app and for existing apps flagged
                    // IsUpdated; other existing apps get no task and are refreshed from catalog
                    // data alone in updateLocalRepository.
                    if (!toUpdate.get() || isUpdated) {
                        tasks.add(new Callable<Application>() {
                            @Override
                            public Application call() throws Exception {
                                // Runs on the executor; once the countdown has expired the task
                                // fails with TimeoutException, which reaches updateLocalRepository
                                // as an ExecutionException.
                                if (timeout != null && timeout.expired())
                                    throw new TimeoutException();

                                // The second argument is true for apps that are new to the
                                // repository and for existing apps marked updated.
                                byte[] thumbnail = strategy.getImage(thumUrl, !toUpdate.get() || isUpdated,  (int) timeout.remaining());
                                // A new app cannot be stored without a thumbnail, so its task
                                // fails. An existing app whose download fails keeps its other
                                // changes and gets a null thumbnail.
                                if (thumbnail == null)
                                {
                                    if (!toUpdate.get())
                                        throw new IOException(AndroidUtils.usFormat("Can't download thumbnail for: %s", app.getExternalId()));
                                    else
                                        app.setThumbnail(null);
                                }
                                else {
                                    app.setThumbnail(thumbnail);
                                }

                                return app;
                            }
                        });
                    }
                    
                    // Every parsed app, new or existing, goes into the caller's collection and
                    // into the id map used for categories.
                    externalIdToApp.put(app.getExternalId(), app);
                    oldApps.add(app);
                }
            }

            boolean success = true;
            try
            {
                // New apps are stored before their thumbnails download, so updateLocalRepository
                // can find them by external id when their tasks finish. A failure here makes the
                // result false, and then no task runs.
                mAppRepository.batchCreate(newApps);
            }
            catch (IOException e)
            {
                Ln.e("Can't create applications: %s", newApps.toString());
                e.printStackTrace();
                success = false;
            }
            

            // Categories are set on the parsed objects after batchCreate and reach storage through
            // updateApp in the later batch update. Order counts only ids present in this catalog:
            // for ids a, x, b with x absent, a gets 0 and b gets 1.
            for (Map.Entry<String,List<String>> entry: gameCategory.entrySet()) {
                int sortOrder = 0;
                for (String extId: entry.getValue()) {
                    if (!externalIdToApp.containsKey(extId))
                        continue;

                    Application app = externalIdToApp.get(extId);
                    app.setCategory(entry.getKey(), sortOrder++);
                    Ln.v("Adding category '%s' to app '%s'", entry.getKey(), app.getExternalId());
                }
            }
            
            return success;

        } catch (JSONException e) {
            Ln.e(e, "Cannot updateApplications");
            return false;
        }
    }

    /**
     * @param apps - will contain the applications from the catalog
     * @param tasks - will contain download task for application image thumbnails
     */
    public boolean updateCatalog(final SyncDataRetrivalStrategy strategy,
            final Collection<Application> apps,
            final List<Callable<Application> > tasks,
            final Countdown timeout)
    {
        // Steps run in order categories, resolution, catalog, because the catalog request needs
        // the chosen size and parsing needs the category map. Any exception ends the update with
        // false; a JSONException is logged only when debug logging is on.
        try {
            Map<String, List<String> > categoriesMap = new HashMap<String, List<String> >();
            
            if (!updateCategories(strategy, categoriesMap, timeout))
                return false;

            if(timeout != null && timeout.expired())
            {
                Ln.d("Aborting sync - timeout");
                return false;
            }

            CatalogSize size = selectCatalog(strategy, timeout);
            if (size == null)
                return false;

            String raw = strategy.getCatalogJson(size, (int) timeout.remaining());
            // Captured even when the checks below then fail; sync saves it only on overall
            // success.
            mCurrentServerSyncTime = strategy.getServerCurrentTimestamp();

            if(timeout != null && timeout.expired())
            {
                Ln.d("Aborting sync - timeout");
                return false;
            }

            if (raw == null) {
                Ln.d("error getting catalog - content is missing or empty");
                return false;
            }

            Ln.v("raw data recieved - %s", raw);

            JSONObject root = new JSONObject(raw);
            return updateApplications(root, strategy, apps, categoriesMap, tasks, timeout);
        } catch (Exception e) {
            if (Ln.isDebugEnabled())
                Ln.e(e, "error reading apps data file");
            else {
                if (e instanceof JSONException)
                    return false;

                Ln.e(e, "error reading apps data file");
            }
        }

        return false;
    }

    /**
     * Builds a map from category name to the ordered external ids it lists, skipping null entries
     * and null ids. A later entry with the same name replaces an earlier one. Returns false only
     * when the strategy has no categories data; malformed JSON throws to the caller.
     */
    public boolean updateCategories(SyncDataRetrivalStrategy strategy, Map<String, List<String> > categoryMap, Countdown timeout) throws URISyntaxException, ClientProtocolException, IOException, JSONException {
        String raw = strategy.getCategoriesJson((int) timeout.remaining());

        if(raw == null)
            return false;

        Ln.v("raw data recieved - %s", raw);

        JSONObject root = new JSONObject(raw);
        JSONArray d = root.getJSONArray("d");
        final int length = d.length();
        for (int i = 0; i < length; i++) {
            if (!d.isNull(i)) {
                JSONObject jobj = d.getJSONObject(i);
                String name = jobj.getString("Name");
                JSONArray apps = jobj.getJSONArray("Apps");
                
                List<String> appList = new ArrayList<String>();
                for (int j = 0; j < apps.length(); j++) {
                    if (!apps.isNull(j))
                        appList.add(apps.getString(j));
                          
                }
                
                categoryMap.put(name, appList);
                Ln.v("Category: %s has apps: %s", name, appList);
            }
        }

        return true;
    }

    /**
     * Runs the queued downloads and writes one batch update of repository instances. A failed task
     * or unmatched id marks the result false while the other apps are still written; interruption
     * returns at once with nothing written.
     */
    public boolean updateLocalRepository(final Collection<Application> apps, final List<Callable<Application>> tasks, CompletionService<Application> completionService) {
        boolean success = false;

        Ln.v("Updating local repository...");
        int tasksCount = tasks.size();

        Ln.v("Submitting %d download tasks...", tasksCount);
        // Submitting before reading the repository lets downloads run while the lookup happens.
        for (Callable<Application> task: tasks) {
            completionService.submit(task);
        }


        // Read after updateApplications has created the new apps, so new and existing apps should
        // both be found here.
        Map<String,Application> externalIdToOldApp = new HashMap<String, Application>();
        try
        {
            for (Application app: mAppRepository.getAll())
            {
                externalIdToOldApp.put(app.getExternalId(), app);
            }
        }
        catch (IOException ex)
        {
            Ln.e(ex, "Can't query for all applications");
            // won't be good
            return false;
        }

        final Map<String,Application> completedDownloads = new HashMap<String, Application>();
        success = true;
        // Exactly one take per submitted task, in completion order rather than submission order.
        for (int i = 0; i < tasksCount; i++)
        {
            Future<Application> future = null;
            try {

                Ln.v("Waiting for next download to finish... (%d more to go)", tasksCount-i);
                future = completionService.take();
            } catch (InterruptedException e) {
                Ln.d("Aborted!");
                return false;
            }

            try {
                Application app = future.get();
                // A result whose id is not stored counts as a failure and is not written.
                if (!externalIdToOldApp.containsKey(app.getExternalId()))
                {
                    Ln.e("Error - did #updateApplications complete?");
                    success = false;
                    continue;
                }

                Application oldApp = externalIdToOldApp.get(app.getExternalId());
                updateApp(oldApp, app);
                completedDownloads.put(app.getExternalId(), oldApp);

            } catch (InterruptedException e) {
                Ln.v("Aborted!");
                return false;
            } catch (ExecutionException e) {
                // Covers failed downloads and expired countdowns thrown inside a task; that app is
                // not recorded in this loop.
                Ln.e(e, "Can't download thumbnail for application");
                success = false;
            }
        }

        // Apps without a recorded download, whether they had no task or their task failed, are
        // still refreshed from catalog data; keying by external id keeps any app from being
        // updated twice.
        for (Application app : apps)
        {
            if (completedDownloads.containsKey(app.getExternalId()))
                continue;

            if (!externalIdToOldApp.containsKey(app.getExternalId()))
            {
                Ln.e("Error - did #updateApplications complete?");
                success = false;
                continue;
            }

            Application oldApp = externalIdToOldApp.get(app.getExternalId());
            updateApp(oldApp, app);
            completedDownloads.put(app.getExternalId(), oldApp);
        }

        try
        {
            Ln.d("Updating applications: %s", completedDownloads.toString());
            // Only stored apps matched in this catalog are updated; stored apps absent from it are
            // left as they are.
            mAppRepository.batchUpdate(completedDownloads.values());
        }
        catch (IOException e)
        {
            Ln.e("Can't update application", e);
            e.printStackTrace();
            success = false;
        }

        Ln.d("Sync finished " + ( success ? "successfully" : "with errors"));

        return success;
    }
}
