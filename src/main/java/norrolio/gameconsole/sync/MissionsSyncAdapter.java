/*
 * Keeps the local mission repository in step with a missions feed, read from bundled assets during
 * bootstrap or from the server during a regular sync, with both paths running through
 * performMissionSync and a retrieval strategy. configure must be called first; until then
 * bootstrap and sync both return false and change nothing. Each record is parsed and matched
 * against the repository by game id and badge id. New missions need an icon and are inserted in
 * one batch at the end, while changed existing missions are updated in place, and each insert or
 * update posts a mailslot message. The server timestamp reported by the strategy is saved only
 * after a fully successful server sync, so the next sync starts from it.
 */
package norrolio.gameconsole.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.DateUtils;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.gameconsole.bootstrap.AbstractBootstrapper;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.MissionUpdatedMessage;
import norrolio.gameconsole.core.models.messages.NewMissionMessage;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.sync.retrival.LocalAssetsRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.ServerRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.SyncDataRetrivalStrategy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionsSyncAdapter extends AbstractBootstrapper implements SyncAdapter {

    /********** Private Constants **********/

    private static final String ADAPTER_NAME = "MissionsSyncAdapter";

	
	/********** Members **********/

	protected final Context mContext;
	protected final MailslotService mMailslotService;
	protected final IAwardsManager mAwardsManager;
	protected final IAppManager mAppManager;
	protected final IMissionRepository mMissionRepository;
	protected final IResourceHelper mResourceHelper;
    protected final IConnectivityMonitor mConnMon;
	private final SyncAdaptersUtils mAdapterUtil;
	
	/**
	 * The four endpoints set by configure, passed unchanged to ServerRetrivalStrategy in sync.
	 */
	private String mCategoriesUrl;
	private String mResolutionsUrl;
	private String mCatalogUrl;
	private String mMissionsUrl;
	
	/**
	 * Starts true, so getUrl returns the dontCacheUrl form and the server strategy is told to
	 * bypass caching until setBypassNetworkCache(false) is called.
	 */
	private boolean mBypassNetworkCache = true;
	private boolean mIsTestMode = false;
    /**
     * Set only by configure; bootstrap and sync test it before doing any work.
     */
    private boolean mConfigured = false;
    /**
     * Written by every performMissionSync run that gets past the feed fetch, including bootstrap's
     * local run; sync reads it right after its own run, so the saved value always comes from that
     * same run.
     */
    private long mCurrentServerSyncTime;
	
	/********** Methods **********/

	@Inject
	public MissionsSyncAdapter(Context context, 
			IMissionRepository missionRepository,
			IAwardsManager awardsManager,
			IAppManager appManager,
			MailslotService mailslot,
            IResourceHelper resHelper,
            IConnectivityMonitor connMon) {
		super(UUID.fromString("beec06d7-a07f-4695-857c-4746df212493"));

		mContext = context;
		mMailslotService = mailslot;
		mAwardsManager =  awardsManager;
		mAppManager = appManager;
		mMissionRepository = missionRepository;
		mResourceHelper = resHelper;
        mConnMon = connMon;
		
		// Keyed by ADAPTER_NAME rather than getAdapterName, so the stored key is
		// "MissionsSyncAdapter.LastTimestamp", not "missions...".
		mAdapterUtil = new SyncAdaptersUtils(mContext, ADAPTER_NAME);

        mCurrentServerSyncTime = 0;
	}

    @Override
    public boolean bootstrap(SharedPreferences prefs, Countdown timer) throws IOException {
        if (!mConfigured){
            Ln.w("MissionSyncAdapter wasn't configured - will not sync");
            return false;
        }

        // Bootstrap reads the bundled assets instead of the network. markBootstrapped is reached
        // only on a fully successful run, so any bad record, missing new icon or timeout leaves it
        // unmarked.
        if(performMissionSync(new LocalAssetsRetrivalStrategy(mContext, mResourceHelper), timer)){
            markBootstrapped(prefs);
            return true;
        }

        return false;
    }

    /**
     * Calling this again replaces all four endpoints. No value is checked here.
     */
    public void configure(String categoriesUrl,
                          String resolutionsUrl,
                          String catalogUrl,
                          String missionsUrl) {
        mCategoriesUrl = categoriesUrl;
        mResolutionsUrl = resolutionsUrl;
        mCatalogUrl = catalogUrl;
        mMissionsUrl = missionsUrl;

        mConfigured = true;
    }

    @Override
    public String getAdapterName() {
		return "missions";
	}
	
	/**
	 * With bypass on (the default) the url is passed through HttpUtils.dontCacheUrl; otherwise it
	 * is returned unchanged.
	 */
	protected String getUrl(String url) {
		return isBypassNetworkCache() ? HttpUtils.dontCacheUrl(url) : url;
	}

	public boolean isBypassNetworkCache() {
		return mBypassNetworkCache;
	}

	@Override
	public boolean isForActiveUsersOnly() {
		return true;
	}

	/**
	 * Every key except "coins" is required, so a missing one throws JSONException; "coins"
	 * defaults to 0. The date goes through DateUtils.parseDate and may throw ParseException.
	 * completed always starts false, and the icon is not set here; performMissionSync sets both
	 * later.
	 */
	protected Mission missionFromJson(JSONObject jsonMission, SyncDataRetrivalStrategy strategy) throws JSONException, ParseException {
		Mission mission = new Mission();
		mission.setAfterDesc(jsonMission.getString("after"));
		mission.setBadgeId(jsonMission.getString("badge"));
		mission.setBeforeDesc(jsonMission.getString("before"));
		mission.setCreationDate(DateUtils.parseDate(jsonMission.getString("date")));
		mission.setGameId(jsonMission.getString("game"));
		mission.setXp(jsonMission.getInt("xp"));
		mission.setCoins(jsonMission.has("coins") ? jsonMission.getInt("coins") : 0);
		mission.setCompleted(false);
		mission.setDeprecated(jsonMission.getBoolean("deprecated"));
		mission.setSortOrder(jsonMission.getInt("sort"));
		mission.setAwardDialogTitle(jsonMission.getString("awardTitle"));
		mission.setAwardDialogSubtitle(jsonMission.getString("awardSubtitle"));
		mission.setAwardDialogDescription(jsonMission.getString("awardDescription"));
        mission.setTitle(jsonMission.getString("title"));
        mission.setIsClientNeeedToUpdateImages(jsonMission.getBoolean("IsUpdated"));

		return mission;
	}

	/**
	 * Returns true only when the feed was non-empty, every record decoded, every new mission got
	 * an icon, nothing timed out and nothing threw. Records that fail are skipped while the rest
	 * are still written, so a false result can follow partial changes to the repository.
	 */
	protected boolean performMissionSync(SyncDataRetrivalStrategy strategy, Countdown timer) {
		boolean success = true;
		boolean synced = false;
		long start = System.currentTimeMillis();		
		byte[] mIcon;
		// Fetch the missions JSON through the retrieval strategy
		String json;
		try {
			// The timer's remaining time, cast to int, is the fetch budget. Every later fetch
			// recomputes it, so all requests share one deadline.
			json = strategy.getMissionsJson((int) timer.remaining());
            mCurrentServerSyncTime = strategy.getServerCurrentTimestamp();

			Ln.v("Got missions JSON: %s",json);

			// Returning here skips batchCreate and the closing summary, so nothing from this run
			// is written.
			if (timer != null && timer.expired()){
				Ln.d("Aborting sync - timeout");
				success = false; //timeout occurred
				return success;
			} else {
				if (StringUtils.isNotEmpty(json)) {
					// Whitespace and CR/LF are stripped so the "{" check below sees the first real
					// character.
					json = json.trim();
					json = json.replace("\n", "");
					json = json.replace("\r", "");
					JSONArray d = null;
					// Two shapes are accepted: an object that wraps the array under "d", as in
					// {"d":[...]}, or a bare array [...].
					if (json.startsWith("{")) {
						try {
							JSONObject jobj = new JSONObject(json);
							d = jobj.getJSONArray("d");
						} catch (JSONException e) {
							// ignore
						}
					} else {
						d = new JSONArray(json);
					}

					// New missions are gathered here and inserted once by batchCreate after the
					// loop.
					List<Mission> missionsToAdd = new ArrayList<Mission>();
                    for (int i = 0; i < d.length(); i++) {
                        JSONObject jsonMission = d.getJSONObject(i);
                        Mission newMission = null;
                        // A record that fails to decode marks the run as failed, but the loop goes
                        // on with the next record.
                        try {
                            newMission = missionFromJson(jsonMission, strategy);
                        } catch (Exception ex) {
                            Ln.e("Can't decode mission from JSON: %s.Exception: %s", jsonMission.toString(), ex);
                            ex.printStackTrace();
                        }

                        if (newMission == null) {
                            success = false;
                        } else {
                            // Check if we already have the mission we are fetching in our repository
                            Mission existingMission = mMissionRepository.get(newMission.getGameId(), newMission.getBadgeId());
                            // Existing missions only refetch their icon when flagged as updated
                            if (existingMission != null) {
                                // mIcon is declared outside the loop, so it must be cleared here
                                // or the previous record's icon would be attached to this mission.
                                mIcon = null;
                                if (newMission.getIsClientNeeedToUpdateImages()) {
                                    mIcon = strategy.getImage(jsonMission.getString("icon"), true, (int) timer.remaining());
                                }
                            } else {
                                mIcon = strategy.getImage(jsonMission.getString("icon"), true, (int) timer.remaining());
                            }

                            // A timeout after an icon fetch aborts the whole run. Updates already
                            // written stay, but the queued new missions are dropped.
                            if (timer != null && timer.expired()) {
                                Ln.d("Aborting sync - timeout");
                                success = false; //timeout occurred
                                return success;
                            }

                            // A missing icon is fatal only for a new mission: that record is
                            // skipped and the run fails. An existing mission goes on without
                            // setIcon being called.
                            if (null != mIcon) {
                                newMission.setIcon(mIcon);
                            } else {
                                if (existingMission == null) {
                                    if (Ln.isDebugEnabled()) {
                                        Ln.d("Error getting mission icon - content is missing or empty. Timer remaining: "
                                                + (timer == null ? "No Timer" : (int) timer.remaining())
                                                + " , Requested icon url: " + jsonMission.getString("icon"));
                                    }
                                    success = false;
                                    continue;
                                }
                            }

                            Application app;
                            if (existingMission != null) {
                                app = mAppManager.getLocalRepository().getByExternalId(existingMission.getGameId());
                            } else {
                                app = mAppManager.getLocalRepository().getByExternalId(newMission.getGameId());
                            }

                            // Missions not yet stored are only queued here; the repository insert
                            // happens after the loop.
                            boolean newMissionInDb = (existingMission == null);
                            if (newMissionInDb) {
                                missionsToAdd.add(newMission);

                                Ln.v("Created mission for badge: '%s' in game: '%s' Thread ID %d", newMission.getBadgeId(),
                                        newMission.getGameId(),Thread.currentThread().getId() );

                                // The badge may already have been unlocked before the mission existed locally
                                Ln.v("App found - checking unlocked badges...");
                                // Completion checks need the local app. When it is absent, the
                                // mission is still queued but left incomplete.
                                if (app != null) {
                                    if (mAwardsManager.isBadgeUnlocked(app, newMission.getBadgeId())) {
                                        if (Ln.isVerboseEnabled()) {
                                            Ln.v("Badge %s in app %s unlocked - marking mission as completed",
                                                    newMission.getBadgeId(), app.getExternalId());
                                        }
                                        mAwardsManager.setCompleted(app, newMission, IAwardsManager.CompletedMissionSource.SyncNew);
                                    }

                                    // The down adapter is fetched from the injector for each new
                                    // mission that has an app.
                                    UserDataDownSyncAdapter downAdapter = MoDi.getInjector(mContext).getInstance(UserDataDownSyncAdapter.class);
                                    final Set<String> nonExistingUnlockedMissions = downAdapter.getNonExistingUnlockedMissions();
                                    final String missionId = downAdapter.getNonExistingUnlockedMissionId(app.getExternalId(), newMission.getBadgeId());
                                    // Handles a badge unlocked before its mission existed locally,
                                    // which the down adapter keeps in a set. The id is removed
                                    // from that set whether or not it was found.
                                    if (nonExistingUnlockedMissions.contains(missionId)) {
                                        if (Ln.isDebugEnabled()) {
                                            Ln.d("Unlocking previosuly nonexisting mission %s of app %s", newMission.getBadgeId(),
                                                    app.getExternalId());
                                        }
                                        mAwardsManager.setCompleted(app, newMission, IAwardsManager.CompletedMissionSource.SyncNew);
                                    }
                                    downAdapter.removeNonExistingUnlockedMission(missionId);
                                }
                            } else {
                                // The stored ID is copied so the update and the message refer to
                                // the existing row.
                                newMission.setID(existingMission.getID());
                                // missionFromJson always builds an incomplete mission, so a stored
                                // completion is applied again with source SyncExisting.
                                if (existingMission.isCompleted()) {
                                    mAwardsManager.setCompleted(app, newMission, IAwardsManager.CompletedMissionSource.SyncExisting);
                                }
                                // Only missions that differ from the stored copy are written and
                                // announced with a MissionUpdatedMessage.
                                if (!existingMission.equals(newMission)) {
                                    mMissionRepository.update(newMission);
                                    MissionUpdatedMessage message = new MissionUpdatedMessage();
                                    message.MissionId = newMission.getID();
                                    mMailslotService.enqueue(message);
                                    Ln.d("Updated mission [%d] for badge: '%s' in game: '%s'",
                                            newMission.getID(),
                                            newMission.getBadgeId(),
                                            newMission.getGameId());
                                } else {
                                    Ln.d("Mission [%s]: No change", existingMission.toString());
                                }
                            }

                        }
                    }

                    // Each NewMissionMessage takes its id from the objects that batchCreate
                    // returns, not from the queued ones.
                    List<Mission> missions =  mMissionRepository.batchCreate(missionsToAdd);
                    for(Mission newMission : missions){
                        NewMissionMessage nm =  new NewMissionMessage();
                        nm.MissionId = newMission.getID();
                        mMailslotService.enqueue(nm);
                    }
				} else {
					// A null or empty feed counts as a failed sync.
					success = false;
				}
			}
		} catch (Exception e) {
            // A JSONException is reported only when the debug check passes; any other exception is
            // always reported. Both kinds set the result to false.
            if (Ln.isDebugEnabled()) {
                Ln.e("Can't sync missions. Exception: %s", e);
            } else if (!(e instanceof JSONException)) {
                Ln.e("Can't sync missions. Exception: %s", e);
            }
			e.printStackTrace();
			success = false;
		}

		if (success){
			synced = true;
		}

        // size() can throw IOException, so the summary has its own try and cannot change the
        // result.
        try {
            Ln.d("Total # of missions: %d, using retrieval strategy: %s, took %d ms", mMissionRepository.size(), strategy.getClass().getSimpleName(), System.currentTimeMillis() - start);
        } catch (IOException e) {
            Ln.e("fsck!", e);
            e.printStackTrace();
        }
		return synced;
	}

	public void setBypassNetworkCache(boolean bypassNetworkCache) {
		this.mBypassNetworkCache = bypassNetworkCache;
	}

	public void setTestMode(boolean isTestMode) {
		this.mIsTestMode = isTestMode;
	}

	/**
	 * Returns false when configure was never called or there is no connection; in those cases no
	 * request is made and the timestamp is left unchanged.
	 */
	@Override
	public boolean sync(Countdown timer) {
		boolean result = false;

        if (!mConfigured){
            Ln.w("MissionSyncAdapter wasn't configured - will not sync");
            return false;
        }

        if (!mConnMon.isConnected()){
            Ln.v("No data connection - cannot sync missions");
        } else {
            // The last saved server timestamp, or 0 when none has been saved yet.
            long startTimestamp = mAdapterUtil.LoadAdapterTimestamp();
            Ln.d("%s will use %d timestamp", ADAPTER_NAME, startTimestamp);
            result = performMissionSync(new ServerRetrivalStrategy(startTimestamp, isBypassNetworkCache(), mCategoriesUrl, mResolutionsUrl, mCatalogUrl, mMissionsUrl), timer);

            // The timestamp advances only on success, so a failed run is retried from the same
            // point. For example, saved 0 and server time T gives a saved T, and the next sync
            // starts from T.
            if (result == true){
                if (Ln.isDebugEnabled()) {
                    Ln.d("%s new timestamp %d retreived from server", ADAPTER_NAME, mCurrentServerSyncTime);
                }

                mAdapterUtil.SaveAdapterTimestamp(mCurrentServerSyncTime);
            }
        }

		return result;
	}
}
