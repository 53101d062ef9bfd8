package com.norrolio.logger;

import android.app.Activity;

import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.utils.AndroidUtils;

import java.io.IOException;

/**
 * Platform-independent core of the remote logger. Platform-specific parts are
 * implemented by subclasses.
 */
public abstract class PlatformRemoteLogger
{

    /** Defines log type */
    public static final int SHIPPABLE_LOG_TYPE = 1;

    /** Defines log type */
    public static final int ACTIVE_LOG_TYPE = 0;

    /** Defines default file size limit */
    public static final int DEFAULT_LOG_FILE_SIZE_LIMIT_BYTES = 2 * 1024 * 1024; // 2 MB

    /** A time threshold that functions as a Flag to not use the Time Threshold mechanism */
    public static final int DEFAULT_LOG_DUMP_TIME_THRESHOLD_MS = -1;

    /** Defines default size threshold above which a dump is triggered */
    public static final int DEFAULT_LOG_DUMP_SIZE_THRESHOLD_BYTES = 2048;

    /** Defines the limit of each entry */
    public static final int DEFAULT_LOG_ENTRY_SIZE_LIMIT_BYTES = 2048;

    public static final String DALRODEX_AUX_VARS = "PSAUX";

    public static final String GAME_AUX_VARS = "GMAUX";

    /** The net session id */
    public static final String NET_SESSION_ID = "NETSID";

    /** The game session id */
    public static final String GAME_SESSION_ID = "GMSID";

    /** The level session id */
    public static final String LEVEL_SESSION_ID = "LVSID";

  
    public static final String APP_PACKAGE_KEY = "PK";
    public static final String PHONE_MODEL_KEY = "PM";
    public static final String APP_VERSION_KEY = "AV";
    public static final String ANDROID_VERSION_KEY = "OV";
    public static final String COMPILER_VERSION_KEY = "CV";
    public static final String IMSI_KEY = "IM";
   
    public static final String NET_TIME = "NETTIME";
    public static final String ANDROID_ID_KEY = "AI";
    public static final String CAMPAIGN_ID_KEY = "CI";

    public static final String CLIENT_TOKEN = "CT";

    public static final String ADVERTISER_ID = "AD";
    public static final String LANGUAGE_KEY = "LA";
    public static final String LOG_LEVEL_KEY = "LL";
    public static final String MESSAGE_KEY = "MS";
    public static final String TIME_STAMP_KEY = "TS";

  
    /** One day in milliseconds */
    protected static final int DAY_MS = 1000 * 60 * 60 * 24;

    /** A delay interval for the first `repeating dump´ (upload) attempt. One minute. */
    protected static final int INITIAL_REPEATING_DUMP_ALARM_DELAY_MS = 60 * 1000;

    /** When deferred dump is scheduled this defines the initial delay */
    protected static final int INITIAL_DEFERRED_DELAY_MS = 10 * 1000;

    public static final int LOG_LEVEL_VERBOSE = 0; 
    public static final int LOG_LEVEL_DEBUG = 1;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_WARN = 3;
    public static final int LOG_LEVEL_ERROR = 4;
    public static final int LOG_LEVEL_ASSERT = 5;

    protected static final int STATE_INACTIVE = 0;
    protected static final int STATE_ACTIVE = 1;
    protected static final int STATE_DUMPING = 2;

    /** Defines a delay when the executor starts again and we re-check the size of the file. (in seconds) */
    protected static final long SIZE_CHECK_EXECUTOR_DELAY_SECONDS = 5;
    
    /**
     * Read once when the class loads; later changes to the config's debug mode have no effect on
     * this class.
     */
    private static boolean sDebug = DalrodexConfig.getInstance().getDebugMode();

    public static String TAG = "NorrolioRemoteLogger";

    /** Separates entries in the log file */
    private static final String LOG_MESSAGE_DELIMITER = "\r\n";

    protected int mState = STATE_INACTIVE;

    protected int mDumpTimeThresholdMs;
    protected int mDumpSizeThresholdBytes;
    protected int mLogEntrySizeLimitBytes;

    
    protected int mFileSizeLimitBytes;

