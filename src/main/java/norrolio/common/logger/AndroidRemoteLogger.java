/*
 * Collects log messages for a remote logging pipeline on Android. Each message becomes a JSON
 * record with device, app and session fields, is appended to an active log file through a buffered
 * writer, and is later moved to a shippable file that is uploaded or backed up. activate must run
 * first on the eager singleton, because most platform hooks read the context, files or uploader it
 * stores. Shipping is driven by alarms that OnLogAlarmReceiver answers and by starting
 * LoggingService, which calls upload() on this same instance. An advertiser id is looked up in the
 * background and added to records once it arrives.
 */
package norrolio.common.logger;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.norrolio.logger.IOutsideRemoteLogger;
import com.norrolio.logger.PlatformRemoteLogger;
import com.dalrodex.analytics.AdvertiserIdGetter;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.FileUtils;
import com.dalrodex.utils.L;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidRemoteLogger extends PlatformRemoteLogger {
	/**
	 * Placeholder advertiser id; while mAdvertiserId still equals it, building a record can start
	 * the background lookup.
	 */
	private static final String		DEFAULT_ADVERTISER_ID			= "N/A";
	/**
	 * Character buffer size of the active log writer; written text reaches the file only when the
	 * buffer fills, or on flush or close.
	 */
	private static final int		DEFAULT_BUFFER_SIZE		 		= 2048;

	public static final String		LOG_FILE_NAME					= "log.txt";

	private static final String		SHIPPABLE_LOG_FILENAME			= "shippableLog.txt";

	// The currently used log file name.
	public static String			mLogFileName;
	private static String			mShippableLogFileName;
	
	/**
	 * Created when the class loads, so getInstance never returns null, but the instance cannot
	 * write or ship anything until activate has run.
	 */
	private static AndroidRemoteLogger	sInstance						= new AndroidRemoteLogger();

	private File					mActiveLogFile;
	private String					mAndroidId;
	private String					mAndroidVersion;
	private String					mAppVersion;
	/**
	 * Single-thread executor, so advertiser id lookups run one at a time and off the thread that
	 * builds the record.
	 */
	private Executor 				mAdvertiserIdsRetrievalExecutor = Executors.newSingleThreadExecutor();
	private String 					mAdvertiserId 					= DEFAULT_ADVERTISER_ID;
	/**
	 * Volatile so a flag set on one logging thread is seen by the others; once set, later records
	 * do not submit another lookup.
	 */
	private volatile boolean 		mAdvertiserIdsRetrievalExecutorRunning = false;

	private String					mCampaignId;
	private String					mClientToken;

	private Application				mContext;

	private String					mGameAuxVars;

	private String					mGameSessionId;

	private String					mImsi;
	private String					mLanguage;
	private String					mLevelSessionId;
	private String					mNetSessionId;
	private String					mPackageKey;
	private String					mPhoneModel;
	private String					mPubkitVersion;

	private File					mShippableLogFile;
	private ISyncLogUploader		mSyncUploader;

	private IOutsideRemoteLogger	mGALogger;

	/**
	 * Appending writer on the active log file; it is null before activation or after opening the
	 * file failed, which makes platformActiveLogAvailable report false.
	 */
	private BufferedWriter			mWriter;

	/**
	 * This is a Utility method that allows you to configure the input log level, and converts
	 * it to a value that matches ours.
	 * 
	 * @param logLevel
	 *            Integer log level (e.g. Log.ERROR)
	 * 
	 * @return returns our specific log level
	 */
	public static int fromAndroidLogLevel(final int logLevel)
	{
		// Unrecognized inputs, including Log.ASSERT, fall through to 5. Example: Log.WARN gives 3
		// and Log.VERBOSE gives 0.
		int ret = 5;

		switch (logLevel)
		{
			case Log.ERROR:
				ret = 4;
				break;

			case Log.WARN:
				ret = 3;
				break;

			case Log.INFO:
				ret = 2;
				break;

			case Log.DEBUG:
				ret = 1;
				break;

			case Log.VERBOSE:
				ret = 0;
				break;

			default:
				break;
		}
		return ret;
	}

	private PendingIntent getDeferredDumpPendingIntent() {
		// Broadcast limited to this package and handled by OnLogAlarmReceiver; FLAG_CANCEL_CURRENT
		// drops any earlier deferred PendingIntent, and FLAG_ONE_SHOT lets the new one fire only
		// once.
		final Intent intent = new Intent(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP);
		intent.setPackage(mContext.getPackageName());
		return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Retrieves the singleton
	 * 
	 * @return instance
	 */
	public static AndroidRemoteLogger getInstance() {
		return sInstance;
	}

	private PendingIntent getRepeatingScheduledDumpPendingIntent() {
		// The action differs from the deferred intent, so the two PendingIntents stay distinct
		// even though both use request code 0; FLAG_UPDATE_CURRENT reuses the existing one, so
		// scheduling again replaces the repeating alarm instead of adding a second one.
		final Intent intent = new Intent(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_REPEATING_DUMP);
		intent.setPackage(mContext.getPackageName());
		return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Names levels on this logger's 0 to 5 scale: 4 gives "ERROR", and any value outside 0 to 5 is
	 * labelled "ASSERT".
	 */
	private String logLevelToString(int level) {
		String ret;

		switch (level) {
			case 5:
				ret = "ASSERT";
				break;

			case 4:
				ret = "ERROR";
				break;

			case 3:
				ret = "WARN";
				break;

			case 2:
				ret = "INFO";
				break;

			case 1:
				ret = "DEBUG";
				break;

			case 0:
				ret = "VERBOSE";
				break;

			default:
				ret = "ASSERT";
				break;
		}
		return ret;
	}

	/**
	 * This is a Utility method that allows you to configure the input log level, and converts
	 * it to a value that matches <android.util.Log>.
	 * 
	 * @param logLevel
	 *            Integer log level (e.g. ERROR, WARNING, INFO, etc.)
	 * 
	 * @return returns Integer log level you can use <android.util.Log> with (e.g. Log.ERROR)
	 */
	public static int toAndroidLogLevel(final int logLevel)
	{
		// Inverse of fromAndroidLogLevel. Values outside 0 to 5 map to Log.ASSERT, so 3 gives
		// Log.WARN and 9 gives Log.ASSERT.
		int ret = Log.ASSERT;

		switch (logLevel)
		{
			case 0:
				ret = Log.VERBOSE;
				break;

			case 1:
				ret = Log.DEBUG;
				break;

			case 2:
				ret = Log.INFO;
				break;

			case 3:
				ret = Log.WARN;
				break;

			case 4:
				ret = Log.ERROR;
				break;

			case 5:
				ret = Log.ASSERT;
				break;

		default:
			break;
		}
		return ret;
	}

	public void activate(Application context, String campaignId, String pubkitVersion, String packageKey, int dumpSizeThresholdBytes, int dumpTimeThresholdMs,
			int fileSizeLimitBytes, int logEntrySizeLimitBytes, ISyncLogUploader syncUploader, String referrer) {
		// The lock together with the state check makes the setup run once; concurrent or repeated
		// calls do nothing after mState has left 0.
		synchronized (this) {
			// Perform activation code only once
			L.e("-----Woot-----");
			if (mState == 0) {
				// Null checks run before any field is touched, so a rejected call leaves the
				// logger inactive and activate can be called again.
				if (context == null) {
					throw new IllegalArgumentException("context must not be null!");
				}
				if (campaignId == null) {
					throw new IllegalArgumentException("campaignId must not be null!");
				}
				if (syncUploader == null) {
					throw new IllegalArgumentException("uploader must not be null!");
				}
				L.e("-----Woot2-----");

				mLogFileName = LOG_FILE_NAME;
				mShippableLogFileName = SHIPPABLE_LOG_FILENAME;
				
				mContext = context;
				mCampaignId = campaignId;
				mPubkitVersion = pubkitVersion;
				mDumpSizeThresholdBytes = dumpSizeThresholdBytes;
				mDumpTimeThresholdMs = dumpTimeThresholdMs;
				mFileSizeLimitBytes = fileSizeLimitBytes;
				mLogEntrySizeLimitBytes = logEntrySizeLimitBytes;
				mSyncUploader = syncUploader;

				mState = 1;

				// Appends the package name to the tag, giving "<tag>_<package>" for system log
				// output.
				TAG += "_" + mContext.getPackageName();

				// Schedule repeating dump if necessary
				if (dumpTimeThresholdMs != -1) {
					// A dumpTimeThresholdMs of -1 turns off periodic shipping; any other value is
					// used as the repeat interval by platformScheduleRepeatingDump.
					scheduleRepeatingDump();
				}

				mImsi = AndroidUtils.getSubscriberId(context);

				// Missing identifiers become empty strings, so records still carry the IM and AI
				// keys.
				if (mImsi == null) {
					L.e("IMSI is null!");
					mImsi = "";
				}

				mAndroidId = AndroidUtils.getAndroidId(mContext);
				if (mAndroidId == null) {
					L.e("ANROID_ID is null!");
					mAndroidId = "";
				}

				// gets the languageCode from android
				mLanguage = AndroidUtils.getLanguageCode();

				if (mLanguage.equals("")) {
					L.e("LANGUAGE CODE is empty!");
					mLanguage = "Unknown";
				}

				// The time threshold is printed in seconds by integer division, so 90500 ms shows
				// as 90.
				L.d("Log is active! campaignId = %s, dumpSizeThreshold: (%d bytes) dumpTimeThrsehold (%d seconds) fileSizeLimit (%d bytes) logEntryLimit (%d bytes)",
						campaignId, dumpSizeThresholdBytes, dumpTimeThresholdMs / 1000, fileSizeLimitBytes, logEntrySizeLimitBytes);

				// Opens the active file and its writer here, so writing is possible as soon as
				// activation completes.
				createActiveLogFileIfMissing();
				mShippableLogFile = FileUtils.getFile(mContext, mShippableLogFileName, false);

				PackageManager pm = mContext.getPackageManager();
				PackageInfo pi;
				try {
					// If the lookup fails, mAppVersion stays null, and org.json's put removes a
					// key given a null value, so records then lack AV.
					pi = pm.getPackageInfo(mContext.getPackageName(), 0);
					if (pi != null) {
						mAppVersion = pi.versionName;
					}
				} catch (PackageManager.NameNotFoundException e) {
					L.e("Error getting package info!", e.getMessage());
				}

				mPackageKey = packageKey;
				mPhoneModel = android.os.Build.MODEL;
				mAndroidVersion = android.os.Build.VERSION.RELEASE;

				// The Google Analytics backend is created last; getOutsideRemoteLogger throws
				// until this assignment has run.
				mGALogger = new GARemoteLogger(context, referrer);
				L.e("-----Woot END -----");
			}
		}
	}

	@Override
	protected void createActiveLogFileIfMissing() {
		// The path comes from mLogFileName, so after the active log has been renamed away the file
		// is recreated under the same name.
		final File temp = FileUtils.getFile(mContext, mLogFileName, false);

		// Close writer
		if (mWriter != null) {
			try {
				mWriter.close();
			} catch (final IOException e) {
				L.e("Unable to close writer. %s", e.getMessage());
			}
			// Cleared even when close fails, so a writer that failed to close is not reused.
			mWriter = null;
		}

		// A null file leaves mWriter null; an IOException also leaves it null, while the file
		// reference is still stored below.
		if (temp != null) {
			try {
				if (!temp.exists()) {
					L.d("Creating new log file %s", mLogFileName);
					temp.createNewFile();
				}

				// Append mode keeps the earlier records when the file already exists.
				mWriter = new BufferedWriter(new FileWriter(temp, true), DEFAULT_BUFFER_SIZE);
			} catch (final IOException e) {
				L.e("Failure to create log file! %s", e.getMessage());
			}
		}
		mActiveLogFile = temp;
	}

	@Override
	protected IOutsideRemoteLogger getOutsideRemoteLogger() {
		if (mGALogger == null) {
			throw new NullPointerException("First of all you should activate!");
		}
		return mGALogger;
	}

	// ///////////////////////
	// PlatformRemoteLogger related
	// ///////////////////////

	@Override
	public void internalSetLevelSessionId(String levelId) {
		mLevelSessionId = levelId;
	}

	@Override
	public void onReferrerUpdated(String referrer) {
		mGALogger.setReferrer(referrer);
	}

	@Override
	protected boolean platformActiveLogAvailable() {
		// Both the writer and the file must exist, because platformWriteToActiveLog writes through
		// the writer.
		return (mWriter != null) && (mActiveLogFile != null);
	}

	@Override
	protected long platformActiveLogGetLength() {
		// Reports only the length on disk, so characters still in the writer's buffer are not
		// counted until platformForceFlush runs or the buffer fills.
		return mActiveLogFile.length();
	}

	@Override
	protected boolean platformBackupAndDeleteShippableLog() {
		// Prefixes the shippable file name with the current epoch milliseconds, so 12345 gives
		// 12345_shippableLog.txt; false means the rename failed and the file stays where it was.
		final String newName = System.currentTimeMillis() + "_" + mShippableLogFileName;
		return mShippableLogFile.renameTo(FileUtils.getFile(mContext, newName, false));
	}

	@Override
	protected String platformBuildLogMessageJson(int level, String message) {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("MS", message);
			jsonObject.put("LL", logLevelToString(level));
			jsonObject.put("TS", System.currentTimeMillis());
			jsonObject.put("IM", mImsi);
			jsonObject.put("CI", mCampaignId);
			jsonObject.put("PM", mPhoneModel);
			jsonObject.put("AV", mAppVersion);
			jsonObject.put("PK", mPackageKey);
			jsonObject.put("OV", mAndroidVersion);
			jsonObject.put("AI", mAndroidId);
			jsonObject.put("CV", mPubkitVersion);
			jsonObject.put("LA", mLanguage);
			jsonObject.put("AD", mAdvertiserId);
			// The record already holds the current id. The first record built while the id is
			// still "N/A" starts the lookup, and the flag is set before the task is submitted so
			// later records do not queue more; records built after the task stores mAdvertiserId
			// carry the real id.
			if(!mAdvertiserIdsRetrievalExecutorRunning && DEFAULT_ADVERTISER_ID.equals(mAdvertiserId)) {
				mAdvertiserIdsRetrievalExecutorRunning = true;
				mAdvertiserIdsRetrievalExecutor.execute(new Runnable() {
					@Override
					public void run() {
						AndroidRemoteLogger.this.mAdvertiserId = AdvertiserIdGetter.getAdvertiserId(mContext);
					}
				});
			}
			final JSONObject aux = new JSONObject();
			if (mLevelSessionId != null) {
				aux.put("LVSID", mLevelSessionId);
			}
			if (mNetSessionId != null) {
				aux.put("NETSID", mNetSessionId);
			}
			if (mGameSessionId != null) {
				aux.put("GMSID", mGameSessionId);
			}
			// A negative mNetworkTime counts as unset and adds no NETTIME entry.
			if (mNetworkTime >= 0) {
				aux.put("NETTIME", Integer.toString(mNetworkTime));
			}
			// PSAUX is added only when at least one session value was set, so records without
			// session data carry no empty object.
			if (aux.keys().hasNext()) {
				jsonObject.put("PSAUX", aux);
			}
			if (mGameAuxVars != null) {
				jsonObject.put("GMAUX", mGameAuxVars);
			}
			if (mClientToken != null) {
				jsonObject.put("CT", mClientToken);
			}
		} catch (JSONException e) {
			// On a JSONException the fields added so far are still returned as the record.
			L.e(e, "buildLogMessageJson() Json exception!");
		}
		// JSONObject.toString escapes forward slashes as \/; the replace turns them back, so a
		// message "a/b" is stored as a/b.
		return jsonObject.toString().replace("\\/", "/");
	}

	@Override
	protected boolean platformChangeActiveLogToShippable() {
		// Moves the active file to the shippable path. After a successful rename the active path
		// is absent on disk until createActiveLogFileIfMissing runs again; false means the rename
		// failed.
		return mActiveLogFile.renameTo(mShippableLogFile);
	}

	@Override
	protected void platformDeleteShippableLog() {
		mShippableLogFile.delete();
	}

	@Override
	protected void platformDumpDeferred() {
		// Prepare alarm
		final PendingIntent pendingIntent = getDeferredDumpPendingIntent();

		// Schedule alarm
		final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// The elapsed-realtime clock ignores wall-clock changes, and the WAKEUP type wakes the
		// device; a 30000 ms delay fires 30 seconds from now.
		final long triggerAtTime = SystemClock.elapsedRealtime() + this.mDeferredDumpDelayMs;
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
	}

	@Override
	public void platformForceFlush() {
		// Pushes buffered characters into the file so that length checks and renames see them.
		if (mWriter != null) {
			try {
				mWriter.flush();
			} catch (final IOException e) {
				L.e(e, "Unable to flush writer");
			}
		}
	}

	@Override
	protected boolean platformHasConnection() {
		return AndroidUtils.isConnected(mContext);
	}

	@Override
	protected boolean platformLogFileExists(int logFileType) {
		// 0 is the active log file, 1 the shippable one
		switch (logFileType) {
			case 0:
				// Checks only that the File reference was set during activation, not that the file
				// exists on disk.
				return mActiveLogFile != null;
			case 1:
				return mShippableLogFile != null;
		}

		return false;
	}

	@Override
	protected boolean platformLogFileHasData(int logFileType) {
		switch (logFileType) {
			case 0:
				// Uses the same type codes as platformLogFileExists; File.length() is 0 for a
				// missing file, so an active log that was renamed away counts as empty.
				return mActiveLogFile.length() > 0;
			case 1:
				return mShippableLogFile.length() > 0;
		}
		return false;
	}

	@Override
	protected void platformReleaseStringIfNotInConstPool(String str) {
	}

	@Override
	protected void platformScheduleRepeatingDump() {
		// Prepare alarm
		final PendingIntent pendingIntent = getRepeatingScheduledDumpPendingIntent();

		// Schedule alarm, first trigger one minute from now
		final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// The first alarm fires 60000 ms from now, then one every mDumpTimeThresholdMs; with
		// 300000 the next alarms come at 6, 11 and 16 minutes.
		final long firstTriggerAtTime = SystemClock.elapsedRealtime() + 60000L;
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTriggerAtTime, this.mDumpTimeThresholdMs, pendingIntent);
	}

	@Override
	protected boolean platformSendShippableLog() {
		// Prepare LoggingService start intent
		final Intent shippingIntent = new Intent(LoggingService.LOGGER_SERVICE_ACTION);
		shippingIntent.setPackage(mContext.getPackageName());
		shippingIntent.putExtra(LoggingService.LOG_FILE_NAME_BUNDLED_EXTRA_KEY, mLogFileName);

		// Start LoggingService and signal amount released
		final ComponentName cName = mContext.startService(shippingIntent);
		// startService returns null when no service matches the intent, which is reported as
		// false; the upload itself runs later on LoggingService's worker thread.
		return cName != null;
	}

	@Override
	protected void platformSystemLog(int logLevel, String converterTag, String message) {
		// Converts this logger's 0 to 5 scale to the Android constant before printing.
		Log.println(toAndroidLogLevel(logLevel), converterTag, message);
	}

	@Override
	protected void platformSystemLogDebug(String message) {
		L.d(message);
	}

	@Override
	protected void platformSystemLogError(String message) {
		L.e(message);
	}

	@Override
	protected boolean platformUploadShippableLog() {
		// The uploader's result is passed back unchanged.
		return mSyncUploader.upload(mShippableLogFile);
	}

	@Override
	protected void platformWriteToActiveLog(String msg) throws IOException {
		// Callers need platformActiveLogAvailable to be true, because mWriter is null otherwise.
		mWriter.write(msg);
	}

	// ///////////////////////
	// Local Logging Methods
	// ///////////////////////

	@Override
	public void setGameAuxVars(String auxVars) {
		// Stored as given and added to every later record under GMAUX while it is non-null.
		mGameAuxVars = auxVars;
	}

	@Override
	public void setGameSessionId(String gameSessionId) {
		// Goes into the PSAUX object of later records; setting null leaves it out of them again.
		this.mGameSessionId = gameSessionId;
	}

	@Override
	public void setNetSessionId(String netSessionId) {
		this.mNetSessionId = netSessionId;
	}
}
