/*
 * Keeps the server's record of coins, XP, the first tutorial flag and completed missions in step
 * with the device. sync() checks connectivity and bootstrap, then syncUserData resolves the app,
 * requires both URIs, logs in, calls sendUserData, then updateLocalData (ReadWrite only) and
 * saveCurrentData, turning any SyncException into the stored status. The mSent* fields are filled
 * by sendUserData and read by the two later steps, so those three must run in that order within
 * one sync. A repository observer queues newly completed missions into the preference set that the
 * next send reads.
 */
package norrolio.gameconsole.sync;

import android.content.Context;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.IHttpClient;
import com.dalrodex.utils.IHttpClientFactory;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import norrolio.common.DalrodexSdk;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.common.services.account.ApplicationNotFoundException;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.TutorialState;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.core.repositories.TutorialStateRepo;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IConnectivityMonitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the user data sync adapters. One sync logs in, posts the coin and XP change since the
 * last sync plus the missions completed since then, and then saves the sent values (or the totals
 * written back) as the new baseline. Only a ReadWrite adapter writes the server's totals back into local state.
 */
public abstract class UserDataSyncAdapterBase implements SyncAdapter {

	/**
	 * Preference keys in the SDK's app FilePref; both string sets hold entries of the form
	 * "appName|missionId".
	 */
	private static final String KEY_LAST_USER_DATA_SYNC = "last_user_data_sync";
	private static final String KEY_LAST_COIN_BALANCE = "last_coin_balance";
	private static final String KEY_LAST_XP = "last_xp";
	private static final String KEY_LAST_COMPLETED_MISSIONS = "last_completed_missions";
	/**
	 * Missions the server reported unlocked that the local repository could not find; read through
	 * getNonExistingUnlockedMissions and cleared one at a time by
	 * removeNonExistingUnlockedMission.
	 */
	private static final String KEY_NONEXISTING_UNLOCKED_MISSIONS = "non.existing.unlocked.missions";

	/**
	 * Resolved lazily by loadAppIfNull; its name is posted as appName.
	 */
	private Application mApplication;
	private Context mAndroidApp;

	protected final IConnectivityMonitor mConnMon;
	protected final IAwardsManager mAwardsManager;
	private final IAppManager mAppManager;
	private final IHttpClientFactory mHttpFactory;
	private final IMissionRepository mMissionRepository;
	private final BootstrapService mBootstrapService;
	protected final Context mContext;

	/**
	 * Each failure status travels inside a SyncException to syncUserData, which returns it as the
	 * sync result.
	 */
	public enum SyncUserDataStatus {
		// Sync finished successfully
		Successful,
		// We have connection problems and can't finish the sync
		FailureConnectionProblem,
		// There were not sufficient funds for some part of the sync
		FailureInsufficientFunds, 
		// Returned value from server is not a valid response
		FailureInvalidResponse,
		// We were not able to understand completed mission list.
		FailureInvalidMissions,
	}

	/**
	 * Read to fill tutorialPart1 in the request; overwritten from the response only in ReadWrite
	 * mode.
	 */
	private TutorialStateRepo mGTStateRepo;

	/**
	 * A ReadOnly adapter still posts deltas and missions and still advances the baseline, using
	 * the values it sent rather than the server's totals.
	 */
	protected enum SyncAdapterType
	{
		ReadOnly,
		ReadWrite, 
	}

	/**
	 * Starts as a failure so getSyncStatus reports failure until a sync succeeds; skipped syncs
	 * (offline or not bootstrapped) leave it unchanged.
	 */
	protected SyncUserDataStatus mSyncStatus = SyncUserDataStatus.FailureConnectionProblem;

	/**
	 * Subclasses set this in their constructor; UserDataUpSyncAdapter switches it to ReadOnly.
	 */
	protected SyncAdapterType mAdapterType = SyncAdapterType.ReadWrite;