    /**
     * If set to true, a deferred dump is scheduled after the current upload
     * is done, covering dump requests that could not be handled meanwhile.
     */
    private boolean mScheduleDumpForLater = false;

    /**
     * Controls whether dumpDeferred will do anything. If set to true, dumps are
     * ignored. Once set to true, dumpDeferred() will run only if it is set to
     * false, (enableDeferredDump() and we reach the service)
     */
    private boolean mWasDumpDeferred;

    /**
     * The amount of time to wait until running dumpDeferred(), starting from
     * the first time we get a dump request
     */
    protected int mDeferredDumpDelayMs = INITIAL_DEFERRED_DELAY_MS;

    /** A lock for syncing uploads of log files. */
    private final Object mUploadSync = new Object();

    /** A lock for syncing writes to the log file. */
    private final Object mWriterLock = new Object();

    protected int mNetworkTime = -1;

    /**
     * A flag that indicates if "Cant write any more" message was already issued
     * - this is done once per active log.
     */
    private boolean mSeenCantWriteAnymoreMessage;

    private boolean mIsInLevelSession;

    private String stateToString(int state)
    {
        String ret;
        switch (state)
        {
        case STATE_ACTIVE:
            ret = "ACTIVE";
            break;
        case STATE_DUMPING:
            ret = "DUMPING";
            break;
        case STATE_INACTIVE:
            ret = "INACTIVE";
            break;
        default:
            ret = "INACTIVE";
        }
        return ret;
    }

    protected abstract IOutsideRemoteLogger getOutsideRemoteLogger();

    protected abstract void createActiveLogFileIfMissing();

    public abstract void setGameAuxVars(String aux);

    public abstract void setGameSessionId(String id);

    protected abstract void internalSetLevelSessionId(String id);
    
    public abstract void setNetSessionId(String id);
    
    public abstract void onReferrerUpdated(String referrer);

    /**
     * Executed when an activity is started
     */
    public void logStartActivity(Activity activity)
    {
        getOutsideRemoteLogger().startActivity(activity);
    }

    /**
     * Executed when an activity is stopped
     */
    public void logStopActivity(Activity activity)
    {
        getOutsideRemoteLogger().stopActivity(activity);
    }

    public void setNetworkTimeReporter(int networkTime)
    {
        this.mNetworkTime = networkTime;
    }

    public final boolean isInLevelSession()
    {
        return mIsInLevelSession;
    }
    
    public final void setLevelSessionId( String id )
    {
        // Any non-null id, even an empty one, counts as being in a level session; null ends it.
        mIsInLevelSession = (id != null);
        internalSetLevelSessionId( id );
    }

