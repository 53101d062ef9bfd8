/*
 * Implements the account service by handing cloud variables to the cloud-variable repository,
 * handing coins, badges, experience and missions to the awards manager, and keeping session state
 * in the SDK's app preferences. Most per-app calls first resolve the current Application lazily by
 * the Android package name through the app manager's local repository and cache it in
 * mApplication; when it cannot be found they throw ApplicationNotFoundException. setApplication
 * can preset or replace that cache. Coin deposits and withdrawals run on the injected executor,
 * and withdrawals report through a callback tagged with a random transaction id. login reuses the
 * stored session unless it is invalid or the relogin-after-upgrade flag is unset; otherwise it
 * queries the server and stores the returned user id, token, expiry and server timestamp.
 */
package norrolio.common.services.account.impl;

import android.net.Uri;
import android.os.Build;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.IHttpClient;
import com.dalrodex.utils.IHttpClientFactory;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.account.ApplicationNotFoundException;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.WithdrawException;
import norrolio.gameconsole.sync.UserDataDownSyncAdapter;
import norrolio.gameconsole.sync.UserDataSyncAdapterBase;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountServiceImpl implements IAccountService
{
	/**
	 * Key of the cached GUID inside the file preference named PREF_NAME.
	 */
	private static final String PREF_USER_ID_GUID = "userId_GUID";
	/**
	 * File name of the GUID on external storage, placed under the ".norrolio_dalrodex" directory
	 * by retrieveClientUserIdGuid.
	 */
	private static final String USER_ID_GUID_FILE_NAME = "user_id_guid";
	/**
	 * The preference file is named after the fully qualified class name, so renaming or moving the
	 * class changes where the cached GUID is looked up.
	 */
	private static final String PREF_NAME = AccountServiceImpl.class.getName();
	/**
	 * The three session keys are written together by login and read by getCurrentUserSession; the
	 * expiration is stored in epoch milliseconds.
	 */
	private static final String KEY_SERVER_USER_ID = "user_id";
	private static final String KEY_SESSION_TOKEN = "session_token";
	private static final String KEY_SESSION_TOKEN_EXPIRATION = "session_token_expiration";
	/**
	 * Set to true only by a successful login; while it is false, login contacts the server even if
	 * the stored session is still valid.
	 */
	private static final String KEY_DONE_RELOGIN_AFTER_UPGRADE = "UserData.done.relogin.after.update";
	private static final String KEY_SERVER_TIMESTAMP = "UserData.server.timestamp";
	private final IAppManager mAppManager;
	private final Executor mExecutor;
	/**
	 * Lazily filled cache of the current app; loadAppIfNull and setApplication assign it, so it
	 * cannot be final.
	 */
	private Application mApplication;
	private final ICloudVariableRepository mCloudRepository;
	private final IAwardsManager mAwardsManager;
	private final android.app.Application mAndroidApp;
	private final UserDataDownSyncAdapter mUserDataSyncAdapter;
	private final SyncService mSyncService;
	/**
	 * A subscriber id is used as the client id only if its trimmed length is exactly this value.
	 */
	private static final int IMSI_LENGTH = 15;
	private static final String GAMEVAR_PREFIX = "GAME:";
	
	/**
	 * Prefixes a game variable key, e.g. "score" becomes "GAME:score". Only the single-variable
	 * get and set calls apply it; the bulk calls and the "@@" control keys do not.
	 */
	public static final String getGameVarKey(String key) {
		return AndroidUtils.usFormat("%s%s",GAMEVAR_PREFIX,key);
	}
	
	@Inject
	public AccountServiceImpl(
			final android.app.Application application,
			final IAppManager appManager,
			final ICloudVariableRepository cloudRepository,
			final IAwardsManager awardsManager,
			final Executor executor,
			final UserDataDownSyncAdapter userDataSyncAdapter,
			final SyncService syncService)
	{
		this.mAndroidApp = application;
		this.mAppManager = appManager;
		this.mCloudRepository = cloudRepository;		
		this.mAwardsManager = awardsManager;
		this.mExecutor = executor;
		this.mUserDataSyncAdapter = userDataSyncAdapter;
		this.mSyncService = syncService;
	}
		
	@Override
	public Map<String, Float> getAllCloudVariables()
			throws ApplicationNotFoundException
	{
		// Unlike getCloudVariable, no "GAME:" prefix is applied here; the map comes from the
		// repository as it is.
		loadAppIfNull();		
		return mCloudRepository.getAllCloudValues(mApplication);
		
	}
	
	@Override
	public void setAllCloudVariables(Map<String, Float> variables)
			throws ApplicationNotFoundException
	{
		loadAppIfNull();
		if (Ln.isVerboseEnabled())
		{
			Ln.v("setAllCloudVariables(\"%s\") called...", variables.toString());
		}		
		// The keys in the map are passed through as they are, without the prefix that
		// setCloudVariable adds.
		mCloudRepository.bulkUpdate(mApplication, variables);
	}
	
	

	@Override
	public float getCloudVariable(String key)
			throws ApplicationNotFoundException
	{		
		loadAppIfNull();
		// NaN is the "not found" result; callers must test it with Float.isNaN, because NaN never
		// equals itself.
		float value = Float.NaN;
		if (Ln.isDebugEnabled()){
			Ln.d("getCloudVar(\"%s\") called...", key);
		}
		final String itemKey = getGameVarKey(key);
		try
		{
			if (Ln.isDebugEnabled()) {
				Ln.d("Querying Key: '%s' in App: '%d'...", itemKey, mApplication.getID());
			}
			// The repository throws IllegalArgumentException for an unknown key; the catch below
			// turns that into the NaN default instead of an error.
			value = mCloudRepository.queryCloudValue(mApplication, itemKey);
			if (Ln.isDebugEnabled()) {
				Ln.d("Got value: '%f'", value);
			}
		}
		catch (IllegalArgumentException exc)
		{
			if (Ln.isDebugEnabled()) {
				Ln.d("Key not found");				
			}
		}
		
		return value;
	}

	@Override
	public void setCloudVariable(String key, float newValue)
			throws ApplicationNotFoundException
	{
		loadAppIfNull();
		if (Ln.isDebugEnabled()){
			Ln.v("setCloudVar(\"%s\", %f) called...", key, newValue);		
		}
		// The key gets the same prefix as in getCloudVariable, so a value set here is read back by
		// getCloudVariable with the same unprefixed key.
		String itemKey = getGameVarKey(key);
		if (Ln.isVerboseEnabled()) {
			Ln.v("Storing value under key: '%s' in app: %s", itemKey,newValue);
		}
		mCloudRepository.storeCloudValue(mApplication, itemKey, newValue);		
	}

	@Override
	public void earnCoins(final String coinsAltKeyId, final int coinsAmount)
	{	
		// Zero or negative amounts are ignored without any signal. When the executor runs tasks on
		// another thread, a queryCoinBalance made right after this call may not include the
		// deposit yet.
		if (coinsAmount > 0)
		{
			mExecutor.execute(
			new Runnable()
			{
				
				@Override
				public void run()
				{
					try
					{
						mAwardsManager.depositAmount(coinsAltKeyId, coinsAmount);						
					}
					catch (WithdrawException e)
					{
						// depositAmount declares WithdrawException, so it must be caught even for
						// a deposit; it is only recorded, never rethrown.
						Ln.e(e, "Should never happen when depositing a positive amount!");
					}					
				}
			});
			
		}
	}

	@Override
	public String spendCoins(final String coinsAltKeyId, final String spendReason, final int coinsAmount,
			final IAccountService.SpendCoinsCallback callback)
	{
		// Stays null for a zero or negative amount; in that case nothing runs and the callback is
		// never called.
		String result = null;
		if (coinsAmount > 0)
		{
	
			final Object monitor = new Object();
			// A random UUID string identifies this spend and is returned right away, before the
			// withdrawal has run.
			result = UUID.randomUUID().toString();
			// The caller holds the monitor while it submits the task, and the task takes the same
			// monitor before withdrawing, so the withdrawal cannot start before execute has
			// returned.
			synchronized (monitor)
			{
				final String transaction = result;
				mExecutor.execute(
				new Runnable(){
	
					@Override
					public void run()
					{
						try
						{
							synchronized (monitor){
								mAwardsManager.withdrawAmount(coinsAltKeyId, coinsAmount);
								if (callback != null){
									callback.onSpendCompleted(transaction, spendReason);
								}
							}
						}
						catch (WithdrawException e)
						{
							if (callback != null){
								// Every WithdrawException is reported as insufficient funds,
								// whatever its cause.
								callback.onSpendFailed(transaction, spendReason, SPEND_FAILURE_INSUFFICIENT_FUNDS);
							}
						}
						
					}
				});
			}		
		}
		return result;
	}

	@Override
	public int queryCoinBalance(String coinsAltKeyId)
	{
		return mAwardsManager.getCoinBalance(coinsAltKeyId);
	}

	@Override
	public boolean isBadgeUnlocked(String badgeId)
			throws ApplicationNotFoundException
	{		
		loadAppIfNull();		
		return mAwardsManager.isBadgeUnlocked(mApplication, badgeId);
	}

	@Override
	public void unlockBadge(String badgeId) throws ApplicationNotFoundException
	{
		loadAppIfNull();		
		mAwardsManager.unlockBadge(mApplication, badgeId);
	}

	@Override
	public String getBadgeIdByGoogleAchievementId(String googleAchievementId)
			throws ApplicationNotFoundException
	{
		loadAppIfNull();
		// The lookup does not use the application, but loadAppIfNull still makes this call throw
		// when the current app cannot be resolved.
		return mAwardsManager.getBadgeIdByGoogleId(googleAchievementId);
	}
	
	@Override
	public String getGoogleAchievementIdByBadgeId(String badgeId)
			throws ApplicationNotFoundException
	{
		loadAppIfNull();
		return mAwardsManager.getGoogleIdByBadgeId(badgeId);
	}

	@Override
	public int getPlayerLevel()	{
		// The level reported is the rank of the awards manager's current experience level.
		return mAwardsManager.getCurrentExperienceLevel().getRank();
	}
	
	@Override
	public int getPlayerXp(){
		return mAwardsManager.getExperiencePoints();
	}

	@Override
	public boolean isBadgeEnabled(String badgeId)
	{
		// returns true always		
		return true;
	}

	@Override
	public ClientUserId getClientUserId()
	{
		//First try to generate and save GUID in SD Card
		ClientUserId result = retrieveClientUserIdGuid();
		if (result == null){
			// We don't have a guid - attempt IMSI.
			// If not possible attempt androidid
			ClientUserId.UserIdType type = ClientUserId.UserIdType.IMSI ;
			String imsi = AndroidUtils.getSubscriberId(mAndroidApp);
			String userId;
			//Check for nulls and length of imsi. Should be 15 digits.
			if (imsi == null || imsi.trim().equals("")  || imsi.trim().length() != IMSI_LENGTH){
				type = ClientUserId.UserIdType.AndroidId;
				userId =  AndroidUtils.getAndroidId(mAndroidApp);
			} else{
				userId = imsi;
			}
			result = new ClientUserId(userId,type);
		}
		return result;
	}
	
	/**
	 * Resolves the GUID from the file preference first. Only if it is missing and an SD card is
	 * present does it read the external file. A file value is accepted if its length matches a
	 * fresh UUID string (36 characters); otherwise a new GUID is written and cached in the
	 * preference only if the write succeeds. It returns null when there is no cached value and no
	 * SD card, or when the write fails.
	 */
	private ClientUserId retrieveClientUserIdGuid() {
		ClientUserId result = null;		
		FilePref fp = new FilePref(mAndroidApp,PREF_NAME);
		//Try to read the GUID locally first
		String guid = fp.getString(PREF_USER_ID_GUID, null);
		//If not in local preferences and Sdcard is available, read user_id_guid from the sdcard
		if (guid == null && AndroidUtils.hasSdCard()){
			// Generate a new guid. In case we cannot read from the sdcard we'll use the new one.
			final String newGuid = UUID.randomUUID().toString();			
			final String guidFilePath = AndroidUtils.usFormat("%s/%s",".norrolio_dalrodex",USER_ID_GUID_FILE_NAME);
			final IResourceHelper rh = MoDi.getInjector(mAndroidApp).getInstance(IResourceHelper.class); 
			try {
				guid = rh.readExternalFile(guidFilePath);
			} catch (FileNotFoundException e) {
				guid = null;				
			}
			// A valid GUID read from the external file is returned without being copied into the
			// file preference.
			if (guid != null && guid.length() == newGuid.length()){
				if (Ln.isDebugEnabled()){
					Ln.d("Guid is valid!");
				}				
			} else {				
				if (rh.writeExternalFile(guidFilePath, newGuid)) {
					// The preference is updated only after the external write succeeds, so both
					// stores end up holding the same GUID.
					fp.edit().putString(PREF_USER_ID_GUID, newGuid).commit();
					if (Ln.isDebugEnabled()){
						Ln.d("Generated user id guid: %s, stored in sdcard and saved into file pref", newGuid);
					}					
					guid = newGuid;
				}else {					
					if (Ln.isDebugEnabled()){
						Ln.d("Failed writing user id GUID!");
					}					
					guid = null;
				}
			}
		}
		
		if (guid != null){
			result = new ClientUserId(guid,ClientUserId.UserIdType.GUID);
		}
				
		return result;
	}
	
	@Override
	public boolean isUpdateMandatory()
	{
		boolean result = false;
		try
		{			
			// Loads the current app first; if it cannot be found, the update is reported as not
			// mandatory.
			loadAppIfNull();
			// No "GAME:" prefix is applied, so this control key lives apart from game variables.
			Float value = mCloudRepository.queryCloudValue(mApplication, "@@UPDATE_IS_MANDATORY");
			// The unboxed float is compared with the double 1.0: a stored 1.0 gives true, while
			// 0.99, 2.0 or NaN give false.
			if (value == 1.0){
				result = true;
			}
		}
		catch (IllegalArgumentException e)
		{
			Ln.e(e, "isUpdateMadatory var not in cloud repository, resorting to false");
		}
		catch (ApplicationNotFoundException e)
		{
			Ln.e(e, "isUpdateMadatory cannot load current app, resorting to false");
		}
		return result;
	}
	
	/**
	 * An IOException is only recorded, leaving mApplication null, which the second check turns
	 * into ApplicationNotFoundException. A failed lookup is tried again on the next call because
	 * nothing is cached.
	 */
	private void loadAppIfNull() throws ApplicationNotFoundException
	{	
		if (mApplication == null)
		{
			try
			{
				mApplication = mAppManager.getLocalRepository().getByPackage(mAndroidApp.getPackageName());
			}
			catch (IOException ioex)
			{
				Ln.e(ioex,"AccountService cannot load current running app from repository");
			}
		}
		
		if (mApplication == null)
		{
			throw new ApplicationNotFoundException(mAndroidApp.getPackageName());
		}
	}
	
	/**
	 * Without force, an already cached app is kept. With force and null, the cache is cleared so
	 * that the next call reloads it from the repository.
	 */
	public void setApplication(Application app, boolean force) {
		if (this.mApplication == null || force){
			mApplication = app;
		}
	}

	@Override
	public Version getLatestGameVersion()
	{
		// Starts from the installed version (index 0 major, 1 minor, 2 build); this is returned as
		// is when the app or the cloud values are missing.
		int [] arr = AndroidUtils.getMyVersion(mAndroidApp);
		Version result = new Version();
		result.major = arr[0];
		result.minor = arr[1];
		result.build = arr[2];
		
		try
		{	
			loadAppIfNull();
			try{						
				Float major =  mCloudRepository.queryCloudValue(mApplication, "@@UPDATE_GAME_LATEST_VERSION_MAJOR");
				Float minor =  mCloudRepository.queryCloudValue(mApplication, "@@UPDATE_GAME_LATEST_VERSION_MINOR");
				Float build =  mCloudRepository.queryCloudValue(mApplication, "@@UPDATE_GAME_LATEST_VERSION_BUILD");
				
				// The cloud version replaces the installed one only if all three parts are
				// present; intValue truncates, e.g. 3.9 becomes 3.
				if (!Float.isNaN(major) && !Float.isNaN(minor) && !Float.isNaN(build)){
					result.major = major.intValue();
					result.minor = minor.intValue();
					result.build = build.intValue();
				}
				
			}
			catch (IllegalArgumentException e)
			{				
				// If any of the three queries throws, none of the cloud parts is applied, because
				// the assignments come after all three queries.
				L.w( e,"cannot retrieve latest game version from storage, reverting to %s",result);
			}			
		}
		catch (ApplicationNotFoundException e)
		{
			Ln.e(e, "getLatestVersion Failed!");
		}		
		
		return result;		
	}	
	
	/**
	 * Maps a sync status to a spend error code: insufficient funds and invalid missions map to
	 * their matching codes, FailureInvalidResponse maps to SPEND_FAILURE_INVALID_AMOUNT, and every
	 * other status maps to SPEND_FAILURE_NO_CONN.
	 */
	private static final int syncStatusToApiReason(final UserDataSyncAdapterBase.SyncUserDataStatus status)	{
		
		int errCode = IAccountService.SPEND_FAILURE_NO_CONN; //Default
		switch (status){
			case FailureInsufficientFunds:
				errCode = IAccountService.SPEND_FAILURE_INSUFFICIENT_FUNDS;
				break;
			case FailureInvalidMissions:
				errCode = IAccountService.SPEND_FAILURE_INVALID_MISSIONS;
				break;
			case FailureInvalidResponse:
				errCode = IAccountService.SPEND_FAILURE_INVALID_AMOUNT;
				break;
			default:
				errCode = IAccountService.SPEND_FAILURE_NO_CONN;
				break;
			}
		
		return errCode;
	}
	
	private void asyncPurchase(final String txID, final String purchaseReason, final SpendCoinsCallback callback) {
		
		// The sync id is the hash of the transaction id, so two transaction ids with equal hash
		// codes share a sync id and their listeners react to each other's events.
		final int transactionSyncId = txID.hashCode();
		SyncListener listener = new SyncListener()
		{

			@Override
			public void onSyncStarted(int syncID)
			{
				if (syncID == transactionSyncId){
				}
				
			}

			// Successful maps to onSpendCompleted; any other status goes to onSpendFailed with the
			// code from syncStatusToApiReason.
			private void invokeCallback(final UserDataSyncAdapterBase.SyncUserDataStatus status){
				if (callback != null){
					if (status == UserDataSyncAdapterBase.SyncUserDataStatus.Successful){
						callback.onSpendCompleted(txID, purchaseReason);
					} else {
						callback.onSpendFailed(txID, purchaseReason,syncStatusToApiReason(status));
					}
				}
			}

			@Override
			public void onAdapterSuccess(int syncID, Class<?> adapterType)
			{
				// The listener reacts only to the down-sync adapter for its own sync id, and it
				// unregisters itself there whether the adapter succeeds or fails.
				if (syncID == transactionSyncId && UserDataDownSyncAdapter.class.equals(adapterType)){
					// Only after Down-Sync
					mUserDataSyncAdapter.getSyncStatus();
					mSyncService.removeListener(this);
				}
			}

			@Override
			public void onSyncTimeout(int syncId)
			{				
				if (syncId == transactionSyncId){
				}
			}

			@Override
			public void onSyncSuccess(int syncId)
			{
				if (syncId == transactionSyncId){
				}
			}

			@Override
			public void onSyncFailure(int syncId)
			{				
				if (syncId == transactionSyncId){
				}
			}

			@Override
			public void onAdapterStart(int syncId, Class<?> adapterClass)
			{
				if(syncId == transactionSyncId){
				}			
			}

			@Override
			public void onAdapterFailure(int syncId, Class<?> adapterClass)
			{
				if (syncId == transactionSyncId && UserDataDownSyncAdapter.class.equals(adapterClass)){
					// Only after Down-Sync
					mUserDataSyncAdapter.getSyncStatus();
					mSyncService.removeListener(this);
				}
			}
		};
		
		// The listener is registered before syncNow is called, so events from this sync cannot be
		// raised before it is listening.
		mSyncService.addListener(listener);
		mSyncService.syncNow(transactionSyncId, true, Integer.MAX_VALUE);
		
	}
	
	@Override
	public UserSession getCurrentUserSession()
	{
		// The session is rebuilt from the preferences on every call. With nothing stored it gets
		// null, null and 0, which isValid reports as invalid.
		FilePref pref = DalrodexSdk.getAppPref();
		UserSession result = new UserSession(
				pref.getString(KEY_SERVER_USER_ID, null),
				pref.getString(KEY_SESSION_TOKEN, null),
				pref.getLong(KEY_SESSION_TOKEN_EXPIRATION, 0));
		return result;
	}

	@Override
	public  UserSession login(Countdown timeout) throws JSONException 
	{
		// Here we'll check the file pref for stored values
		FilePref pref = DalrodexSdk.getAppPref();
		long serverCurrentTimestamp = pref.getLong(KEY_SERVER_TIMESTAMP, 0);
		// Create http client with remaining timeout
		final IHttpClientFactory httpClientFactory = MoDi.getInjector(mAndroidApp).getInstance(IHttpClientFactory.class);		
		boolean doneReloginAfterUpgrade = pref.getBoolean(KEY_DONE_RELOGIN_AFTER_UPGRADE, false);
		UserSession session = getCurrentUserSession();
		// The timeout's remaining value is cast to int for both the client and the request below.
		IHttpClient httpClient = httpClientFactory.create((int)timeout.remaining());
		
		if (!session.isValid() || !doneReloginAfterUpgrade)
		{
			if (Ln.isDebugEnabled()){
				Ln.d("login() - Session is invalid, logging in...");
			}						
			String url = DalrodexSdk.getServerUri();
			// The client id comes from the injected IAccountService binding rather than from this
			// instance.
			IAccountService is = MoDi.getInjector(mAndroidApp).getInstance(IAccountService.class);
			ClientUserId id = is.getClientUserId();
			// The server URI is a template; the client id and id type replace its placeholders.
			url = url.replace("{clientUserId}", id.getUserId()).replace("{idType}", id.getType().toString());
			
			if (StringUtils.isNotEmpty(Build.MODEL)){
				// The extra parameters are appended with "&", so the server URI must already
				// contain a query string.
				url += ("&device=" + Uri.encode(Build.MODEL));
			}
			
			String imsi = AndroidUtils.getSubscriberId(mAndroidApp);
			if (imsi != null){
				url += ("&userImsi=" + Uri.encode(imsi));
			}
			
			String androidId = AndroidUtils.getAndroidId(mAndroidApp);
			if (androidId != null){
				url += ("&userAndroidId=" + Uri.encode(androidId));
			}
			
			HttpUtils.HttpDownloadResult<String> data = HttpUtils.downloadDataAsString(
					url,httpClient,HttpUtils.HttpRequestType.GET,
					null, null, null, null, (int)timeout.remaining());
			
			// On a null response nothing is stored, and the method returns whatever session was
			// stored before, possibly an invalid one.
			if (data != null)
			{
				if (Ln.isVerboseEnabled())
				{
					Ln.v("login() - Login JSON Returned");						
				}				
				
				// A missing field throws JSONException out of login before anything is written, so
				// the stored session is left as it was.
				JSONObject obj = new JSONObject(data.getResult());
				JSONObject obj2 = obj.getJSONObject("d");
				String tenantUserId = obj2.getString("ServerUserId");
				String token = obj2.getString("Token");
				long tokenExp = obj2.getLong("TokenExpirationTimeInMinutes");
				// Needs to be timestamp/milis
				tokenExp *= (60);
				tokenExp *= 1000;
				// Add current date time to token expiration
				Date now = new Date();
				long tokenExpDate = now.getTime() + tokenExp;
				serverCurrentTimestamp = data.getServerCurrentTimestamp();
				// All fields and the relogin flag are written in a single commit, so a later login
				// sees a complete session.
				pref.edit()
					.putString(KEY_SERVER_USER_ID, tenantUserId)
					.putString(KEY_SESSION_TOKEN, token)
					.putLong(KEY_SESSION_TOKEN_EXPIRATION, tokenExpDate)
					.putLong(KEY_SERVER_TIMESTAMP, serverCurrentTimestamp)
					.putBoolean(KEY_DONE_RELOGIN_AFTER_UPGRADE, true).commit();
			} else {
				if (Ln.isDebugEnabled())
				{
					Ln.d("login() Cannot retrieve data from server, got null - cannot sync user data");						
				}
			}
		}
		

		// The preferences are read again, so the returned session reflects what was just
		// committed, or the old values if nothing was.
		return getCurrentUserSession();
	}

	@Override
	public Iterable<Mission> getMissionsByCurrentApp() throws ApplicationNotFoundException
	{
		// The missions returned are those the awards manager holds for the cached current app.
		loadAppIfNull();
		return mAwardsManager.getMissionsByApp(mApplication);
	}	
	
}