	/**
	 * Local snapshot taken in sendUserData, replaced by the capped server total in
	 * updateLocalData, then stored as the baseline by saveCurrentData.
	 */
	private int mSentCoins;
	private int mSentXp;
	/**
	 * Keys included in the current request; saveCurrentData removes only these from the pending
	 * set, so missions queued while the request was in flight stay pending.
	 */
	private Set<String> mSentCompletedMissions = new HashSet<String>();

	public UserDataSyncAdapterBase(
			Context context,
			IConnectivityMonitor connMon,
			IAwardsManager awardsManager,
			IMissionRepository missionRepository,
			IHttpClientFactory httpFactory,
			IAppManager appManager,
			TutorialStateRepo gtStateRepo, 
			BootstrapService bootstrapService) {

		if (Ln.isVerboseEnabled())
			Ln.v("UserDataSyncAdapterBase created");

		mContext = context;

		mConnMon = connMon;
		mAwardsManager = awardsManager;
		mHttpFactory = httpFactory;
		mMissionRepository = missionRepository;
		mAppManager = appManager;
		mGTStateRepo = gtStateRepo;
		mBootstrapService = bootstrapService;

		mAndroidApp = mContext;
		mApplication = null;

		// Every Update event for a completed mission queues it for the next send, unless
		// updateLocalData is marking server unlocks at that moment.
		mMissionRepository.registerObserver(new IObserver<ListChangedEventArgs>() {
			@Override
			public void onChanged(IObservable<ListChangedEventArgs> obj,
					ListChangedEventArgs args) {
				if (args.getAction() == ListChangedEventArgs.Action.Update && !mIsCurrentlyUpdatingMissions) {
					final Mission m = (Mission) args.getFirstAffected();
					if (m.isCompleted()) {
						addCompletedMission(m);
					}
				}
			}
		});
	}

	private boolean insertFacebookDataToJsonObjectFromFacebookMap(HashMap<String, String> facebookData, String keyFromFacebookMap, String keyNameToInsertInJson, JSONObject jsonObject) throws JSONException{

		boolean result = true;

		if( !facebookData.containsKey(keyFromFacebookMap) || facebookData.get(keyFromFacebookMap) == "NA")
			result = false;
		else {
			jsonObject.put(keyNameToInsertInJson, facebookData.get(keyFromFacebookMap));
			result = true;
		}

		return result;
	}

	/**
	 * Looks the running package up in the local app repository; on IOException or no match it
	 * builds a non-viewable placeholder whose external id, package and name are all the package
	 * name, so mApplication is set after the block.
	 */
	private void loadAppIfNull() throws ApplicationNotFoundException {
		if (mApplication == null) {
			try {
				mApplication = mAppManager.getLocalRepository().getByPackage(mAndroidApp.getPackageName());
			}
			catch (IOException ex) {
				Ln.w(ex, "AccountService cannot load current running app from repository. Defaulting to mock app");
			}

			if (mApplication == null) {
				mApplication = new Application();
				String packageName = mContext.getPackageName();
				mApplication.setExternalId(packageName);
				mApplication.setPackage(packageName);
				mApplication.setName(packageName);
				mApplication.setViewable(false);
			}
		}

		if (mApplication == null)
			throw new ApplicationNotFoundException(mAndroidApp.getPackageName());
	}

