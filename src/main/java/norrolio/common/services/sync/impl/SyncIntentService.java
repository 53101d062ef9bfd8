/*
 * Runs registered sync adapters category by category on the IntentService worker thread and keeps
 * itself going with AlarmManager alarms that send ACTION_SYNC back to this same service.
 * SCHEDULE_PERIODIC_SYNC_ACTION only arms the next periodic alarm. ACTION_SYNC runs the adapters
 * under an optional lock and a shared timeout, and records per-category attempt times, success
 * times and failure counts in the SHARED_PREFERENCES file. It also builds an analytics path string
 * and broadcasts start, adapter and end events. A fully successful run arms the next periodic
 * alarm, and any failure arms a backoff retry that reads and increments those failure counts.
 * onCreate must inject the collaborators and let the Configurator call configure, or
 * onHandleIntent ignores every intent.
 */
package norrolio.common.services.sync.impl;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.L;
import com.dalrodex.utils.MoDi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import norrolio.common.MonitoredWakeLock;
import norrolio.common.DalrodexSdk;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.common.services.sync.ILockSyncProvider;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncService;
import norrolio.gameconsole.common.StringUtils;

public class SyncIntentService extends IntentService {
	/**
	 * Injected in onCreate; its configure(this) is expected to call this service's configure(...),
	 * which is the only place mConfigured becomes true.
	 */
	public interface Configurator{
		public void configure(SyncIntentService configurable);
		public void setConfiguration(int initialFailureDelayMin,
										float failureRecedeFactor,
										int   maxFailureDelayMin,
										int   minRandomDelaySec,
										int   maxRandomDelaySec,
										int   minMinutesBetweenSyncs,
										int   periodicSyncMinutes,
										long  maxMinutesFromLastLaunch,
										int   initialScheduleDelaySeconds);
	}
	
	public static final String ADAPTER_STARTED_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_STARTED";
	public static final String ADAPTER_FAILURE_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_FAILURE";
	public static final String ADAPTER_SUCCESS_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_SUCCESS";
	
	public static final String SYNC_SUCCESS_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.SYNC_SUCCESS";
	public static final String SYNC_STARTED_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.SYNC_STARTED";
	/**
	 * Long extra in milliseconds for the whole run; when absent the default Integer.MAX_VALUE ms,
	 * about 24.8 days, feeds the Countdown.
	 */
	public static final String KEY_SYNC_TIMEOUT = "norrolio.common.services.sync.impl.SyncIntentService.KEY_SYNC_TIMEOUT";
	public static final String SYNC_FAILURE_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.SYNC_FAILURE";
    public static final String SYNC_TIMEOUT_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.SYNC_TIMEOUT_ACTION";
    
	public static final String SCHEDULE_PERIODIC_SYNC_ACTION = "norrolio.common.services.sync.impl.SyncIntentService.SCHEDULE_PERIODIC_SYNC_ACTION";    	
	
	/**
	 * Stored in SHARED_PREFERENCES; it reads true until the first schedule clears it.
	 */
	private static final String IS_FIRST_SCHEDULE_PREF = "norrolio.common.services.sync.impl.SyncIntentService.IS_FIRST_SCHEDULE_PREF";	
	private static final String SYNC_STATS_PREF_NAME = "norrolio.common.services.sync.impl.SyncIntentService.sync.stats";	
	public static final String KEY_FORCE_SYNC = "norrolio.common.services.sync.impl.SyncIntentService.KEY_FORCE_SYNC";
	public static final String KEY_IS_RETRY = "norrolio.common.services.sync.impl.SyncIntentService.is.retry";
	public static final String KEY_SYNC_ADAPTER_CATEGORY = "norrolio.common.services.sync.impl.SyncIntentService.KEY_SYNC_ADAPTER_CATEGORY"; 
	/**
	 * Joins the categories into the KEY_SYNC_ADAPTER_CATEGORY extra, which
	 * mSyncService.parseAdapterCategories reads back.
	 */
	public static final String SYNC_CATEGORY_SEPARATOR = ",";
	
