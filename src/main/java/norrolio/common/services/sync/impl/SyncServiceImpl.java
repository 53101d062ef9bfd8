/*
 * Sends sync requests as intents to SyncIntentService and turns broadcasts with
 * SyncIntentService-named actions back into listener callbacks through a receiver registered in
 * the constructor. syncNow and schedulePeriodicSync both go through startServiceWithAction, which
 * copies a map of typed extras onto the intent. Category choices are stored as a comma-separated
 * list of blocked names in a file-backed preference. getBlockedCategories reads that list back
 * through parseAdapterCategories. Listeners live in a list guarded by its own monitor, and the
 * receiver dispatches on a snapshot of it.
 */
package norrolio.common.services.sync.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norrolio.common.services.analytics.IAnalytics;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.gameconsole.common.StringUtils;

public class SyncServiceImpl implements SyncService {

    protected Context mContext;
    /**
     * Guarded by the list's own monitor, not by this: adding, removing and the receiver's snapshot
     * all synchronize on this list object.
     */
    protected List<SyncListener> mListeners = new ArrayList<SyncListener>();
    private IAnalytics mAnalytics;

    @Inject
    public SyncServiceImpl(Context context, IAnalytics analytics) {
        mContext = context;
        mAnalytics = analytics;
        
        L.d("Registering SyncServiceBroadcastReceiver");
        
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction("norrolio.common.components.sync.impl.SyncIntentService.SYNC_STARTED");
        filter.addAction("norrolio.common.components.sync.impl.SyncIntentService.SYNC_SUCCESS");
        filter.addAction("norrolio.common.components.sync.impl.SyncIntentService.SYNC_FAILURE");
        filter.addAction("norrolio.common.components.sync.impl.SyncIntentService.SYNC_TIMEOUT_ACTION");
        filter.addAction("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_STARTED");
        filter.addAction("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_SUCCESS");
        filter.addAction("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_FAILURE");
        // With a data scheme and authority in the filter, a broadcast must carry package-scheme
        // data naming this app's package; an action-only broadcast with no data does not match.
        filter.addDataScheme("package");
        filter.addDataAuthority(mContext.getPackageName(), null);

        // On API 33 and later the flag form is used, and RECEIVER_NOT_EXPORTED keeps other apps
        // from delivering these actions to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(new SyncServiceBroadcastReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(new SyncServiceBroadcastReceiver(), filter);
        }
    }

    @Override
    public void addListener(SyncListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(SyncListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void schedulePeriodicSync() {
        startServiceWithAction("norrolio.common.services.sync.impl.SyncIntentService.SCHEDULE_PERIODIC_SYNC_ACTION", null);
    }

    /**
     * Only String, Integer, Long and Boolean values are copied, each with the matching putExtra
     * overload. Any other type throws IllegalArgumentException before the service starts, and a
     * null value throws NullPointerException at getClass. For example, syncNow's boxed Long
     * timeout becomes a long extra and its Integer sync id becomes an int extra.
     */
    protected void startServiceWithAction(String action, Map<String, Object> extras) {
        Intent intent = new Intent();
        intent.setClass(mContext, SyncIntentService.class);
        intent.setAction(action);
        if (extras != null) {
            for (Map.Entry<String, Object> entry : extras.entrySet()) {
                if (entry.getValue() instanceof String) {
                    intent.putExtra(entry.getKey(), (String) entry.getValue());
                }
                else if (entry.getValue() instanceof Integer) {
                    intent.putExtra(entry.getKey(), ((Integer) entry.getValue()).intValue());
                }
                else if (entry.getValue() instanceof Long) {
                    intent.putExtra(entry.getKey(), ((Long) entry.getValue()).longValue());
                }
                else if (entry.getValue() instanceof Boolean) {
                    intent.putExtra(entry.getKey(), ((Boolean) entry.getValue()).booleanValue());
                }
                else {
                    throw new IllegalArgumentException("Unknown extra type: " + entry.getValue().getClass().getName());
                }
            }
        }
        mContext.startService(intent);
    }

    @Override
    public void syncNow(int syncId, boolean forceSync, long syncTimeoutMilli) {
        
        // Every category is always requested. The joined string must survive
        // parseAdapterCategories, which passes each comma-separated piece to Enum.valueOf, so each
        // piece has to be an exact constant name.
        String adapterCategories = StringUtils.join(Arrays.asList(SyncAdapterProvider.SyncAdapterCategory.values()), ",");
        
        if (L.isEnabled())
        {
            L.d(
                    "Sync. requested (timeout: %d, id: %d, forceSync: %b, adapters: %s)",
            		syncTimeoutMilli, syncId, forceSync, adapterCategories
            );
        }        

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("norrolio.common.services.sync.impl.SyncIntentService.KEY_SYNC_ADAPTER_CATEGORY", adapterCategories);
        // The long parameter is boxed to Long and so becomes a long extra. syncId is boxed to
        // Integer and becomes an int extra, which matches the receiver's getIntExtra("sync_id").
        map.put("norrolio.common.services.sync.impl.SyncIntentService.KEY_SYNC_TIMEOUT", syncTimeoutMilli);
        map.put("sync_id", syncId);
        // The force key is added only when forceSync is true, so a non-forced request carries no
        // such extra at all.
        if (forceSync) {
            map.put("norrolio.common.services.sync.impl.SyncIntentService.KEY_FORCE_SYNC", true);
        }
        startServiceWithAction(Intent.ACTION_SYNC, map);
    }

    @Override
    public void cancelSync() {
        AlarmManager alarmManager = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        // Rebuilds the ACTION_SYNC service intent with request code 0. AlarmManager.cancel drops
        // alarms whose PendingIntent matches by action and component, and extras are ignored in
        // that match, so a pending alarm for any sync id is removed.
        Intent completionTimeoutIntent = new Intent();

        completionTimeoutIntent.setClass(mContext, SyncIntentService.class);
        completionTimeoutIntent
                .setAction(Intent.ACTION_SYNC);

        alarmManager.cancel(PendingIntent.getService(mContext, 0,
                completionTimeoutIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }



    @Override
    public final List<SyncAdapterProvider.SyncAdapterCategory> parseAdapterCategories(String categoriesString) {
        List<SyncAdapterProvider.SyncAdapterCategory> blocked = null;
        // Null or empty input gives an empty list. Otherwise each piece must match a constant name
        // exactly, with no trimming, or valueOf throws IllegalArgumentException. With constants X
        // and Y, "X,Y" gives [X, Y] and "X, Y" fails on " Y". split drops trailing empties, so
        // "X," gives [X], while ",X" fails on the leading empty piece.
        if (categoriesString == null || categoriesString.length() == 0) {
            blocked = new ArrayList<SyncAdapterProvider.SyncAdapterCategory>();
        } else {
            String[] parts = categoriesString.split(",");
            blocked = new ArrayList<SyncAdapterProvider.SyncAdapterCategory>(parts.length);
            for (String part : parts) {
                blocked.add(Enum.valueOf(SyncAdapterProvider.SyncAdapterCategory.class, part));
            }
        }
        return blocked;
    }

    @Override
    public void allowSyncOf(SyncAdapterProvider.SyncAdapterCategory... categories) {
        // Stores the complement, so the call replaces the whole blocked set rather than adding to
        // it. With constants X, Y and Z, allowSyncOf(X) stores "Y,Z", and a call with no arguments
        // blocks all three.
        List<SyncAdapterProvider.SyncAdapterCategory> allCategories = new ArrayList<SyncAdapterProvider.SyncAdapterCategory>();
        allCategories.addAll(Arrays.asList(SyncAdapterProvider.SyncAdapterCategory.values()));
        allCategories.removeAll(Arrays.asList(categories));
        String allBlocked = StringUtils.join(allCategories, ",");

        if (L.isEnabled()) {
            L.d("Updating sync of categories :: blocked: %s, allowed: %s",
                    allBlocked, StringUtils.join(Arrays.asList(categories), ","));
        }

        // The file name and key must match the ones getBlockedCategories reads, or blocks written
        // here are never seen.
        FilePref prefs = new FilePref(mContext, "norrolio.SyncIntentService.prefs");
        prefs.edit().putString("blocked.adapters", allBlocked).commit();
    }

    @Override
    public void disallowSyncOf(SyncAdapterProvider.SyncAdapterCategory... categories) {

        // Inverts the argument and hands it to allowSyncOf, whose own inversion leaves exactly the
        // passed categories blocked. With X, Y and Z, disallowSyncOf(Y) allows [X, Z] and stores
        // "Y". Blocks from earlier calls that are not repeated here are lifted.
        List<SyncAdapterProvider.SyncAdapterCategory> allCategories = new ArrayList<SyncAdapterProvider.SyncAdapterCategory>();
        allCategories.addAll(Arrays.asList(SyncAdapterProvider.SyncAdapterCategory.values()));
        allCategories.removeAll(Arrays.asList(categories));
        allowSyncOf(allCategories.toArray(new SyncAdapterProvider.SyncAdapterCategory[allCategories.size()]));
    }

    @Override
    public List<SyncAdapterProvider.SyncAdapterCategory> getBlockedCategories() {
        String blocked = null;
        FilePref prefs = new FilePref(mContext, "norrolio.SyncIntentService.prefs");
        // A missing key yields null and so an empty list, which means nothing is blocked until
        // allowSyncOf or disallowSyncOf has written the key.
        blocked = prefs.getString("blocked.adapters", null);

        return parseAdapterCategories(blocked);
    }

    /**
     * An inner class, so it reads the outer listener list and analytics directly.
     */
    private class SyncServiceBroadcastReceiver extends BroadcastReceiver {
    	
		private void reportToLog(String message, Object... params) {
			L.d(AndroidUtils.usFormat(
					"SyncServiceBroadcastReceiver %s", AndroidUtils.usFormat(message, params)));
		}

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Class<?> adapterClass = null;
            // If the named class cannot be loaded, the failure is logged and adapterClass stays
            // null. Adapter callbacks then receive null.
            String adapter = intent.getStringExtra("adapter.class");
            // Broadcasts without a sync id report -1 to listeners.
            int syncId = intent.getIntExtra("sync_id", -1);
            if (adapter != null) {
                try {
                    adapterClass = Class.forName(adapter);
                    L.d("SyncServiceBroadcastReceiver got class extra: " + adapterClass);
                } catch (ClassNotFoundException e) {
                    L.e(e, "SyncServiceBroadcastReceiver failed in finding class name: %s", adapter);
                }
                L.d("%s Triggered broadcast: %s",
                        AndroidUtils.getShortenedPackageName(adapter),
                        AndroidUtils.getShortenedPackageName(action));
            } else {
                L.d("SyncIntentService Triggered broadcast: %s", AndroidUtils.getShortenedPackageName(action));
            }

            try {
                List<SyncListener> listeners = new ArrayList<SyncListener>();

                // dispatch on a snapshot so listeners may (un)register while being notified
                synchronized (mListeners) {
                    listeners.addAll(mListeners);
                }

                for (SyncListener listener : listeners) {
                    // Each listener gets at most one callback per broadcast, chosen by exact
                    // action match. An action matching none of the seven names notifies no one.
                    if ("norrolio.common.components.sync.impl.SyncIntentService.SYNC_STARTED".equals(action)) {
                    	
						reportToLog("Dispatching: onSyncStarted(%d)", syncId);
                        listener.onSyncStarted(syncId);
                    } else if ("norrolio.common.components.sync.impl.SyncIntentService.SYNC_SUCCESS".equals(action)) {
                        
						reportToLog("Dispatching: onSyncSuccess(%d)", syncId);

                        listener.onSyncSuccess(syncId);
                    } else if ("norrolio.common.components.sync.impl.SyncIntentService.SYNC_FAILURE".equals(action)) {
                        
                		reportToLog("SyncServiceBroadcastReceiver Dispatching: onSyncFailure(%d)", syncId);                  

                        listener.onSyncFailure(syncId);
                    } else if ("norrolio.common.components.sync.impl.SyncIntentService.SYNC_TIMEOUT_ACTION".equals(action)) {
                    	
						reportToLog(
								"SyncServiceBroadcastReceiver Dispatching: onSyncTimeout(%d)", syncId);
                        listener.onSyncTimeout(syncId);
                    } else if ("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_STARTED".equals(action)) {

						reportToLog(
								"Dispatching: onAdapterStart(%d, %s)", syncId, 
								adapterClass == null ? "(null)" : adapterClass.getName());
                    	
                        listener.onAdapterStart(syncId, adapterClass);
                    } else if ("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_SUCCESS".equals(action)) {
						
                    	reportToLog( "Dispatching: onAdapterSuccess(%d, %s)", syncId,
                    			adapterClass == null ? "(null)" : adapterClass.getName());
                    	
                        listener.onAdapterSuccess(syncId, adapterClass);

                    } else if ("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_FAILURE".equals(action)) {

						reportToLog(
								"Dispatching: onAdapterFailure(%d, %s)", syncId, 
								adapterClass == null ? "(null)" : adapterClass.getName());

                        listener.onAdapterFailure(syncId, adapterClass);
                    }
                }
            } catch (Exception e) {
                // Any exception from a listener stops delivery to the rest of the snapshot for
                // this broadcast. It is logged locally and also sent to analytics with its stack
                // trace as text, one frame per line.
                StringBuilder sb = new StringBuilder();
                sb.append("Exception: ").append(e.getClass().toString()).append("\n");
                sb.append("Message: ").append(e.getMessage()).append("\n");
                for (StackTraceElement line : e.getStackTrace()) {
                    sb.append(line.toString()).append("\n");
                }
                String gaMessage = sb.toString();
                mAnalytics.log(4, "SyncServiceBroadcastReceiver", gaMessage, false);
                L.e(e, "Exception in SyncServiceBroadcastReceiver");
            }
        }
    }
}
