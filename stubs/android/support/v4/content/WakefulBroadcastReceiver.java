/*
 * Stand-in for the Android support library's android.support.v4.content.WakefulBroadcastReceiver:
 * startWakefulService holds a partial wake lock, marked in the intent, while it starts the service;
 * completeWakefulIntent, called by the service when done, releases the lock that intent carries.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Holds a partial wake lock per started service, keyed by its intent's id, until
 * completeWakefulIntent.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "android.support.v4.content.WakefulBroadcastReceiver.lock_id";

    private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<PowerManager.WakeLock>();
    private static int sNextId = 1;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (sActiveWakeLocks) {
            int id = sNextId++;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName component = context.startService(intent);
            if (component == null) {
                return null;
            }
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "wake:" + component.flattenToShortString());
            wakeLock.setReferenceCounted(false);
            // Unlike the support library, which acquires with a 60-second timeout, this lock has
            // no time limit.
            wakeLock.acquire();
            sActiveWakeLocks.put(id, wakeLock);
            return component;
        }
    }

    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (sActiveWakeLocks) {
            PowerManager.WakeLock wakeLock = sActiveWakeLocks.get(id);
            if (wakeLock == null) {
                return false;
            }
            wakeLock.release();
            sActiveWakeLocks.remove(id);
            return true;
        }
    }
}