    /**
     * Dumps all data in our buffer. If no shippable log is pending, the active
     * log is turned into the shippable log. The shippable log is then sent if
     * there is a connection, otherwise a deferred dump is scheduled. If neither
     * log has data, we do nothing. On success we return true, otherwise we
     * return false.
     */
    public boolean dumpNow()
    {
        boolean success = false;
        // Holding the instance lock keeps log() and dumpDeferred() from changing state or the
        // active file during the swap.
        synchronized (this)
        {
            if (mState == STATE_ACTIVE)
            {
                platformSystemLogDebug("dumpNow() invoked");
                platformForceFlush();

                boolean activeLogPendingAndNotEmpty = platformLogFileExists(ACTIVE_LOG_TYPE) && platformLogFileHasData(ACTIVE_LOG_TYPE);
                boolean shippableLogPending = platformLogFileExists(SHIPPABLE_LOG_TYPE) && platformLogFileHasData(SHIPPABLE_LOG_TYPE);

                if (!activeLogPendingAndNotEmpty && !shippableLogPending)
                {
                    // Neither log file has data, nothing to do
                    platformSystemLogDebug("dumpNow() active log file is empty and no pending shippable file found, doing nothing.");
                }
                else
                {
                    // Active Log File is pending and is not empty, time to write it
                    if (activeLogPendingAndNotEmpty && !shippableLogPending)
                    {
                        // Writers are locked out while the active file is renamed, so no entry
                        // lands in a half-moved file; the second flush picks up writes made
                        // between the first flush and taking the lock.
                        synchronized (mWriterLock)
                        {
                            platformForceFlush();

                            if (platformChangeActiveLogToShippable())
                            {
                                // A new active file is created only after a successful rename;
                                // when the rename fails, the old active file stays and keeps
                                // collecting.
                                shippableLogPending = true;
                                createActiveLogFileIfMissing();
                            }
                            else
                            {
                                platformSystemLogDebug("dumpNow() no shippable file pending, renaming active log file to shippable log failed.");
                            }
                        }
                    }

                    if (shippableLogPending)
                    {
                        platformSystemLogDebug("dumpNow() Found a pending shippable file!");

                        // Without a connection the dump is deferred; that call is a no-op while a
                        // deferred dump is already pending.
                        if (shippableLogPending && platformHasConnection())
                        {
                            platformSystemLogDebug("dumpNow(): connected, starting LoggingService.");
                            success = platformSendShippableLog();
                        }
                        else
                        {
                            platformSystemLogDebug("dumpNow() Not connected to the internet, deferring dump...");
                            dumpDeferred();
                        }
                    }
                }
            }
            else
            {
                platformSystemLogDebug("dumpNow(): scheduling dump for later (state == " + stateToString(mState) + ")");
                // While an upload runs (DUMPING) or before activation, the request is remembered
                // and replayed by upload() once it finishes.
                mScheduleDumpForLater = true;
            }
        }

        return success;
    }

    /**
     * Uploads the shippable log and deletes it (or backs it up in debug mode)
     * on success; on failure a later dump is scheduled and the deferred dump
     * delay is penalized.
     */
    public void upload()
    {
        boolean uploaded = false;
        // Only one dump to web at a time
        synchronized (mUploadSync)
        {
            // Rejects re-entry while a dump is in progress; mUploadSync also makes concurrent
            // callers wait their turn.
            if (mState != STATE_DUMPING)
            {
                try
                {
                    // dumpNow() and dumpDeferred() see DUMPING and only set mScheduleDumpForLater
                    // instead of touching the files.
                    mState = STATE_DUMPING;
                    platformSystemLogDebug("upload() Uploading file...");
                    uploaded = platformUploadShippableLog();
                    if (uploaded)
                    {
                        platformSystemLogDebug("upload() Shippable Log Upload done!");

                        if (sDebug)
                        {
                            if (platformBackupAndDeleteShippableLog())
                            {
                                platformSystemLogDebug("upload() debug mode, backup the shippable log and delete it");
                            }
                            else
                            {
                                platformSystemLogError("upload() debug mode, failed to backup shippable log");
                            }
                        }
                        else
                        {
                            platformDeleteShippableLog();
                        }

                        resetDumpDeferredDelay();
                    }
                    else
                    {
                        platformSystemLogError("upload() Shippable Log Upload FAILED!");
                        // Upload has failed. Make sure we call it over again
                        // later
                        mScheduleDumpForLater = true;
                    }
                    // Back to ACTIVE and the pending-deferral guard cleared first, so the replay
                    // below can actually schedule a new deferred dump.
                    mState = STATE_ACTIVE;
                    enableDeferredDump();
                    if (mScheduleDumpForLater)
                    {
                        mScheduleDumpForLater = false;
                        dumpDeferred();
                    }

                    if (!uploaded)
                    {
                        // Applied after scheduling, so the dump just requested uses the old delay
                        // and only later ones wait longer.
                        penalizeDumpDeferredDelay("due to upload failure");
                    }
                }
                finally
                {
                    // Always returns to ACTIVE, even after an exception, so logging and dumping do
                    // not stay blocked.
                    mState = STATE_ACTIVE;
                }
            }
            else
            {
                platformSystemLogError("Cannot upload, busy for now...");
            }
        }

    }

    /**
     * Resets the deferred dump delay interval to initial value. This is called
     * after a successful upload.
     * 
     */
    public void resetDumpDeferredDelay()
    {
    
        mDeferredDumpDelayMs = INITIAL_DEFERRED_DELAY_MS;
        platformSystemLogDebug("Deferred dump delay reset to " + (mDeferredDumpDelayMs / 1000) + " seconds");
    }