	/*
	 * Stores the player's synced coins and xp as the last synced values and removes the sent missions from the completed missions list
	 */
	private void saveCurrentData() {
		// This runs after a successful send, so the values posted are now the baseline. Removing
		// the sent missions from the completed list means those missions are not sent again.
		final FilePref.Editor edit = DalrodexSdk.getAppPref().edit();
		// This is mSentCoins, not the live balance, so coins earned during the request are above
		// the baseline and get posted next sync.
		int coins = mSentCoins;
		edit.putInt(KEY_LAST_COIN_BALANCE, coins);

		int xp = mSentXp;
		edit.putInt(KEY_LAST_XP, xp);
		try {
			// Putting a set can throw a checked exception. If it does, the
			// list is left as is but the coin and XP values still commit.
			Set<String> pending = new HashSet<String>(DalrodexSdk.getAppPref().getStringSet(KEY_LAST_COMPLETED_MISSIONS));
			pending.removeAll(mSentCompletedMissions);
			edit.putStringSet(KEY_LAST_COMPLETED_MISSIONS, pending);
		} catch (FilePref.InvalidSetEntryException e) {
			Ln.e(e,"UserDataDown invalid empty hashset!");
		}
		edit.commit();

		if (Ln.isDebugEnabled()) {
			final FilePref lastPref = DalrodexSdk.getAppPref();
			Ln.d("saveCurrentData() New last levels %s sync: <Last: Coins=%d; PremiumCoins=%d; XP=%d>;", mAdapterType.toString(), lastPref.getInt(KEY_LAST_COIN_BALANCE, 0), 0, lastPref.getInt(KEY_LAST_XP, 0));
			Ln.d("saveCurrentData() New current levels %s sync: <Current: Coins=%d; PremiumCoins=%d; XP=%d>;", mAdapterType.toString(), mAwardsManager.getCoinBalance("dalrodex_coins"), 0, mAwardsManager.getExperiencePoints());
		}
	}

