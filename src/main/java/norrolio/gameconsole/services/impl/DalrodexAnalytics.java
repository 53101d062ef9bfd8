/*
 * Turns console events such as game card clicks, launches, downloads, missions, rating prompts,
 * subscriptions and updates into slash-joined event strings and passes them to an analytics
 * service resolved through MoDi. Each public event method builds an ordered list of parts, usually
 * a category, an action, a shortened package name and extra labels, and hands it to
 * constructAndTrack, which joins the list and calls track. Launch counters are kept in a private
 * "analytics" SharedPreferences file, and the download start time is kept in a field. Call order
 * therefore matters: a download end event measures its elapsed time from the most recent start
 * event. configure picks whether the installation id comes from Installation or from the phone
 * number.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norrolio.logger.RemoteLogger;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.ISharedPreferencesHelper;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

import norrolio.common.DalrodexSdk;
import norrolio.common.bi.Installation;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;

public class DalrodexAnalytics implements IAnalyticsManager {

	/**
	 * These names label the values in the debug text built by getCustomVarsString.
	 */
	protected static final String INSTALLATION_ID_NAME = "installationId";
	private static final int INSTALLATION_ID_SLOT = 1;
	protected static final String GAME_LAUNCHES_NAME = "gameLaunches";
	private static final int GAME_LAUNCHES_ID_SLOT = 2;
	protected static final String DAYS_SINCE_ACTIVATION_NAME = "daysSinceActivation";
	private static final int DAYS_SINCE_ACTIVATION_ID_SLOT = 3;
	protected static final String REGISTRATION_STATUS_NAME = "registrationStatus";
	private static final int REGISTRATION_STATUS_SLOT = 4;
	protected static final String CAMPAIGN_ID = "campaignId";
	private static final int OPT_SCOPE_LEVEL_PAGE = 3;

	protected static final String ACTION_GAME_CARD_CLICK = "game_card_click";
	protected static final String ACTION_GAME_MORE_GAMES_MISSIONS_PAGE = "more_games_mission_page";
	protected static final String ACTION_LEVEL_UP_SHARE = "level_up_share";
	protected static final String ACTION_LEVEL_UP_MORE_MISSIONS = "level_up_more_missions";

	private static final String TRACKING_PREFIX = "track";

	private static final String TRACKING_DELIMITER = ":";

	private static final String VAR_DELIMITER = ", ";
	private static final String CATEGORY_CATALOG_SOCIAL = "catalog/social";
	private static final String CATEGORY_CATALOG = "catalog";
	private static final String CATEGORY_NOTIFICATION = "notifications";

	/** Notification events */
	private static final String ACTION_NOTIFICATION_CLICKED = "notification_clicked";

	/** Catalog events */
	private static final String DOWNLOAD_REDIRECT = "download_redirect";
	public static final String PREFERENCE_MARKET_REFERRER = "analytics.marketreferrer";
	private static final String ACTION_INSTALL = "install";
	/**
	 * Used as the first part of every launched() event, so those strings begin with "Launch"
	 * rather than a category.
	 */
	private static final String ACTION_LAUNCH = "Launch"; // Not launched
	private static final String ACTION_LAUNCHED = "launched";
	public static final String PREFERENCES_ANALYTICS = "analytics";
	private static final String PREFERENCE_DALRODEX_LAUNCH_COUNT = "analytics.dalrodex.launchCount";
	private static final String PREFERENCE_LAUNCH_GAME_COUNT = "analytics.launchGameCount";
	private static final String PREFERENCE_INSTALLATION_TIME_MILLIS = "analytics.installationTimeMillis";
	private static final String ACTION_CHANGED_CATEGORY = "changed_category";
	private static final String DOWNLOAD_SCREEN = "download_screen";
	private static final String ACTION_DOWNLOAD_START = "download_start";
	private static final String ACTION_DESCRIPTION_SWIPE = "description";
	private static final String LABEL_DESCRIPTION_SHOWN = "shown";
	private static final String LABEL_DESCRIPTION_HIDDEN = "hidden";

	/** Missions events */
	private static final String CATALOG_SOCIAL_RATING = CATEGORY_CATALOG_SOCIAL + "/Rating";
	private static final String ACTION_MISSION_WALL_VIEWED = "mission_wall_open";
	private static final String ACTION_MISSIONS_SORTED = "mission_sort";
	private static final String ACTION_BILLING_STAGE_CHANGED = "state_changed_to";
	private static final String CATEGORY_DOWNLOAD = "download_screen";
	private static final String ACTION_DOWNLOAD_END = "download_end";

	/** Rank achieved events */
	private static final String ACTION_RANK_ACHIEVED = "rank_achieved";

	private static final String CATEGORY_UPDATE = "update";
	private static final String ACTION_UPDATE_CONSOLE = "console_update";

	private static final String CATEGORY_BILLING = "billing";
	private static final String ACTION_SUBSCRIBED = "subscribed";
	private static final String ACTION_MISSION_COMPLETED = "mission_completed";
	private static final String ACTION_MISSION_SELECTED = "mission_selected";
	private static final String LABEL_BILLING_FAILED_USER_CANCELLED = "USER_CANCELLED";
	private static final String VALUE_DOWNLOAD_FAILED_USER_CANCELLED = "user_cancelled";
	private static final String LABEL_DOWNLOAD_FAILED = "failed_or_aborted";
	private static final String LABEL_DOWNLOAD_SUCCESSFUL = "successfully";

	private static final String VALUE_DOWNLOAD_FAILED_ERROR = "error";
	
	/**
	 * Private "analytics" preferences file holding the console launch count, the game launch count
	 * and the installation time.
	 */
	final SharedPreferences preferences;
	private final ISharedPreferencesHelper mPrefHelper;
	protected Context mContext;

	protected String mTrackId;
	/**
	 * Chooses the source in getInstallationId: true reads Installation.id, false reads the phone
	 * number.
	 */
	protected boolean mUseUUID;
	private Executor mTrackingExecutor;
	/**
	 * Wall-clock time of the last download start, reset to 0 after each end event.
	 */
	private long mStartDownloadTimeMillis;
	private final int INTERVAL = 20;

	@Inject
	public DalrodexAnalytics(Context context, ISharedPreferencesHelper aPrefHelper) {
		mContext = context;
		mPrefHelper = aPrefHelper;
		preferences = mContext.getSharedPreferences(PREFERENCES_ANALYTICS,
				Context.MODE_PRIVATE);
	}

	@Override
	public void configure(String aTrackId, boolean aIsLegacy) {
		mTrackId = aTrackId;
		mUseUUID = aIsLegacy;
	}

	protected void track(String track) {
		// The IAnalytics instance is looked up from the injector on every call rather than cached;
		// every event string goes through logAnalytics here.
		MoDi.getInjector(mContext).getInstance(IAnalytics.class).logAnalytics(track);
	}

	@Override
	public void gameCardClicked(Application app) {
		// A null app only logs an error, and nothing is tracked.
		if(app!=null)
		{
			// Produces "catalog/game_card_click/" followed by the shortened package name.
			constructAndTrack(Arrays.asList(CATEGORY_CATALOG, ACTION_GAME_CARD_CLICK, AndroidUtils.getShortenedPackageName(app.getPackage() ) ) );
		}else{
			Ln.e("gameCardClicked Track failure, given app is null!");
		}
	}

	@Override
	public void moreGamesMissionPage(Application app) {
		if(app!=null)
		{
			constructAndTrack(Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_GAME_MORE_GAMES_MISSIONS_PAGE, AndroidUtils.getShortenedPackageName(app.getPackage() ) ) );
		}else{
			Ln.e("moreGamesMissionPage Track failure, given app is null!");
		}

	}

	@Override
	public void levelUpShare(Application app, int newLevel) {
		if(app!=null)
		{
			// The new level is the fourth part, so level 5 ends the string with "/5".
			constructAndTrack(Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_LEVEL_UP_SHARE, AndroidUtils.getShortenedPackageName(app.getPackage() ), String.valueOf(newLevel)  ));
		}else{
			Ln.e("levelUpShare Track failure, given app is null!");
		}
	}

	@Override
	public void levelUpMoreMissions(Application app, int newLevel) {
		if(app!=null)
		{
			constructAndTrack(Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_LEVEL_UP_MORE_MISSIONS, AndroidUtils.getShortenedPackageName(app.getPackage() ), String.valueOf(newLevel)  ));
		}else{
			Ln.e("levelUpMoreMissions Track failure, given app is null!");
		}
	}
	
	@Override
	public void
			launched(String packageName, String deviceOS, String installersPackage) {
		// Nothing is tracked and the launch counter is not incremented when either argument is
		// null.
		if (packageName == null || deviceOS == null) {
			return;
		}

		List<String> customVariables = new LinkedList<String>();
		customVariables.add(ACTION_LAUNCH);

		// The default of -1 makes the first launch store 0 and the second store 1; commit writes
		// the count synchronously before the event is sent.
		int gameLaunchCount = preferences.getInt(PREFERENCE_DALRODEX_LAUNCH_COUNT, -1);
		gameLaunchCount++;
		preferences.edit().putInt(PREFERENCE_DALRODEX_LAUNCH_COUNT, gameLaunchCount).commit();

		// Parts so far are Launch, conn=<type>, OS, package and count, so a first launch reads
		// like "Launch/conn=.../os/pkg/0".
		customVariables.add("conn=" + AndroidUtils.getConnectionType(mContext));
		customVariables.add(deviceOS);
		customVariables.add(packageName);
		customVariables.add(String.valueOf(gameLaunchCount));

		// When there is no installer the part is skipped, so every later part moves one position
		// earlier.
		if (installersPackage != null) {
			customVariables.add(AndroidUtils.getShortenedPackageName(installersPackage));
		}
		// Only the first launch (count 0) adds the SD card flag, other installed packages starting
		// with "norrolio" except this one, the referrer and, when standalone, the installer and
		// origin mode.
		if (gameLaunchCount == 0) {
			boolean hasSdCard = AndroidUtils.hasSdCard();
			customVariables.add("SD=" + (hasSdCard ? "1" : "0"));

			PackageManager pm = mContext.getPackageManager();
			List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
			for (PackageInfo packageInfo : installedPackages) {
				if (packageInfo.packageName.startsWith("norrolio")
						&& !packageInfo.packageName.equals(mContext.getPackageName())) {
					customVariables.add(AndroidUtils.getShortenedPackageName(packageInfo.packageName));
				}
			}

			// Add campaign id
			FilePref fp = new FilePref(mContext, "installation");
			// The referrer is appended only when it is not null.
			String refer = RemoteLogger.getReferrer();
			if (refer != null)
				customVariables.add(refer);

			if (DalrodexSdk.isStandalone(mContext)) {
				PackageManager packageManager = mContext.getPackageManager();
				String packageName2 = mContext.getPackageName();
				String installerPackageName = packageManager.getInstallerPackageName(packageName2);
				// String concatenation turns a null installer into "installer=null" instead of
				// failing.
				customVariables.add("installer=" + installerPackageName);
				customVariables.add("compiledPackageOrigin=" + AndroidUtils.getOriginMode());
			}
		}

		constructAndTrack(customVariables);
	}

	@Override
	public void GameLaunched(Application app) {
		// Counts game launches separately from the console launch count; the default of 0 makes
		// the first game launch store 1, which getNumGameLaunches later reads. app must not be
		// null, because app.getPackage() is called without a check.
		mPrefHelper.apply(preferences.edit().putInt(PREFERENCE_LAUNCH_GAME_COUNT,
				preferences.getInt(PREFERENCE_LAUNCH_GAME_COUNT, 0) + 1));
		constructAndTrack(Arrays.asList(CATEGORY_CATALOG, ACTION_LAUNCHED, AndroidUtils
				.getShortenedPackageName(app.getPackage())));

	}

	@Override
	public void GameInstallStart(Application app) {
		constructAndTrack(Arrays.asList(CATEGORY_CATALOG, ACTION_INSTALL,
				AndroidUtils.getShortenedPackageName(app.getPackage())));
	}

	@Override
	public void GameDownload(Application app, boolean start, boolean isSuccess, boolean isUserCancelled) {
		List<String> ret = new ArrayList<String>();
		if (start) {
			// The start time is recorded before the event is sent, and the end branch measures
			// against it.
			mStartDownloadTimeMillis = System.currentTimeMillis();
			ret.addAll(Arrays.asList(DOWNLOAD_SCREEN, start ? ACTION_DOWNLOAD_START : ACTION_DOWNLOAD_END,
					AndroidUtils.getShortenedPackageName(app.getPackage())));
		} else {
			// The end event carries the result label and the elapsed milliseconds; a start at 1000
			// and an end at 4500 give "3500".
			ret.addAll(Arrays.asList(DOWNLOAD_SCREEN, ACTION_DOWNLOAD_END, AndroidUtils.getShortenedPackageName(app.getPackage()), isSuccess ? LABEL_DOWNLOAD_SUCCESSFUL : LABEL_DOWNLOAD_FAILED, String.valueOf(System.currentTimeMillis() - mStartDownloadTimeMillis)));
			if (!isSuccess) {
				// Only failures get a reason part, chosen by isUserCancelled.
				ret.add(isUserCancelled ? VALUE_DOWNLOAD_FAILED_USER_CANCELLED : VALUE_DOWNLOAD_FAILED_ERROR);
			}
			// If an end call arrives without a new start, it measures from 0 and reports the full
			// current time in milliseconds.
			mStartDownloadTimeMillis = 0;
		}
		constructAndTrack(ret);
	}

	@Override
	public void GameDownloadStart(Application app) {
		// The success and cancel flags are ignored in the start branch, so false is passed for
		// both.
		GameDownload(app, true, false, false);
	}

	@Override
	public void ChangedFilterMode(CatalogController.CatalogFilterMode filterMode, String category) {
		List<String> filterModeString;
		// Category mode reports the category text; every other mode reports the enum's toString.
		if (filterMode == CatalogController.CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
			filterModeString = Arrays.asList(CATEGORY_CATALOG, ACTION_CHANGED_CATEGORY, category);
		} else {
			filterModeString = Arrays.asList(CATEGORY_CATALOG, ACTION_CHANGED_CATEGORY, filterMode.toString());
		}

		constructAndTrack(filterModeString);
	}

	@Override
	public void DescriptionViewed(Application app, boolean isOpened) {
		// Writes the installation and launch details to the debug log only; they are not part of
		// the tracked string.
		Ln.d(TRACKING_PREFIX + TRACKING_DELIMITER + getCustomVarsString());
		// A null app does not throw here, because a null element takes the package name's place in
		// the list.
		constructAndTrack(Arrays.asList(CATEGORY_CATALOG, ACTION_DESCRIPTION_SWIPE, app != null ? AndroidUtils.getShortenedPackageName(app.getPackage()) : null, isOpened ? LABEL_DESCRIPTION_SHOWN : LABEL_DESCRIPTION_HIDDEN));
	}

	@Override
	public void rateUsDisplayed(int i) {
		// For example, rateUsDisplayed(2) sends "catalog/social/Rating/Displayed/2".
		constructAndTrack(Arrays.asList(CATALOG_SOCIAL_RATING, "Displayed", Integer.toString(i)));
	}

	@Override
	public void rateUsCancel(int i) {
		constructAndTrack(Arrays.asList(CATALOG_SOCIAL_RATING, "No", Integer.toString(i)));

	}

	@Override
	public void rateUsOk(int i) {
		constructAndTrack(Arrays.asList(CATALOG_SOCIAL_RATING, "Yes", Integer.toString(i)));
	}

	@Override
	public void redirectMarketOk(Application app) {
		constructAndTrack(Arrays.asList(DOWNLOAD_SCREEN, DOWNLOAD_REDIRECT, "OK",
				AndroidUtils.getShortenedPackageName(app.getPackage())));
	}

	@Override
	public void redirectMarketCancel(Application app) {
		constructAndTrack(Arrays.asList(DOWNLOAD_SCREEN, DOWNLOAD_REDIRECT, "Cancel",
				AndroidUtils.getShortenedPackageName(app.getPackage())));
	}

	@Override
	public void MissionWallView() {
		// The last part is the rank of the current experience level from IAwardsManager, read at
		// the time of the call.
		constructAndTrack(Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_MISSION_WALL_VIEWED, String.valueOf(MoDi.getInjector(mContext).getInstance(IAwardsManager.class).getCurrentExperienceLevel().getRank())));
	}

	@Override
	public void MissionsSorted(String sortOrder) {
		constructAndTrack(Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_MISSIONS_SORTED, sortOrder, String.valueOf(MoDi.getInjector(mContext).getInstance(IAwardsManager.class).getCurrentExperienceLevel().getRank())));
	}

	@Override
	public void SubscriptionActivated(Application app, Boolean isSuccess, String method) {
		// isSuccess is unboxed, so a null Boolean throws; a null app is reported as
		// "FromOptionsMenu".
		constructAndTrack(Arrays.asList(CATEGORY_CATALOG, ACTION_SUBSCRIBED, isSuccess ? "Yes" : "No", app == null ? "FromOptionsMenu" : AndroidUtils.getShortenedPackageName(app.getPackage()),method));
	}

	@Override
	public void ConsoleUpdated(String currentVersion, String newVersion) {
		constructAndTrack(Arrays.asList(CATEGORY_UPDATE, ACTION_UPDATE_CONSOLE, currentVersion, newVersion));
	}

	void constructAndTrack(List<String> customVariables) {
		// Joins the parts with "/" between them, so ["catalog", "launched", "x"] becomes
		// "catalog/launched/x".
		String custom = StringUtils.join(customVariables, "/");
		track(custom);
	}

	@Override
	public void ReportError(String actionId, String... args) {
		// The action id is inserted at index 0, so ReportError("e1", "a", "b") sends "e1/a/b" with
		// no category.
		List<String> args2 = new ArrayList<String>();
		args2.addAll(Arrays.asList(args));
		args2.add(0, actionId);
		constructAndTrack(args2);
	}

	@Override
	public void MissionSelected(Application app, Mission mission, MissionSelectionSource source) {
		String src;
		// A null source throws when switched on; any enum value not listed becomes "unknown".
		switch (source) {
		case MISSION_WALL:
			src = "wall";
			break;
		case MISSIONS_PAGE:
			src = "game_page";
			break;
		default:
			src = "unknown";
		}
		constructAndTrack(Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_MISSION_SELECTED, src, AndroidUtils.getShortenedPackageName(app.getPackage()), mission.getBadgeId()));
	}
	/**
	 * Builds text like "installationId: <id>, gameLaunches: 3, daysSinceActivation: 0, ..." with
	 * the referrer as the campaign id.
	 */
	private String getCustomVarsString() {
		return INSTALLATION_ID_NAME + ": " + getInstallationId() + VAR_DELIMITER + GAME_LAUNCHES_NAME + ": " + getNumGameLaunches() + VAR_DELIMITER + DAYS_SINCE_ACTIVATION_NAME + ": " + getDaysSinceActivation()
				// Registration status is always reported as registered
				+ VAR_DELIMITER + REGISTRATION_STATUS_NAME + ": " + "USER_LOGGED_IN_REGISTERED" + VAR_DELIMITER + CAMPAIGN_ID + ": " + RemoteLogger.getReferrer();
	}

	protected int getNumGameLaunches() {
		// Returns 0 before any game launch, because 0 is the default value.
		return preferences.getInt(PREFERENCE_LAUNCH_GAME_COUNT, 0);
	}

	protected int getDaysSinceActivation() {
		long nowMillis = System.currentTimeMillis();
		// When no installation time is stored, the default is now, which gives 0 days.
		long installationTimeMillis = preferences.getLong(PREFERENCE_INSTALLATION_TIME_MILLIS, nowMillis);
		// Divides by the milliseconds in a day and truncates, so 36 hours gives 1.
		return (int) ((nowMillis - installationTimeMillis) / 86400000L);
	}

	protected String getInstallationId() {
		return mUseUUID ? Installation.id(mContext) : AndroidUtils.getPhoneNumber(mContext);
	}

	@Override
	public void RankAchieved(ExperienceLevel rank, String gameName) {
		// The experience points are read at call time and sent together with the achieved rank.
		int exp = MoDi.getInjector(mContext).getInstance(IAwardsManager.class).getExperiencePoints();
		constructAndTrack(Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_RANK_ACHIEVED, gameName, String.valueOf(rank.getRank()), String.valueOf(exp)));
	}

	@Override
	public void MissionCompleted(Application app, Mission mission) {
		// app and mission must not be null; the badge id is the last part.
		constructAndTrack(Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_MISSION_COMPLETED, AndroidUtils.getShortenedPackageName(app.getPackage()), mission.getBadgeId()));
	}

}