    /**
     * Multiplies the deferred dump delay interval by ten. This is called when a
     * dump isn't successful, making sure the next time around we won't hang the
     * device as much. The maximum will be DAY_MS.
     * 
     */
    public void penalizeDumpDeferredDelay(String message)
    {
        
        // Grows tenfold per failure from 10 s: 10 s, 100 s, 1000 s, 10000 s, then 100000 s is
        // capped to 86400 s. With the int field and the cap, further growth from DAY_MS stays in
        // range (864,000,000 < 2^31).
        mDeferredDumpDelayMs *= 10;

        if (mDeferredDumpDelayMs >= DAY_MS)
        {
            mDeferredDumpDelayMs = DAY_MS;
        }

        platformSystemLogError("Future deferredDump() call is penalized. Alarm interval will be: " + (mDeferredDumpDelayMs / 1000) + " seconds." + " (penalty reason: " + message + ")");
    }

    public void enableDeferredDump()
    {
        mWasDumpDeferred = false;
    }

    public void dumpDeferred()
    {
        synchronized (this)
        {
            // Only one deferred dump may be pending at a time; further requests set the flag,
            // which upload() checks afterwards.
            if ((mState != STATE_ACTIVE) || mWasDumpDeferred)
            {
                mScheduleDumpForLater = true;
                return;
            }
            else
            {
                platformDumpDeferred();
                // Set after scheduling; it stays true until upload() calls enableDeferredDump().
                mWasDumpDeferred = true;
            }
        }
    }

    /**
     * Schedules a repeating dump of the logs.
     */
    public void scheduleRepeatingDump()
    {
        platformSystemLogDebug("Scheduling repeating dump...");
        platformScheduleRepeatingDump();

    }