	/**
	 * Kept in the separate SYNC_STATS_PREF_NAME file, not in SHARED_PREFERENCES.
	 */
	private static final String PREF_TIMELY_SYNC_COUNTER = "timely.sync.counter";
	
	public static final String ADAPTER_CLASS_EXTRA_KEY = "adapter.class";
	/**
	 * Alarms from handleScheduleCommand use -1, which marks a periodic run; -2 is labelled as a
	 * user-triggered debug run in the log.
	 */
	public static final String SYNC_ID = "sync_id";

    protected static final String TAG = "SolonGameSync";
	protected static final String SHARED_PREFERENCES = "norrolio.SyncIntentService.prefs";
	/**
	 * Base names for per-category keys; the helpers below append ":" and the category name.
	 */
	protected static final String SYNC_FAILURE_COUNT = "failure";
	protected static final String LAST_SYNC_TIMESTAMP = "timestamp";
	protected static final String LAST_ATTEMPT_TIMESTAMP = "attempt.timestamp";
	protected static final String LAST_SYNC_SCHEDULE_TIME = "last.schedule.time";
	protected static final String SYNC_BLOCKED = "blocked.adapters";

	
	/**
	 * Works as a floor: configure raises any smaller initial delay to this value.
	 */
	private static final int MAX_INITIAL_SCHEDULE_DELAY_SECONDS = 60;
	private int mInitialScheduleDelaySeconds;
		
	/**
	 * Units follow the suffixes: Min fields are minutes and Sec fields are seconds, and each is
	 * converted to milliseconds where it is used.
	 */
	protected int mInitialFailureDelayMin;
	protected float mFailureRecedeFactor;
	protected int mMaxFailureDelayMin;
	protected int mMinRandomDelaySec;
	protected int mMaxRandomDelaySec;
	protected int mMinMinutesBetweenSyncs;
	protected int mPeriodicSyncMinutes;
	protected boolean mConfigured = false;
	protected long mMaxMinutesFromLastLaunch;
	private IAnalytics mAnalytics;
	
	protected SyncAdapterProvider mAdapterProvider;
	protected Configurator mConfigurator;
	protected ILockSyncProvider mSyncLockProvider;
	
	private final int LOCK_ACQUIRE_TIMEOUT_SECS = 10;
	
	private SyncService mSyncService = null;
    
    /**
     * For example, category UserDataUp gives the key "failure:UserDataUp".
     */
    protected static final String getSyncFailureCountKey(SyncAdapterCategory category){
        return SYNC_FAILURE_COUNT+":"+category.toString();
    }
    
    protected static final String getLastSyncTimeKey(SyncAdapterCategory category){
        return LAST_SYNC_TIMESTAMP+":"+category.toString();
    }
    
    protected static final String getLastSyncAttemptTimeKey(SyncAdapterCategory category){
        return LAST_ATTEMPT_TIMESTAMP+":"+category.toString();
    }
    
    /**
     * Holds the time of the first sync that found no recorded launch time; the inactivity check
     * counts from it instead.
     */
    protected static final String FIRST_SYNC_TIME_WHEN_LUANCH_TIME_NOT_CONFIGURED = "launchTime.not.configured";
	
