/*
 * Keeps one package name as the notification master in SynchronizedPreferences. When this package
 * is or becomes master, it registers a sync adapter and shows at most one campaign notification
 * per pass from a stored JSON document. Each pass is gated by a config version code and two
 * hour-based delays. The usual order is start, then startMasterDecisionTree, then initSyncService
 * and showNotifications; each later successful notifications sync calls showNotifications again.
 * Clicks open NotificationProxyActivity, whose extras handleProxiedAction turns into a launch.
 * In-game notifications are scheduled as AlarmManager broadcasts per id and mirrored as JSON in
 * the "notifications" SharedPreferences file, so they can be rescheduled, cancelled or cleared.
 */
package norrolio.common.services.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.norrolio.notifications.IGameNotification;
import com.norrolio.notifications.IGameNotificationsManager;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.MoDi;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.common.services.preferences.SynchronizedPreferences;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameNotificationsManager implements IGameNotificationsManager {
	public static final String INGAME_NOTIFICATIONS_PREFERENCES_KEY = "notifications";
    public static final String IN_GAME_NOTIFICATION_CATEGORY = "in_game_notification";
    public static final String NOTIFICATION_EXTRAS_KEY = "notification";
    public static final String NOTIFICATION_CLICKED_ANALYTICS_EXTRA = "notification.clicked.analytic";
    public static final String NOTIFICATION_ACTION_EXTRA = "notification.action";
    public static final String NOTIFICATION_PROMOTION_URL_EXTRA = "notification.promotion.url";
    public static final String NOTIFICATION_PACKAGE_NAME_EXTRA = "notification.package.name";
    public static final String NOTIFICATION_VERSION_CODE_EXTRA = "notification.version.code";
    public static final String NOTIFICATION_URL_EXTRA = "notification.url";

    /**
     * Static, so every instance serializes access to the "notifications" preferences file. Nested
     * entries work because Java monitors are reentrant: clearRemoveOnLaunchNotifications reaches
     * removeNotification, and schedulePendingNotificationAlarms reaches
     * persistPendingNotification, both while already holding this lock.
     */
    private static final Object sharedPrefsLock = new Object();
	private static final String INSTALLED_CONDITION = "installed";
	private static final String PREF_KEY_PREFIX = "GameNotificationsManager.prefs";
	/**
	 * Keys are built once during class initialization by makePrefsKey, so for example "json"
	 * becomes "GameNotificationsManager.prefs.json".
	 */
	private static final String PREF_MASTER_PACKAGE_NAME = makePrefsKey("master.packagename");
	private static final String PREF_SERVICE_VERSION = makePrefsKey("service.version");
	private static final String PREF_DISPLAYED_VERSIONCODE = makePrefsKey("displayed.versioncode");
	private static final String PREF_JSON = makePrefsKey("json");
	private static final String PREF_SYNC_START_TIME = makePrefsKey("sync.start.time");
	private static final String PREF_ENABLED = makePrefsKey("sync.enabled");
	private static final String PREF_JSON_TIMESTAMP = makePrefsKey("json.timestamp");

	public static final String OPEN_URL_ACTION = "open_url";
	private static final String PROMOTION_PAGE_ACTION = "promotion_page";

	public static final String LAUNCH_GAME_ACTION = "launch_game";
	public static final String MARKET_ACTION = "market";
    private static final String GAME_PAGE_ACTION = "game_page";

	private static final String DALRODEX_MAIN_ACTION = "dalrodex_main";

	public static final String TAG = "Notifications";
	public static final String PREF_LAST_TIME_DISPLAYED =  makePrefsKey("last.time.displayed");
	/**
	 * Compared in startMasterDecisionTree with the version stored by the current master. A stored
	 * value lower than this one forces a re-election.
	 */
	private static final int SERVICE_VERSION = 7;
	/**
	 * These three fields are set by parseConfig and read by showNotifications and the private
	 * displayNotification. They hold the last parsed config, so before any parse the version code
	 * used in analytics and extras is 0.
	 */
	private int mConfigVersionCode = 0;
	private int mConfigMinimumDelayHours = 0;
	private int mConfigDelayBetweenNotificationsHours = 0;
	
	private final GameNotificationsSyncAdapter mSyncAdapter;
	private final SynchronizedPreferences mSynchronizedPreferences;
	private final SyncService mSyncService;
	private final Context mContext;
	private IAnalytics mAnalytics;
	
	@Inject
	public GameNotificationsManager(Context context,
			SynchronizedPreferences synchronizedPreferences, 
			SyncService syncService, 
			GameNotificationsSyncAdapter syncAdapter, 
			IAnalytics analytics) {
		
		mContext = context;
		mSynchronizedPreferences = synchronizedPreferences;
		mSyncService = syncService;
		mSyncAdapter = syncAdapter;
		mAnalytics = analytics;
		
		// Hands the adapter a back reference to this manager before anything else can use it.
		mSyncAdapter.setManager(this);
	}

	@Override
	public void cancelNotificationAlarm(String id) {
        L.e("Notifications: cancelNotificationalarm()");
        // FLAG_NO_CREATE makes this return null when no matching PendingIntent exists, instead of
        // creating one. Matching uses the per-id action built by
        // createNotificationAlarmPendingIntent, so only the alarm for this id is found.
        PendingIntent alarmIntent = createNotificationAlarmPendingIntent(id,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT, null);
        if (alarmIntent != null) {
            L.e("Notifications: cancelling pending notification with id: " + id);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
            // Stored data is dropped only when a live alarm was found. An entry in the preferences
            // file with no matching PendingIntent is logged and left in place.
            removeNotification(id);
        } else {
            L.w("Notifications: Could not find a pending notification with id: " + id);
        }
	}

	public void clearRemoveOnLaunchNotifications() {
        synchronized (sharedPrefsLock) {
            SharedPreferences notificationPrefs = mContext.getSharedPreferences(INGAME_NOTIFICATIONS_PREFERENCES_KEY, Context.MODE_PRIVATE);
            //removing notifications through cancelNotification will use the commit method on the notification Shared Preference
            // editor, so it's ok to run over the keySet and not read the shared preferences in runtime.
            Map<String, ?> allNotificationPrefs = notificationPrefs.getAll();
            Set<String> prefKeys = allNotificationPrefs.keySet();
            Iterator<?> iter = prefKeys.iterator();
            L.d("Notifications: " + allNotificationPrefs.size() + " pending notifications were found!");
            String currentNotificationId;
            String currentNotificationString;
            JSONObject currentNotification;

            while (iter.hasNext()) {
                currentNotificationId = (String) iter.next();
                currentNotificationString = notificationPrefs.getString(currentNotificationId, null);
                try {
                    currentNotification = new JSONObject(currentNotificationString);
                    // getBoolean throws when the key is missing. That case, like unparsable text,
                    // only logs, and the loop goes on to the next entry.
                    if (currentNotification.getBoolean("removeOnLaunch")) {
                        L.d("Notifications: clearing removeOnLaunch notification: " + currentNotificationId);
                        // Cancels the alarm and, through removeNotification, deletes this entry
                        // while the lock is held.
                        cancelNotificationAlarm(currentNotificationId);
                    }
                } catch(JSONException e) {
                    L.e("Notifications: cannot parse JSON for notification: " + currentNotificationId);
                }
            }
        }
    }

    public PendingIntent createNotificationAlarmPendingIntent(String notificationId, int flags, Bundle extras) {
        Intent intent = new Intent(mContext, OnGameNotificationAlarmReceiver.class);
        // The action looks like "<package>.in_game_notification.<id>". Every id shares request
        // code 0, and PendingIntent matching ignores extras, so the id in the action is what keeps
        // alarms for different ids apart.
        String action = String.format("%s.%s.%s", mContext.getPackageName(), IN_GAME_NOTIFICATION_CATEGORY, notificationId);
        intent.setAction(action);
        intent.addCategory(IN_GAME_NOTIFICATION_CATEGORY);
        intent.setPackage(mContext.getPackageName());

        if (extras != null) {
            intent.putExtras(extras);
        }
        return PendingIntent.getBroadcast(mContext, 0, intent, flags);
    }

	
	public Intent createProxyActivityIntent() {
		Intent intent = new Intent();
		intent.setClass(mContext, NotificationProxyActivity.class);
		return intent; 
	}
	
	/**
	 * Displays a notification, reporting with the currently displayed version code.
	 * @param notification the notification to display
	 */
	public void displayNotification(GameNotification notification) {
		// Uses the stored displayed version only for reportVerbose. The analytics and extras still
		// use mConfigVersionCode from the last parsed config.
		displayNotification(notification, getDisplayedVersionCode());
	}

	public int getDisplayedVersionCode() {
		return mSynchronizedPreferences.getInt(PREF_DISPLAYED_VERSIONCODE, 0);
	}

	private long getLastTimeDisplayed() {
		return mSynchronizedPreferences.getLong(PREF_LAST_TIME_DISPLAYED, 0);
	}

	public String getJson() {
		return mSynchronizedPreferences.getString(PREF_JSON, null);
	}
	
	public long getJsonTimestamp() {
		return mSynchronizedPreferences.getLong(PREF_JSON_TIMESTAMP, 0);
	}

	public String getMasterPackageName() {
		String packageName = mSynchronizedPreferences.getString(PREF_MASTER_PACKAGE_NAME, null);
		if (L.isEnabled()) L.d("Current master name is " + packageName);
		return packageName;
	}
	
	public boolean getNotificationsEnabled() {
		// Stored as an int 1 or 0. The default of 1 means notifications count as enabled until
		// setNotificationsEnabled(false) is called.
		boolean enabled = mSynchronizedPreferences.getInt(PREF_ENABLED, 1) == 1;
		if (L.isEnabled()) L.d("getNotificationEnabled() returned " + enabled);
		return enabled;
	}
	
	public int getServiceVersion() {
		int version = mSynchronizedPreferences.getInt(PREF_SERVICE_VERSION, 0);
		if (L.isEnabled()) L.d("Service version of master is" + mContext.getPackageName()  + " returns: " + version);
		return version;
	}

    /**
     * this method handles the logic of the proxy activity
     * 1. It will log the analytics.
     * 2. it will use the DalrodexSdk service to launch activity accordingly to the action type.
     * 3. it will add the notification Id to the intent extras (if any were passed) - this will be done for launch_game action
     */
	public void handleProxiedAction(Context context, Intent intent) {
		// These extras are the ones the private displayNotification puts on the proxy intent. A
		// missing extra reads as null, or as 0 for the version code.
		String action = intent.getStringExtra(NOTIFICATION_ACTION_EXTRA);
        String clickAnalytics = intent.getStringExtra(NOTIFICATION_CLICKED_ANALYTICS_EXTRA);
        String packageName = intent.getStringExtra(NOTIFICATION_PACKAGE_NAME_EXTRA);
        String promotionUrl = intent.getStringExtra(NOTIFICATION_PROMOTION_URL_EXTRA);
        String url = intent.getStringExtra(NOTIFICATION_URL_EXTRA);
        int versionCode = intent.getIntExtra(NOTIFICATION_VERSION_CODE_EXTRA, 0);

        if (L.isEnabled()) {
			L.d("Clicked notification! action=%s, clickAnalytics=%s, packageName=%s, promotionUrl=%s, url=%s",
                    action, clickAnalytics, packageName, promotionUrl, url);
		}

        mAnalytics.logAnalytics(clickAnalytics);

		Intent callingIntent = null;

		if (MARKET_ACTION.equals(action)) {
			// For a package shortened to "game" and versionCode 4, this gives
			// utm_source=game_notification&utm_campaign=notification&utm_medium=notification&utm_content=4.
			String utmVars = "utm_source=" + AndroidUtils.getShortenedPackageName(context.getPackageName())
					+ "_notification" + "&utm_campaign=notification" +
					"&utm_medium=notification" + "&utm_content=" + versionCode;

            // The whole query is URL-encoded once as a single value before it is handed to
            // getMarketUrl.
            String expanded = URLEncoder.encode(utmVars + "");
			String marketUrl = AndroidUtils.getMarketUrl(mContext, packageName, expanded);
			
			if (L.isEnabled()) {
                L.d("Market action will be launched with the following url: %s", marketUrl);
			}

			callingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
		} else if (GAME_PAGE_ACTION.equals(action)) {
            final String eventDescription = "launchEvent_gameNotification";//TODO: maybe to be parsed from notification.
            callingIntent = DalrodexSdk.getCatalogService().getGamePageIntent(packageName, eventDescription);
		} else if (LAUNCH_GAME_ACTION.equals(action)) {
			// getLaunchIntentForPackage returns null when the package has no launcher activity, so
			// nothing is started in that case.
			callingIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
		} else if (OPEN_URL_ACTION.equals(action)) {
			// A URL that isValidURL rejects leaves callingIntent null, so the click is logged but
			// opens nothing.
			if (AndroidUtils.isValidURL(url)) {
				callingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
		} else if (PROMOTION_PAGE_ACTION.equals(action)) {
			callingIntent = DalrodexSdk.getCatalogService().getPromotionPageIntent(promotionUrl);
		} else if (DALRODEX_MAIN_ACTION.equals(action)) {
            //TODO: maybe use CatalogActivty to be more consitent with the other functions?
			callingIntent = DalrodexSdk.getCatalogService().getCatalogIntent();
		} else {
			if (L.isEnabled()) {
				L.w("The given action: '%s' is invalid, doing nothing.", action);
			}
		}
		//only launch_game notifications carry the notification id extra,
		//for other cases this has no effect
		if(intent != null && intent.getExtras() != null) {
			if (intent.getExtras().containsKey(NOTIFICATION_EXTRAS_KEY)) {
				if(callingIntent != null) {
                    //replace the action with a unique one (current time appended), so the launched intent
                    //is not resolved as the pending intent again.
					String intentAction = String.format("%s.%s.%s", context.getPackageName(), IN_GAME_NOTIFICATION_CATEGORY, System.currentTimeMillis());
                    callingIntent.setAction(intentAction);
                    callingIntent.putExtra(NOTIFICATION_EXTRAS_KEY, intent.getStringExtra(NOTIFICATION_EXTRAS_KEY));
				}
			}
		}

        // The click analytics are logged above whatever the action is. An unknown action, or a
        // null intent from any branch, only skips the launch.
        if(callingIntent != null) {
            context.startActivity(callingIntent);
        }
	}


	public void removeNotification(String id) {
        synchronized (sharedPrefsLock) {
            L.d("Notifications: Removing notification data from SharedPreferences: " + id);
            SharedPreferences notificationPrefs = mContext.getSharedPreferences(INGAME_NOTIFICATIONS_PREFERENCES_KEY, Context.MODE_PRIVATE);
            // commit writes synchronously, so the entry is gone before the lock is released.
            notificationPrefs.edit().remove(id).commit();
        }
	}

    public void reportClickedAnalytics(Intent intent) {
        if (intent == null) {
            return;
        }
        String analytics = intent.getStringExtra(NOTIFICATION_CLICKED_ANALYTICS_EXTRA);
        //intent.getStringExtra may return null if no data with this key
        if (analytics != null) {
            mAnalytics.logAnalytics(analytics);
        }
    }

	@Override
	public void scheduleNotificationAlarm(IGameNotification gameNotification, long delay) {
		// The time is wall-clock time to match RTC_WAKEUP. A negative delay gives a past time,
		// which AlarmManager fires right away.
		long alarmTime = System.currentTimeMillis() + delay;

        L.d("Scheduling notification display to: " + new Date(alarmTime).toLocaleString());
		String notificationID = gameNotification.getId();

        // These extras travel with the broadcast to OnGameNotificationAlarmReceiver. The id is
        // also part of the intent action.
        Bundle extras = new Bundle();
        extras.putString("id", gameNotification.getId());
        extras.putString("title", gameNotification.getTitle());
        extras.putString("text", gameNotification.getMessage());
        extras.putBoolean("removeOnLaunch", gameNotification.getRemoveOnLaunch());
        extras.putString("icon", gameNotification.getIconName());

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for the same id, so
        // rescheduling an id carries the new title, text and icon.
        PendingIntent alarmIntent = createNotificationAlarmPendingIntent(notificationID, PendingIntent.FLAG_UPDATE_CURRENT, extras);

        //save the pending notification data to the shared preferences keyed by the notification ID,
        //so it can be rescheduled or cancelled later.
        persistPendingNotification(gameNotification, alarmTime);
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// Setting an alarm with a PendingIntent equal to an existing one replaces that alarm, so
		// each id has at most one pending alarm.
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
	}

    private void persistPendingNotification(IGameNotification gameNotification, long alarmTime) {
        String notificationID = gameNotification.getId();
        JSONObject pendingNotification = new JSONObject();
		try {
            pendingNotification.put("title",            gameNotification.getTitle());
            pendingNotification.put("text",            gameNotification.getMessage());
            pendingNotification.put("removeOnLaunch",  gameNotification.getRemoveOnLaunch());
            pendingNotification.put("dueTime",         alarmTime);
            pendingNotification.put("icon",            gameNotification.getIconName());

		    synchronized (sharedPrefsLock) {
                SharedPreferences notificationPrefs = mContext.getSharedPreferences(INGAME_NOTIFICATIONS_PREFERENCES_KEY, Context.MODE_PRIVATE);
                notificationPrefs.edit().putString(notificationID, pendingNotification.toString()).commit();
		    }
	    } catch (JSONException e) {
            //TODO: report this with analytics? maybe the
            //TODO: developer is missing them, so a developer debug capability might be nice
        }
    }

    /**
     * Rebuilds every stored entry into a GameNotification and schedules it again. An entry missing
     * title, text, removeOnLaunch or dueTime is skipped without notice.
     */
    public void schedulePendingNotificationAlarms() {
        String currentNotificationId;
        JSONObject currentNotification;
        synchronized (sharedPrefsLock) {
            SharedPreferences notificationPrefs = mContext.getSharedPreferences(INGAME_NOTIFICATIONS_PREFERENCES_KEY, Context.MODE_PRIVATE);
            Map<String, ?> allNotificationPrefs = notificationPrefs.getAll();
            Set<String> prefKeys = allNotificationPrefs.keySet();
            for (String s : prefKeys) {
                currentNotificationId = s;
                String currentNotificationString = notificationPrefs.getString(currentNotificationId, null);
                try {
                    currentNotification = new JSONObject(currentNotificationString);

                    String title = currentNotification.getString("title");
                    String text = currentNotification.getString("text");
                    boolean removeOnLaunch = currentNotification.getBoolean("removeOnLaunch");
                    long dueTime = currentNotification.getLong("dueTime");
                    // The icon is optional here. Title, text, removeOnLaunch and dueTime are
                    // required, and getString, getBoolean or getLong throws when one is missing.
                    String iconName = currentNotification.has("icon") ? currentNotification.getString("icon") : null;
                    // Restored notifications always target this package with the "installed"
                    // condition and the launch_game action, whatever they were created with.
                    List<String> packageNames = new ArrayList<String>();
                    packageNames.add(mContext.getPackageName());
                    List<String> conditions = new ArrayList<String>();
                    conditions.add(INSTALLED_CONDITION);

                    List<String> actions = new ArrayList<String>();
                    actions.add(LAUNCH_GAME_ACTION);

                    String promotionUrl = null;
                    String url = null;
                    boolean shouldDisplay = true;

                    GameNotification gameNotification =  new GameNotification(title, text, packageNames, conditions, actions,
                            promotionUrl, iconName, url, currentNotificationId, removeOnLaunch, shouldDisplay);
                    // The due time is turned back into a delay. For example, dueTime 10:00:00 and
                    // now 09:45:00 gives 900000 ms; a past dueTime gives a negative delay.
                    // Rescheduling rewrites the same entry through persistPendingNotification.
                    scheduleNotificationAlarm(gameNotification, dueTime - new Date().getTime());

                } catch (JSONException e) {
                    //TODO: report this with analytics? maybe the
                    //TODO: developer is missing them, so a developer debug capability might be nice
                }
            }
        }
    }

	
	/**
	 * Only checks that the text parses as a JSON object. Invalid text is not stored and false is
	 * returned. Missing "config" or "notifications" sections are found later by showNotifications.
	 */
	public boolean setJson(String json) {
		
		try {
			new JSONObject(json);
		} catch (JSONException e) {
			if (L.isEnabled()) L.e(e, "Notifications Json is Invalid!");
			return false;
		}

		if (L.isEnabled()) {
			L.d("Saving game notifications json");
		}
		
		mSynchronizedPreferences.put(PREF_JSON, json);
		return true;
	}
	
	public void setJsonTimestamp(long timestamp) {
		mSynchronizedPreferences.put(PREF_JSON_TIMESTAMP, timestamp);
	}
	
	public void setNotificationsEnabled(boolean enabled) {
		mSynchronizedPreferences.put(PREF_ENABLED, enabled ? 1 : 0);
	}
	
	private void setServiceVersion() {
		mSynchronizedPreferences.put(PREF_SERVICE_VERSION, SERVICE_VERSION);
	}


	public void setUrl(String url) {
		mSyncAdapter.setUrl(url);		
	}

	
	/**
	 * Start the sync service
	 */
	public void start() {
		// Holding the instance monitor keeps two concurrent start calls on one instance from both
		// reading a null master and racing.
		synchronized (this) {
			String packageName = getMasterPackageName();
			if (packageName == null) {
				Intent intent = new Intent(GameNotificationInitReceiver.ACTION);
				intent.setClass(mContext, GameNotificationInitReceiver.class);
				
				final int flags = PendingIntent.FLAG_ONE_SHOT;
				PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, flags);
				
				long now = SystemClock.elapsedRealtime();
				Random random = new Random();
				// nextInt(12000) returns 0 to 11999, so the one-shot broadcast fires 8000 to 19999
				// ms after now, on the elapsed-realtime clock.
				long alarmTime = now + 8000 + random.nextInt(12000);
				AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
			} else {
				startMasterDecisionTree();
			}
		}
		
	}
	
	/**
	 * Without a recorded master, this package takes the role. With one, it keeps or takes the role
	 * depending on the stored service version and on whether the master package is still
	 * installed.
	 */
	public void startMasterDecisionTree() {
		String packageName;
		if (L.isEnabled()) L.d("Starting master decision tree.");
		boolean isMaster;
		boolean isReelection = false;
		packageName = getMasterPackageName();
		if (packageName == null) {
			// First time
			isReelection = true;
			isMaster = false;
		} else {
			isMaster = packageName.equals(mContext.getPackageName());
			
			// Re-election
			isReelection = SERVICE_VERSION > getServiceVersion();
			if (!isReelection) {
				boolean installed = AndroidUtils.isPackageInstalled(mContext, packageName);
				if (!installed) {
					if (L.isEnabled()) L.d("Master package name is uninstalled.");
					isReelection = true;
				}
			}
		}
		
		// Re-election also resets the sync start time, which restarts the minimumDelayHours window
		// used by showNotifications.
		if (isReelection) {
			setAsMaster();
			setServiceVersion();
			setSyncStartedTime();			
		}
		
		// A package that is neither master nor re-elected does nothing further here.
		if (isMaster || isReelection) {
			initSyncService();
			showNotifications();
		}
	}
	


	
	/**
	 * Expects {"config": {...}, "notifications": [...]}. A pass shows at most one notification.
	 * Every early return leaves the stored displayed version and last display time unchanged, so a
	 * later pass tries again.
	 */
	public void showNotifications() {
		String json = getJson();

		if (json != null) {
			JSONObject obj;
			try {
				obj = new JSONObject(json);
			} catch (JSONException e) {
				return;
			}

			
			JSONObject config;
			try {
				 // A JSON document that fails to parse returns silently; a missing "config"
				 // section is logged first.
				 config = obj.getJSONObject("config");
			} catch (JSONException e) {
				if (L.isEnabled()) {
					L.e("Failed parsing config section! make sure it's there, error: " + e.getMessage());
				}
				return;
			}
			
			boolean configOk = parseConfig(config);
			if (!configOk) {
				if (L.isEnabled()) L.e("Aborting showNotifications(), see errors above.");
				reportVerbose(-1, -1, "showNotifications", "error", "parseConfig");
				return;
			}
			
			final int displayedVersionCode = getDisplayedVersionCode();
			// Check if this version should be displayed
			if (mConfigVersionCode <= displayedVersionCode) {
				if (L.isEnabled()) L.e("Same version code, doing nothing, versionCode = " + mConfigVersionCode);
				return;
			} else {
				if (L.isEnabled()) L.d("Got new version, proceeding...! versionCode = " + mConfigVersionCode);
			}
			
			// Iterate over all notifications
			JSONArray notificationsArray;
			try {
				notificationsArray = obj.getJSONArray("notifications");
			} catch (JSONException e) {
				if (L.isEnabled()) L.e("Failure to parse notifications, error: " + e.getMessage());
				return;
			}

			if (notificationsArray == null) {
				if (L.isEnabled()) L.e("Failure to parse notifications, got null.");
				reportVerbose(displayedVersionCode, mConfigVersionCode, "showNotifications", "error", "notificationsIsNull");
				return;
			}

			final int notificationsAmount = notificationsArray.length();

			// Both stored times default to 0, so a missing value makes its gap huge and that gate
			// passes.
			final long lastTimeDisplayed = getLastTimeDisplayed();
			final long startTime = getSyncStartedTime();
			final long diff = System.currentTimeMillis() - startTime;
			final long displayDiff = System.currentTimeMillis() - lastTimeDisplayed;
            if(L.isEnabled()) {
                L.d("displayDiff = " + displayDiff + " syncDiff = " + diff);
            }
			// The hour values are multiplied as int, so they must stay below 597 hours for the
			// product to fit. For example, minimumDelayHours 24 with sync started 10 h ago gives
			// diff 36000000 < 86400000, so an alarm is set for 50400000 ms (14 h) later.
			if (diff > mConfigMinimumDelayHours * 3600 * 1000) {
				// In case the fist notification version displays a notification
				// we don't want to display the second one
				boolean success = false;
				// For example, delayBetweenNotificationsHours 6 with the last display 2 h ago
				// gives an alarm 4 h later.
				if (displayDiff > mConfigDelayBetweenNotificationsHours * 3600 * 1000) {
					// Entries are tried in array order. The first one whose conditions hold and
					// whose action resolves is shown, and the loop stops there. parseNotification
					// returns null for a bad entry, which areConditionsMet treats as not matching.
					for (int i = 0; i < notificationsAmount; i++) {
						JSONObject notificationObj;
						try {
							notificationObj = notificationsArray.getJSONObject(i);

							GameNotification notification = parseNotification(notificationObj);
							boolean matches = areConditionsMet(notification);
							if (matches) {
								success = displayNotification(notification, displayedVersionCode);

								if (success) break;

							} else {
								reportVerbose(displayedVersionCode, mConfigVersionCode, "showNotifications", "error", "conditionsNotMet");
							}
						} catch (JSONException e) {
							if (L.isEnabled()) {
								L.e("Failed parsing notification json entry! " + e.getMessage());
								L.e("Aborting notifications sync, see errors above.");
								return;
							}
						}

					}
				} else {
					if (L.isEnabled()) L.d("Not enough time passed between notifications, delaying notification.");
					startNotificationAlarm(mConfigDelayBetweenNotificationsHours * 3600 * 1000 - displayDiff);
				}
			} else {
				if (L.isEnabled()) L.d("Not enough time passed after sync service started, delaying notification.");
				startNotificationAlarm(mConfigMinimumDelayHours * 3600 * 1000 - diff);
			}
		} else {
			if (L.isEnabled()) L.w("There isn't any stored notifications json.");
		}

	}
	
	/**
	 * The wall-clock alarmTime is only logged. The alarm itself is set on the elapsed-realtime
	 * clock the same millis from now.
	 */
	private void startNotificationAlarm(long millis) {
		long now = System.currentTimeMillis();
		long alarmTime = now + millis;
        if(L.isEnabled()) {
            L.d("Scheduling notification display to: " + new Date(alarmTime).toLocaleString());
        }
		Intent intent = new Intent("com.norrolio.game.notifications.OnGameNotificationAlarmReceiver.ACTION");
		intent.setPackage(mContext.getPackageName());
		
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// The same action, package and request code 0 on every call mean each new delay replaces
		// the previous pending alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, flags);
		long elapsedRealtime = SystemClock.elapsedRealtime() + millis;
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime, pendingIntent);
	}

    /**
     * Reads title, msg, condition1, packageName1 and a comma-separated action list in priority
     * order, then further condition/packageName pairs. It returns null when a required key is
     * missing.
     */
    private static GameNotification parseNotification(JSONObject curr) {
        List<String> packageNames = new ArrayList<String>();
		List<String> conditions = new ArrayList<String>();
		List<String> actions = new ArrayList<String>();

		try {
            String title = curr.getString("title");
            String message = curr.getString("msg");
			conditions.add(curr.getString("condition1"));
			packageNames.add(curr.getString("packageName1"));
			// split does not trim, so "market, launch_game" yields " launch_game", which matches
			// no action constant.
			actions.addAll(Arrays.asList(curr.getString("action").split(",")));
			// Pairs 2 to 10 are read until the first index lacking either key. For example, with
			// condition3 but no packageName3, only pairs 1 and 2 are kept.
			for (int j = 2; j <= 10; j++) {
				if (curr.has("condition" + j) && curr.has("packageName" + j)) {
					conditions.add(curr.getString("condition" + j));
					packageNames.add(curr.getString("packageName" + j));
				} else {
					break;
				}
			}
			String promotionUrl = null;
			// promotionUrl and url are required only when their action is listed; a missing one
			// makes the whole entry null.
			if (actions.contains(PROMOTION_PAGE_ACTION)) {
				promotionUrl = curr.getString("promotionUrl");
			}

			String url = null;
			if (actions.contains(OPEN_URL_ACTION)) {
				url = curr.getString("url");
			}
			String icon = curr.has("icon") ? curr.getString("icon") : null;
			
			if (packageNames.size() != conditions.size()) {
				if (L.isEnabled()) L.e("Amount of conditions and package names must be equal!, num of packageNames: " + 
						packageNames.size() + ", num of conditions: " + conditions.size());
			} else {
				return new GameNotification(title, message, packageNames, conditions, actions, promotionUrl, icon, url);
			}
        } catch (JSONException e) {
			if (L.isEnabled()) L.e("Failed parsing notification json entry! " + e.getMessage());
		}

		return null;
	}

	/**
	 * The prefix and key are joined with a dot through usFormat, for example "sync.enabled" gives
	 * "GameNotificationsManager.prefs.sync.enabled".
	 */
	private static String makePrefsKey(String key) {
		return AndroidUtils.usFormat("%s.%s", PREF_KEY_PREFIX, key);
	}
	
	/**
	 * All three ints are required. A field read before a failure keeps its new value, but the
	 * caller aborts on false.
	 */
	private boolean parseConfig(JSONObject config) {
		boolean success = true;
		try {
			mConfigMinimumDelayHours = config.getInt("minimumDelayHours");
			mConfigDelayBetweenNotificationsHours = config.getInt("delayBetweenNotificationsHours");
			mConfigVersionCode = config.getInt("versionCode");
			// A versionCode of 0 or less is routed into the same catch as a missing key, so
			// parseConfig returns false.
			if (mConfigVersionCode < 1) {
				throw new JSONException("Notifications json versionCode field must be > 0! given: " + mConfigVersionCode);
			}
		} catch (JSONException e) {
			success = false;
			if (L.isEnabled()) {
				L.e("Failure to parse config, message: " + e.getMessage());
			}
		}
		
		return success;
	}
	
	private boolean displayNotification(GameNotification notification, final int displayedVersionCode) {
		List<String> actions = notification.getActions();
		List<String> packageNames = notification.getPackageNames();
		String icon = notification.getIcon();
		String url = notification.getUrl();
		String promotionUrl = notification.getPromotionUrl();
		// The last package name might be the launch package
		String packageName = packageNames.get(packageNames.size() - 1);
		String selectedAction = null;
		Intent intent = null;
        // Stays 1 unless a launch_game notification with an id is chosen. It is both the request
        // code and the NotificationManager id, so notifications without an id replace one another.
        long notificationID = 1;
		
		// Actions are tried in listed order. Every known action except launch_game is taken at
		// once; launch_game is taken only when the package has a launch intent. For example,
		// ["launch_game","market"] with the game missing falls through to market.
		for (String action: actions) {
			
			if (MARKET_ACTION.equals(action)) {
				selectedAction = action;
				intent = createProxyActivityIntent();
				break;
			} else if (GAME_PAGE_ACTION.equals(action)) {
                selectedAction = action;
                intent = createProxyActivityIntent();
                break;
            } else if (LAUNCH_GAME_ACTION.equals(action)){
				try {
					PackageManager pm = mContext.getPackageManager();
					Intent reg = pm.getLaunchIntentForPackage(packageName);
					if (reg != null) {
						selectedAction = action;
						intent = createProxyActivityIntent();

                        if(notification.getId() != null) {
                            if (L.isEnabled()) {
                                L.d("add notification id to intent extras: " + notification.getId());
                            }
                            // A hash of the id gives each in-game notification its own
                            // notification slot and PendingIntent. Its id extra is what
                            // handleProxiedAction copies onto the launched intent.
                            notificationID = notification.getId().hashCode();
                            intent.putExtra(NOTIFICATION_EXTRAS_KEY, notification.getId());
                        }

                        break;
					}
				} catch (Exception e) {
					if (L.isEnabled()) L.e(e, "cannot find package: %s", packageName);
				}
			} else if (OPEN_URL_ACTION.equals(action)) {
				selectedAction = action;
				intent = createProxyActivityIntent();
				break;
			} else if (PROMOTION_PAGE_ACTION.equals(action)) {
				selectedAction = action;
				intent = createProxyActivityIntent();
				break;
			} else if (DALRODEX_MAIN_ACTION.equals(action)) {
				selectedAction = action;
				intent = createProxyActivityIntent();
				break;
			}
		}

		if (L.isEnabled()) {
			L.d("Setting notification action to: " + selectedAction + ", promotionUrl: " + notification.getPromotionUrl());
		}
		
		if (selectedAction == null) {
			if (L.isEnabled()) L.d("Could not match any action, will not display notification.");
			reportVerbose(displayedVersionCode, mConfigVersionCode, "displayNotification", "error", "noMatchingActions");
			return false;
		}

		Notification mNotification = new Notification();


        String clickedNotificationAnalytics;
		// In-game notifications are named by id. Others use the shortened package, the icon or
		// "default", the action and the config version, as in
		// "notification_clicked/game/default/market/4".
		if (notification.isIngameNotification()) {
			clickedNotificationAnalytics = AndroidUtils.usFormat("notification_clicked/%s/in-game", notification.getId());
		} else {
            //TODO: maybe add a tag prefix/constant
			clickedNotificationAnalytics = AndroidUtils.usFormat("notification_clicked/%s/%s/%s/%d", AndroidUtils.getShortenedPackageName(packageName),
                    icon == null ? "default" : icon, selectedAction, mConfigVersionCode);

		}

        intent.putExtra(NOTIFICATION_CLICKED_ANALYTICS_EXTRA, clickedNotificationAnalytics);
		intent.putExtra(NOTIFICATION_ACTION_EXTRA, selectedAction);
		intent.putExtra(NOTIFICATION_PACKAGE_NAME_EXTRA, packageName);
		intent.putExtra(NOTIFICATION_VERSION_CODE_EXTRA, mConfigVersionCode);
		if (url != null) {
			intent.putExtra(NOTIFICATION_URL_EXTRA, url);
		}

		if (promotionUrl != null) {
			intent.putExtra(NOTIFICATION_PROMOTION_URL_EXTRA, promotionUrl);
		}

		int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
		// FLAG_ONE_SHOT makes the click intent usable only once. The request code keeps intents
		// for different notification ids apart; FLAG_UPDATE_CURRENT gives a notification that
		// replaces another under the same id its own extras, so its click does its own action.
		PendingIntent campaignPendingIntent = PendingIntent.getActivity(mContext, (int) notificationID, intent, flags);
		mNotification.tickerText = notification.getTitle();

		int iconId = 0;
		
		if (icon != null) {
			String iconName;
			iconName = "dalrodex_" + icon.toLowerCase(Locale.US);
			// Icons are looked up as drawables named "dalrodex_" plus the lower-cased name, using
			// Locale.US so lower-casing is the same on every device locale. getIdentifier returns
			// 0 when there is no match.
			iconId = mContext.getResources().getIdentifier(iconName, "drawable", mContext.getPackageName());
			if (iconId == 0 && L.isEnabled()) {
				L.d("Cannot find notifications icon %s is it spelled right?", icon);
			}
		}
		
		// With no icon name or no matching drawable, the application's own icon is used.
		if (iconId == 0) {
			if (L.isEnabled()) L.d("Notification is reverting to default icon");
			ApplicationInfo applicationInfo = mContext.getApplicationInfo();
			iconId = applicationInfo.icon;
		}
		
		mNotification.icon = iconId;
		// FLAG_AUTO_CANCEL removes the notification when it is tapped.
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotification.defaults |= Notification.DEFAULT_SOUND;

        mNotification.setLatestEventInfo(mContext, notification.getTitle(),
							notification.getMessage(), campaignPendingIntent);
		String notificationDisplayedAnalytics;

		if (notification.isIngameNotification()) {
			notificationDisplayedAnalytics = AndroidUtils.usFormat("notification_displayed/%s/in-game", notification.getId());
		} else {
            //TODO: maybe add a tag prefix/constant
			notificationDisplayedAnalytics = AndroidUtils.usFormat("notification_displayed/%s/%s/%s/%d", AndroidUtils.getShortenedPackageName(packageName),
                    icon == null ? "default" : icon, selectedAction, mConfigVersionCode);
		}

		mAnalytics.logAnalytics(notificationDisplayedAnalytics);

		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify((int) notificationID, mNotification);

        L.d("Notifications: Removing notification data from SharedPreferences: " + notification.getId());
		//TODO: cancel this alarm, this can't persist forever, if auto cancel won't get the trigger don't want to stay with pending intents
        removeNotification(notification.getId());
		L.d("Notifications: notification displayed");
		// These two writes are what gate later passes: the version check and the gap between
		// notifications. An in-game notification leaves the campaign's displayed version alone.
		if (!notification.isIngameNotification()) {
			setDisplayedVersionCode(mConfigVersionCode);
		}
		// Always updated, so in-game notifications also push back the next campaign notification
		// through delayBetweenNotificationsHours.
		setLastTimeDisplayed();
		return true;
	}

	private void setDisplayedVersionCode(int versionCode) {
		mSynchronizedPreferences.put(PREF_DISPLAYED_VERSIONCODE, versionCode);
	}

	private void setLastTimeDisplayed() {
		mSynchronizedPreferences.put(PREF_LAST_TIME_DISPLAYED, System.currentTimeMillis());
	}

	private long getSyncStartedTime() {
		return mSynchronizedPreferences.getLong(PREF_SYNC_START_TIME, 0);
	}

	/**
	 * "installed" requires the package to be installed; any other condition string requires it to
	 * be absent. Every pair must hold, so [installed A, other B] shows only with A present and B
	 * missing.
	 */
	private boolean areConditionsMet(GameNotification notification) {
		if (notification != null) {
			List<String> packageNames = notification.getPackageNames();
			List<String> conditions = notification.getConditions();
			// Pairs are indexed by the size of the conditions list; parseNotification always adds
			// conditions and package names together.
			int packageNamesSize = conditions.size();
			boolean match = true;
			for (int k = 0; k < packageNamesSize; k++) {
				if (INSTALLED_CONDITION.equals(conditions.get(k))) {
					if (!AndroidUtils.isPackageInstalled(mContext, packageNames.get(k))) {
						match = false;
						break;
					}
				} else {
					if (AndroidUtils.isPackageInstalled(mContext, packageNames.get(k))) {
						match = false;
						break;
					}
				}
			}
			if (match) {
				return true;
			}
		}
		return false;
	}

	private void initSyncService() {
		// Registers the adapter under the Notifications category, then listens so that sync
		// results can trigger another display pass.
		MoDi.getInjector(mContext).getInstance(SyncAdapterProvider.class).registerSyncAdapter(mSyncAdapter, SyncAdapterProvider.SyncAdapterCategory.Notifications);

		mSyncService.addListener(new SyncListener() {

			@Override
			public void onAdapterSuccess(int id, Class<?> adapterClass) {
				// showNotifications runs again when the notifications adapter reports success,
				// and only while notifications are enabled.
				if (GameNotificationsSyncAdapter.class.equals(adapterClass)) {
					if (getNotificationsEnabled()) {
						showNotifications();
					}
				}
			}
			
			@Override
			public void onAdapterStart(int id, Class<?> adapterClass) {
			}

			@Override
			public void onAdapterFailure(int id, Class<?> adapterClass) {
			}

			@Override
			public void onSyncFailure(int id) {
			}

			@Override
			public void onSyncStarted(int id) {
			}


			@Override
			public void onSyncSuccess(int id) {
			}

			@Override
			public void onSyncTimeout(int id) {
			}
		});
	}
	
	/**
	 * For example, a config parse failure logs
	 * "notificationsVerbose/showNotifications/error/parseConfig/-1/-1".
	 */
	private void reportVerbose(int displayedVersionCode, int configVersionCode, String step, String result, String reason) {
		String message = AndroidUtils.usFormat("notificationsVerbose/%s/%s/%s/%d/%d", step, result, reason, displayedVersionCode, configVersionCode);
		mAnalytics.logAnalytics(message);
	}
	


	private void setSyncStartedTime() {
		// Read by getSyncStartedTime as the start of the minimumDelayHours window.
		mSynchronizedPreferences.put(PREF_SYNC_START_TIME, System.currentTimeMillis());
	}
	
	private void setAsMaster() {
		// Writes this package as master.
		mSynchronizedPreferences.put(PREF_MASTER_PACKAGE_NAME, mContext.getPackageName());
		if (L.isEnabled()) L.d("Setting " + mContext.getPackageName() + " as master.");
	}
}