    /**
     * Writes a message to our recording file
     * 
     * <P>
     * It handles the high level requirements of
     *  - Verifying that we do not write beyond size limits (spamming system)
     *  - Deciding if we should write to the system log, and if so do that too
     * 
     * <P>
     * Under the hood this also:
     * - Chops the message to the mLogEntrySizeLimitBytes, and handles null messages
     * - Writes to the active file - if for whatever reason we can't write this goes to the system log
     * - Checks the file size. If the size threshold was reached a deferred dump is requested
     * 
     * 
     * @param logLevel
     *            of the log, 'DEBUG', 'INFO', 'ASSERT', 'WARN' or 'ERROR'
     *            integers.
     * @param tag
     *            Marks a logical tag for message, used for the system log.
     * @param message
     *            The message to be written to the active log file.
     * @param writeToSystemLog
     *            If set to true, the event is also written to the system log.
     */
    public void log(final int logLevel, String tag, String message, boolean writeToSystemLog)
    {
        synchronized (this)
        {
            try
            {
                // Drops messages before the logger is activated; in DUMPING state logging goes on
                // into the new active file.
                if (mState == STATE_INACTIVE)
                {
                    return;
                }

                // A null message is dropped before the outside logger sees it; a null tag is
                // allowed and falls back to TAG.
                if (message == null)
                {
                    platformSystemLogDebug("log() Message is null, ignoring.");
                    return;
                }

                String logMessageJson = platformBuildLogMessageJson(logLevel, message);

                // The event goes to the outside logger even when the file is full or missing, so
                // it never depends on local space.
                getOutsideRemoteLogger().sendEvent(logMessageJson);

                // Once the active file is over the limit, new entries are lost until a dump swaps
                // in a fresh file.
                if (platformActiveLogAvailable() && platformActiveLogGetLength() > mFileSizeLimitBytes)
                {
                    // Log file size can only grow if we actually write to it,
                    // it can't spontaneously grow or shrink. So there's no
                    // point in logging this
                    // error more than once for each log file -- so we keep
                    // track of this, and only log it
                    // the first time an error occurs for each log file.
                    if (!mSeenCantWriteAnymoreMessage)
                    {
                        mSeenCantWriteAnymoreMessage = true;
                        platformSystemLogError("log() Can't write anymore, file size (" + platformActiveLogGetLength() + " bytes) has surpassed the limit (" + mFileSizeLimitBytes + " bytes)");
                    }

                    return;
                }

                // Now we know that the active log file size is below the max
                // Thus we have room to write
                mSeenCantWriteAnymoreMessage = false;

                String systemLogTag = (tag == null || tag.length() == 0) ? TAG : tag;
                if (writeToSystemLog && sDebug)
                {
                    platformSystemLog(logLevel, new String(systemLogTag), new String(message));
                }

                synchronized (mWriterLock)
                {
                    if (platformActiveLogAvailable())
                    {
                        if (message.length() > mLogEntrySizeLimitBytes)
                        {
                            platformSystemLogError("Message is too large (" + message.length() + " bytes), chopping to " + mLogEntrySizeLimitBytes + " bytes");
                            // The entry written to the file is built again from the chopped
                            // message. The cut adds " (chopped)", so the result is up to limit + 10
                            // characters.
                            message = message.substring(0, mLogEntrySizeLimitBytes) + " (chopped)";
                            logMessageJson = platformBuildLogMessageJson(logLevel, message);
                        }

                        try
                        {
                            // Write log message
                            platformWriteToActiveLog(logMessageJson);
                            // Each entry ends with CRLF, which is how entries are told apart in
                            // the file.
                            platformWriteToActiveLog(LOG_MESSAGE_DELIMITER);
                        }
                        catch (IOException e)
                        {
                            platformSystemLogError("log() Failed to write \"" + logMessageJson + "\"");
                        }

                        // Verify the file size
                        if (platformActiveLogAvailable())
                        {
                            long length = platformActiveLogGetLength();
                            // A file over the threshold keeps calling dumpDeferred() on every
                            // write; that stays cheap because the call returns early while a
                            // deferral is pending.
                            if (length > mDumpSizeThresholdBytes)
                            {
                                if (!mWasDumpDeferred)
                                {
                                    platformSystemLogDebug("Trigger: size threshold reached! (size: " + length
                                            + " bytes, threshold: " + mDumpSizeThresholdBytes + " bytes)");
                                }
                                dumpDeferred();
                            }
                        }
                    }
                    else
                    {
                        platformSystemLogError("log() - mWriter is null!");
                    }
                }
            }
            finally
            {
                if (tag != null)
                {
                    platformReleaseStringIfNotInConstPool(tag);
                }

                if (message != null)
                {
                    platformReleaseStringIfNotInConstPool(message);
                }
            }
        }
    }

    public void logAnalytics(String eventFormat, Object... a)
    {
        String reporterId = DalrodexConfig.getInstance().getReporterId();
        // The event path gets the prefix "track:/game_<reporterId>/". Logged at INFO and also sent
        // to the system log, but only in debug mode.
        log (LOG_LEVEL_INFO,TAG, "track:/game_"+reporterId+"/"+AndroidUtils.usFormat(eventFormat, a),true);
    }

    protected abstract void platformSystemLogDebug(String format);

    protected abstract void platformSystemLogError(String format);

    protected abstract long platformActiveLogGetLength();

    protected abstract boolean platformLogFileExists(int type);

    protected abstract boolean platformLogFileHasData(int type);

    protected abstract String platformBuildLogMessageJson(int logLevel, String message);

    protected abstract void platformReleaseStringIfNotInConstPool(String str);

    public abstract void platformForceFlush();

    protected abstract boolean platformChangeActiveLogToShippable();

    protected abstract boolean platformHasConnection();

    protected abstract boolean platformSendShippableLog();

    protected abstract boolean platformBackupAndDeleteShippableLog();

    protected abstract void platformDeleteShippableLog();

    protected abstract void platformWriteToActiveLog(String data) throws IOException;

    protected abstract void platformSystemLog(int logLevel, String tag, String message);

    protected abstract void platformScheduleRepeatingDump();

    protected abstract void platformDumpDeferred();

    protected abstract boolean platformUploadShippableLog();

    protected abstract boolean platformActiveLogAvailable();

}