	/*
	 * Write data to POST and receive and return the response
	 */
	private JSONObject sendUserData(Countdown t, IAccountService.UserSession session) throws SyncException {
		// Zero before the first successful sync; posted as "timestamp" and replaced only after a
		// valid response.
		long lastUserDataSync = DalrodexSdk.getAppPref().getLong(KEY_LAST_USER_DATA_SYNC, 0);
		int coins = mAwardsManager.getCoinBalance("dalrodex_coins");
		int xp = mAwardsManager.getExperiencePoints();
		mSentCoins = coins;
		mSentXp = xp;
		// Reset on every send so keys from an earlier failed attempt are not removed later.
		mSentCompletedMissions = new HashSet<String>();
		int lastCoins = DalrodexSdk.getAppPref().getInt(KEY_LAST_COIN_BALANCE, 0);
		int lastXp = DalrodexSdk.getAppPref().getInt(KEY_LAST_XP, 0);
		// Deltas can be negative if coins were spent. Example: balance 150, baseline 100 gives
		// coinsToAdd 50; with no stored baseline the whole balance is posted.
		int coinsToAdd = (coins - lastCoins);
		int xpToAdd = (xp - lastXp);
		JSONObject result = new JSONObject();

		if (Ln.isDebugEnabled()) {
			Ln.d("sendUserData() - Performing %s sync: <Current: Coins=%d; PremiumCoins=%d; XP=%d>; <Last: Coins=%d; PremiumCoins=%d; XP=%d>; <Diff: Coins=%d; PremiumCoins=%d; XP=%d>",
					mAdapterType.toString(),
					coins, 0, xp,
					lastCoins, 0, lastXp,
					coinsToAdd, 0, xpToAdd);
			IAccountService svc = MoDi.getInjector(mContext).getInstance(IAccountService.class);
			Ln.d("sendUserData() UserSession: %s", session);
			Ln.d("sendUserData() ClientUserId: %s", svc.getClientUserId());
			Ln.d("sendUserData() Timeout Remaining: %d", t.remaining());
		}


		TutorialState tutorialState = mGTStateRepo.load();


		try {
			result.put("userId", session.getUserId());
			result.put("xpToAdd", xpToAdd);
			result.put("coinsToAdd", coinsToAdd);
			result.put("premiumCoinsToAdd", 0);
			result.put("timestamp", lastUserDataSync);
			result.put("appName", mApplication.getName());
			result.put("tutorialPart1", tutorialState.wasTutorialPart1Displayed());
			// Only the first tutorial flag is reported; the second flag and the premium coin delta
			// are always sent as false and 0.
			result.put("tutorialPart2", false);
			// Reads the pending completed set, not the non-existing set. Each entry is split at
			// its first '|', so a mission id may itself contain '|'; an entry with no '|' throws,
			// and syncUserData maps that to FailureInvalidResponse.
			Set<String> nonExistingMissions = DalrodexSdk.getAppPref().getStringSet(KEY_LAST_COMPLETED_MISSIONS);
			JSONArray nonExistingMissionsJson = new JSONArray();
			for (String m : nonExistingMissions) {
				JSONObject jsonMissionObject = new JSONObject();
				final String[] split = m.split("\\|", 2);
				jsonMissionObject.put("AppName", split[0]);
				jsonMissionObject.put("MissionId", split[1]);
				nonExistingMissionsJson.put(jsonMissionObject);
				mSentCompletedMissions.add(m);
			}
			result.put("missionsToUnlock", nonExistingMissionsJson);

			// Add facebook data
			String fbData = DalrodexSdk.getSocialProfileData();
			// The social profile string is parsed and nested as an object; a parse failure is
			// caught below and the request is still sent with the fields put so far.
			if(fbData != null) {
				result.put("facebookData", new JSONObject(fbData));
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtils.HttpDownloadResult<String> rslt;
		try {
			// Both the client and the download use the time still left on the countdown, so a slow
			// login shortens the request timeout.
			IHttpClient httpClient = mHttpFactory.create((int)t.remaining());

			final String parameter = result.toString();
			if (Ln.isDebugEnabled())
				Ln.d("sendUserData() SyncUri: %s Sending User Data: %s", mSyncUri, parameter);

			// The current session cookie goes in as a header; any failure building or sending the
			// request becomes FailureConnectionProblem.
			final Map.Entry<String, String> cookie = DalrodexSdk.getAccountService().getCurrentUserSession().getMoCookie();
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put(cookie.getKey(), cookie.getValue());
			rslt = HttpUtils.downloadDataAsString(mSyncUri, httpClient, HttpUtils.HttpRequestType.POST, null, null, headers, parameter, (int)t.remaining());
		}
		catch (Exception ex) {
			throw new SyncException(ex, "An exception has occured",SyncUserDataStatus.FailureConnectionProblem);
		}

		if (rslt == null) {
			throw new SyncException("Http response from server is null",SyncUserDataStatus.FailureConnectionProblem);
		}

		final String strRes = rslt.getResult();
		// Captured now but stored only at the end, after the response passes every check.
		final long newTimestamp = rslt.getServerCurrentTimestamp();
		if (Ln.isDebugEnabled() && mAdapterType == SyncAdapterType.ReadWrite)
			Ln.d("sendUserData() Received from server: %s", strRes);

		try {
			JSONObject rsltObject = new JSONObject(strRes);

			// A body without "d" is read as a server error envelope; if its fields are missing,
			// getString throws and the result is FailureInvalidResponse either way.
			if (!rsltObject.has("d")) {
				String dtl = rsltObject.getString("ExceptionDetail");
				throw new SyncException(AndroidUtils.usFormat("Got an exception from server: Type: %s; message: %s; details: %s",
						rsltObject.getString("ExceptionType"), 
						rsltObject.getString("Message"), 
						dtl), 
						SyncUserDataStatus.FailureInvalidResponse);
			}

			final JSONObject data = rsltObject.getJSONObject("d");

			final boolean coinsUpdateValid = data.getBoolean("IsCoinsUpdateValid");
			final boolean premiumCoinsUpdateValid = data.getBoolean("IsPremiumCoinsUpdateValid");

			// On either flag being false nothing is saved and the timestamp is not advanced, so
			// the next sync posts the same delta plus anything gained since.
			if (!coinsUpdateValid || !premiumCoinsUpdateValid) {
				throw new SyncException(AndroidUtils.usFormat("Insufficient funds when syncing user data: CoinsUpdate: %s; PremiumCoinsUpdate: %s", coinsUpdateValid, premiumCoinsUpdateValid), 
						SyncUserDataStatus.FailureInsufficientFunds);
			}

			// isNull is also true when the key is absent, so a missing list fails the sync before
			// updateLocalData.
			if (data.isNull("UnlockedMissions")) {
				throw new SyncException("Invalid unlocked missions", SyncUserDataStatus.FailureInvalidMissions);
			}

			if (Ln.isDebugEnabled())
				Ln.d("sendUserData() - UserDataSyncAdapter new timestamp %d retreived from server", newTimestamp);
			// Committed before updateLocalData and saveCurrentData run, so the timestamp advances
			// even if those later steps fail.
			DalrodexSdk.getAppPref().edit().putLong(KEY_LAST_USER_DATA_SYNC, newTimestamp).commit();

			return data;
		}
		catch (JSONException e) {
			throw new SyncException(e, "Failed parsing response JSONS", SyncUserDataStatus.FailureInvalidResponse);
		}
	}

	/**
	 * Checks run in order: app lookup, connectivity, sync URI, server-id URI; the server-id URI is
	 * only checked for presence here.
	 */
	private SyncUserDataStatus syncUserData(Countdown t) throws ApplicationNotFoundException {
		loadAppIfNull();

		if (!mConnMon.isConnected()) {
			if (Ln.isVerboseEnabled())
				Ln.v("No data connection - cannot sync user data");

			return SyncUserDataStatus.FailureConnectionProblem;
		}

		if (mSyncUri == null) {
			if (Ln.isDebugEnabled())
				Ln.d("Cannot sync - no sync URL given. Did you call setsyncUri() before syncing?");

			return SyncUserDataStatus.FailureConnectionProblem;
		}

		if (mGetUserServerID == null) {
			if (Ln.isDebugEnabled())
				Ln.d("Cannot sync - no get user server ID URL given. Did you call setGetServerIDUri() before syncing?");

			return SyncUserDataStatus.FailureConnectionProblem;
		}
		IAccountService.UserSession session;
		JSONObject result;
		try {
			try{
				session = DalrodexSdk.getAccountService().login(t);
			} catch (JSONException e1) {
				Ln.e(e1);
				throw new SyncException(e1, "login() - JSON Parse failure", SyncUserDataStatus.FailureInvalidResponse);
			} catch (Exception e1) {
				throw new SyncException(e1, "login() - An exception occured", SyncUserDataStatus.FailureConnectionProblem);
			}

			result = sendUserData(t, session);

			// Must precede saveCurrentData so that in ReadWrite mode the baseline becomes the
			// capped server totals.
			if(mAdapterType == SyncAdapterType.ReadWrite) {
				updateLocalData(t, result);
			}
			saveCurrentData();
		} catch (SyncException e) {
			if (Ln.isDebugEnabled())
				Ln.d("Login failed, returned status: %s",e.getStatus());
			return e.getStatus();
		} catch (Exception e) {
			return SyncUserDataStatus.FailureInvalidResponse;
		}

		return SyncUserDataStatus.Successful;
	}

	/**
	 * Suppresses the repository observers of both adapters while updateLocalData marks missions
	 * completed, so the server's unlocks are not queued to be sent back.
	 */
	private static boolean mIsCurrentlyUpdatingMissions = false;

	/*
	 * Updates local repository with server's response
	 */
	private void updateLocalData(final Countdown t, JSONObject result) throws SyncException {
		// The editor is opened up front and committed only after the mission loop, together with
		// the deferred set.
		FilePref.Editor prefs = DalrodexSdk.getAppPref().edit();
		try {
			boolean tutorial1Displayed = result.getBoolean("TutorialPart1");
			// Read only so that a response missing TutorialPart2 fails with a JSONException.
			result.getBoolean("TutorialPart2");
			int coins = result.getInt("Coins");
			// Parsed and logged but not applied locally.
			int premiumCoins = result.getInt("PremiumCoins");
			int xp = result.getInt("Xp");

			if (Ln.isDebugEnabled())
				Ln.d("updateLocalData() New levels received on %s sync: <New: Coins=%d; PremiumCoins=%d; XP=%d>;", mAdapterType.toString(), coins, premiumCoins, xp);


			// A fresh state object carries only the part 1 flag from the server.
			TutorialState tutorialState = new TutorialState();
			tutorialState.setTutorialPart1Displayed(tutorial1Displayed);
			mGTStateRepo.save(tutorialState);

			// Server values are capped at 745000 before they are stored locally. What was gained
			// locally since the send is kept on top, so the next sync posts it.
			int coinsGained = mAwardsManager.getCoinBalance("dalrodex_coins") - mSentCoins;
			int xpGained = mAwardsManager.getExperiencePoints() - mSentXp;
			mSentCoins = Math.min(coins, DalrodexSdk.MAX_ALLOWED_AWARD_VALUE);
			mSentXp = Math.min(xp, DalrodexSdk.MAX_ALLOWED_AWARD_VALUE);
			mAwardsManager.setCoinBalance("dalrodex_coins", Math.min(mSentCoins + coinsGained, DalrodexSdk.MAX_ALLOWED_AWARD_VALUE));
			mAwardsManager.setExperiencePoints(Math.min(mSentXp + xpGained, DalrodexSdk.MAX_ALLOWED_AWARD_VALUE));

			JSONArray unlockedMissions = result.getJSONArray("UnlockedMissions");
			// Set before any mission is marked so the repository observers do not queue these
			// server unlocks as new completions.
			mIsCurrentlyUpdatingMissions = true;
			Set<String> missingMissions = DalrodexSdk.getAppPref().getStringSet(KEY_NONEXISTING_UNLOCKED_MISSIONS);
			for (int i = 0; i < unlockedMissions.length(); i++) {
				final JSONObject current = unlockedMissions.getJSONObject(i);
				Mission mission = null;

				// An IOException is only logged; the mission stays null and is deferred like one
				// that does not exist locally.
				try {
					mission = mMissionRepository.get(current.getString("AppName"), current.getString("MissionId"));
				} catch (IOException e) {
					Ln.e("updateLocalData() - failed getting mission for app %s with id %s", current.getString("AppName"), current.getString("MissionId"));
				}

				Application app = new Application();
				app.setExternalId(current.getString("AppName"));

				if (mission == null) {
					if (Ln.isDebugEnabled())
						Ln.v("updateLocalData() Got an unlocked mission which we currently don't have: AppName: %s; MissionId: %s, unlock will be defered to sync", 
								current.getString("AppName"), current.get("MissionId"));

					// Deferred under the same "appName|missionId" form; the set ignores duplicates
					// from repeated syncs.
					String missingMissionId = getNonExistingUnlockedMissionId(current.getString("AppName"), current.getString("MissionId"));
					missingMissions.add(missingMissionId);
				}
				else {
					// Marked with the SyncExisting source; the app object carries only its
					// external id.
					mAwardsManager.setCompleted(app, mission, IAwardsManager.CompletedMissionSource.SyncExisting);
				}
			}

			try {
				prefs.putStringSet(KEY_NONEXISTING_UNLOCKED_MISSIONS, missingMissions)
				.commit();
			} catch (FilePref.InvalidSetEntryException e) {
				Ln.e(e, "updateLocalData() invalid nonExistingUnlockedMissions hashset given");
			}
			mIsCurrentlyUpdatingMissions = false;
		} catch (JSONException e) {
			throw new SyncException(e, "updateLocalData() - Failed parsing json from server", 
					SyncUserDataStatus.FailureInvalidResponse);
		}

	}


	/*  Adds a completed mission to the list sent to the server on the next sync */
	public void addCompletedMission(Mission m) {
		FilePref appPref = DalrodexSdk.getAppPref();
		Set<String> completedMissions = appPref.getStringSet(KEY_LAST_COMPLETED_MISSIONS);
		completedMissions.add(String.format("%s|%s", m.getGameId(), m.getBadgeId()));
		try {
			FilePref.Editor editPref = appPref.edit();
			editPref.putStringSet(KEY_LAST_COMPLETED_MISSIONS, completedMissions);
			editPref.commit();
		} catch (FilePref.InvalidSetEntryException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: app "g1" and mission "m2" give "g1|m2", matching the keys kept in the deferred set.
	 */
	public String getNonExistingUnlockedMissionId(String appId, String missionId) {
		return String.format("%s|%s",appId,missionId);
	}

	/* Returns a list of string describing which missions are unlocked though the mission data which we don't have... */
	public Set<String> getNonExistingUnlockedMissions() {
		return DalrodexSdk.getAppPref().getStringSet(KEY_NONEXISTING_UNLOCKED_MISSIONS);
	}

	/* Returns the last sync status */
	public SyncUserDataStatus getSyncStatus() {
		return mSyncStatus;
	}

	private String mSyncUri = null;
	private String mGetUserServerID = null;

	@Override
	public boolean isForActiveUsersOnly() {
		return true;
	}

	/*
	 *  Removes an id from the stored list of non-existing unlocked missions
	 */
	public void removeNonExistingUnlockedMission(String id) {
		Set<String> missions = getNonExistingUnlockedMissions();
		if (missions.remove(id)) {
			if (Ln.isDebugEnabled())
				Ln.d("Removing %s from nonexisting missions list", id);

			try {
				DalrodexSdk.getAppPref().edit().putStringSet(KEY_NONEXISTING_UNLOCKED_MISSIONS, missions).commit();
			} catch (FilePref.InvalidSetEntryException e) {
				if (Ln.isDebugEnabled())
					Ln.e(e, "Unable to store set when removing '%s'", id);
			}
		}
	}

	/*
	 * Sets the url for getting the user's server id; required before syncing
	 */
	public void setGetServerIDUri(String getServerIDUri) {
		mGetUserServerID = getServerIDUri;
	}

	/*
	 * Sets the url to which user data is posted when syncing
	 */
	public void setSyncUri(String syncUri) {
		mSyncUri = syncUri;
	}

	/**
	 * Returns true only when the full sync succeeds; offline or not-bootstrapped calls return
	 * false without touching mSyncStatus.
	 */
	@Override
	public boolean sync(Countdown t) {
		boolean success = false;
		if (!mConnMon.isConnected()) {
			if (Ln.isVerboseEnabled())
				Ln.v("No data connection - cannot sync user data");
		}
		else if( mBootstrapService.isBootstrapped() == false ){
			if (Ln.isVerboseEnabled()){
				Ln.v("Canceling Sync cause bootstrap has not been performed yet");
			}
		}
		else {
			if (Ln.isVerboseEnabled())
				Ln.v("Syncing user data from server...");
			try {
				mSyncStatus = syncUserData(t);
			} catch (ApplicationNotFoundException e) {
				Ln.e(e);
				mSyncStatus = SyncUserDataStatus.FailureConnectionProblem;
				return success;
			} 
			success = mSyncStatus == SyncUserDataStatus.Successful;
		}

		return success;
	}

	/**
	 * Carries the status that syncUserData returns when it catches this exception.
	 */
	private static class SyncException extends Exception {
		private final SyncUserDataStatus mStatus;

		public SyncException(String msg, SyncUserDataStatus status) {
			super(msg);
			mStatus = status;
		}

		public SyncException(Exception e, String msg, SyncUserDataStatus status) {
			super(msg,e);
			mStatus = status;
		}

		public SyncUserDataStatus getStatus() { return mStatus; }
	}
}