	/**
	 * Every intent built here has the same component and action and no data, and request code 0 is
	 * always used. Extras don't take part in PendingIntent matching, so every call yields the same
	 * PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the newest ones.
	 */
	private static final PendingIntent getSyncPendingIntent(Context ctx, int id, List<SyncAdapterCategory> categories, Bundle extras) {
		Intent intent=new Intent();
		intent.setClass(ctx, SyncIntentService.class);
        intent.setAction(Intent.ACTION_SYNC);

        if (extras != null) {
            intent.putExtras(extras);
        }
        // Written after the caller's extras, so the category list and the id always override keys
        // of the same name in extras.
        intent.putExtra(KEY_SYNC_ADAPTER_CATEGORY, StringUtils.join(categories, SYNC_CATEGORY_SEPARATOR));

        intent.putExtra(SYNC_ID, id);

        return(PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

	}
	
	/**
	 * Keeps a stored schedule time that is still in the future and only re-arms it; otherwise it
	 * computes a new time. Example with 60 periodic minutes and random bounds 30..90: now +
	 * 3,600,000 ms + (30..89) × 1000 ms.
	 */
	private void handleScheduleCommand(boolean isPeriodicSync){
		boolean isFirstSchedule = true;
		
		final FilePref pref              = new FilePref(this, SHARED_PREFERENCES);
		long previousPeriodicSyncSchedule = pref.getLong(LAST_SYNC_SCHEDULE_TIME, 0);
		long nextScheduleTime = previousPeriodicSyncSchedule; 
		
		if (System.currentTimeMillis() > previousPeriodicSyncSchedule) {
			int delta = mPeriodicSyncMinutes * 60 * 1000;
			if(pref.getBoolean(IS_FIRST_SCHEDULE_PREF, true)){
				isFirstSchedule = true;
				// Only the first-ever schedule uses the short initial delay, which configure keeps
				// at 60 s or more.
				delta = mInitialScheduleDelaySeconds * 1000;
				
				// Cleared at once, so a crash before the alarm fires still leaves later schedules
				// on the periodic delay.
				pref.edit().putBoolean(IS_FIRST_SCHEDULE_PREF, false).commit();
			} else {
				isFirstSchedule = false;
			}
			
			nextScheduleTime = System.currentTimeMillis() + delta + randomizeTimeOffestSeconds() * 1000;
		} else {
			isFirstSchedule = false;
		}
		
		// Written even when the time is unchanged, so the stored value always matches the alarm
		// armed below.
		pref.edit().putLong(LAST_SYNC_SCHEDULE_TIME, nextScheduleTime).commit();
		
        if (L.isEnabled()) {
            L.d("Scheduling next periodic sync at " + new Date(nextScheduleTime).toLocaleString() + 
            		" due to " + (isPeriodicSync ? "Automatic trigger" : "Finished sync") +" first time? "+isFirstSchedule);
        }
		
		// Id -1 marks the run as periodic, and all categories are requested.
		rescheduleSync(nextScheduleTime, -1, Arrays.asList(SyncAdapterCategory.values()), null);
	}
	
	/**
	 * Returns a relative time offest in seconds.
	 */
	private long randomizeTimeOffestSeconds() {
		// Returns min plus a value from 0 to span minus one, so the maximum is exclusive; for
		// bounds 30 and 90 the result is 30..89 seconds.
		Random random = new Random();
		int randomSpan = mMaxRandomDelaySec-mMinRandomDelaySec;
		
		return mMinRandomDelaySec + random.nextInt(randomSpan);		

	}
	
	/**
	 * Waits up to 60 seconds for the init executor. awaitTermination returns true only once it has
	 * been shut down and its tasks have finished; a timeout or an interrupt is logged and the sync
	 * goes on anyway.
	 */
	private void waitUntilNotificationsSubsystemInitialized() {
		if (DalrodexSdk.sNotificationsSyncInitExecutor != null) {
			try {
				if (!DalrodexSdk.sNotificationsSyncInitExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
					mAnalytics.log(2, TAG, "***NotifyTimeout expired when waiting for executor", true);
				}
			} catch (InterruptedException e) {
				mAnalytics.log(4, TAG, "***NotifyException occured when waiting for executor", true);
			}
		}
	}
	
	protected void broadcastAdapterFailure(int syncId, String adapterName) {
		broadcastIntent(ADAPTER_FAILURE_ACTION, syncId, adapterName);
	}
	
	protected void broadcastAdapterStart(int syncId, String adapterName) {
		broadcastIntent(ADAPTER_STARTED_ACTION, syncId, adapterName);
	}
	
	protected void broadcastAdapterSuccess(int syncId, String adapterName) {
		broadcastIntent(ADAPTER_SUCCESS_ACTION, syncId, adapterName);
	}
	
    protected void broadcastIntent(String action, int syncId) {
        broadcastIntent(action, syncId, null);
    }
    
	protected void broadcastIntent(String action, int syncId, String adapterClassName) {
    	Intent intent=new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(SYNC_ID,syncId);
		if (adapterClassName != null) {
			intent.putExtra(ADAPTER_CLASS_EXTRA_KEY, adapterClassName);
		}
		
		intent.setData(Uri.parse("package://"+getPackageName()));
		
		this.sendBroadcast(intent);
	}
	
	protected void broadcastSyncFailure(int syncId) {
		broadcastIntent(SYNC_FAILURE_ACTION, syncId);
	}
	
	protected void broadcastSyncStart(int syncId) {
		broadcastIntent(SYNC_STARTED_ACTION, syncId);
	}
	
	protected void broadcastSyncSuccess(int syncId) {
		broadcastIntent(SYNC_SUCCESS_ACTION, syncId);
	}
	
	protected void broadcastSyncTimeout(int syncId) {
	    broadcastIntent(SYNC_TIMEOUT_ACTION, syncId);
	}
	
	/**
	 * Stores the timing settings and marks the service configured. An initial delay below 60 s is
	 * raised to 60: 10 becomes 60, and 120 stays 120.
	 */
	public void configure(int initialFailureDelayMin, float failureRecedeFactor,
			int maxFailureDelayMin, int minRandomDelaySeconds,
			int maxRandomDelaySeconds, int minMinutesBetweenSyncs,
			int periodicSyncMinutes, long maxMinutesFromLastLaunch, int initialScheduleDelaySeconds) { 
		mInitialFailureDelayMin = initialFailureDelayMin;
		mFailureRecedeFactor = failureRecedeFactor;
		mMaxFailureDelayMin = maxFailureDelayMin;
		mMinRandomDelaySec = minRandomDelaySeconds;
		mMaxRandomDelaySec = maxRandomDelaySeconds;
		mMinMinutesBetweenSyncs = minMinutesBetweenSyncs;
		mPeriodicSyncMinutes = periodicSyncMinutes;
		mConfigured = true;
		mMaxMinutesFromLastLaunch = maxMinutesFromLastLaunch;
		if(initialScheduleDelaySeconds < MAX_INITIAL_SCHEDULE_DELAY_SECONDS){
			initialScheduleDelaySeconds = MAX_INITIAL_SCHEDULE_DELAY_SECONDS;
		}
		mInitialScheduleDelaySeconds = initialScheduleDelaySeconds;
	}
		
	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public SyncIntentService() {	    	    
		super("SolonGameSync");
	}
	
	/**
	 * Runs on the worker thread while onHandleIntent holds a wake lock, one intent at a time.
	 */
	protected void internalHandleIntent(Intent intent) {			
		if(intent == null){
			L.d("Intent is null!!! cancelling sync!");
		} else if (SCHEDULE_PERIODIC_SYNC_ACTION.equals(intent.getAction())) {
			handleScheduleCommand(true);
		} else if (Intent.ACTION_SYNC.equals(intent.getAction())) {

			waitUntilNotificationsSubsystemInitialized();

			String cat = intent.getStringExtra(KEY_SYNC_ADAPTER_CATEGORY);
			// The categories come from the intent extra set by getSyncPendingIntent.
			List<SyncAdapterCategory> categories = mSyncService.parseAdapterCategories(cat);

            // UserDataUp is only synced in standalone mode
            if(!DalrodexSdk.isStandalone(this.getApplicationContext()))
            {
                // UserDataUp is added to the blocked list before it is read, so it appears among
                // the blocked categories and the categories blocked already stay blocked.
                List<SyncAdapterCategory> blocked = new ArrayList<SyncAdapterCategory>(mSyncService.getBlockedCategories());
                blocked.add(SyncAdapterCategory.UserDataUp);
                mSyncService.disallowSyncOf(blocked.toArray(new SyncAdapterCategory[blocked.size()]));
            }


            // Read after the standalone check, so in non-standalone mode this list already holds
            // UserDataUp.
            List<SyncAdapterCategory> blockedCategories = mSyncService.getBlockedCategories();

			int id = intent.getIntExtra(SYNC_ID, -1);
			boolean isRetry = intent.getBooleanExtra(KEY_IS_RETRY, false);
			StringBuilder analyticsCategory;

			// Periodic runs (id -1) log under Sync/Timely/, and every other id logs under
			// SyncVerbose/Forced/.
			if (id==-1) {
				analyticsCategory = new StringBuilder("Sync/Timely/");
			}
			else {
				analyticsCategory = new StringBuilder("SyncVerbose/Forced/");
			}
		
			boolean shouldForceSync = intent.getBooleanExtra(KEY_FORCE_SYNC, false);
			long syncTimeout = intent.getLongExtra(KEY_SYNC_TIMEOUT, Integer.MAX_VALUE);
			
			Countdown timeoutCountdown = new Countdown(syncTimeout);
	        if (L.isEnabled()) {
				String idStr = "[autogenerated]";
				if (id == -1) {
					idStr = "[auto - periodic]";
				} else if (id==-2) {
					idStr = "[debug - user triggered]";
				} 
	        	
	            L.d("Sync id: %d %s, timeout: %dms", id, idStr, syncTimeout);
	        }
			// Taken before any adapter runs, so the recorded last-sync time is the start of this
			// run, not its end.
			long cacheTimestamp = nowTimestamp();

			broadcastSyncStart(id);
	
			// With no lock provider the run counts as locked; an interrupted tryLock leaves
			// lockAcquired false.
			boolean lockAcquired = mSyncLockProvider == null;
			if (!lockAcquired) {
				try {
					lockAcquired = mSyncLockProvider.getSyncLock().tryLock(LOCK_ACQUIRE_TIMEOUT_SECS, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Ignore
				}
			}
			List<SyncAdapterCategory> blockedCats = new ArrayList<SyncAdapterCategory>();
			List<SyncAdapterCategory> successfulCats = new ArrayList<SyncAdapterCategory>();
			StringBuilder adapterBlockedCats = new StringBuilder();
			for (SyncAdapterCategory syncAdapterCategory : blockedCategories) {
				adapterBlockedCats.append(syncAdapterCategory.toString()).append(",");
			}
			mAnalytics.logAnalytics(AndroidUtils.usFormat("SyncVerbose/StartSync/action=%s/syncLockAcquiredSuccess=%b/syncId=%d/blockedCategories=%s/isRetry=%b",intent.getAction(),lockAcquired,id,adapterBlockedCats,isRetry));

			// Failing to get the lock counts as a failed sync
			boolean syncAdapterSucceededSoFar = lockAcquired;
			if (!lockAcquired) {
				L.d("Lock held by someone else too long, or sync is blocked - will try again later");
			} else {
			try {
				try {										
					// Each category is either skipped as blocked, skipped as throttled, or has all
					// its adapters run and its timestamps recorded.
					Iterator<SyncAdapterCategory> catIterator = categories.iterator();
					while(catIterator.hasNext()) {
						SyncAdapterCategory category = catIterator.next();
						L.d("*** Changing sync category to: "+category.toString() + " ***");

                        // Blocked categories leave no timestamps or failure counts behind and
                        // don't make the run fail; their adapters are only listed as Blocked in
                        // analytics.
                        if (blockedCategories.contains(category)) {
                            if (L.isEnabled()) {
                                L.d("Skipping blocked category %s", category);
                            }
                            //Add blocked adapters to analytics.
                            Iterator<SyncAdapter> adapterIterator = mAdapterProvider.getAdapters(category).iterator();
                            
                            while (adapterIterator.hasNext()) {
                            	SyncAdapter adapter = adapterIterator.next();
                            	analyticsCategory.append(adapter.getAdapterName()).append("=Blocked/");
                            	
                            }
                            continue;
                        } 
                           
                        final FilePref pref = new FilePref(this, SHARED_PREFERENCES);
                        final long previousSync   = pref.getLong(getLastSyncTimeKey(category), 0);
                        final long previousAttempt = pref.getLong(getLastSyncAttemptTimeKey(category), 0);
                        
                        L.d("Last successful category sync timestamp: %d (%s)", previousSync, new Date(previousSync).toString());
                        L.d("Last category sync attempt timestamp: %d (%s)", previousAttempt, new Date(previousAttempt).toString());

                        // Throttling counts from the last attempt, not the last success, and a
                        // forced sync bypasses it. With 15 minutes, a category attempted less than
                        // 900,000 ms ago is skipped.
                        if (!shouldForceSync && ((System.currentTimeMillis() - previousAttempt) < ((mMinMinutesBetweenSyncs*60*1000)))) {
                            if (L.isEnabled()) {
                                L.d("Not enough time between syncs - skipping category %s",category);
                            }
                            Iterator<SyncAdapter> adapterIter =  mAdapterProvider.getAdapters(category).iterator();
                            
                            while (adapterIter.hasNext()) {
                            	SyncAdapter adapter = adapterIter.next();
                            	analyticsCategory.append(adapter.getAdapterName()).append("=NotEnoughTimeBetweenSyncs/");
                            }
                            
                            continue;
                        } else if (shouldForceSync) {
                            L.d("Sync forced");
                        }
					    
                        // Starts true, so a category with no adapters, or whose adapters were all
                        // skipped as inactive, counts as succeeded.
                        boolean categorySucceeded = true;                        
						Iterator<SyncAdapter> it = mAdapterProvider.getAdapters(category).iterator();		
						while(it.hasNext()){
							SyncAdapter currentAdapter = it.next(); 	
							broadcastAdapterStart(id, currentAdapter.getClass().getName());
							
							String adapterName = currentAdapter.getAdapterName();
							
                            // Active-user adapters run only if the last launch is recent enough.
                            // With 1440 minutes, an adapter is skipped once more than 86,400,000
                            // ms have passed since launch.
                            if (currentAdapter.isForActiveUsersOnly()) {
                                if (L.isEnabled()) {
                                    L.d("Syncing: %s", adapterName);
                                }
                                
                                long gameLastLaunchTime =  DalrodexSdk.getLastDalrodexSDKLaunched();
                                boolean isLastGameLaunchTimeConfigured = true;

                                // With no recorded launch, the time of the first such sync is
                                // stored once and reused, so the inactivity window counts from
                                // that sync.
                                if(gameLastLaunchTime == 0){
                                    gameLastLaunchTime = pref.getLong(FIRST_SYNC_TIME_WHEN_LUANCH_TIME_NOT_CONFIGURED, 0);                             	
                                	if(gameLastLaunchTime == 0){
                                		pref.edit().putLong(FIRST_SYNC_TIME_WHEN_LUANCH_TIME_NOT_CONFIGURED, System.currentTimeMillis()).commit();
                                		gameLastLaunchTime = System.currentTimeMillis();
                                	}
                                	isLastGameLaunchTimeConfigured = false;

                                }
                                if (L.isEnabled()) {
                                    L.d("sync Current Time %d LastGameLaunchTime %d MaxMinutesFromLastLaunch %d IslastGameLaunchTimeConfigured %b", 
                                            System.currentTimeMillis(), gameLastLaunchTime, mMaxMinutesFromLastLaunch, isLastGameLaunchTimeConfigured);
                                }
                                if ((System.currentTimeMillis() - gameLastLaunchTime) > mMaxMinutesFromLastLaunch * 60 * 1000) {                                    
                                    if (L.isEnabled()) {
                                        L.d("The user is inactive, aborting sync: %s", adapterName);
                                    }
                                    analyticsCategory.append(adapterName).append("=UserInactive").append("/");
                                    // Skipping leaves both success flags unchanged, so an inactive
                                    // user doesn't make the category or the run fail.
                                    continue;
                                }
                            }

							boolean success = false;
							// All adapters share one Countdown; once it has expired, each
							// remaining adapter counts as failed without running.
							if(!timeoutCountdown.expired()){
								try{	
									success = currentAdapter.sync(timeoutCountdown);
								}
								catch(Exception e){
									L.e(e,"Error in adapter %s",currentAdapter.getClass().getName());
									success = false;
								}
							}
							else{
								L.d("Timeout expired - skipping adapter %s...",adapterName);
								success = false;
							}
							// A single failed adapter makes the whole run fail, while
							// categorySucceeded tracks only this category.
							syncAdapterSucceededSoFar = success && syncAdapterSucceededSoFar ;
							categorySucceeded = success && categorySucceeded;

							analyticsCategory.append(adapterName);
							if (!success) {
								analyticsCategory.append("=Failure/");
							} else {
								analyticsCategory.append("=Success/");
							}

							if (!success) {
								broadcastAdapterFailure(id, currentAdapter.getClass().getName());
							} else {
								broadcastAdapterSuccess(id, currentAdapter.getClass().getName());
							}

							if (L.isEnabled()) {
								L.d("*** Done syncing: %s, adapterSuccess = %b", adapterName, success);
							}                            
						}
						
					    // The attempt time is recorded for each category that reached its
					    // adapters, whether it succeeded or not, and feeds the throttle check.
					    final long cacheTimestampFinal = cacheTimestamp;
					    pref.edit()
					        .putLong(getLastSyncAttemptTimeKey(category), System.currentTimeMillis())
					        .commit();
					    
					    // On success the last-sync time becomes the start time of the run and the
					    // failure count goes back to zero; failure counts grow only in
					    // retrySyncLater.
					    if (categorySucceeded) {
	                        L.d("Sync completed successfully, resetting failure count and updating last sync timestamp to: "+
	                                "%d (%s)",cacheTimestampFinal, new Date(cacheTimestampFinal).toString());
	                        pref.edit()
	                            .putLong(getLastSyncTimeKey(category), cacheTimestampFinal)
	                            .putInt(getSyncFailureCountKey(category), 0)
	                            .commit();
	
	                        successfulCats.add(category);
	                    } else {
	                        // Categories with at least one failed adapter are collected in
	                        // blockedCats.
	                        blockedCats.add(category);
	                    }						
					}
				} catch (Exception e) {
					mAnalytics.log(4, TAG, "*** Got an exception while iterating through syncAdapters: "+AndroidUtils.exceptionToString(e),true);
				}
			}
			finally {
				// This finally belongs to the branch where the lock was acquired, so unlock runs
				// only after a successful tryLock or when there is no provider.
				if (mSyncLockProvider != null) {
					mSyncLockProvider.getSyncLock().unlock();
				}
			}
			}

			// The finished string looks like
			// Sync/Timely/A=Success/B=Failure/conn=<type>/count=3/isRetry=false.
			analyticsCategory.append("conn=").append(AndroidUtils.getConnectionType(this.getApplicationContext()));
			if (id==-1) {
				// Only periodic runs are counted; the counter starts at 1 and is incremented after
				// it is logged.
				FilePref pref = new FilePref(this.getApplicationContext(), SYNC_STATS_PREF_NAME);
				int counter = pref.getInt(PREF_TIMELY_SYNC_COUNTER, 1);
				analyticsCategory.append("/count=" + counter);
				pref.edit().putInt(PREF_TIMELY_SYNC_COUNTER, counter + 1).commit();
			}
			
			analyticsCategory.append("/isRetry=").append(isRetry);
			mAnalytics.logAnalytics(analyticsCategory.toString());		
            // Success arms the next periodic alarm, which replaces any pending retry because the
            // PendingIntent is the same. Failure schedules a retry for all categories with the
            // same id.
            if (syncAdapterSucceededSoFar) {
                
                broadcastSyncSuccess(id);

                handleScheduleCommand(false);
            } else {
                retrySyncLater(id,Arrays.asList(SyncAdapterCategory.values()));

                // The timeout broadcast is chosen by whether the countdown has expired, whatever
                // made the run fail.
                if (timeoutCountdown.expired()) {
                    broadcastSyncTimeout(id);
                } else {
                    broadcastSyncFailure(id);
                }
            }
		} else {
			L.d("Unknown action: %s, skipping...", intent.getAction());
		}
	}

	/**
	 * Protected so a subclass can supply a different clock for the recorded sync time.
	 */
	protected long nowTimestamp() {
		return (new Date()).getTime();
	}
	

	/**
	 * Collaborators come from the MoDi injector, and the Configurator runs last so configure sees
	 * them in place; without one, mConfigured stays false.
	 */
	@Override
	public void onCreate() {	
		super.onCreate();
		MoDi injector = MoDi.getInjector(this);
		mSyncService = injector.getInstance(SyncService.class);
		mAdapterProvider = injector.getInstance(SyncAdapterProvider.class);
		
		mSyncLockProvider = injector.getInstance(ILockSyncProvider.class);
		mConfigurator = injector.getInstance(Configurator.class); 
		mAnalytics = injector.getInstance(IAnalytics.class);
		if(mConfigurator  != null) {
			mConfigurator.configure(this);
		}
		
		if (!mConfigured) {
			L.w("Settings were not set, cancelling sync.");
		}		
	}

	/**
	 * The wake lock covers the whole handling, and the finally releases it even when handling
	 * throws.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (!mConfigured) {
			L.w("Settings were not set, will not sync.");
		} else {
            MonitoredWakeLock lock = new MonitoredWakeLock(this, TAG);
            lock.acquire();

            try {
                internalHandleIntent(intent);
            } finally {
                lock.release();
            }
		}
	}


    /**
     * RTC_WAKEUP takes a wall-clock time and wakes the device. Setting an alarm with an equal
     * PendingIntent replaces the earlier one, so at most one sync alarm from this class is
     * pending.
     */
    protected void rescheduleSync(long triggerTime, int id, List<SyncAdapterCategory> categories, Bundle extras) {
            AlarmManager mgr=(AlarmManager)getSystemService(ALARM_SERVICE);

            mgr.set(AlarmManager.RTC_WAKEUP, triggerTime, getSyncPendingIntent(this,id, categories, extras));
    }

    /**
     * Each category's delay is 60 × (long)(initialMin × factor^count) seconds, capped at maxMin ×
     * 60; the largest delay plus random seconds is used. With 5 minutes, factor 2 and a 60-minute
     * cap, count 3 gives 2400 s and count 4 is capped at 3600 s.
     */
    protected void retrySyncLater(int id, List<SyncAdapterCategory> categories) {

        final FilePref pref = new FilePref(this, SHARED_PREFERENCES);
        long maxDelaySeconds = -1;
        for (SyncAdapterCategory category : categories) {
            final int failureCount     = pref.getInt(getSyncFailureCountKey(category), 0);
            // Caps the exponent so the power stays below Long.MAX_VALUE / (60 × initialMin); with
            // 5 minutes and factor 2, log2(about 3.07e16) gives 54.
            int maxFailureCountToUse = (int) (Math.log(Long.MAX_VALUE / (60d * mInitialFailureDelayMin)) / Math.log(mFailureRecedeFactor));
            long currentDelaySeconds = 60 * (long) (mInitialFailureDelayMin * Math.pow(mFailureRecedeFactor, Math.min(
                    failureCount, maxFailureCountToUse)));
            currentDelaySeconds = Math.min(currentDelaySeconds, mMaxFailureDelayMin * 60);

            // Every category passed in gets its failure count incremented, including ones that
            // succeeded in this run.
            pref.edit().putInt(getSyncFailureCountKey(category), failureCount + 1).commit();

            maxDelaySeconds = Math.max(maxDelaySeconds, currentDelaySeconds);
        }

        // With an empty category list the delay stays -1, and with all delays at zero it stays 0;
        // in both cases no retry is scheduled.
        if (maxDelaySeconds > 0) {
            long delay = maxDelaySeconds + randomizeTimeOffestSeconds();

            if (L.isEnabled()) {
                L.d("Scheduling a retry in %d seconds.", delay);
            }

            Bundle extras = new Bundle();
            // Makes the next run report isRetry=true in both analytics lines.
            extras.putBoolean(KEY_IS_RETRY, true);
            rescheduleSync(System.currentTimeMillis() + (delay * 1000), id, categories, extras);
        }
    }
}
