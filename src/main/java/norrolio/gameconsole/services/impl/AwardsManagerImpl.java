/*
 * Keeps a user's experience points, per-currency coin balances, ranks and mission and badge
 * completion, storing XP and coins in one preferences file and badge unlocks as cloud variables. A
 * badge unlock runs on a background executor through setCompleted, which updates the mission
 * repository, grants XP and bonus coins, and enqueues level-up and mission-completed messages into
 * the mailslot service. pollForAwards later dequeues the award mailslot into
 * MailslotResultReceiver, which fills a shared queue of messages to display and runs one of the
 * two callbacks registered for that poll; getPolledAwards drains the queue and resets the level-up
 * and rate-us state. An in-memory BadgeCache maps badge ids to missions; it is empty until init
 * fills it, and a repository observer keeps it current afterwards.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.CollectionUtils;
import com.dalrodex.utils.DataUtils;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.ISharedPreferencesHelper;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import norrolio.common.DalrodexSdk;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.BadgeUnlockedMessage;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MessageCategories;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.models.messages.ShowRateUsMessage;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IGooglePlayService;
import norrolio.gameconsole.services.WithdrawException;
import norrolio.gameconsole.views.OverlayManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwardsManagerImpl implements IAwardsManager
{
	

	/**
	 * Prefix of the cloud variable keys that mark a badge unlock; getBadgeVarKey appends the badge
	 * id and then the game id.
	 */
	private static final String BADGEVAR_PREFIX =
			"BADGE:";

	private static final String LEADERBOARDVAR_PREFIX =
			"LEADERBOARD:";

	/**
	 * Boolean flag in the XP and coins preferences; once it is true, migrateOldCoins no longer
	 * reads the legacy balance.
	 */
	public static final String COINS_MIGRATED_KEY = "migrated.coins";

	/**
	 * XP reported by getExperiencePoints while no XP value has been stored yet.
	 */
	public static final int INITIAL_XP_POINTS = 100;

	/**
	 * Shared preferences "file" holding XP and coins.
	 */
	private static final String XP_SHARED_PREF_NAME = "UserXP";

	/**
	 * Alone, this is the key of the legacy hex-encoded balance; current balances use it with the
	 * internal currency id appended, e.g. currency "gems" is stored under "COIN_BALANCEgems".
	 */
	private static final String COIN_BALANCE_KEY ="COIN_BALANCE";

	private static final String XP_KEY = "XP";

	/**
	 * Written by appRated; while it is true the receiver ignores ShowRateUsMessage.
	 */
	private static final String USER_RATED_APP_KEY = "UserRatedApp";

	public static final String PREF_COINS = "AwardsMgrImplCurr";

	/**
	 * Key used to decode the legacy coin balance.
	 */
	private static final byte[] BALANCE_KEY =
	{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00 };

	/**
	 * Read by initializeRanks and expected to hold a JSON array of rank objects in the format
	 * parseLevelsFromJson reads.
	 */
	protected static final String EMBEDDED_RANKS_ASSET = "ranks.json";



	/**
	 * Turns each batch of award-category messages dequeued by pollForAwards into entries of the
	 * queue read by getPolledAwards. Level-up messages collapse into one for the highest target
	 * level, and the rate-us prompt is offered after it, so a batch queues its mission completions
	 * first, then the level-up, then the rate-us prompt.
	 */
	public class MailslotResultReceiver extends ResultReceiver
	{

		public MailslotResultReceiver()
		{
			// With a null Handler, ResultReceiver calls onReceiveResult directly on the thread
			// that sends the result instead of posting it to a looper.
			super(null);
		}

		private void onLevelUp(LevelUpMessage mes)
		{
			// Keeps only the message with the largest ToLevel; e.g. 2→3 and 3→4 in one batch leave
			// the 3→4 message. The field lasts until getPolledAwards resets it, so later batches
			// are compared against it too.
			if (mPolledHighestLevelUpMesasge == null
					|| mes.ToLevel > mPolledHighestLevelUpMesasge.ToLevel)
			{
				mPolledHighestLevelUpMesasge = mes;
			}

			Ln.d("LevelUpMessage: from:%d, to:%d", mes.FromLevel,
					mes.ToLevel);

			ExperienceLevel level = new ExperienceLevel();
			level.setRank(mes.ToLevel);
		}

		private void onMissionCompleted(MissionCompletedMessage msg)
		{
			// getMission returns null both for an unknown id and when the repository throws, so in
			// either case the message is logged and dropped.
			Mission mission = getMission(msg.MissionId);
			if (mission != null)
			{
				Ln.v(
						"AWARD::ResultReceiver - Adding to queue => completed mission: %s with id: %d of game id: %s",
						mission.getAfterDesc(), mission.getID(),
						mission.getGameId());
				mPolledAwardMessages.offer(msg);
			}
			else
			{
				Ln
						.v("AWARD::ResultReceiver - ERROR received a MissionCompletedMessage with invalid missionId: %d",
								msg.MissionId);
			}
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData)
		{
			for (MailslotMessage mes : mMailslotService
					.extractBundledMessagesList(resultData))
			{
				Ln.v("AWARD::ResultReceiver - Got message of type %s", mes.getClass().toString());
				
				if (mes instanceof BadgeUnlockedMessage)
				{
					// Badge unlocks are not queued for display
				}
				else if (mes instanceof MissionCompletedMessage)
				{
					onMissionCompleted((MissionCompletedMessage) mes);
				}
				else if (mes instanceof LevelUpMessage)
				{
					onLevelUp((LevelUpMessage) mes);
				}
				else if (mes instanceof ShowRateUsMessage)
				{
					// Only a user who has not rated gets the prompt; if a batch holds several such
					// messages, the level of the last one wins.
					if (!getXpAndCoinPrefs().getBoolean(USER_RATED_APP_KEY,
							false))
					{
						mRateUsLevel = ((ShowRateUsMessage) mes).Level;
						mShowRateUsDialog = true;
					}
				}
			}

			// Offered after the loop so the single level-up entry follows this batch's mission
			// completions.
			if (mPolledHighestLevelUpMesasge != null)
			{
				mPolledAwardMessages.offer(mPolledHighestLevelUpMesasge);
			}

			if (mShowRateUsDialog)
			{
				// A new message is built from the saved level instead of reusing the received
				// object.
				ShowRateUsMessage message = new ShowRateUsMessage();
				message.Level = mRateUsLevel;
				mPolledAwardMessages.offer(message);
			}

			// The size includes entries from earlier polls that getPolledAwards has not drained
			// yet, not only this batch.
			if (mPolledAwardMessages.size() > 0)
			{
				if (mAwardsReceivedCallback != null)
				{
					mAwardsReceivedCallback.run();
				}
				else
				{
					L.w("mAwardsReceivedCallback is null");
				}
				// Callbacks are one-shot: they are cleared after use, so a later result delivered
				// without a new pollForAwards call only logs a warning.
				mAwardsReceivedCallback = null;
			}
			else
			{
				if (mNoAwardsCallback != null)
				{
					mNoAwardsCallback.run();
				}
				else
				{
					L.w("mNoAwardsCallback is null");
				}
				mNoAwardsCallback = null;
			}

		}

	}



	/**
	 * Stores the collaborators; OverlayManager comes from the injector for the context rather than
	 * from a parameter. The badge cache and ranks are filled later by init and initializeRanks.
	 */
	@Inject
	public AwardsManagerImpl(Context context,
			IResourceHelper resourceHelper,
			IMissionRepository missionRepository,
			ICloudVariableRepository cloudRepository,
			MailslotService mailslotService,
			ISharedPreferencesHelper prefHelper,
			IAnalyticsManager analyticsManager)
	{
		mContext = context;
		mResourceHelper = resourceHelper;
		mMissionRepository = missionRepository;
		mCloudRepository = cloudRepository;
		mMailslotService = mailslotService;
		mPrefHelper = prefHelper;
		mAnalyticsManager = analyticsManager;
		mOverlayManager = MoDi.getInjector(mContext).getInstance(
				OverlayManager.class);

	}



	private void addBadgeAchievementMapping(String badgeId,
			String googleAchievementId)
	{
		mBadgeIdsToGoogleAchievementIds.put(badgeId, googleAchievementId);
		mGoogleAchievementIdsToBadgeIds.put(googleAchievementId, badgeId);
	}

	/**
	 * The SDK's default currency is stored under "dalrodex_coins"; every other id is used as
	 * given in the preference key.
	 */
	private String currencyInternalId(String currencyId)
	{
		if (DalrodexSdk.getDefaultCurrencyId().equals(currencyId))
		{
			return "dalrodex_coins";
		}

		return currencyId;

	}

	/**
	 * This decodes the old coins balance so we can migrate in case it's still
	 * here...
	 */
	protected static final int decodeBalance(String hexBalance)
	{
		// The hex text decodes to a key part of BALANCE_KEY.length bytes, which is XORed with
		// BALANCE_KEY to form the RC4 key, followed by the RC4-encrypted balance text. The decoded
		// input needs at least that many bytes for the key loop to stay in range.
		byte[] encBalanceKey = DataUtils.hexDecode(hexBalance);
		byte[] balanceKey = new byte[BALANCE_KEY.length];
		for (int i = 0; i < BALANCE_KEY.length; i++)
		{
			balanceKey[i] = (byte) (BALANCE_KEY[i] ^ encBalanceKey[i]);
		}
		byte[] balance = new byte[encBalanceKey.length - BALANCE_KEY.length];
		DataUtils.RC4 rc4 = new DataUtils.RC4();
		rc4.schedule(balanceKey, true);
		for (int i = 0; i < balance.length; i++)
		{
			balance[i] = (byte) (encBalanceKey[BALANCE_KEY.length + i] ^ rc4
					.next());
		}
		
		int result = 0;
		try {
			// The decrypted bytes are hex digits without a prefix, e.g. "1f4" is read as 0x1f4 =
			// 500; the long is narrowed to int. Text that is not valid hex is logged and gives 0.
			result = (int) Long.decode("0x" + new String(balance)).longValue();
		} catch (NumberFormatException e) {
			Ln.d(e.getMessage());
		}
		
		return result;
	}

	/**
	 * No separator is inserted, e.g. badge "b1" and game "g9" give "BADGE:b1g9".
	 */
	private static final String getBadgeVarKey(String badgeId, String gameId)
	{
		return AndroidUtils.usFormat("%s%s%s", BADGEVAR_PREFIX, badgeId,
				gameId);
	}

	private static final String getLeaderboardVarKey(String leaderboardId)
	{
		return AndroidUtils.usFormat("%s%s", LEADERBOARDVAR_PREFIX,
				leaderboardId);
	}

	/**
	 * Opens a new FilePref over the same named file on each call; XP, every coin balance, the
	 * rated flag and the migration flag all live in it.
	 */
	private FilePref getXpAndCoinPrefs()
	{
		return new FilePref(mContext, XP_SHARED_PREF_NAME, true);
	}

	/**
	 * Runs its body only while the migration flag is unset: a legacy balance, if present, is
	 * decoded and overwrites the default currency's current balance. The flag is then set even
	 * when no legacy value existed.
	 */
	private void migrateOldCoins()
	{
		FilePref pref = getXpAndCoinPrefs();
		if (pref.getBoolean(COINS_MIGRATED_KEY, false) == false)
		{
			String coinsHex = pref.getString(COIN_BALANCE_KEY, null);
			if (coinsHex != null)
			{
				int coins = decodeBalance(coinsHex);
				setCoinBalance("dalrodex_coins", coins);
				if (Ln.isDebugEnabled())
				{
					Ln.d("Migrating default coins, old balance: %d",
							coins);
				}
			}

			// Set only after the copy, so an exception thrown while decoding leaves the flag unset
			// and the migration is retried on the next init.
			pref.edit().putBoolean(COINS_MIGRATED_KEY, true)
					.commit();
		}
	}

	private IAnalyticsManager mAnalyticsManager = null;
	protected final Context mContext;

	protected List<ExperienceLevel> mRanks;
	protected final IResourceHelper mResourceHelper;
	protected final IMissionRepository mMissionRepository;
	protected final ICloudVariableRepository mCloudRepository;
	protected MailslotService mMailslotService;
	private final ISharedPreferencesHelper mPrefHelper;
	private final OverlayManager mOverlayManager;

	/**
	 * Set by pollForAwards and cleared by the receiver after one of them runs.
	 */
	private Runnable mAwardsReceivedCallback = null;

	private Runnable mNoAwardsCallback = null;

	/**
	 * Highest level-up received since the last getPolledAwards call, which resets it to null.
	 */
	private LevelUpMessage mPolledHighestLevelUpMesasge = null;

	/**
	 * Pending rate-us prompt; mRateUsLevel keeps -1 while no prompt is pending.
	 */
	private boolean mShowRateUsDialog = false;

	private int mRateUsLevel = -1;

	/**
	 * Created on the first pollForAwards call and reused for every later poll.
	 */
	private MailslotResultReceiver mMailslotResultReceiver = null;

	private boolean mCompletedMission = false;

	/**
	 * A concurrent queue lets the receiver, offerAwardMessage and getPolledAwards use it without a
	 * lock.
	 */
	private Queue<MailslotMessage> mPolledAwardMessages =
			new ConcurrentLinkedQueue<MailslotMessage>();

	/**
	 * A single worker thread, so unlockBadge jobs run one at a time in the order they were
	 * submitted.
	 */
	protected final ExecutorService mBackgroundIOExecutor =
			Executors.newSingleThreadExecutor();

	protected BadgeCache mBadgeCache = new BadgeCache();

	/**
	 * Reverse lookup tables for badge ids and achievement ids, filled only by
	 * addBadgeAchievementMapping, which writes both together.
	 */
	private HashMap<String, String> mBadgeIdsToGoogleAchievementIds =
			new HashMap<String, String>();
	private HashMap<String, String> mGoogleAchievementIdsToBadgeIds =
			new HashMap<String, String>();

	@Override
	public void appRated()
	{
		// Stored so that later ShowRateUsMessage results no longer produce a prompt.
		getXpAndCoinPrefs().edit().putBoolean(USER_RATED_APP_KEY, true)
				.commit();
	}

	@Override
	public int depositAmount(String currencyId, int amount)
			throws WithdrawException
	{
		// Locks on this, like getCoinBalance, which it calls from inside; the lock is reentrant,
		// so the nested call does not block.
		synchronized (this)
		{

			String internalId = currencyInternalId(currencyId);

			// Adds the amount, which is negative for withdrawAmount, and caps the sum at the SDK's
			// award cap. E.g. balance 30 and amount -50 give -20, which throws with amount -50 and
			// balance 30 and stores nothing; if the cap were 100, balance 90 plus 20 would store
			// 100.
			int balance =
					Math.min(getCoinBalance(internalId) + amount, DalrodexSdk.MAX_ALLOWED_AWARD_VALUE);

			if (balance < 0)
			{
				throw new WithdrawException(amount, getCoinBalance(internalId));
			}

			FilePref pref = getXpAndCoinPrefs();
			pref.edit().putInt(COIN_BALANCE_KEY + internalId, balance).commit();

			if (Ln.isDebugEnabled())
			{
				Ln.d("Deposited %d %s, new balance is: %d", amount,
						internalId, balance);
			}

			return balance;
		}
	}

	@Override
	public List<ExperienceLevel> getAllLevels()
	{
		// Ranks are loaded on the first call; later calls return the same rank-sorted list, which
		// is empty if loading failed.
		initializeRanks();
		return mRanks;
	}

	@Override
	public String getBadgeIdByGoogleId(String achievementExtId)
	{
		return mGoogleAchievementIdsToBadgeIds.get(achievementExtId);
	}
	
	@Override
	public int getCoinBalance(String currencyId)
	{
		synchronized (this)
		{
			String internalId = currencyInternalId(currencyId);

			return getXpAndCoinPrefs().getInt(COIN_BALANCE_KEY + internalId,
					0);
		}
	}

	@Override
	public ExperienceLevel getCurrentExperienceLevel()
	{
		List<ExperienceLevel> levels = getAllLevels();
		// A single-level list is returned as is, without checking the user's XP against it.
		if (levels.size() == 1) {
			return levels.get(0);
		}
		
		// Scans from the highest rank down and returns the first level whose required XP the user
		// has; e.g. thresholds 0, 500 and 1500 with 700 XP return the 500 level. An empty rank
		// list skips the loop and reaches the throw.
		for (int i = levels.size() - 1; i >= 0; i--)
		{
			ExperienceLevel level = levels.get(i);
			if (getExperiencePoints() >= level.getRequiredExperience())
			{
				// User is above this level.
				return level;
			}
		}

		// Should never happen, probably an invalid ranks file (the first rank
		// should have a required XP of zero etc.)...
		throw new RuntimeException(
				"Should never happen - probably an invalid ranks file (the first rank should have a required XP of zero");
	}

	@Override
	public byte[] getExperienceLevelIcon(ExperienceLevel level)
	{
		String iconUri = level.getIconUri();
		// A level without an icon URI gives null instead of reading an asset.
		byte[] levelIcon =
				(iconUri != null) ? mResourceHelper
						.readImageFromAssets(iconUri) : null;
		return levelIcon;
	}

	@Override
	public int getExperiencePoints()
	{
		FilePref pref = getXpAndCoinPrefs();
		// Returns INITIAL_XP_POINTS until XP has been written, e.g. 100 for a new user.
		return pref.getInt(XP_KEY, INITIAL_XP_POINTS);
	}

	@Override
	public String getGoogleIdByBadgeId(String badgeId)
	{
		return mBadgeIdsToGoogleAchievementIds.get(badgeId);
	}

	@Override
	public Mission getMission(long missionId)
	{
		Mission mission = null;
		try
		{
			// An IOException is swallowed, so callers cannot tell a missing mission from a read
			// failure; both give null.
			mission = mMissionRepository.get(missionId);
		}
		catch (IOException e)
		{
		}
		return mission;
	}

	@Override
	public Mission getMission(Application app, String badgeId)
	{
		Mission mission = null;
		try
		{
			// Looks up by the app's external id and the badge id; a read failure is logged and
			// gives null.
			mission = mMissionRepository.get(app.getExternalId(), badgeId);
		}
		catch (IOException e)
		{
			Ln.e("Can't retrieve mission for app: %s, badge: %s",
					app.getExternalId(), badgeId);
			e.printStackTrace();
		}
		return mission;
	}

	@Override
	public byte[] getMissionIcon(Mission mission)
	{
		byte[] icon = null;
		try
		{
			// A read failure is logged and gives a null icon.
			icon = mMissionRepository.getMissionIcon(mission.getID());
		}
		catch (IOException e)
		{
			Ln.e(e, "Can't read mission icon for mission: " + mission.toString());
		}
		
		return icon;
	}

	@Override
	public Comparator<Mission> getMissionSortComparator(MissionsSortOrder order)
	{
		Comparator<Mission> comparator = null;
		switch (order)
		{
			case MostRewarding:
				// Sort by reward in decreasing order.
				comparator = new Comparator<Mission>()
				{

					@Override
					public int compare(Mission m1, Mission m2)
					{
						// Positive when m2 has more XP, so larger rewards sort first.
						return m2.getXp() - m1.getXp();
					}
				};
				break;
			case Newest:
				// Sort by newest first.
				comparator = new Comparator<Mission>()
				{

					@Override
					public int compare(Mission m1, Mission m2)
					{
						// Reversed date comparison, so the latest creation date comes first.
						return m2.getCreationDate().compareTo(
								m1.getCreationDate());
					}
				};
				break;
			case Featured:
				// Sort by server assigned sort order.
				comparator = new Comparator<Mission>()
				{

					@Override
					public int compare(Mission m1, Mission m2)
					{
						// Higher server sort order comes first.
						return m2.getSortOrder() - m1.getSortOrder();
					}
				};
				break;
			case CompletedFirst:
				comparator = new Comparator<Mission>()
				{

					@Override
					public int compare(Mission m1, Mission m2)
					{
						// Completed missions come before open ones; within each group higher sort
						// order comes first, as in Featured.
						if (m1.isCompleted() && !m2.isCompleted())
						{
							return -1;
						}
						else if (!m1.isCompleted() && m2.isCompleted())
						{
							return 1;
						}
						else
						{
							return m2.getSortOrder() - m1.getSortOrder();
						}
					}
				};
				break;
			default:
				// Reached only by an order with no case above.
				throw new IllegalArgumentException(
						AndroidUtils.usFormat(
								"Unsupported sort order requested: %s",
								order.toString()));
		}
		return comparator;
	}

	@Override
	public Iterable<Mission> getMissions(MissionsFilter filter,
			MissionsSortOrder order)
	{
		List<Mission> cachedList;
		try
		{
			// The list from the repository is sorted in place by the comparator for the order; a
			// read failure returns an empty fixed-size list.
			cachedList = mMissionRepository.getAll();

			Collections.sort(cachedList, getMissionSortComparator(order));

		}
		catch (IOException e)
		{
			Ln.e("Can't retrieve mission list or filter: %s, sort: %s",
					filter, order);
			e.printStackTrace();
			cachedList = Arrays.asList();
		}
		return cachedList;
	}

	@Override
	public Iterable<Mission> getMissionsByApp(final Application app)
	{
		List<Mission> missions = null;
		try
		{
			// Keeps only missions whose game id equals the app's external id; a read failure
			// returns an empty list.
			missions =
					CollectionUtils.where(mMissionRepository.getAll(),
							new CollectionUtils.Predicate<Mission>()
							{

								@Override
								public boolean accept(Mission mission)
								{
									return mission.getGameId().equals(
											app.getExternalId());
								}
							});
		}
		catch (IOException e)
		{
			Ln.e(e, "Can't retrieve mission list for app: %s",
					app.toString());
			missions = Arrays.asList();
		}
		return missions;
	}

	@Override
	public ExperienceLevel getNextExperienceLevel()
	{
		List<ExperienceLevel> levels = getAllLevels();
		ExperienceLevel nextLevel = null;
		// With one level there is nothing above the current one.
		if (levels.size() == 1) {
			return null;
		}
		
		// Looks for adjacent levels whose XP range [current, next) holds the user's XP and returns
		// the upper one; e.g. thresholds 0, 500 and 1500 with 700 XP return the 1500 level. At or
		// above the top threshold no pair matches and null is returned.
		for (int i = 1; i < levels.size(); i++)
		{
			ExperienceLevel currentLevel = levels.get(i - 1);
			nextLevel = levels.get(i);
			if (getExperiencePoints() >= currentLevel.getRequiredExperience()
					&& getExperiencePoints() < nextLevel
							.getRequiredExperience())
			{
				// We have found the current level of the user.
				// Return the level after it.
				return nextLevel;
			}
		}

		return null;
	}

	@Override
	public Queue<MailslotMessage> getPolledAwards()
	{
		// Returns a snapshot and empties the shared queue, then resets the level-up and rate-us
		// state so the next poll starts from nothing.
		LinkedList<MailslotMessage> polledAwardCopy = new LinkedList<MailslotMessage>(mPolledAwardMessages);
		mPolledAwardMessages.clear();
		
		mPolledHighestLevelUpMesasge = null;
		mShowRateUsDialog = false;
		mRateUsLevel = -1;
		return polledAwardCopy;
	}

	protected void grantExperiencePoints(int amount)
	{
		// The read, add and write happen under one lock, so concurrent grants do not overwrite
		// each other; the sum is capped at the SDK's award cap.
		synchronized (this)
		{
			FilePref pref = getXpAndCoinPrefs();
			int xp = getExperiencePoints();

			FilePref.Editor editor = pref.edit();
			int newXpAmount = Math.min(xp + amount, DalrodexSdk.MAX_ALLOWED_AWARD_VALUE);
			editor.putInt(XP_KEY, newXpAmount);
			editor.commit();
		}
	}

	@Override
	public void init()
	{
		// Runs the one-time legacy coin migration before anything else touches balances.
		migrateOldCoins();

		try
		{
			// If the repository cannot be read, the cache stays empty, but the observer below is
			// still registered.
			List<Mission> missions = mMissionRepository.getAll();
			mBadgeCache.addMultipleBadges(missions);
		}
		catch (IOException e)
		{
			L.e(
					"Failed adding badge to cache - mMissinRepository.getAll() failed",
					e);
		}

		mMissionRepository
				.registerObserver(new IObserver<ListChangedEventArgs>()
				{

					@Override
					public void onChanged(IObservable<ListChangedEventArgs> listChangedEvent,
							ListChangedEventArgs args)
					{
						// Affected entries are cast to Mission and replace any cached mission with
						// the same badge and game id.
						List<Mission> missionsAffected = new ArrayList<Mission>();
						for (Object mission : args.getAffected())
						{
							missionsAffected.add((Mission) mission);
						}

						mBadgeCache.addMultipleBadges(missionsAffected);
					}
				});

	}

	protected void initializeRanks()
	{
		// Unlocked check first, then a second check under the lock, so only one thread parses the
		// asset. Any failure, such as a missing asset or bad JSON, leaves an empty list, after
		// which getCurrentExperienceLevel throws and getNextExperienceLevel returns null.
		if (mRanks == null)
		{
			synchronized (this)
			{
				if (mRanks == null)
				{
					try
					{
						String json =
								mResourceHelper.readAsset(EMBEDDED_RANKS_ASSET);
						mRanks = parseLevelsFromJson(json);
					}
					catch (Exception e)
					{
						Ln.e(e, "Can't load pre-embedded ranks file");
						mRanks = new ArrayList<ExperienceLevel>(0);
					}
				}
			}
		}
	}

	@Override
	public boolean isBadgeUnlocked(Application app, final String badgeId)
	{
		boolean rc = false;
		boolean missionFound = false;

		Ln.d("isBadgeUnlocked(\"%s\") called...", badgeId);

		// The cache returns a copy, so the loop runs without holding its lock.
		final Set<Mission> missions = mBadgeCache.getRelatedMissions(badgeId);

		if (missions != null)
		{
			for (Mission mission : missions)
			{
				// The first cached mission for this app's game decides the result through its
				// completion flag.
				if (app.getExternalId().equals(mission.getGameId()))
				{
					missionFound = true;
					rc = mission.isCompleted();
					break;
				}
			}
		}
		else if (L.isEnabled())
		{
			L.w(
					"isBadgeUnlocked(\"%s\") cannot find related missions, maybe it was not sync'd yet.",
					badgeId);
		}

		// With no cached mission for this app, the result is whether a cloud variable exists for
		// this badge and game.
		if (!missionFound)
		{
			rc = mCloudRepository.hasCloudValue(app,
					getBadgeVarKey(badgeId, app.getExternalId()));
		}

		return rc;
	}
	
	public void offerAwardMessage(MailslotMessage message) {
		// The message is picked up by the next getPolledAwards call.
		mPolledAwardMessages.add(message);
	}

	protected List<ExperienceLevel> parseLevelsFromJson(String json)
			throws JSONException
	{
		JSONArray jsonLevels = new JSONArray(json);
		List<ExperienceLevel> levels =
				new ArrayList<ExperienceLevel>(jsonLevels.length());

		for (int i = 0; i < jsonLevels.length(); i++)
		{
			// Each object needs name, rank, xp and icon; a missing one throws JSONException and
			// fails the whole parse.
			JSONObject jsonLevel = jsonLevels.getJSONObject(i);

			ExperienceLevel level = new ExperienceLevel();
			level.setName(jsonLevel.getString("name"));
			level.setRank(jsonLevel.getInt("rank"));
			level.setRequiredExperience(jsonLevel.getInt("xp"));
			level.setIconUri(jsonLevel.getString("icon"));
			// isNull is true both for a missing key and an explicit JSON null, so both mean no
			// rate-us prompt.
			if (jsonLevel.isNull("rate_us") == false)
			{
				level.setShowRateUs(jsonLevel.getBoolean("rate_us"));
			}
			else
			{
				level.setShowRateUs(false);
			}
			// A missing bonus means 0 percent.
			if (jsonLevel.has("bonus"))
			{
				level.setBonusPercent(jsonLevel.getInt("bonus"));
			}
			else
			{
				level.setBonusPercent(0);
			}

			// Levels with a negative rank or negative required XP are logged and left out of the
			// result.
			if (level.getRank() < 0)
			{
				Ln.w("Rank: %s has negative rank: %d", level.getName(),
						level.getRank());
			}
			else if (level.getRequiredExperience() < 0)
			{
				// Found a rank with negative required XP...
				Ln.w(
						"Rank: %s (%d) has negative required XP: %d",
						level.getName(), level.getRank(),
						level.getRequiredExperience());
			}
			else
			{
				levels.add(level);
			}
		}

		// Make sure ranks are sorted (e.g. second option is the next level...)
		Collections.sort(levels, new Comparator<ExperienceLevel>()
		{

			@Override
			public int compare(ExperienceLevel lhs, ExperienceLevel rhs)
			{
				// Ascending by rank; getCurrentExperienceLevel and getNextExperienceLevel also
				// expect required XP to rise with rank, e.g. ranks 1, 2 and 3 at 0, 500 and 1500
				// XP.
				return lhs.getRank() - rhs.getRank();
			}
		});

		// Don't let consumers modify ranks.
		return Collections.unmodifiableList(levels);
	}

	@Override
	public void pollForAwards(Runnable fnAwardsCallback,
			Runnable fnNoAwardsCallback)
	{
		// Cannot be null
		if (mMailslotResultReceiver == null)
		{
			// One receiver is created and reused for every later poll.
			mMailslotResultReceiver = new MailslotResultReceiver();
		}

		pollForAwards(fnAwardsCallback, fnNoAwardsCallback,
				mMailslotResultReceiver);
	}

	public void pollForAwards(Runnable fnAwardsCallback,
			Runnable fnNoAwardsCallback, ResultReceiver receiver)
	{

		// These replace any callbacks still pending from an earlier poll; the receiver runs one of
		// them when the dequeued batch arrives.
		mAwardsReceivedCallback = fnAwardsCallback;
		mNoAwardsCallback = fnNoAwardsCallback;

		// Dequeues every award-category message from the award mailslot and hands them to the
		// receiver's onReceiveResult.
		mMailslotService.dequeueAll(MailslotCreationBootstrapper.AWARD_MAILSLOT,
				MessageCategories.AWARD_CATEGORY, receiver);
	}

	@Override
	public void setCoinBalance(String currencyId, int coinBalance)
	{
		String internalId = currencyInternalId(currencyId);

		FilePref pref = getXpAndCoinPrefs();
		// Writes the value as given, with no award cap and no lock.
		pref.edit().putInt(COIN_BALANCE_KEY + internalId, coinBalance).commit();
	}

	@Override
	public void setCompleted(final Application app, final Mission mission,
			CompletedMissionSource completedMissionSource)
	{
		// Returning here keeps a mission from paying XP and coins twice.
		if (mission.isCompleted())
		{
			if (Ln.isDebugEnabled())
			{
				Ln
						.w("setCompleted() called on a completed mission: %s, ignoring request.",
								mission.toString());
			}

			// Mission already completed, not wasting another coin bonus...
			return;
		}

		if (Ln.isDebugEnabled())
		{
			Ln.d(
					"setCompleted: app: %s, badge: %s, completedMissionSource: %s",
					app.getName(), mission.getBadgeId(), completedMissionSource);
		}

		// updating the cache even in case we won't persist
		mission.setCompleted(true);

		// SyncNew completions are not written back to the repository. A failed write for other
		// sources returns early, so the in-memory flag stays set while no reward, cloud variable
		// or cache update follows.
		if (completedMissionSource != CompletedMissionSource.SyncNew)
		{
			try
			{
				mMissionRepository.update(mission);
			}
			catch (IOException e)
			{
				Ln.e("Can't update mission: %d", mission.getID());
				e.printStackTrace();
				return;
			}
		}

		// Only badge unlocks pay rewards and enqueue messages.
		if (completedMissionSource == CompletedMissionSource.UnlockBadge)
		{
			// The rank is read before and after the XP grant; a higher rank afterwards means this
			// mission caused a level-up.
			final ExperienceLevel currentLevel = getCurrentExperienceLevel();
			grantExperiencePoints(mission.getXp());

			final ExperienceLevel newLevel = getCurrentExperienceLevel();
			// Uses the new level's bonus, so a mission that causes a level-up already earns the
			// new rate; e.g. 10 percent gives 1.1, and 15 coins become ceil(16.5) = 17.
			final float bonusFactor = (float) newLevel.getBonusPercent() / 100 + 1;


			try
			{
				depositAmount("dalrodex_coins", 
					(int) Math.ceil(bonusFactor * mission.getCoins()));
			}
			catch (WithdrawException e)
			{
				Ln.e(e, "Should never happen when depositing a positive amount!");
			}


			if (app != null)
			{
				mAnalyticsManager.MissionCompleted(app, mission);
			}

			if (newLevel.getRank() > currentLevel.getRank())
			{
				// Enqueued before the mission-completed message, and carries the triggering
				// mission id along with the from and to ranks.
				LevelUpMessage message = new LevelUpMessage();
				message.FromLevel = currentLevel.getRank();
				message.ToLevel = newLevel.getRank();
				message.NewBonusPercent = newLevel.getBonusPercent();
				message.MissionIdThatTriggeredLevelUp = mission.getID();
				mMailslotService.enqueue(message);

				mOverlayManager.increaseNumLevelUps();

				if (app != null)
				{
					if (completedMissionSource == CompletedMissionSource.UnlockBadge)
					{
						mAnalyticsManager.RankAchieved(newLevel, AndroidUtils.getShortenedPackageName(app.getPackage()));
					}
				}

			}

			// Enqueued for every badge-unlock completion, with the level and bonus in effect after
			// the XP grant.
			MissionCompletedMessage missionCompletedMessage =
					new MissionCompletedMessage();
			missionCompletedMessage.MissionId = mission.getID();
			missionCompletedMessage.BonusPercent = newLevel.getBonusPercent();
			missionCompletedMessage.CurrentLevel = newLevel.getRank();
			mMailslotService.enqueue(missionCompletedMessage);
		}

		if (completedMissionSource != CompletedMissionSource.UnlockBadge)
		{
			// Badge unlocks skip this because unlockBadge stores the same cloud variable itself
			// after this call returns.
			mCloudRepository.storeCloudValue(
					app,
					getBadgeVarKey(mission.getBadgeId(), mission.getGameId()),
					1.0f);
		}

		// Refreshes the cache so isBadgeUnlocked sees the new completion flag.
		mBadgeCache.addBadgeByMission(mission);
	}

	@Override
	public void setExperiencePoints(int points)
	{
		FilePref pref = getXpAndCoinPrefs();
		// Overwrites XP as given, with no award cap and no lock.
		pref.edit().putInt(XP_KEY, points).commit();
	}

	@Override
	public void unlockBadge(final Application app, final String badgeName)
	{
		
		//Unlock badge in the Google Play.
		IGooglePlayService googlePlayService = DalrodexSdk.getGooglePlayService();
		// The Google Play achievement is unlocked on the calling thread when the player is logged
		// in, whatever the local mission state; otherwise only an error is logged.
		if (googlePlayService == null || !googlePlayService.isLoggedIn()) {
			L.e("Unable to unlock Google Play achievement - Play services not initialized.");
		}
		else {
			googlePlayService.unlockBadge(badgeName);
		}
		
		//Show the unlocking badge indication UI.
		mOverlayManager.unlockingBadge(true);

		// The rest runs on the single background thread while the overlay shows the unlocking
		// indicator; the finally block below hides it again even if the work throws.
		mBackgroundIOExecutor.execute(new Runnable()
		{

			@Override
			public void run()
			{
				Mission unlockedMission = null;

				try
				{
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					Ln.d("unlockBadge(\"%s\") called on app '%s'...",
							badgeName, app.getExternalId());
					final Set<Mission> missions =
							mBadgeCache.getRelatedMissions(badgeName);

					if (missions == null)
					{
						if (L.isEnabled())
						{
							L.w(
									"Badge: \"%s\" of app whose GameExternalId: \"%s\", "
											+ " mission cannot be found in repository, probably wasn't sync'd yet.",
									badgeName, app.getExternalId());
						}
					}
					else
					{
						// Every mission for this badge and the app's game is handled; each open,
						// non-deprecated one is completed with rewards and followed by a
						// BadgeUnlockedMessage.
						for (Mission mission : missions)
						{
							if (!mission.getGameId().equals(app.getExternalId()))
							{
								// Not related to this application, keep looking
								continue;
							}

							if (!mission.isCompleted() && !mission.isDeprecated())
							{
								mOverlayManager.increaseNumUnlockedMissions();

								setCompleted(app, mission,
										CompletedMissionSource.UnlockBadge);

								BadgeUnlockedMessage message =
										new BadgeUnlockedMessage();
								message.Game = app.getExternalId();
								message.Badge = badgeName;
								mMailslotService.enqueue(message);
							}
							else if (!mission.isCompleted()
									&& mission.isDeprecated()
									&& L.isEnabled()) {
								
								L.w("Requested unlockBadge() on a deprecated mission: '%s' (app external id: '%s')",
										mission.toString(), app.getExternalId());

							}

							// Holds the last matching mission whatever its state; the cloud
							// variable below is skipped only when that mission is deprecated.
							unlockedMission = mission;
						}
					}

					// If there was no such mission mathcing to app and badge,
					// keep the unlock information as CloudVariable
					if (unlockedMission == null || !unlockedMission.isDeprecated())
					{
						mCloudRepository.storeCloudValue(app,
								getBadgeVarKey(badgeName, app.getExternalId()),
								1.0f);
					}
				}
				finally
				{
					mOverlayManager.unlockingBadge(false);
				}

				if (Ln.isDebugEnabled())
				{
					Ln.d("Badge %s unlock finished", badgeName);
				}

			}
		});
	}

	@Override
	public int withdrawAmount(String currencyId, int amount)
			throws WithdrawException
	{
		// Negates the amount and reuses depositAmount, so e.g. withdrawing 50 from a balance of 30
		// throws WithdrawException and stores nothing.
		return depositAmount(currencyId, -amount);
	}

	/**
	 * Maps each badge id to a set of missions ordered by badge id and game id, so each game holds
	 * at most one mission per badge. All access locks on the map.
	 */
	protected static class BadgeCache
	{
		private Map<String, Set<Mission>> mBadges = new HashMap<String, Set<Mission>>();

		public void addBadgeByMission(Mission mission)
		{
			synchronized (mBadges)
			{
				Set<Mission> missions = mBadges.get(mission.getBadgeId());

				// If there is no such mission by badge
				if (missions == null)
				{
					// Add an initialized to the map and point to it
					missions = new TreeSet<Mission>(mCompareByBadgeId);
					mBadges.put(mission.getBadgeId(), missions);
				}

				// Override new mission in the set, if it already exists
				missions.remove(mission);
				// TreeSet.add leaves an element that compares equal in place, so the removal above
				// is what lets this newer Mission object replace the stored one.
				missions.add(mission);
			}
		}

		public void addMultipleBadges(List<Mission> missions)
		{
			// Holding the map lock for the whole batch keeps readers from seeing it half-applied;
			// the nested lock in addBadgeByMission is reentrant.
			synchronized (mBadges)
			{
				for (Mission mission : missions)
				{
					addBadgeByMission(mission);
				}
			}
		}

		public Set<Mission> getRelatedMissions(String badgeId)
		{
			synchronized (mBadges)
			{
				Set<Mission> existingMissions = mBadges.get(badgeId);
				// Returns null for an unknown badge, otherwise a copy, so callers can iterate
				// without the lock while the cache changes.
				return (existingMissions == null) ? null : new HashSet<Mission>(
						existingMissions);
			}
		}

		/**
		 * Missions with the same badge id and game id compare as equal. Other pairs are ordered by
		 * badge id, then game id, so duplicates are found reliably.
		 */
		private final Comparator<Mission> mCompareByBadgeId =
				new Comparator<Mission>()
				{

					@Override
					public int compare(Mission lhs, Mission rhs)
					{
						int rc = lhs.getBadgeId().compareTo(rhs.getBadgeId());
						if (rc == 0)
						{
							rc = lhs.getGameId().compareTo(rhs.getGameId());
						}
						return rc;
					}
				};
	}
}
